/*
 * Runs a two-phase HTTP speed test, download then upload, on a single worker thread and publishes
 * progress, averages and errors as local broadcasts. A client binds, may call prepare to check for
 * a connected Wi-Fi network, then calls test, which stops any earlier run before it starts a new
 * thread. The volatile oWorker field is the shared stop signal: each worker compares it with
 * itself through isStopped. stopWorkPlease clears that field and disconnects the connection held
 * in oConnection, so a blocked read or write returns. A Meter per phase turns byte counts into
 * percent and speed reports.
 */
package com.ixmeno.lib.wifi.speedtest;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.SERVERS;
import com.ixmeno.wifi_new.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Measures download and upload speed against the speed-test server (SERVERS.SRV_SPEED) on a worker
 * thread. Every step is reported by the "local_speed_broadcast" local broadcast that
 * SpeedTestFragment reads: "typename" and "value" (long for speeds in bits/s, String otherwise).
 */
public class SpeedTesterService extends Service
{
	/**
	 * Action of every broadcast this service sends; receivers register for it with
	 * LocalBroadcastManager.
	 */
	public static final String ACTION_SPEED = "local_speed_broadcast";

	/**
	 * Values of the "typename" extra: the current speed and both averages carry a long in bits/s,
	 * percents carries the whole percent as a String, and error carries a formatted message.
	 */
	public static final String TYPE_CURRENT_SPEED = "current_speed";
	public static final String TYPE_PERCENTS = "percents";
	public static final String TYPE_AVERAGE_DOWNLOAD = "average_download";
	public static final String TYPE_AVERAGE_UPLOAD = "average_upload";
	public static final String TYPE_ERROR = "error";

	/**
	 * Bytes fetched by the download phase and sent by the upload phase.
	 */
	public static int nDownloadBytes = 4 * 1024 * 1024;
	/**
	 * With BUFFER_SIZE at 16 KiB, 2 MiB are sent as 128 writes; each phase reads its static field
	 * once when it starts.
	 */
	public static int nUploadBytes = 2 * 1024 * 1024;

	/**
	 * Chunk size of the reads and writes, and so the step at which Meter sees progress.
	 */
	private static final int BUFFER_SIZE = 16 * 1024;
	/**
	 * Used for both connect and read, so a stalled server ends the phase with an exception after
	 * 15 s instead of hanging the worker.
	 */
	private static final int TIMEOUT_MS = 15000;

	/**
	 * Returned by onBind so a client in the same process gets the service object itself and calls
	 * test, prepare and stopWorkPlease directly.
	 */
	public class SpeedTesterBinder extends Binder
	{
		public SpeedTesterService getService()
		{
			return SpeedTesterService.this;
		}
	}

	private final IBinder oBinder = new SpeedTesterBinder();

	/**
	 * The thread of the running test; any other worker thread sees itself stopped.
	 */
	private volatile Thread oWorker;

	/**
	 * Connection of the current phase, set by open; stopWorkPlease disconnects it from another
	 * thread, which is why it is volatile.
	 */
	private volatile HttpURLConnection oConnection;

	@Override
	public IBinder onBind(Intent intent)
	{
		return oBinder;
	}

	@Override
	public void onDestroy()
	{
		// Stops the worker so it neither keeps transferring nor broadcasts once the service is
		// gone.
		stopWorkPlease();
		super.onDestroy();
	}

