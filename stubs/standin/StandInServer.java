// Stand-in for the app's servers: the Wi-Fi exchange server, the city archive downloads, the
// speed-test server and the connection-check URL. JDK only, so one command starts it:
//   java stubs/standin/StandInServer.java [port] [dataDir]     (defaults: 8765 src/main/assets/maps)
// The app's address is SERVERS.sBaseUrl (http://127.0.0.1:8765/).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

/**
 * Endpoints (all on 127.0.0.1):
 * <ul>
 * <li>POST /wifi: a JSON packet in, a JSON answer out. Packets:
 *   {"type":"ping","uid":n} gives {"uid":n}, a new uid when n is 0 or missing;
 *   {"type":"post_nets","uid":n,"nets":[{...}]} stores the networks, gives {"uid":n,"stored":k};
 *   {"type":"review","uid":n,...} stores the review, gives {"uid":n,"stored":1}.
 *   Anything else: 400 {"error":...}.</li>
 * <li>GET /citydb/CITY/spots.sql.gz and /citydb/CITY/reviews.sql.gz: gzip of
 *   dataDir/CITY.map_free_map.sql and dataDir/CITY.map_free_reviews.sql.</li>
 * <li>GET /speed/download?size=N streams N bytes; POST /speed/upload counts the bytes it reads
 *   and answers the count as plain text.</li>
 * <li>GET /check answers 204 (a real Internet connection).</li>
 * </ul>
 * What was posted stays in memory (getNetworks, getReviews) while the server runs.
 */
public class StandInServer
{
	private static final long MAX_DOWNLOAD = 256L * 1024 * 1024;

	private final HttpServer oServer;
	private final ExecutorService oExecutor;
	private final File oDataDir;
	private final AtomicLong nLastUid = new AtomicLong(0);
	private final List<Map<String, Object>> aNetworks = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> aReviews = new ArrayList<Map<String, Object>>();

