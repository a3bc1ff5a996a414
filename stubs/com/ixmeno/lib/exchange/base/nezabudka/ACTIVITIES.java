// Stand-in for the analytics SDK's screen ids (nezabudka event collector): the screens the app reports.
package com.ixmeno.lib.exchange.base.nezabudka;

/**
 * Screens reported to analytics when they open.
 */
public enum ACTIVITIES
{
	ACT_PORTAL,
	ACT_MAP
}
