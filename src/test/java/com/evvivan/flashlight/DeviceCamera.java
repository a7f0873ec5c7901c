/*
 * Camera shadow that MainActivityTest installs through @Config, with its state kept in static
 * fields and so shared by every Camera instance. setParameters() appends to flashModes and times
 * under one lock, and tests read both lists afterwards. open() checks absent first, so a test sets
 * that flag before the activity starts. reset() clears the lists and the flag before each test.
 */
package com.evvivan.flashlight;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's camera as a device's behaves: each getParameters() is a fresh copy of the last
 * parameters set. It records the flash mode and time of each setParameters(), and can be absent.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    /**
     * Flash mode of each setParameters() call, in call order; times holds the matching millisecond
     * stamp at the same index.
     */
    static final List<String> flashModes = new ArrayList<>();
    static final List<Long> times = new ArrayList<>();
    static boolean absent;

    @Implementation
    protected static Camera open() {
        // Thrown in place of a camera, the same RuntimeException a device's Camera.open() throws
        // when the camera service cannot be reached.
        if (absent) throw new RuntimeException("Fail to connect to camera service");
        return ShadowCamera.open();
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters fresh = Camera.getEmptyParameters();
        // The round trip through the flattened string means the returned object shares nothing
        // with the stored parameters, so changing it reaches the camera only through
        // setParameters().
        fresh.unflatten(super.getParameters().flatten());
        return fresh;
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        // One lock covers both lists, so they always have the same length even when a background
        // thread sets parameters while the test thread reads.
        synchronized (flashModes) {
            flashModes.add(parameters.getFlashMode());
            // nanoTime is monotonic; dividing by 1 000 000 gives the milliseconds that the SOS
            // timing test subtracts.
            times.add(System.nanoTime() / 1000000);
        }
        super.setParameters(parameters);
    }

    static void reset() {
        flashModes.clear();
        times.clear();
        absent = false;
    }
}
