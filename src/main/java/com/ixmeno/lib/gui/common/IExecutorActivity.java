package com.ixmeno.lib.gui.common;

import java.util.concurrent.ExecutorService;

/**
 * An activity that runs background work for its fragments.
 */
public interface IExecutorActivity
{
	ExecutorService getExecutor();

	/**
	 * Runs the task in the background; false if it was not accepted.
	 */
	boolean execute(Runnable oRunnable);
}
