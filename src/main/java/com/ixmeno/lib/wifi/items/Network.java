package com.ixmeno.lib.wifi.items;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.service.ServiceConstants.ENetworkState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A Wi-Fi network: one SSID with the BSSIDs seen for it, its security, signal, password and the
 * flags the service keeps for it. The key is SSID:first BSSID.
 */
public class Network
{
	public static final int TYPE_OPEN = 0;
	public static final int TYPE_WEP = 1;
	public static final int TYPE_PSK = 2;
	/** 802.1X networks (carrier hotspots) */
	public static final int TYPE_EAP = 3;

	/** a network is asked about on the server at most once in this period */
	private static final long ASK_PERIOD = 24L * 60 * 60 * 1000;
	private static final String KEY_STATE = "network_json";
	/** the RSSI of a network never measured (as WifiInfo reports an invalid one) */
	public static final int NO_LEVEL = -127;
	private static final String UNKNOWN_SSID = "<unknown ssid>";

	private String sSSID;
	private final ArrayList<String> aBSSID = new ArrayList<String>();
	private int nType = TYPE_OPEN;
	private int nLevel = NO_LEVEL;
	private ENetworkState eStatus = ENetworkState.NS_NOT_CONNECTED;

	private String sPassword;
	private boolean bPasswordPrivate = true;
	private String sPasswordCandidate;
	private boolean bCandidatePrivate = true;

	private boolean bConfigured;
	private boolean bRemoveFromConfig;
	private boolean bDontConnect;
	private boolean bTrueConnection;
	private boolean bUpdate;
	private volatile boolean bChecking;

	private long nSpeedDown = -1;
	private long nSpeedUp = -1;
	private long nLastTimeConnected;
	private long nLastTimeUpdated;
	private long nLastTimeAsked;

	public Network(String sSSID, String sBSSID, int nType, int nLevel)
	{
		this.sSSID = sSSID;
		if (!TextUtils.isEmpty(sBSSID))
			aBSSID.add(sBSSID);
		this.nType = nType;
		this.nLevel = nLevel;
		nLastTimeUpdated = Dates.getTimeNow();
	}

	public Network(ScanResult oResult)
	{
		this(oResult.SSID, oResult.BSSID, getTypeFromCapabilities(oResult.capabilities), oResult.level);
	}

	/**
	 * Restores a network from getState(). A null or empty Bundle gives a network without SSID.
	 */
	public Network(Bundle oState)
	{
		if (oState != null && oState.getString(KEY_STATE) != null)
		{
			try
			{
				readJson(new JSONObject(oState.getString(KEY_STATE)));
			}
			catch (JSONException e)
			{
				Log.e("Network state is broken: " + e.getMessage());
			}
		}
	}

	/**
	 * @return the network stored by serializeToDB(), or null if the text is not one
	 */
	public static Network fromDB(String sData)
	{
		if (TextUtils.isEmpty(sData))
			return null;
		try
		{
			Network oNet = new Network((Bundle) null);
			oNet.readJson(new JSONObject(sData));
			return oNet;
		}
		catch (JSONException e)
		{
			Log.e("Network from DB is broken: " + e.getMessage());
			return null;
		}
	}

	public static int getTypeFromCapabilities(String sCaps)
	{
		if (sCaps == null)
			return TYPE_OPEN;
		if (sCaps.contains("EAP"))
			return TYPE_EAP;
		if (sCaps.contains("PSK") || sCaps.contains("SAE") || sCaps.contains("WPA"))
			return TYPE_PSK;
		if (sCaps.contains("WEP"))
			return TYPE_WEP;
		return TYPE_OPEN;
	}

	/**
	 * @return the key of the network the connection is on, or null without a usable SSID/BSSID
	 */
	public static String getKeyFromConnection(WifiInfo oInfo)
	{
		if (oInfo == null || oInfo.getBSSID() == null || oInfo.getSSID() == null)
			return null;
		String sSSID = stripQuotes(oInfo.getSSID());
		if (sSSID.length() == 0 || UNKNOWN_SSID.equals(sSSID))
			return null;
		return sSSID + ":" + oInfo.getBSSID();
	}

	private static String stripQuotes(String s)
	{
		return s.replaceAll("\"", "");
	}

	// ------------------------------------------------------------------------------------------
	// identity
	// ------------------------------------------------------------------------------------------
	public String getKey()
	{
		return sSSID + ":" + getBSSID();
	}

