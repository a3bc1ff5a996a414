/*
 * Computes the compass heading from the latest accelerometer and magnetic readings. The
 * constructor registers both sensors at UI rate, and onSensorChanged stores each reading. Once
 * both kinds have arrived, it rebuilds the rotation matrix, stores the azimuth and calls onChange
 * when the heading has turned at least MIN_CHANGE since the last report. Users share one instance
 * between getInstance and checkForDestroy.
 */
package com.ixmeno.lib.wifi.service.units;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ixmeno.lib.exchange.common.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The compass: the azimuth (degrees from north, 0..360) from the accelerometer and the magnetic
 * sensor. A singleton counted by its users: each getInstance is matched by one checkForDestroy,
 * and the last one stops the sensors.
 */
public class OrientationStateUnit implements SensorEventListener
{
	public interface OrientationStateCallback
	{
		void onChange();

		void onAccuracyChanged(Sensor sensor, int accuracy);
	}

	/** smaller azimuth changes are not reported */
	private static final float MIN_CHANGE = 1f;

	private static OrientationStateUnit oSelf = null;
	/**
	 * Counts getInstance calls not yet matched by checkForDestroy; read and written under the
	 * class lock.
	 */
	private static int nUsers = 0;

	private final SensorManager oSensorManager;
	private final CopyOnWriteArrayList<OrientationStateCallback> aCallbacks = new CopyOnWriteArrayList<OrientationStateCallback>();

	private final float[] aGravity = new float[3];
	private final float[] aGeomagnetic = new float[3];
	/**
	 * No azimuth is computed until each sensor has reported at least once.
	 */
	private boolean bHasGravity = false;
	private boolean bHasGeomagnetic = false;
	private volatile float fAzimuth = 0f;
	/**
	 * The azimuth at the last onChange, used as the base for the MIN_CHANGE test.
	 */
	private float fReportedAzimuth = 0f;

	public static synchronized OrientationStateUnit getInstance(Context oContext)
	{
		if (oSelf == null)
			oSelf = new OrientationStateUnit(oContext.getApplicationContext());
		// Counted on every call, including calls that reuse the existing unit.
		nUsers++;
		return oSelf;
	}

	private OrientationStateUnit(Context oContext)
	{
		oSensorManager = (SensorManager) oContext.getSystemService(Context.SENSOR_SERVICE);
		Sensor oAcc = oSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor oMag = oSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (oAcc != null)
			oSensorManager.registerListener(this, oAcc, SensorManager.SENSOR_DELAY_UI);
		if (oMag != null)
			oSensorManager.registerListener(this, oMag, SensorManager.SENSOR_DELAY_UI);
		if (oAcc == null || oMag == null)
			Log.d("no compass sensors: the azimuth stays 0");
	}

	public void addCallback(OrientationStateCallback oCallback)
	{
		if (oCallback != null)
			aCallbacks.addIfAbsent(oCallback);
	}

	public float getCurrentAzimuth()
	{
		return fAzimuth;
	}

	/**
	 * Ends one user's use. After the last one the sensors stop, the callbacks are dropped and the
	 * next getInstance starts afresh.
	 */
	public void checkForDestroy()
	{
		synchronized (OrientationStateUnit.class)
		{
			if (nUsers > 0)
				nUsers--;
			if (nUsers == 0 && oSelf == this)
			{
				oSensorManager.unregisterListener(this);
				aCallbacks.clear();
				oSelf = null;
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent oEvent)
	{
		if (oEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			System.arraycopy(oEvent.values, 0, aGravity, 0, 3);
			bHasGravity = true;
		}
		else if (oEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
		{
			System.arraycopy(oEvent.values, 0, aGeomagnetic, 0, 3);
			bHasGeomagnetic = true;
		}
		if (!bHasGravity || !bHasGeomagnetic)
			return;

		float[] aR = new float[9];
		// getRotationMatrix returns false when it cannot build a matrix from the readings; the
		// previous azimuth is then kept.
		if (!SensorManager.getRotationMatrix(aR, null, aGravity, aGeomagnetic))
			return;
		float[] aOrientation = new float[3];
		SensorManager.getOrientation(aR, aOrientation);
		// getOrientation gives the azimuth in radians from -π to π; adding 360 before the modulo
		// maps -90° to 270° and leaves 90° at 90°.
		fAzimuth = ((float) Math.toDegrees(aOrientation[0]) + 360f) % 360f;

		float fDiff = Math.abs(fAzimuth - fReportedAzimuth);
		// Measured the short way round the circle: from 359.5 to 0.3 the plain difference is
		// 359.2, but the shorter way is 0.8, below MIN_CHANGE, so nothing is reported.
		if (Math.min(fDiff, 360f - fDiff) >= MIN_CHANGE)
		{
			fReportedAzimuth = fAzimuth;
			for (OrientationStateCallback oCallback : aCallbacks)
				oCallback.onChange();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor oSensor, int nAccuracy)
	{
		for (OrientationStateCallback oCallback : aCallbacks)
			oCallback.onAccuracyChanged(oSensor, nAccuracy);
	}
}
