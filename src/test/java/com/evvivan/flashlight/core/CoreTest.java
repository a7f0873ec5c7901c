/*
 * Three helpers are tested without any activity: the compass label formatter, the battery health
 * word and the report of a cancelled blink task. The blink test runs the task for real on
 * Robolectric's own camera and pumps the main looper until its report arrives.
 */
package com.evvivan.flashlight.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void theCompassNamesTheNearestDirection() {
        CompassFormatter formatter = new CompassFormatter(RuntimeEnvironment.getApplication());

        // Each of the eight points covers 45° centered on it, so the edges fall at 22.5, 67.5 and
        // so on up to 337.5. That makes 22 N and 23 NE, and 337 NW and 338 N. 89.9 gives 89, so
        // degrees are cut, not rounded.
        assertEquals("0° N", formatter.format(0f));
        assertEquals("22° N", formatter.format(22f));
        assertEquals("23° NE", formatter.format(23f));
        assertEquals("89° E", formatter.format(89.9f));
        assertEquals("202° S", formatter.format(202f));
        assertEquals("203° SW", formatter.format(203f));
        assertEquals("337° NW", formatter.format(337f));
        assertEquals("338° N", formatter.format(338f));
        assertEquals("359° N", formatter.format(359.9f));
    }

    @Test
    public void anUnlistedHealthCodeHasNoWord() {
        // A code outside the listed health constants gives an empty string, not null or an
        // exception.
        assertEquals("", AppUtils.batteryHealth(999));
    }

    @Test
    public void aCancelledBlinkReportsTwoOnce() throws Exception {
        List<Integer> reports = new ArrayList<>();
        // reports::add collects every code the task reports.
        BlinkTask task = new BlinkTask(Camera.open(), reports::add);

        task.execute();
        Thread.sleep(300);
        // Cancelled after 300 ms of real time.
        task.cancel(true);
        // Waits up to 5 s for a first report, idling the main looper between sleeps.
        for (int n = 0; n < 100 && reports.isEmpty(); n++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Another 300 ms gives a second report time to appear, so the assert below proves there is
        // exactly one, and that it is 2.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(2), reports);
        assertTrue(task.isCancelled());
    }
}