	public String getSSID()
	{
		return sSSID;
	}

	/**
	 * @return the first BSSID seen for the network, or null
	 */
	public String getBSSID()
	{
		synchronized (aBSSID)
		{
			return aBSSID.isEmpty() ? null : aBSSID.get(0);
		}
	}

	public ArrayList<String> getBSSIDs()
	{
		synchronized (aBSSID)
		{
			return new ArrayList<String>(aBSSID);
		}
	}

	public boolean containsBSSID(String sBSSID)
	{
		synchronized (aBSSID)
		{
			return sBSSID != null && aBSSID.contains(sBSSID);
		}
	}

	/**
	 * Adds one more access point of the same SSID; the level is the strongest seen.
	 */
	public void addScanResult(ScanResult oResult)
	{
		synchronized (aBSSID)
		{
			if (oResult.BSSID != null && !aBSSID.contains(oResult.BSSID))
				aBSSID.add(oResult.BSSID);
		}
		if (oResult.level > nLevel)
			nLevel = oResult.level;
	}

	public int getType()
	{
		return nType;
	}

	public boolean isOpen()
	{
		return nType == TYPE_OPEN;
	}

	public int getLevel()
	{
		return nLevel;
	}

	public void setLevel(int nLevel)
	{
		this.nLevel = nLevel;
	}

	public ENetworkState getStatus()
	{
		return eStatus;
	}

	public void setStatus(ENetworkState eStatus)
	{
		this.eStatus = eStatus;
		if (eStatus == ENetworkState.NS_CONNECTED)
			nLastTimeConnected = Dates.getTimeNow();
	}

	// ------------------------------------------------------------------------------------------
	// password
	// ------------------------------------------------------------------------------------------
	public boolean hasPassword()
	{
		return !TextUtils.isEmpty(sPassword);
	}

	public boolean hasPasswordCandidate()
	{
		return !TextUtils.isEmpty(sPasswordCandidate);
	}

	/**
	 * Keeps a password given by the user until a connection with it succeeds.
	 */
	public void setPasswordCandidate(String sPassword, boolean bPrivate)
	{
		sPasswordCandidate = sPassword;
		bCandidatePrivate = bPrivate;
		nLastTimeUpdated = Dates.getTimeNow();
	}

	/**
	 * Makes the candidate the network's password once it has connected.
	 */
	public void updateFromCandidate()
	{
		if (!hasPasswordCandidate())
			return;
		sPassword = sPasswordCandidate;
		bPasswordPrivate = bCandidatePrivate;
		sPasswordCandidate = null;
		bUpdate = true;
		nLastTimeUpdated = Dates.getTimeNow();
	}

	/**
	 * The user's own network: its password was typed in by the user and kept private.
	 */
	public boolean isOwn()
	{
		return hasPassword() && bPasswordPrivate;
	}

