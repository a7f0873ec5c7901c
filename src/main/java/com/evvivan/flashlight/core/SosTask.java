/*
 * Flashes SOS once in Morse on a background thread: three 150 ms flashes, three 450 ms flashes,
 * then three 150 ms flashes, each followed by 150 ms off, with a 450 ms pause after each group.
 * One run takes 900 + 450 + 1800 + 450 + 900 + 450 = 4950 ms. The caller supplies the opened
 * Camera and keeps it.
 */
package com.evvivan.flashlight.core;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.AsyncTask;

public class SosTask extends AsyncTask
{
	Camera camera;
	
	int onMs = 150;
	int offMs = 150;
	int pauseMs = 450;
	int dashMs = 450;
	private FlashCallback callback;

	protected Object doInBackground(Object[] params)
	{
		return runSos();
	}

	protected void onPostExecute(Object result)
	{
		this.onFinished((String)result);
	}

	public SosTask(Camera camera, FlashCallback callback)
	{
		this.camera = camera;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	protected String runSos(String... params)
	{
		Parameters lightOn = camera.getParameters();
		lightOn.setFlashMode(Parameters.FLASH_MODE_TORCH);
		
		Parameters lightOff = camera.getParameters();
		lightOff.setFlashMode(Parameters.FLASH_MODE_OFF);
		
		// Only the pause sleeps can end the sequence early: an interrupt there skips the rest and
		// still returns OK, while interrupts inside flashShort and flashLong are swallowed.
		try
		{
			flashShort(lightOn, lightOff);
			flashShort(lightOn, lightOff);
			flashShort(lightOn, lightOff);
	
			// Together with the last flash's 150 ms off time, this separates letters by 600 ms.
			Thread.sleep(pauseMs);
			
			flashLong(lightOn, lightOff);
			flashLong(lightOn, lightOff);
			flashLong(lightOn, lightOff);
			
			Thread.sleep(pauseMs);
			
			flashShort(lightOn, lightOff);
			flashShort(lightOn, lightOff);
			flashShort(lightOn, lightOff);
			
			Thread.sleep(pauseMs);
		}
		catch (InterruptedException e)
		{
		}
		
		return "OK";
	}
	
	/**
	 * Reports 1 to the callback only after a run completes through onPostExecute.
	 */
	protected void onFinished(String result)
	{
		super.onPostExecute(result);
		callback.onSequenceFinished(1);
	}
	
	private void flashShort(Parameters lightOn, Parameters lightOff)
	{
		camera.setParameters(lightOn);
		camera.startPreview();
		try { Thread.sleep(onMs); } catch (InterruptedException e) { }

		camera.setParameters(lightOff);
		camera.startPreview();
		try { Thread.sleep(offMs); } catch (InterruptedException e) { }
	}
	
	private void flashLong(Parameters lightOn, Parameters lightOff)
	{
		camera.setParameters(lightOn);
		camera.startPreview();
		try { Thread.sleep(dashMs); } catch (InterruptedException e) { }

		camera.setParameters(lightOff);
		camera.startPreview();
		try { Thread.sleep(offMs); } catch (InterruptedException e) { }
	}
}
