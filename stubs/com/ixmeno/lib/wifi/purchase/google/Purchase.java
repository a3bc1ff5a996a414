// Stand-in for the billing sample's Purchase: an owned in-app item as the store reports it.
package com.ixmeno.lib.wifi.purchase.google;

public class Purchase
{
	private final String sSku;
	private final String sToken;
	private final String sDeveloperPayload;

	public Purchase(String sku, String token, String developerPayload)
	{
		sSku = sku;
		sToken = token;
		sDeveloperPayload = developerPayload;
	}

	public String getSku()
	{
		return sSku;
	}

	public String getToken()
	{
		return sToken;
	}

	public String getDeveloperPayload()
	{
		return sDeveloperPayload;
	}

	@Override
	public String toString()
	{
		return "Purchase: " + sSku;
	}
}