	// ------------------------------------------------------------------------------------------
	// system configuration
	// ------------------------------------------------------------------------------------------
	/**
	 * Builds the system configuration; a password candidate wins over the stored password.
	 */
	public WifiConfiguration getWifiConfig()
	{
		WifiConfiguration oConfig = new WifiConfiguration();
		oConfig.SSID = "\"" + sSSID + "\"";
		String sPass = hasPasswordCandidate() ? sPasswordCandidate : sPassword;
		if (isOpen())
		{
			oConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		else if (nType == TYPE_WEP)
		{
			oConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			oConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			oConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			oConfig.wepKeys[0] = "\"" + sPass + "\"";
			oConfig.wepTxKeyIndex = 0;
		}
		else
		{
			oConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			oConfig.preSharedKey = "\"" + sPass + "\"";
		}
		return oConfig;
	}

	public void setConfigured(boolean bConfigured)
	{
		this.bConfigured = bConfigured;
	}

	public boolean isRemoveFromConfig()
	{
		return bRemoveFromConfig;
	}

	public void setRemoveFromConfig(boolean bRemove)
	{
		this.bRemoveFromConfig = bRemove;
	}

	public void setDontConnect(boolean bDontConnect)
	{
		this.bDontConnect = bDontConnect;
	}

	/**
	 * True when the network can be joined without asking the user for anything.
	 */
	public boolean canAutoConnect()
	{
		return !bDontConnect && (isOpen() || hasPassword() || bConfigured);
	}

	/**
	 * True at most once per ASK_PERIOD: the call records the time it answered true.
	 */
	public boolean isTimeToAsk()
	{
		long nNow = Dates.getTimeNow();
		if (nNow - nLastTimeAsked < ASK_PERIOD)
			return false;
		nLastTimeAsked = nNow;
		return true;
	}

	// ------------------------------------------------------------------------------------------
	// connection checks, speed, server exchange
	// ------------------------------------------------------------------------------------------
	/**
	 * A network can be checked once it is known by SSID and at least one BSSID.
	 */
	public boolean haveConnectionInfo()
	{
		return !TextUtils.isEmpty(sSSID) && getBSSID() != null;
	}

	public boolean isChecking()
	{
		return bChecking;
	}

	public void setChecking(boolean bChecking)
	{
		this.bChecking = bChecking;
	}

	public boolean hasTrueConnection()
	{
		return bTrueConnection;
	}

	/**
	 * Result of a connection check: true when the Internet is reachable through the network.
	 */
	public void setTrueConnection(boolean bTrue)
	{
		if (bTrueConnection != bTrue)
			bUpdate = true;
		bTrueConnection = bTrue;
		nLastTimeUpdated = Dates.getTimeNow();
	}

	public boolean isUpdate()
	{
		return bUpdate;
	}

	/**
	 * Marks the network for (or, with false, clears it from) the next server exchange.
	 */
	public void setUpdate(boolean bUpdate)
	{
		this.bUpdate = bUpdate;
	}

	public void setSpeed(long nDown, long nUp)
	{
		nSpeedDown = nDown;
		nSpeedUp = nUp;
		nLastTimeUpdated = Dates.getTimeNow();
	}

	/**
	 * Open networks with a checked connection or a measured speed carry more than a scan gives.
	 */
	public boolean getHasAdditionalInfo()
	{
		return bTrueConnection || nSpeedDown >= 0 || nSpeedUp >= 0;
	}

	public long getLastTimeConnected()
	{
		return nLastTimeConnected;
	}

	public long getLastTimeUpdated()
	{
		return nLastTimeUpdated;
	}

	/**
	 * Takes what another sighting of the same network knows. Scan data and status always, the
	 * check result with bFull or while this network is being checked; with bFull also the
	 * password, the flags and the times.
	 */
	public void updateBy(Network oOther, boolean bFull)
	{
		if (oOther == null || oOther == this)
			return;
		if (!TextUtils.isEmpty(oOther.sSSID))
			sSSID = oOther.sSSID;
		synchronized (aBSSID)
		{
			for (String sBSSID : oOther.getBSSIDs())
				if (!aBSSID.contains(sBSSID))
					aBSSID.add(sBSSID);
		}
		nType = oOther.nType;
		if (oOther.nLevel != NO_LEVEL)
			nLevel = oOther.nLevel;
		eStatus = oOther.eStatus;
		// a scan carries no check result: a scan merge keeps the last check's
		if (bFull || bChecking)
		{
			if (oOther.bTrueConnection != bTrueConnection)
				bUpdate = true;
			bTrueConnection = oOther.bTrueConnection;
		}
		if (oOther.nSpeedDown >= 0 || oOther.nSpeedUp >= 0)
		{
			nSpeedDown = oOther.nSpeedDown;
			nSpeedUp = oOther.nSpeedUp;
		}
		nLastTimeConnected = Math.max(nLastTimeConnected, oOther.nLastTimeConnected);
		nLastTimeUpdated = Math.max(nLastTimeUpdated, oOther.nLastTimeUpdated);
		bUpdate |= oOther.bUpdate;
		if (bFull)
		{
			if (oOther.hasPassword())
			{
				sPassword = oOther.sPassword;
				bPasswordPrivate = oOther.bPasswordPrivate;
			}
			if (oOther.hasPasswordCandidate())
			{
				sPasswordCandidate = oOther.sPasswordCandidate;
				bCandidatePrivate = oOther.bCandidatePrivate;
			}
			bConfigured = oOther.bConfigured;
			bRemoveFromConfig = oOther.bRemoveFromConfig;
			bDontConnect = oOther.bDontConnect;
			nLastTimeAsked = Math.max(nLastTimeAsked, oOther.nLastTimeAsked);
		}
	}

	// ------------------------------------------------------------------------------------------
	// serialization
	// ------------------------------------------------------------------------------------------
	public Bundle getState()
	{
		Bundle oState = new Bundle();
		oState.putString(KEY_STATE, toJson().toString());
		return oState;
	}

	public String serializeToDB()
	{
		return toJson().toString();
	}

	/**
	 * What the server needs to tell about a network: SSID, first BSSID and security type.
	 */
	public JSONObject getJsonShort()
	{
		JSONObject oJson = new JSONObject();
		try
		{
			oJson.put("ssid", sSSID);
			oJson.put("bssid", getBSSID());
			oJson.put("type", nType);
		}
		catch (JSONException e)
		{
			Log.e("getJsonShort: " + e.getMessage());
		}
		return oJson;
	}

	public String getNetworkFullDesc()
	{
		return "SSID: " + sSSID + "\nBSSID: " + getBSSIDs() + "\ntype: " + nType + "\nlevel: "
				+ nLevel + "\nstatus: " + eStatus + "\nhas password: " + hasPassword()
				+ "\nown: " + isOwn() + "\nconfigured: " + bConfigured + "\ntrue connection: "
				+ bTrueConnection + "\nspeed: " + nSpeedDown + "/" + nSpeedUp
				+ "\nlast connected: " + nLastTimeConnected + "\nlast updated: "
				+ nLastTimeUpdated;
	}

	private JSONObject toJson()
	{
		JSONObject oJson = new JSONObject();
		try
		{
			oJson.put("ssid", sSSID);
			oJson.put("bssids", new JSONArray(getBSSIDs()));
			oJson.put("type", nType);
			oJson.put("level", nLevel);
			oJson.put("status", eStatus.name());
			oJson.putOpt("pass", sPassword);
			oJson.put("pass_priv", bPasswordPrivate);
			oJson.putOpt("cand", sPasswordCandidate);
			oJson.put("cand_priv", bCandidatePrivate);
			oJson.put("configured", bConfigured);
			oJson.put("remove_cfg", bRemoveFromConfig);
			oJson.put("dont_connect", bDontConnect);
			oJson.put("true_conn", bTrueConnection);
			oJson.put("update", bUpdate);
			oJson.put("speed_down", nSpeedDown);
			oJson.put("speed_up", nSpeedUp);
			oJson.put("t_conn", nLastTimeConnected);
			oJson.put("t_upd", nLastTimeUpdated);
			oJson.put("t_ask", nLastTimeAsked);
		}
		catch (JSONException e)
		{
			Log.e("Network toJson: " + e.getMessage());
		}
		return oJson;
	}

	private void readJson(JSONObject oJson) throws JSONException
	{
		sSSID = oJson.optString("ssid", null);
		JSONArray aArr = oJson.optJSONArray("bssids");
		synchronized (aBSSID)
		{
			aBSSID.clear();
			for (int i = 0; aArr != null && i < aArr.length(); i++)
				aBSSID.add(aArr.getString(i));
		}
		nType = oJson.optInt("type", TYPE_OPEN);
		nLevel = oJson.optInt("level", NO_LEVEL);
		eStatus = ENetworkState.valueOf(oJson.optString("status",
				ENetworkState.NS_NOT_CONNECTED.name()));
		sPassword = oJson.optString("pass", null);
		bPasswordPrivate = oJson.optBoolean("pass_priv", true);
		sPasswordCandidate = oJson.optString("cand", null);
		bCandidatePrivate = oJson.optBoolean("cand_priv", true);
		bConfigured = oJson.optBoolean("configured");
		bRemoveFromConfig = oJson.optBoolean("remove_cfg");
		bDontConnect = oJson.optBoolean("dont_connect");
		bTrueConnection = oJson.optBoolean("true_conn");
		bUpdate = oJson.optBoolean("update");
		nSpeedDown = oJson.optLong("speed_down", -1);
		nSpeedUp = oJson.optLong("speed_up", -1);
		nLastTimeConnected = oJson.optLong("t_conn");
		nLastTimeUpdated = oJson.optLong("t_upd");
		nLastTimeAsked = oJson.optLong("t_ask");
	}

	// ------------------------------------------------------------------------------------------
	// object
	// ------------------------------------------------------------------------------------------
	@Override
	public boolean equals(Object o)
	{
		return (o instanceof Network) && getKey().equals(((Network) o).getKey());
	}

	@Override
	public int hashCode()
	{
		return getKey().hashCode();
	}

	@Override
	public String toString()
	{
		return getKey() + " (" + eStatus + ", " + nLevel + " dBm)";
	}
}
