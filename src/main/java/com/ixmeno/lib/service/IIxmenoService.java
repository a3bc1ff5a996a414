package com.ixmeno.lib.service;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * What a service gives to its plugins: background tasks and repeated tasks
 */
public interface IIxmenoService
{
	/**
	 * Runs the task once on the service's worker pool
	 */
	void submitTask(Runnable oRunnable);

	/**
	 * Runs the task again and again, nPeriod apart, until the service stops
	 */
	ScheduledFuture<?> scheduleTask(Runnable oRunnable, int nPeriod, TimeUnit eUnit);
}
