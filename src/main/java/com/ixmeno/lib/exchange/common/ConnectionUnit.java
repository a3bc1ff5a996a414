/*
 * HTTP to the app's server. getFileGet downloads a URI into a file through a ".part" temporary
 * file that is renamed only after a full copy. sendPacket posts a JSON packet to a SERVERS address
 * and wraps the code and body in a Responce. Both open connections through open and stream bytes
 * through copy, and each disconnects in its finally block.
 */
package com.ixmeno.lib.exchange.common;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * HTTP to the app's server
 */
public class ConnectionUnit
{
	private static final int TIMEOUT_MS = 15000;

	/**
	 * Downloads a file into destDir/fileName (through a temporary file, so a failed download
	 * leaves no partial file)
	 * @return true if the server answered 200 and the whole file is written
	 */
	public static boolean getFileGet(URI oUri, String sDestDir, String sFileName)
	{
		HttpURLConnection oConn = null;
		File oDir = new File(sDestDir);
		File oTemp = new File(oDir, sFileName + ".part");
		try
		{
			oConn = open(oUri.toString());
			// The request is sent here. Any code but 200 returns false before the folder or the
			// temporary file exists, so nothing is written.
			if (oConn.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				Log.e("getFileGet " + oUri + ": HTTP " + oConn.getResponseCode());
				return false;
			}
			if (!oDir.isDirectory() && !oDir.mkdirs())
			{
				Log.e("getFileGet: cannot create " + sDestDir);
				return false;
			}
			InputStream oIn = oConn.getInputStream();
			OutputStream oOut = new FileOutputStream(oTemp);
			try
			{
				copy(oIn, oOut);
			}
			finally
			{
				oOut.close();
				oIn.close();
			}
			File oDest = new File(oDir, sFileName);
			// The old file is removed before the rename, so a failed rename leaves no file under
			// the final name.
			oDest.delete();
			if (!oTemp.renameTo(oDest))
			{
				Log.e("getFileGet: cannot rename to " + oDest);
				return false;
			}
			return true;
		}
		catch (IOException e)
		{
			Log.e("getFileGet " + oUri + ": " + e);
			// An I/O error mid-copy deletes the partial temporary file; the final file is touched
			// only by the rename.
			oTemp.delete();
			return false;
		}
		finally
		{
			if (oConn != null)
				oConn.disconnect();
		}
	}

	/**
	 * Posts the JSON packet to the server
	 * @return the server's answer; code -1 if the server could not be reached
	 */
	public static Responce sendPacket(SERVERS eServer, JSONObject oPacket)
	{
		HttpURLConnection oConn = null;
		try
		{
			byte[] aBody = oPacket.toString().getBytes("UTF-8");
			oConn = open(eServer.get());
			oConn.setDoOutput(true);
			oConn.setRequestMethod("POST");
			oConn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// A fixed length sends Content-Length and streams the body without buffering, so the
			// length must be the UTF-8 byte count, not the string length.
			oConn.setFixedLengthStreamingMode(aBody.length);
			OutputStream oOut = oConn.getOutputStream();
			oOut.write(aBody);
			oOut.close();

			int nCode = oConn.getResponseCode();
			// Codes of 400 and above are read from the error stream, because getInputStream throws
			// for them and the server's error text would be lost. The error stream can be null
			// when there is no body, leaving the answer null.
			InputStream oIn = nCode < 400 ? oConn.getInputStream() : oConn.getErrorStream();
			String sAnswer = null;
			if (oIn != null)
			{
				ByteArrayOutputStream oBytes = new ByteArrayOutputStream();
				copy(oIn, oBytes);
				oIn.close();
				sAnswer = oBytes.toString("UTF-8");
			}
			Log.d("sendPacket " + eServer + ": " + nCode);
			return new Responce(nCode, sAnswer);
		}
		catch (IOException e)
		{
			Log.e("sendPacket " + eServer + ": " + e);
			// A code of -1 means no HTTP exchange happened, so Responce.isResponceCodeOk gives
			// false.
			return new Responce(-1, null);
		}
		finally
		{
			if (oConn != null)
				oConn.disconnect();
		}
	}

	private static HttpURLConnection open(String sUrl) throws IOException
	{
		HttpURLConnection oConn = (HttpURLConnection) URI.create(sUrl).toURL().openConnection();
		oConn.setConnectTimeout(TIMEOUT_MS);
		oConn.setReadTimeout(TIMEOUT_MS);
		oConn.setUseCaches(false);
		return oConn;
	}

	private static void copy(InputStream oIn, OutputStream oOut) throws IOException
	{
		byte[] aBuffer = new byte[8192];
		int nRead;
		while ((nRead = oIn.read(aBuffer)) != -1)
		{
			oOut.write(aBuffer, 0, nRead);
		}
	}
}