	/**
	 * @param nPort the port, 0 for any free one
	 * @param oDataDir where the city archives are
	 */
	public static StandInServer start(int nPort, File oDataDir)
	{
		try
		{
			return new StandInServer(nPort, oDataDir);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public static void main(String[] args)
	{
		int nPort = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File oDir = new File(args.length > 1 ? args[1] : "src/main/assets/maps");
		StandInServer oServer = start(nPort, oDir);
		System.out.println("stand-in server on http://127.0.0.1:" + oServer.getPort() + "/ (data " + oDir.getAbsolutePath() + ")");
	}

	private StandInServer(int nPort, File oDataDir) throws IOException
	{
		this.oDataDir = oDataDir;
		oServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
		oServer.createContext("/wifi", new Handler()
		{
			void handle(HttpExchange oEx, String sPath) throws IOException
			{
				onWifi(oEx);
			}
		});
		oServer.createContext("/citydb/", new Handler()
		{
			void handle(HttpExchange oEx, String sPath) throws IOException
			{
				onCityDb(oEx, sPath.substring("/citydb/".length()));
			}
		});
		oServer.createContext("/speed/", new Handler()
		{
			void handle(HttpExchange oEx, String sPath) throws IOException
			{
				onSpeed(oEx, sPath.substring("/speed/".length()));
			}
		});
		oServer.createContext("/check", new Handler()
		{
			void handle(HttpExchange oEx, String sPath) throws IOException
			{
				oEx.sendResponseHeaders(204, -1);
			}
		});
		oExecutor = Executors.newCachedThreadPool();
		oServer.setExecutor(oExecutor);
		oServer.start();
	}

	public int getPort()
	{
		return oServer.getAddress().getPort();
	}

	public void stop()
	{
		oServer.stop(0);
		oExecutor.shutdownNow();
	}

	/**
	 * @return the networks posted so far, each with the "uid" of its sender
	 */
	public List<Map<String, Object>> getNetworks()
	{
		synchronized (aNetworks)
		{
			return new ArrayList<Map<String, Object>>(aNetworks);
		}
	}

	/**
	 * @return the review packets posted so far (without "type")
	 */
	public List<Map<String, Object>> getReviews()
	{
		synchronized (aReviews)
		{
			return new ArrayList<Map<String, Object>>(aReviews);
		}
	}

	// ------------------------------------------------------------------------------------------
	// endpoints
	// ------------------------------------------------------------------------------------------
	@SuppressWarnings("unchecked")
	private void onWifi(HttpExchange oEx) throws IOException
	{
		if (!"POST".equals(oEx.getRequestMethod()))
		{
			sendJson(oEx, 405, error("POST a JSON packet"));
			return;
		}
		Object oParsed;
		try
		{
			oParsed = new Json(new String(readAll(oEx.getRequestBody()), StandardCharsets.UTF_8)).parse();
		}
		catch (IllegalArgumentException e)
		{
			sendJson(oEx, 400, error("bad JSON: " + e.getMessage()));
			return;
		}
		if (!(oParsed instanceof Map))
		{
			sendJson(oEx, 400, error("the packet must be a JSON object"));
			return;
		}
		Map<String, Object> oPacket = (Map<String, Object>) oParsed;
		Object oType = oPacket.get("type");
		Map<String, Object> oAnswer = new LinkedHashMap<String, Object>();
		if ("ping".equals(oType))
		{
			oAnswer.put("uid", resolveUid(oPacket));
		}
		else if ("post_nets".equals(oType))
		{
			if (!(oPacket.get("nets") instanceof List))
			{
				sendJson(oEx, 400, error("post_nets needs \"nets\": [...]"));
				return;
			}
			long nUid = resolveUid(oPacket);
			int nStored = 0;
			for (Object oNet : (List<Object>) oPacket.get("nets"))
			{
				if (oNet instanceof Map)
				{
					Map<String, Object> oRow = new LinkedHashMap<String, Object>((Map<String, Object>) oNet);
					oRow.put("uid", nUid);
					synchronized (aNetworks)
					{
						aNetworks.add(oRow);
					}
					nStored++;
				}
			}
			oAnswer.put("uid", nUid);
			oAnswer.put("stored", nStored);
		}
		else if ("review".equals(oType))
		{
			long nUid = resolveUid(oPacket);
			Map<String, Object> oRow = new LinkedHashMap<String, Object>(oPacket);
			oRow.remove("type");
			oRow.put("uid", nUid);
			synchronized (aReviews)
			{
				aReviews.add(oRow);
			}
			oAnswer.put("uid", nUid);
			oAnswer.put("stored", 1);
		}
		else
		{
			sendJson(oEx, 400, error("unknown packet type " + oType));
			return;
		}
		sendJson(oEx, 200, oAnswer);
	}

	/**
	 * The packet's uid if it has one, else a new one
	 */
	private long resolveUid(Map<String, Object> oPacket)
	{
		Object oUid = oPacket.get("uid");
		long nUid = oUid instanceof Number ? ((Number) oUid).longValue() : 0;
		if (nUid > 0)
		{
			// a uid given out before a restart: new ones stay above it
			nLastUid.accumulateAndGet(nUid, Math::max);
			return nUid;
		}
		return nLastUid.incrementAndGet();
	}

	private void onCityDb(HttpExchange oEx, String sRest) throws IOException
	{
		String[] aParts = sRest.split("/");
		String sSuffix = null;
		if (aParts.length == 2 && aParts[0].matches("[a-z0-9_-]+"))
		{
			if (aParts[1].equals("spots.sql.gz"))
				sSuffix = ".map_free_map.sql";
			else if (aParts[1].equals("reviews.sql.gz"))
				sSuffix = ".map_free_reviews.sql";
		}
		File oFile = sSuffix == null ? null : new File(oDataDir, aParts[0] + sSuffix);
		if (oFile == null || !oFile.isFile())
		{
			sendText(oEx, 404, "no archive " + sRest);
			return;
		}
		oEx.getResponseHeaders().set("Content-Type", "application/gzip");
		oEx.sendResponseHeaders(200, 0);
		InputStream oIn = new FileInputStream(oFile);
		try
		{
			GZIPOutputStream oOut = new GZIPOutputStream(oEx.getResponseBody());
			copy(oIn, oOut);
			oOut.finish();
		}
		finally
		{
			oIn.close();
		}
	}

	private void onSpeed(HttpExchange oEx, String sRest) throws IOException
	{
		if (sRest.equals("download") && "GET".equals(oEx.getRequestMethod()))
		{
			long nSize = -1;
			String sQuery = oEx.getRequestURI().getQuery();
			if (sQuery != null && sQuery.matches("size=\\d{1,12}"))
				nSize = Long.parseLong(sQuery.substring(5));
			if (nSize < 0 || nSize > MAX_DOWNLOAD)
			{
				sendText(oEx, 400, "download?size=N with 0 <= N <= " + MAX_DOWNLOAD);
				return;
			}
			byte[] aBuffer = new byte[16 * 1024];
			new Random().nextBytes(aBuffer);
			oEx.getResponseHeaders().set("Content-Type", "application/octet-stream");
			oEx.sendResponseHeaders(200, nSize == 0 ? -1 : nSize);
			OutputStream oOut = oEx.getResponseBody();
			for (long nLeft = nSize; nLeft > 0; )
			{
				int nChunk = (int) Math.min(nLeft, aBuffer.length);
				oOut.write(aBuffer, 0, nChunk);
				nLeft -= nChunk;
			}
		}
		else if (sRest.equals("upload") && "POST".equals(oEx.getRequestMethod()))
		{
			InputStream oIn = oEx.getRequestBody();
			byte[] aBuffer = new byte[16 * 1024];
			long nCount = 0;
			int nRead;
			while ((nRead = oIn.read(aBuffer)) != -1)
			{
				nCount += nRead;
			}
			sendText(oEx, 200, String.valueOf(nCount));
		}
		else
		{
			sendText(oEx, 404, "GET /speed/download?size=N or POST /speed/upload");
		}
	}

	// ------------------------------------------------------------------------------------------
	// plumbing
	// ------------------------------------------------------------------------------------------
	private abstract static class Handler implements HttpHandler
	{
		abstract void handle(HttpExchange oEx, String sPath) throws IOException;

		@Override
		public void handle(HttpExchange oEx) throws IOException
		{
			String sPath = oEx.getRequestURI().getPath();
			System.out.println(oEx.getRequestMethod() + " " + oEx.getRequestURI());
			try
			{
				handle(oEx, sPath);
			}
			catch (IOException e)
			{
				System.out.println("  failed: " + e);
			}
			finally
			{
				oEx.close();
			}
		}
	}

	private static Map<String, Object> error(String sMessage)
	{
		Map<String, Object> oRes = new LinkedHashMap<String, Object>();
		oRes.put("error", sMessage);
		return oRes;
	}

	private static void sendJson(HttpExchange oEx, int nCode, Object oJson) throws IOException
	{
		oEx.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(oEx, nCode, Json.write(oJson));
	}

	private static void sendText(HttpExchange oEx, int nCode, String sText) throws IOException
	{
		oEx.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		send(oEx, nCode, sText);
	}

	private static void send(HttpExchange oEx, int nCode, String sBody) throws IOException
	{
		byte[] aBody = sBody.getBytes(StandardCharsets.UTF_8);
		oEx.sendResponseHeaders(nCode, aBody.length == 0 ? -1 : aBody.length);
		oEx.getResponseBody().write(aBody);
	}

	private static byte[] readAll(InputStream oIn) throws IOException
	{
		ByteArrayOutputStream oOut = new ByteArrayOutputStream();
		copy(oIn, oOut);
		return oOut.toByteArray();
	}

	private static void copy(InputStream oIn, OutputStream oOut) throws IOException
	{
		byte[] aBuffer = new byte[16 * 1024];
		int nRead;
		while ((nRead = oIn.read(aBuffer)) != -1)
		{
			oOut.write(aBuffer, 0, nRead);
		}
	}

	/**
	 * A small JSON reader and writer: objects are Maps, arrays Lists, numbers Long or Double
	 */
	static class Json
	{
		private final String s;
		private int i = 0;

		Json(String s)
		{
			this.s = s;
		}

		Object parse()
		{
			Object oRes = value();
			skipSpace();
			if (i != s.length())
				throw fail("text after the value");
			return oRes;
		}

		private Object value()
		{
			skipSpace();
			if (i >= s.length())
				throw fail("unexpected end");
			char c = s.charAt(i);
			if (c == '{')
				return object();
			if (c == '[')
				return array();
			if (c == '"')
				return string();
			if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
			if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
			if (s.startsWith("null", i)) { i += 4; return null; }
			return number();
		}

		private Map<String, Object> object()
		{
			Map<String, Object> oRes = new LinkedHashMap<String, Object>();
			i++;
			skipSpace();
			if (peek() == '}') { i++; return oRes; }
			while (true)
			{
				skipSpace();
				if (peek() != '"')
					throw fail("a key expected");
				String sKey = string();
				skipSpace();
				expect(':');
				oRes.put(sKey, value());
				skipSpace();
				if (peek() == ',') { i++; continue; }
				expect('}');
				return oRes;
			}
		}

		private List<Object> array()
		{
			List<Object> oRes = new ArrayList<Object>();
			i++;
			skipSpace();
			if (peek() == ']') { i++; return oRes; }
			while (true)
			{
				oRes.add(value());
				skipSpace();
				if (peek() == ',') { i++; continue; }
				expect(']');
				return oRes;
			}
		}

		private String string()
		{
			StringBuilder oRes = new StringBuilder();
			i++;
			while (true)
			{
				if (i >= s.length())
					throw fail("unterminated string");
				char c = s.charAt(i++);
				if (c == '"')
					return oRes.toString();
				if (c != '\\')
				{
					oRes.append(c);
					continue;
				}
				if (i >= s.length())
					throw fail("unterminated escape");
				char e = s.charAt(i++);
				switch (e)
				{
					case 'b': oRes.append('\b'); break;
					case 'f': oRes.append('\f'); break;
					case 'n': oRes.append('\n'); break;
					case 'r': oRes.append('\r'); break;
					case 't': oRes.append('\t'); break;
					case 'u':
						if (i + 4 > s.length())
							throw fail("bad \\u escape");
						oRes.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
						i += 4;
						break;
					default: oRes.append(e);
				}
			}
		}

		private Number number()
		{
			int nStart = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
				i++;
			String sNum = s.substring(nStart, i);
			try
			{
				if (sNum.matches("-?\\d+"))
					return Long.valueOf(sNum);
				return Double.valueOf(sNum);
			}
			catch (NumberFormatException e)
			{
				throw fail("bad value '" + sNum + "'");
			}
		}

		private char peek()
		{
			return i < s.length() ? s.charAt(i) : 0;
		}

		private void expect(char c)
		{
			if (peek() != c)
				throw fail("'" + c + "' expected");
			i++;
		}

		private void skipSpace()
		{
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}

		private IllegalArgumentException fail(String sWhy)
		{
			return new IllegalArgumentException(sWhy + " at " + i);
		}

		@SuppressWarnings("unchecked")
		static String write(Object o)
		{
			if (o == null || o instanceof Boolean || o instanceof Number)
				return String.valueOf(o);
			if (o instanceof Map)
			{
				StringBuilder oRes = new StringBuilder("{");
				for (Map.Entry<String, Object> oEntry : ((Map<String, Object>) o).entrySet())
				{
					if (oRes.length() > 1)
						oRes.append(',');
					oRes.append(write(oEntry.getKey())).append(':').append(write(oEntry.getValue()));
				}
				return oRes.append('}').toString();
			}
			if (o instanceof List)
			{
				StringBuilder oRes = new StringBuilder("[");
				for (Object oItem : (List<Object>) o)
				{
					if (oRes.length() > 1)
						oRes.append(',');
					oRes.append(write(oItem));
				}
				return oRes.append(']').toString();
			}
			StringBuilder oRes = new StringBuilder("\"");
			for (char c : o.toString().toCharArray())
			{
				if (c == '"' || c == '\\')
					oRes.append('\\').append(c);
				else if (c < 0x20)
					oRes.append(String.format("\\u%04x", (int) c));
				else
					oRes.append(c);
			}
			return oRes.append('"').toString();
		}
	}
}
