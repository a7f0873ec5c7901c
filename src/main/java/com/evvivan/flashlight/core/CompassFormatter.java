/*
 * Turns an azimuth into its whole-degree angle followed by the name of the nearest of eight
 * compass points. The names come from string resources, loaded by the first instance into a static
 * array shared by all later ones, and nearestIndex snaps the truncated angle to the closest ANGLES
 * entry, whose positions match the names.
 */
package com.evvivan.flashlight.core;

import android.content.Context;

import com.evvivan.flashlight.R;

public class CompassFormatter
{
	/**
	 * North sits at both 0 and 360, so angles near the top snap to north; e.g. 359 is 1 from 360
	 * and gets index 8.
	 */
	private static final int[] ANGLES = new int[] { 0, 45, 90, 135, 180, 225, 270, 315, 360 };

	private static String[] DIRECTION_NAMES = null;
	
	public CompassFormatter(Context context)
	{
		loadNames(context);
	}

	public String format(float azimuth)
	{
		final int angle = (int)azimuth;
		final int index = nearestIndex(angle);
		return angle + "° " + DIRECTION_NAMES[index];
	}
	
	private void loadNames(Context context)
	{
		if (DIRECTION_NAMES == null)
		{
			DIRECTION_NAMES = new String[] {
					context.getString(R.string.sotw_north),
					context.getString(R.string.sotw_northeast),
					context.getString(R.string.sotw_east),
					context.getString(R.string.sotw_southeast),
					context.getString(R.string.sotw_south),
					context.getString(R.string.sotw_southwest),
					context.getString(R.string.sotw_west),
					context.getString(R.string.sotw_northwest),
					context.getString(R.string.sotw_north)
			};
		}
	}

	// Binary search for the compass angle closest to the given angle
	private static int nearestIndex(int angle)
	{
		int minIndex = 0;
		int maxIndex = ANGLES.length;
		int midIndex = 0;

		while (minIndex < maxIndex)
		{
			midIndex = (minIndex + maxIndex) / 2;

			if (angle < ANGLES[midIndex])
			{
				if (midIndex > 0 && angle > ANGLES[midIndex - 1])
					return nearestBound(midIndex - 1, midIndex, angle);

				maxIndex = midIndex;
			}
			else if (midIndex < ANGLES.length - 1 && angle < ANGLES[midIndex + 1])
				return nearestBound(midIndex, midIndex + 1, angle);
			else
				minIndex = midIndex + 1;
		}

		// Reached only for angles below 0, which end at index 0, or of 360 and above, which end at
		// index 8, both north.
		return midIndex;
	}

	private static int nearestBound(int index1, int index2, int angle)
	{
		final int diff1 = angle - ANGLES[index1];
		final int diff2 = ANGLES[index2] - angle;
		// Entries are 45 apart, so integer angles never tie; 23 gives diffs 23 and 22 and picks
		// index 1.
		return diff1 >= diff2 ? index2 : index1;
	}
}
