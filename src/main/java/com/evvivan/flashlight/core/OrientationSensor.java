/*
 * Derives a compass azimuth from the accelerometer and magnetometer and pushes it to a Listener.
 * After start registers this object for both sensors, each event smooths that sensor's stored
 * vector, rebuilds the rotation matrix from both vectors and, when that succeeds, reports degrees
 * in the range 0 up to 360. stop unregisters from every sensor, and a null listener silences
 * callbacks.
 */
package com.evvivan.flashlight.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationSensor implements SensorEventListener
{
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor magnetometer;
	private Listener listener;
	/**
	 * Smoothed state kept between events; both vectors start at zero and build up over the first
	 * readings.
	 */
	private float[] accelerometerValues = new float[3];
	private float[] magnetometerValues = new float[3];
	private float[] rotationMatrix = new float[9];
	private float[] inclinationMatrix = new float[9];
	@SuppressWarnings("unused")
	private float declination;
	private float azimuth;

	public OrientationSensor(Context context)
	{
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	public void start()
	{
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop()
	{
		sensorManager.unregisterListener(this);
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		synchronized (this)
		{
			// Each reading contributes 3 percent: from zero, a steady value of 10 gives 0.3 after
			// one event and about 9.5 after 100, as 10 × (1 − 0.97^100).
			float FILTERING_FACTOR = 0.97f;

			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			{
				accelerometerValues[0] = accelerometerValues[0] * FILTERING_FACTOR + event.values[0] * (1 - FILTERING_FACTOR);
				accelerometerValues[1] = accelerometerValues[1] * FILTERING_FACTOR + event.values[1] * (1 - FILTERING_FACTOR);
				accelerometerValues[2] = accelerometerValues[2] * FILTERING_FACTOR + event.values[2] * (1 - FILTERING_FACTOR);
			}

			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			{
				magnetometerValues[0] = magnetometerValues[0] * FILTERING_FACTOR + event.values[0] * (1 - FILTERING_FACTOR);
				magnetometerValues[1] = magnetometerValues[1] * FILTERING_FACTOR + event.values[1] * (1 - FILTERING_FACTOR);
				magnetometerValues[2] = magnetometerValues[2] * FILTERING_FACTOR + event.values[2] * (1 - FILTERING_FACTOR);
			}

			// getRotationMatrix returns false when the vectors are unusable, such as while they
			// are still near zero at startup; no azimuth is reported then.
			if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magnetometerValues))
			{
				float[] orientation = new float[3];
				SensorManager.getOrientation(rotationMatrix, orientation);

				azimuth = (float)Math.toDegrees(orientation[0]);
				// getOrientation yields radians from −π to π, so degrees run from −180 to 180;
				// adding 360 before the modulo maps, e.g., −90 to 270.
				azimuth = (azimuth + declination + 360) % 360;

				if (listener != null)
					listener.onAzimuthChanged(azimuth);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		if (listener != null)
			listener.onAccuracyChanged(accuracy);
	}

	/**
	 * Returns null when the device has no such sensor, as getDefaultSensor does.
	 */
	public Sensor getAccelerometer()
	{
		return accelerometer;
	}

	public Sensor getMagnetometer()
	{
		return magnetometer;
	}

	public interface Listener
	{
		public void onAzimuthChanged(float azimuth);

		public void onAccuracyChanged(int accuracy);
	}
}
