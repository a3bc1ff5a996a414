package com.ixmeno.lib.exchange.base;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs exchange and file tasks off the UI thread, one after another.
 */
public class ExchangeCommander
{
	private static final ScheduledExecutorService oExecutor = new ScheduledThreadPoolExecutor(1, new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable oRunnable)
		{
			Thread oThread = new Thread(oRunnable, "ExchangeCommander");
			oThread.setDaemon(true);
			return oThread;
		}
	});

	/**
	 * Runs the task on the background thread after nDelayMs (0 = as soon as possible).
	 */
	public static Future<?> execute(Runnable oTask, int nDelayMs)
	{
		return oExecutor.schedule(oTask, Math.max(0, nDelayMs), TimeUnit.MILLISECONDS);
	}
}