	/**
	 * @return true when the active network is a connected Wi-Fi network
	 */
	public boolean prepare()
	{
		ConnectivityManager oManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Gives false when there is no ConnectivityManager or no active network, as well as when
		// the active one is not connected or not Wi-Fi.
		NetworkInfo oInfo = oManager == null ? null : oManager.getActiveNetworkInfo();
		return oInfo != null && oInfo.isConnected() && oInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Starts a new test (download, then upload) on a worker thread; a running one is stopped first.
	 */
	public synchronized void test()
	{
		// Clearing the old worker first makes its isStopped return true, so it sends nothing once
		// the new thread is stored in oWorker.
		stopWorkPlease();
		oWorker = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				runTest();
			}
		}, "SpeedTester");
		oWorker.start();
	}

	/**
	 * Stops a running test; it reports nothing more.
	 */
	public void stopWorkPlease()
	{
		// Reading and then clearing oWorker is what stops the worker: from then on its isStopped
		// is true. Disconnecting unblocks a read or write that interrupt alone may not end.
		Thread oThread = oWorker;
		oWorker = null;
		HttpURLConnection oConn = oConnection;
		if (oConn != null)
		{
			oConn.disconnect();
		}
		if (oThread != null)
		{
			Log.d("Speed test stopped");
			oThread.interrupt();
		}
	}

	private boolean isStopped()
	{
		// An identity check rather than a flag: a worker replaced by a newer test, or cleared by
		// stopWorkPlease, sees itself stopped even while oWorker holds another thread.
		return oWorker != Thread.currentThread();
	}

	private void runTest()
	{
		try
		{
			// A phase returns normally even when stopped, so the check after it keeps a stopped
			// run from broadcasting a partial average or starting the upload.
			long nDownload = download();
			if (isStopped())
			{
				return;
			}
			report(TYPE_AVERAGE_DOWNLOAD, nDownload);
			long nUpload = upload();
			if (isStopped())
			{
				return;
			}
			report(TYPE_AVERAGE_UPLOAD, nUpload);
			Log.i("Speed test done: down " + nDownload + " bps, up " + nUpload + " bps");
		}
		catch (Exception e)
		{
			// A stop disconnects the connection, which can make the phase throw; such an exception
			// is dropped here so a stop is not reported as an error.
			if (!isStopped())
			{
				// getMessage may be null, and the class name then fills the error text.
				String sCause = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
				Log.e("Speed test failed: " + sCause);
				report(TYPE_ERROR, getString(R.string.speedtest_error, sCause));
			}
		}
		finally
		{
			oConnection = null;
		}
	}

	/**
	 * @return the average download speed in bits/s
	 */
	private long download() throws IOException
	{
		// Read once so the request size, the Meter total and the final check agree even if the
		// static field changes during the run.
		int nSize = nDownloadBytes;
		Meter oMeter = new Meter(nSize);
		HttpURLConnection oConn = open(SERVERS.SRV_SPEED.get() + "download?size=" + nSize);
		try
		{
			checkResponse(oConn);
			InputStream oIn = oConn.getInputStream();
			byte[] aBuffer = new byte[BUFFER_SIZE];
			int nRead;
			// The stop check comes before each read, so no new read begins after a stop; one
			// already blocked is ended by the disconnect.
			while (!isStopped() && (nRead = oIn.read(aBuffer)) != -1)
			{
				oMeter.add(nRead);
			}
			// A body of the wrong length fails the phase when the run was not stopped: 3 MiB of a
			// requested 4 MiB throws instead of reporting a speed from partial data.
			if (!isStopped() && oMeter.nDone != nSize)
			{
				throw new IOException("download ended after " + oMeter.nDone + " of " + nSize + " bytes");
			}
			return oMeter.getAverage();
		}
		finally
		{
			// Runs on every path, including the stop and error ones.
			oConn.disconnect();
		}
	}

	/**
	 * @return the average upload speed in bits/s, counted until the server has answered
	 */
	private long upload() throws IOException
	{
		int nSize = nUploadBytes;
		byte[] aBuffer = new byte[BUFFER_SIZE];
		// Filled once; every chunk reuses the same random bytes.
		new Random().nextBytes(aBuffer);
		Meter oMeter = new Meter(nSize);
		HttpURLConnection oConn = open(SERVERS.SRV_SPEED.get() + "upload");
		try
		{
			oConn.setDoOutput(true);
			oConn.setRequestMethod("POST");
			oConn.setRequestProperty("Content-Type", "application/octet-stream");
			// Fixed-length mode streams the body without buffering it all, and exactly nSize bytes
			// must be written before close.
			oConn.setFixedLengthStreamingMode(nSize);
			OutputStream oOut = oConn.getOutputStream();
			int nLeft = nSize;
			// Example: 2097152 bytes give 128 chunks of 16384; the last chunk is smaller only when
			// nSize is not a multiple of BUFFER_SIZE.
			while (nLeft > 0 && !isStopped())
			{
				int nChunk = Math.min(nLeft, aBuffer.length);
				oOut.write(aBuffer, 0, nChunk);
				nLeft -= nChunk;
				oMeter.add(nChunk);
			}
			// A stopped upload returns 0 without closing the stream or reading a reply, and
			// runTest discards it.
			if (isStopped())
			{
				return 0;
			}
			// Closing the output ends the body; getResponseCode then waits for the server's reply.
			oOut.close();
			checkResponse(oConn);
			// The server replies with the byte count it received as plain text; any other text,
			// including an empty body, fails the phase.
			String sCount = readAll(oConn.getInputStream()).trim();
			if (!sCount.equals(String.valueOf(nSize)))
			{
				throw new IOException("server counted " + sCount + " of " + nSize + " bytes");
			}
			// Taken after the reply arrived, so the average includes the wait for the server's
			// answer as well as the sending.
			return oMeter.getAverage();
		}
		finally
		{
			oConn.disconnect();
		}
	}

	private HttpURLConnection open(String sUrl) throws IOException
	{
		// Stored in oConnection before it is returned, so a stop can disconnect it before or
		// during the request.
		HttpURLConnection oConn = (HttpURLConnection) new URL(sUrl).openConnection();
		oConn.setConnectTimeout(TIMEOUT_MS);
		oConn.setReadTimeout(TIMEOUT_MS);
		oConn.setUseCaches(false);
		oConnection = oConn;
		return oConn;
	}

	private static void checkResponse(HttpURLConnection oConn) throws IOException
	{
		// Sends the request if needed and blocks for the status line; any status other than 200
		// fails the phase.
		int nCode = oConn.getResponseCode();
		if (nCode != HttpURLConnection.HTTP_OK)
		{
			throw new IOException("server answered HTTP " + nCode);
		}
	}

	private static String readAll(InputStream oIn) throws IOException
	{
		ByteArrayOutputStream oOut = new ByteArrayOutputStream();
		byte[] aBuffer = new byte[256];
		int nRead;
		while ((nRead = oIn.read(aBuffer)) != -1)
		{
			oOut.write(aBuffer, 0, nRead);
		}
		return oOut.toString("UTF-8");
	}

	private static long bitsPerSecond(long nBytes, long nNanos)
	{
		// Bytes times 8e9 over nanoseconds gives bits per second: 4194304 bytes in 2e9 ns is
		// 16777216 bits/s. The floor of 1 ns avoids a division by zero when both nanoTime readings
		// are equal.
		return (long) (nBytes * 8e9 / Math.max(1, nNanos));
	}

	private void report(String sType, long nValue)
	{
		// A replaced or stopped worker stays silent, so the receiver only hears from the run
		// started last.
		if (!isStopped())
		{
			send(new Intent(ACTION_SPEED).putExtra("typename", sType).putExtra("value", nValue));
		}
	}

	private void report(String sType, String sValue)
	{
		if (!isStopped())
		{
			send(new Intent(ACTION_SPEED).putExtra("typename", sType).putExtra("value", sValue));
		}
	}

	private void send(Intent oIntent)
	{
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(oIntent);
	}

	/**
	 * Counts the bytes of one phase; each new whole percent reports the speed since the last one
	 * and the percent.
	 */
	private class Meter
	{
		private final long nTotal;
		/**
		 * Taken when the Meter is built, before the connection opens, so the average includes
		 * connection and request time.
		 */
		private final long nStart = System.nanoTime();
		private long nDone;
		private long nLastTime = nStart;
		private long nLastDone;
		private int nLastPercent;

		Meter(long nTotal)
		{
			this.nTotal = nTotal;
		}

		void add(int nBytes)
		{
			nDone += nBytes;
			// Whole percent of the total, capped at 100. With a 4194304-byte total and 16384-byte
			// reads, two reads give 0 and the third gives 1, which reports. The floor of 1 keeps a
			// zero total from dividing by zero.
			int nPercent = (int) Math.min(100, nDone * 100 / Math.max(1, nTotal));
			if (nPercent > nLastPercent)
			{
				long nNow = System.nanoTime();
				// Speed over the bytes since the last report, so a read that jumps several percent
				// yields a single report that covers all of them.
				report(TYPE_CURRENT_SPEED, bitsPerSecond(nDone - nLastDone, nNow - nLastTime));
				report(TYPE_PERCENTS, String.valueOf(nPercent));
				nLastTime = nNow;
				nLastDone = nDone;
				nLastPercent = nPercent;
			}
		}

		long getAverage()
		{
			return bitsPerSecond(nDone, System.nanoTime() - nStart);
		}
	}
}
