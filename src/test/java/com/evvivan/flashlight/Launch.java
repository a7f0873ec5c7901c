/*
 * One test stages a device by hand and saves a screenshot. The battery broadcast and both sensors
 * are put in place before the activity is built, and five sensor rounds follow after resume. The
 * window is then drawn once, the main looper is moved on a second, and the window is drawn again
 * into the same bitmap before it is written as PNG. No camera shadow is configured here, so the
 * activity gets Robolectric's own camera.
 */
package com.evvivan.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric, the host, which does a device's part and no more: the sticky
 * battery broadcast, an accelerometer and a magnetometer with a reading each, then MainActivity
 * through create, start and resume. No permission or consent is given. The window is written to
 * target/main.png. Run with: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sent as a sticky broadcast, so the receiver the activity registers gets this reading at
        // once: 45 of 50 shows as 90%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 45).putExtra("scale", 50)
                .putExtra("health", BatteryManager.BATTERY_HEALTH_GOOD).putExtra("technology", "Li-ion")
                .putExtra("temperature", 253).putExtra("voltage", 4123));

        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The sensors must exist before the activity is built, because a magnetometer missing at
        // start leaves the compass hidden, as MainActivityTest checks.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(magnetometer);

        // visible() attaches the window so the decor view is laid out with a real size;
        // createBitmap below rejects a width or height of 0.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();

        // The phone lies flat, magnetic north to its left: a heading of 90°. The sensors repeat
        // their reading, as a device's do, until the low-pass filter lets the first heading through.
        for (int n = 0; n < 5; n++) {
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f}).build());
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(magnetometer, new float[] {-30, 0, -40}).build());
        }

        // The dial's turn starts at its first drawing, and the second shows where it ends.
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Advances the paused main looper's clock by one second, running the animation frames that
        // fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Paints over the first frame in the same bitmap, so the PNG shows only the later state of
        // the dial.
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory; Maven runs tests from the project root,
        // where target/ already exists by then.
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The main screen is in target/main.png");
    }
}
