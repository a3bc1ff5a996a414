// Stand-in for the billing sample's SkuDetails: the store's listing of an in-app item.
package com.ixmeno.lib.wifi.purchase.google;

public class SkuDetails
{
	private final String sSku;
	private final String sPrice;

	public SkuDetails(String sku, String price)
	{
		sSku = sku;
		sPrice = price;
	}

	public String getPrice()
	{
		return sPrice;
	}

	@Override
	public String toString()
	{
		return "SkuDetails: " + sSku + " " + sPrice;
	}
}
