/*
 * Runs a repeating double flash on a background thread until cancelled: two 80 ms torch pulses 80
 * ms apart, then a 600 ms gap, about 840 ms per cycle. The caller supplies an opened Camera and
 * keeps ownership of it, and the FlashCallback hears 2 when the task ends.
 */
package com.evvivan.flashlight.core;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.AsyncTask;

public class BlinkTask extends AsyncTask
{
	Camera camera;
	int pulseMs = 80;
	int shortGapMs = 80;
	int longGapMs = 600;
	private FlashCallback callback;

	protected Object doInBackground(Object[] params)
	{
		return blink();
	}

	protected void onPostExecute(Object result)
	{
		this.onFinished((String)result);
	}

	public BlinkTask(Camera camera, FlashCallback callback)
	{
		this.camera = camera;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	protected String blink(String... params)
	{
		Parameters lightOn = camera.getParameters();
		lightOn.setFlashMode(Parameters.FLASH_MODE_TORCH);
		
		Parameters lightOff = camera.getParameters();
		lightOff.setFlashMode(Parameters.FLASH_MODE_OFF);

		// Sleep interruptions are swallowed; cancel(true) interrupts the thread, and the loop
		// exits at the next isCancelled check.
		while (!isCancelled())
		{
			pulse(lightOn, lightOff);
			try { Thread.sleep(shortGapMs); } catch (InterruptedException e) { }

			pulse(lightOn, lightOff);
			try { Thread.sleep(longGapMs); } catch (InterruptedException e) { }
		}

		return "OK";
	}

	protected void onFinished(String result)
	{
		super.onPostExecute(result);
		callback.onSequenceFinished(2);
	}
	
	/**
	 * A cancelled AsyncTask runs onCancelled instead of onPostExecute, so this path also reports 2
	 * when the loop is stopped.
	 */
	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		callback.onSequenceFinished(2);
	}

	private void pulse(Parameters lightOn, Parameters lightOff)
	{
		camera.setParameters(lightOn);
		camera.startPreview();
		try { Thread.sleep(pulseMs); } catch (InterruptedException e) { }

		camera.setParameters(lightOff);
		camera.startPreview();
	}
}
