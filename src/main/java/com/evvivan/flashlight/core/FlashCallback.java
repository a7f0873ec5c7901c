/*
 * Receives the id of a finished flash sequence: SosTask reports 1, BlinkTask 2.
 */
package com.evvivan.flashlight.core;

public interface FlashCallback
{
	public void onSequenceFinished(int which);
}
