package com.ixmeno.lib.wifi.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.service.IIxmenoService;
import com.ixmeno.lib.service.Plugins;
import com.ixmeno.lib.service.ServicePluginBase;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A started service that runs the plugins registered with Plugins.plug before its onCreate,
 * and gives them a worker pool and a scheduler
 */
public class TemplateService extends Service implements IIxmenoService
{
	private static final int WORKERS = 4;

	private List<ServicePluginBase> aPlugins;
	private ExecutorService oWorkers;
	private ScheduledExecutorService oScheduler;

	@Override
	public void onCreate()
	{
		super.onCreate();
		oWorkers = Executors.newFixedThreadPool(WORKERS);
		oScheduler = Executors.newSingleThreadScheduledExecutor();
		aPlugins = Plugins.takeAll();
		for (ServicePluginBase oPlugin : aPlugins)
		{
			oPlugin.onCreate(this, this);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Keep running in the background; restarted by the system if killed
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		for (ServicePluginBase oPlugin : aPlugins)
		{
			oPlugin.onDestroy(this);
		}
		oScheduler.shutdownNow();
		oWorkers.shutdown();
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		for (ServicePluginBase oPlugin : aPlugins)
		{
			oPlugin.onLowMemory(this);
		}
	}

	/**
	 * A started service: nothing binds to it
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void submitTask(Runnable oRunnable)
	{
		oWorkers.execute(new SafeRunnable(oRunnable));
	}

	@Override
	public ScheduledFuture<?> scheduleTask(Runnable oRunnable, int nPeriod, TimeUnit eUnit)
	{
		return oScheduler.scheduleWithFixedDelay(new SafeRunnable(oRunnable), nPeriod, nPeriod, eUnit);
	}

	/**
	 * Logs a task's failure, so a repeated task keeps repeating
	 */
	private static class SafeRunnable implements Runnable
	{
		private final Runnable oTask;

		SafeRunnable(Runnable oTask)
		{
			this.oTask = oTask;
		}

		@Override
		public void run()
		{
			try
			{
				oTask.run();
			}
			catch (Throwable e)
			{
				Log.e("service task failed: " + e);
			}
		}
	}
}
