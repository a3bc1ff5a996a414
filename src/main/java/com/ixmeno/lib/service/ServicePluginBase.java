package com.ixmeno.lib.service;

import android.content.Context;

/**
 * A plugin run by a service (see Plugins and TemplateService)
 */
public interface ServicePluginBase
{
	void submitTask(Runnable oRunnable);

	void onCreate(IIxmenoService oService, Context oContext);

	void onDestroy(IIxmenoService oService);

	void onLowMemory(IIxmenoService oService);
}
