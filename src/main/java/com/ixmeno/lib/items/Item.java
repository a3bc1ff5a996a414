package com.ixmeno.lib.items;

import android.os.Bundle;

/**
 * Common base of the list items: a Wi-Fi network or a map point.
 */
public abstract class Item
{
	public static final int TYPE_NETWORK = 200;
	public static final int TYPE_POINT = 202;

	public abstract int getType();

	public abstract String getKey();

	public abstract Bundle getState();
}
