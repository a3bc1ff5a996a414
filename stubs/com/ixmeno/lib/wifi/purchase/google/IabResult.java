// Stand-in for the billing sample's IabResult: the response code and message of a billing call.
package com.ixmeno.lib.wifi.purchase.google;

public class IabResult
{
	private final int nResponse;
	private final String sMessage;

	public IabResult(int response, String message)
	{
		nResponse = response;
		sMessage = message;
	}

	public boolean isSuccess()
	{
		return nResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + sMessage + " (response " + nResponse + ")";
	}
}
