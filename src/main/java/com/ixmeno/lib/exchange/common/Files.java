package com.ixmeno.lib.exchange.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * File work: external path, copy from assets, gunzip of downloaded archives.
 */
public class Files
{
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Progress of a long file operation. After onError nothing more is reported.
	 */
	public interface OnStatus
	{
		void onStart();

		void onProgress(long nPos, long nSize);

		void onFinish();

		void onError(String sReason);
	}

	/**
	 * The app's folder on external storage (the internal files folder when there is none).
	 */
	public static String getExternalPath(Context oContext)
	{
		File oDir = oContext.getExternalFilesDir(null);
		if (oDir == null)
		{
			oDir = oContext.getFilesDir();
		}
		return oDir.getAbsolutePath();
	}

	/**
	 * The part of the path after the last '/'.
	 */
	public static String extractFileName(String sPath)
	{
		if (sPath == null)
		{
			return null;
		}
		return sPath.substring(sPath.lastIndexOf('/') + 1);
	}

	/**
	 * Copies an asset to sDestPath. Progress is counted in bytes of the asset.
	 */
	public static void copyFileFromAssets(Context oContext, String sAssetPath, String sDestPath, OnStatus oStatus)
	{
		InputStream oIn;
		long nSize;
		try
		{
			oIn = oContext.getAssets().open(sAssetPath);
			nSize = oIn.available();
		}
		catch (IOException e)
		{
			Log.e("no asset " + sAssetPath + ": " + e.getMessage());
			oStatus.onError("no asset " + sAssetPath);
			return;
		}
		copyStream(oIn, null, nSize, sDestPath, oStatus);
	}

	/**
	 * Unpacks the gzip file sGzPath to sDestPath. Progress is counted in bytes of the gzip file.
	 */
	public static void extractDBFile(String sGzPath, String sDestPath, OnStatus oStatus)
	{
		File oGz = new File(sGzPath);
		FileInputStream oFileIn = null;
		InputStream oIn;
		try
		{
			oFileIn = new FileInputStream(oGz);
			oIn = new GZIPInputStream(oFileIn, BUFFER_SIZE);
		}
		catch (IOException e)
		{
			closeQuietly(oFileIn);
			Log.e("cannot open " + sGzPath + ": " + e.getMessage());
			oStatus.onError("cannot open " + sGzPath);
			return;
		}
		copyStream(oIn, oFileIn, oGz.length(), sDestPath, oStatus);
	}

	/**
	 * Writes oIn to a temporary file next to sDestPath and renames it when complete, so a broken
	 * copy never leaves a partial file under the final name. oCounted, when given, is the raw
	 * file under oIn whose position gives the progress; otherwise the bytes read count.
	 */
	private static void copyStream(InputStream oIn, FileInputStream oCounted, long nSize, String sDestPath, OnStatus oStatus)
	{
		File oDest = new File(sDestPath);
		File oTmp = new File(sDestPath + ".part");
		OutputStream oOut = null;
		try
		{
			File oDir = oDest.getParentFile();
			if (oDir != null && !oDir.isDirectory() && !oDir.mkdirs())
			{
				throw new IOException("cannot create " + oDir);
			}
			oOut = new FileOutputStream(oTmp);
			oStatus.onStart();
			byte[] aBuffer = new byte[BUFFER_SIZE];
			long nPos = 0;
			int nRead;
			while ((nRead = oIn.read(aBuffer)) != -1)
			{
				oOut.write(aBuffer, 0, nRead);
				nPos += nRead;
				oStatus.onProgress(oCounted != null ? oCounted.getChannel().position() : nPos, nSize);
			}
			oOut.close();
			oOut = null;
			oIn.close();
			if (oDest.exists() && !oDest.delete())
			{
				throw new IOException("cannot replace " + sDestPath);
			}
			if (!oTmp.renameTo(oDest))
			{
				throw new IOException("cannot rename to " + sDestPath);
			}
		}
		catch (IOException e)
		{
			closeQuietly(oOut);
			closeQuietly(oIn);
			oTmp.delete();
			Log.e("copy to " + sDestPath + " failed: " + e.getMessage());
			oStatus.onError(e.getMessage());
			return;
		}
		oStatus.onFinish();
	}

	private static void closeQuietly(java.io.Closeable oStream)
	{
		if (oStream != null)
		{
			try
			{
				oStream.close();
			}
			catch (IOException e)
			{
				Log.e("close: " + e.getMessage());
			}
		}
	}
}
