package com.ixmeno.lib.service;

import java.util.ArrayList;
import java.util.List;

/**
 * Plugins registered for the next service that is created.
 * The service takes them all in its onCreate, so a restarted service does not run them twice.
 */
public class Plugins
{
	private static final List<ServicePluginBase> aPlugins = new ArrayList<ServicePluginBase>();

	public static void plug(ServicePluginBase oPlugin)
	{
		synchronized (aPlugins)
		{
			aPlugins.add(oPlugin);
		}
	}

	/**
	 * Hands over the registered plugins and forgets them
	 */
	public static List<ServicePluginBase> takeAll()
	{
		synchronized (aPlugins)
		{
			List<ServicePluginBase> aRes = new ArrayList<ServicePluginBase>(aPlugins);
			aPlugins.clear();
			return aRes;
		}
	}
}
