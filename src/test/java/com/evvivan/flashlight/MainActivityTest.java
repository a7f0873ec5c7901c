/*
 * Each test builds MainActivity under Robolectric with the DeviceCamera shadow, a granted camera
 * permission, an accelerometer, a magnetometer and a sticky battery reading already in place. It
 * then taps views and checks views, saved preferences, dialogs and the camera's flash mode. SOS,
 * emergency blinking and the daily ping run on real threads, so those tests alternate real sleeps
 * with main looper idles until a condition holds. Private state is read by reflection: the
 * activity's camera field and the dial animation's target angle.
 */
package com.evvivan.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The jobs of the torch screen, each from where the app starts it, on a device as Robolectric gives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
public class MainActivityTest {

    private static final String TORCH = Camera.Parameters.FLASH_MODE_TORCH;
    private static final String OFF = Camera.Parameters.FLASH_MODE_OFF;

    private Application app;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    /**
     * Set by start() and used by tests that drive later lifecycle steps; it always points at the
     * most recently started activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // DeviceCamera's lists and absent flag are static, so a previous test's records and
        // missing camera would carry over unless they are cleared here.
        DeviceCamera.reset();
        app = RuntimeEnvironment.getApplication();
        // Granted by default so the torch path runs; the denied-permission test overrides this
        // before starting.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are registered before any activity is built; the missing-magnetometer test
        // removes one before its start.
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(magnetometer);
        // Sticky, so the activity's battery receiver gets this 45-of-50 reading as soon as it
        // registers.
        app.sendStickyBroadcast(battery(45, 50));
    }

    /**
     * Only level and scale vary; the fixed extras give health good, technology Li-ion, temperature
     * 253 (shown as 25.3) and voltage 4123 (shown as 4.12).
     */
    private static Intent battery(int level, int scale) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale)
                .putExtra("health", BatteryManager.BATTERY_HEALTH_GOOD).putExtra("technology", "Li-ion")
                .putExtra("temperature", 253).putExtra("voltage", 4123);
    }

    private MainActivity start() {
        // setup() runs create, start, postCreate, resume and visible. Any earlier activity is left
        // as it was, and controller now drives only the new one.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private void send(Intent intent) {
        // The new sticky intent replaces the stored one and goes to registered receivers; idling
        // runs their onReceive before the caller asserts.
        app.sendStickyBroadcast(intent);
        idle();
    }

    private static void idle() {
        // Runs every task already due on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times with a real 50 ms sleep, about 15 s in all, and idles the main
        // looper each time so work posted from background threads gets handled. The final assert
        // fails the test if the condition never held.
        for (int n = 0; n < 300 && !done.getAsBoolean(); n++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static int icon(MainActivity activity, int id) {
        // Compares icons by the R.drawable id their drawable was loaded from, not by pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Camera camera(MainActivity activity) {
        // Reads the activity's private camera field by reflection, so renaming that field breaks
        // every test that uses this helper. The field is null after stop.
        return ReflectionHelpers.getField(activity, "camera");
    }

    private static String flashMode(MainActivity activity) {
        // Goes through DeviceCamera.getParameters(), a fresh copy of what was last set, so it
        // shows the mode the activity actually applied.
        return camera(activity).getParameters().getFlashMode();
    }

    /**
     * The fallback the tests expect whenever the torch cannot be used (no camera, battery under
     * 15% or a denied permission): a white background, window brightness forced to full, and the
     * toggle and the listed rows all GONE.
     */
    private static void assertScreenLight(MainActivity activity) {
        assertEquals(Color.WHITE, ((ColorDrawable) activity.findViewById(R.id.principal).getBackground()).getColor());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL,
                activity.getWindow().getAttributes().screenBrightness, 0f);
        for (int id : new int[] {R.id.boton, R.id.lsalud, R.id.ltecno, R.id.ltemp, R.id.lvolt, R.id.lsoscompass}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    private static List<AdView> banners(MainActivity activity) {
        RelativeLayout layout = activity.findViewById(R.id.publiMain);
        List<AdView> banners = new ArrayList<>();
        // Every child of publiMain is cast to AdView, so a child of any other kind throws
        // ClassCastException; an empty list means no banner was added.
        for (int n = 0; n < layout.getChildCount(); n++) banners.add((AdView) layout.getChildAt(n));
        return banners;
    }

    private void sendHeading90() {
        // Uses the same readings and count as Launch: gravity along +z with the field along -x and
        // -z gives the 90° heading the compass test expects.
        for (int n = 0; n < 5; n++) {
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f}).build());
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(magnetometer, new float[] {-30, 0, -40}).build());
        }
    }

    @Test
    public void opensTheTorchScreenWithTheTorchOn() {
        MainActivity activity = start();

        // The first child of the content frame must be the principal layout.
        assertEquals(R.id.principal, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getId());
        // Preferences start empty in each test, so this checks that a first start saves the
        // Celsius unit under tempgrados.
        assertEquals("C", app.getSharedPreferences("GamePrefs", Context.MODE_PRIVATE).getString("tempgrados", null));
        // The torch is expected to be lit right after setup, without any tap.
        assertEquals(TORCH, flashMode(activity));
        assertEquals(R.drawable.enciende_on, icon(activity, R.id.boton));
    }

    @Test
    public void theToggleTurnsTheTorchOffAndOn() {
        MainActivity activity = start();

        // performClick runs the click listener synchronously, so the flash mode can be checked on
        // the next line.
        activity.findViewById(R.id.boton).performClick();
        assertEquals(OFF, flashMode(activity));
        assertEquals(R.drawable.enciende_off, icon(activity, R.id.boton));

        activity.findViewById(R.id.boton).performClick();
        assertEquals(TORCH, flashMode(activity));
        assertEquals(R.drawable.enciende_on, icon(activity, R.id.boton));
    }

    @Test
    public void withoutACameraTheScreenIsTheLight() {
        // Makes DeviceCamera.open() throw before the activity starts.
        DeviceCamera.absent = true;

        assertScreenLight(start());
    }

    @Test
    public void theBatteryBroadcastIsReadOut() {
        MainActivity activity = start();

        // 45 of 50 is 45 × 100 / 50 = 90, hence "90%" and the top icon, since anything above 80
        // gets ic_battery_100.
        assertEquals("90%", text(activity, R.id.batteryTxtB));
        assertEquals(R.drawable.ic_battery_100, icon(activity, R.id.bateria));
        assertEquals("good", text(activity, R.id.saludTxt));
        assertEquals("Li-ion", text(activity, R.id.tecnoTxt));
        assertTrue(shown(activity, R.id.ltecno));
        // The temperature extra is in tenths: 253 gives 25.3 in Celsius, the unit saved on first
        // start.
        assertEquals("25.3", text(activity, R.id.tempTxt));
        assertEquals(" \u00baC", text(activity, R.id.medida4));
        assertEquals("4.12", text(activity, R.id.voltTxt));

        // An empty technology string hides its whole row rather than showing a blank value.
        send(battery(45, 50).putExtra("technology", ""));
        assertFalse(shown(activity, R.id.ltecno));
    }

    @Test
    public void theBatteryIconFollowsTheBandsAtTheirEdges() {
        MainActivity activity = start();
        // Each pair is a level out of 100 and its expected icon, taken on both sides of each band
        // edge: 81 and 80 straddle the 100/80 edge, 61 and 60 the 80/60 edge, and so on; 20
        // already gets the lowest icon.
        int[][] levelsAndIcons = {
                {81, R.drawable.ic_battery_100}, {80, R.drawable.ic_battery_80}, {61, R.drawable.ic_battery_80},
                {60, R.drawable.ic_battery_60}, {41, R.drawable.ic_battery_60}, {40, R.drawable.ic_battery_40},
                {21, R.drawable.ic_battery_40}, {20, R.drawable.ic_battery_20}};
        for (int[] levelAndIcon : levelsAndIcons) {
            // A scale of 100 makes the level the percentage directly.
            send(battery(levelAndIcon[0], 100));
            assertEquals("level " + levelAndIcon[0], levelAndIcon[1], icon(activity, R.id.bateria));
        }
    }

    @Test
    public void underFifteenPercentOrOnABadReadingTheScreenIsTheLight() {
        MainActivity activity = start();

        // 15% is still at or above the cutoff, so the toggle stays visible and the torch stays
        // lit.
        send(battery(15, 100));
        assertTrue(shown(activity, R.id.boton));
        assertEquals(TORCH, flashMode(activity));

        // One point lower turns the torch off and switches to the screen light.
        send(battery(14, 100));
        assertScreenLight(activity);
        assertEquals(OFF, flashMode(activity));

        Intent withoutScale = battery(45, 50);
        // With the scale missing the screen shows "0 %" (with a space) and the lowest icon, and
        // the test expects no exception.
        withoutScale.removeExtra("scale");
        send(withoutScale);
        assertEquals("0 %", text(activity, R.id.batteryTxtB));
        assertEquals(R.drawable.ic_battery_20, icon(activity, R.id.bateria));
    }

    @Test
    public void theTemperatureUnitFlipsAndIsSaved() {
        MainActivity activity = start();
        SharedPreferences prefs = app.getSharedPreferences("GamePrefs", Context.MODE_PRIVATE);

        // The unit flips on the ltemp click: 25.3 × 9/5 + 32 = 77.54, shown as 77.5, and "F" is
        // already saved when the click returns.
        activity.findViewById(R.id.ltemp).performClick();
        assertEquals("77.5", text(activity, R.id.tempTxt));
        assertEquals(" \u00baF", text(activity, R.id.medida4));
        assertEquals("F", prefs.getString("tempgrados", null));

        // A second click goes back to 25.3 °C and saves "C".
        activity.findViewById(R.id.ltemp).performClick();
        assertEquals("25.3", text(activity, R.id.tempTxt));
        assertEquals(" \u00baC", text(activity, R.id.medida4));
        assertEquals("C", prefs.getString("tempgrados", null));
    }

    @Test
    public void theBatteryIconOpensTheBatteryUsageScreen() {
        MainActivity activity = start();

        activity.findViewById(R.id.bateria).performClick();

        // getNextStartedActivity pops the intent the activity started; only its action is checked.
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void sosFlashesThreeShortThreeLongThreeShortOnceAndRelightsTheTorch() throws Exception {
        MainActivity activity = start();
        // Clears the TORCH that start() recorded, so the lists begin with the SOS sequence.
        DeviceCamera.flashModes.clear();
        DeviceCamera.times.clear();

        activity.findViewById(R.id.sosBtn).performClick();
        // While the sequence runs, the SOS button is hidden and the torch toggle and emergency
        // button are disabled.
        assertFalse(shown(activity, R.id.sosBtn));
        assertFalse(activity.findViewById(R.id.boton).isEnabled());
        assertFalse(activity.findViewById(R.id.emergenciaBtn).isEnabled());

        // The SOS button's return marks the end of the sequence; the extra 200 ms and idle let the
        // relight and re-enabling be handled before the checks.
        idleUntil(() -> shown(activity, R.id.sosBtn));
        Thread.sleep(200);
        idle();
        assertTrue(activity.findViewById(R.id.boton).isEnabled());
        assertTrue(activity.findViewById(R.id.emergenciaBtn).isEnabled());

        // The torch goes off, nine flashes, and the one report relights the torch.
        List<String> expected = new ArrayList<>(Arrays.asList(OFF));
        // 20 entries in all: OFF, then nine TORCH/OFF pairs, then the final TORCH.
        for (int n = 0; n < 9; n++) expected.addAll(Arrays.asList(TORCH, OFF));
        expected.add(TORCH);
        assertEquals(expected, DeviceCamera.flashModes);
        for (int n = 0; n < 9; n++) {
            // Flash n turns on at entry 1 + 2n and off at entry 2 + 2n, so the difference of their
            // times is how long it stayed lit. For example, flash 0 uses entries 1 and 2 and flash
            // 8 uses entries 17 and 18.
            long onMs = DeviceCamera.times.get(2 + 2 * n) - DeviceCamera.times.get(1 + 2 * n);
            // Flashes 3 to 5 are the long ones and must last at least 450 ms; the six short ones
            // must stay under 400 ms.
            boolean dash = n >= 3 && n < 6;
            assertTrue("flash " + n + " lit " + onMs + " ms", dash ? onMs >= 450 : onMs < 400);
        }
        assertEquals(R.drawable.enciende_on, icon(activity, R.id.boton));
    }

    @Test
    public void emergencyBlinksUntilTheSecondTap() throws Exception {
        MainActivity activity = start();
        TextView emergency = activity.findViewById(R.id.emergenciaBtn);
        // Only flash modes are checked here, so times are not cleared.
        DeviceCamera.flashModes.clear();

        emergency.performClick();
        // The emergency text takes colorAccent while blinking and goes back to rojo once stopped.
        assertEquals(activity.getResources().getColor(R.color.colorAccent), emergency.getCurrentTextColor());
        assertFalse(shown(activity, R.id.sosBtn));
        assertFalse(activity.findViewById(R.id.boton).isEnabled());
        // Blinking goes on until stopped, so only its first five settings are checked: OFF, then
        // TORCH and OFF in turn.
        idleUntil(() -> DeviceCamera.flashModes.size() >= 5);
        assertEquals(Arrays.asList(OFF, TORCH, OFF, TORCH, OFF), DeviceCamera.flashModes.subList(0, 5));

        emergency.performClick();
        // The second tap stops the blinking; once the SOS button is back, the torch must be relit
        // and the toggle enabled again.
        idleUntil(() -> shown(activity, R.id.sosBtn));
        assertEquals(activity.getResources().getColor(R.color.rojo), emergency.getCurrentTextColor());
        assertTrue(activity.findViewById(R.id.boton).isEnabled());
        assertEquals(TORCH, flashMode(activity));
        assertEquals(R.drawable.enciende_on, icon(activity, R.id.boton));
    }

    @Test
    public void theCompassTurnsTheDialAndNamesTheHeading() {
        MainActivity activity = start();

        sendHeading90();

        assertEquals("90° E", text(activity, R.id.sotw_label));
        // Reads the private mToDegrees field of the dial's RotateAnimation; the target is -90, the
        // negative of the heading, within 0.5°.
        float toDegrees = ReflectionHelpers.getField(activity.findViewById(R.id.main_image_dial).getAnimation(), "mToDegrees");
        assertEquals(-90f, toDegrees, 0.5f);
    }

    @Test
    public void withoutAMagnetometerTheCompassIsHidden() {
        // Removed before start, because the compass views are expected to be decided when the
        // activity starts.
        shadowOf(sensorManager).removeSensor(magnetometer);

        MainActivity activity = start();

        assertEquals(View.GONE, activity.findViewById(R.id.compass).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sotw_label).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.calibraBtn).getVisibility());

        // Without a sensor service the wrapper cannot be made, and the screen still pauses and resumes.
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.SENSOR_SERVICE);
        // A new activity started without a sensor service must still pause, stop, start and resume
        // without throwing, with the compass hidden.
        activity = start();
        controller.pause().stop().start().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.compass).getVisibility());
    }

    @Test
    public void lowAccuracyShowsTheCalibrationHint() {
        MainActivity activity = start();
        // Assumes the compass is the first listener registered with the sensor manager; calling it
        // directly delivers accuracy changes.
        SensorEventListener compass = shadowOf(sensorManager).getListeners().get(0);

        // Low accuracy shows the calibration hint and high accuracy hides it; medium is then sent
        // before the click, with nothing asserted about it.
        compass.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertTrue(shown(activity, R.id.calibraBtn));
        compass.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertFalse(shown(activity, R.id.calibraBtn));
        compass.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);

        activity.findViewById(R.id.calibraBtn).performClick();
        // The hint opens a non-cancelable dialog with the calibraTxt message; the positive button
        // closes it once the looper is idled.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.calibraTxt), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aDeniedCameraPermissionTurnsToTheScreenLight() {
        // Overrides the grant from setUp, so the camera permission is missing when the activity
        // starts.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity activity = start();

        // The permiso dialog must not be cancelable, and its positive button leads to a request
        // with code 123 for CAMERA alone.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permiso), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));

        // Robolectric records permission requests but never answers them, so the result is
        // delivered by hand. A denial shows the off icon at once.
        activity.onRequestPermissionsResult(123, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(R.drawable.enciende_off, icon(activity, R.id.boton));
        // The screen light is expected only after the next resume.
        controller.pause().resume();
        assertScreenLight(activity);
    }

    @Test
    public void personalizedConsentLoadsABannerNowAndAtTheNextStart() {
        MainActivity activity = start();
        // No consent status is saved on a first start, so the consent dialog is showing and no
        // banner is added until a choice is made.
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        assertTrue(banners(activity).isEmpty());

        // The personalized choice closes the dialog and adds one banner at once.
        consent.findViewById(R.id.consPer).performClick();
        assertFalse(consent.isShowing());
        assertEquals(1, banners(activity).size());
        // A personalized request carries no npa extra. The stub AdRequest gives a bundle only for
        // the AdMobAdapter class it was built with, and null for any other.
        assertNull(banners(activity).get(0).getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // The saved status lets the next start skip the dialog: the latest dialog is still the old
        // one, and the banner loads at once.
        MainActivity next = start();
        assertSame(consent, ShadowDialog.getLatestDialog());
        assertEquals(1, banners(next).size());
        assertNull(banners(next).get(0).getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void nonPersonalizedConsentIsConfirmedAndTheSettingsEntryAsksAgain() {
        MainActivity activity = start();
        Dialog consent = ShadowDialog.getLatestDialog();

        // The non-personalized choice first opens an androidx AlertDialog with the consMensaNoPer
        // message, and no banner is added until it is confirmed.
        consent.findViewById(R.id.consNoPer).performClick();
        assertTrue(banners(activity).isEmpty());
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.consMensaNoPer),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(consent.isShowing());
        // After confirming, the consent dialog is gone and the banner's request carries npa = "1".
        assertEquals("1", banners(activity).get(0).getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        MainActivity next = start();
        // No new dialog at the next start, and npa = "1" is kept for its banner.
        assertSame(confirm, ShadowDialog.getLatestDialog());
        assertEquals("1", banners(next).get(0).getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // The settings entry reopens the consent dialog.
        next.findViewById(R.id.settings).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertNotNull(again.findViewById(R.id.consPer));
        // Left unanswered, that reopened dialog does not keep the earlier choice: the next start
        // shows a new dialog.
        start();
        assertNotEquals(again, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theVisitIsPingedAtMostOnceADay() throws Exception {
        // The ping address is the entrahoy string resource; it must name an explicit port, since
        // getPort() gives -1 otherwise and InetSocketAddress rejects it.
        URL address = new URL(app.getString(R.string.entrahoy));
        AtomicInteger gets = new AtomicInteger();
        // A local server on that port and path counts GET requests and answers every request with
        // 200.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", address.getPort()), 0);
        server.createContext(address.getPath(), exchange -> {
            if (exchange.getRequestMethod().equals("GET")) gets.incrementAndGet();
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            SharedPreferences prefs = app.getSharedPreferences("GamePrefs", Context.MODE_PRIVATE);
            start();
            // The first start sends one GET and saves the ping time, in milliseconds as a string
            // under entrahoy, which must fall within the last minute.
            idleUntil(() -> gets.get() == 1);
            long pinged = Long.parseLong(prefs.getString("entrahoy", "0"));
            assertTrue(System.currentTimeMillis() - pinged < 60000);

            start();
            // Half a second of real time for any second request to arrive; none is expected on the
            // same day.
            Thread.sleep(500);
            assertEquals(1, gets.get());

            // 86 400 001 ms is one day plus 1 ms, so moving the saved time back that far makes the
            // last ping older than a day and the next start pings again.
            prefs.edit().putString("entrahoy", String.valueOf(pinged - 86400001L)).commit();
            start();
            idleUntil(() -> gets.get() == 2);
        } finally {
            // Runs even when an assertion fails, so the port is freed.
            server.stop(0);
        }
    }

    @Test
    public void pauseResumeStopStartAndBack() {
        MainActivity activity = start();
        Camera first = camera(activity);

        // Pausing turns the torch off and unregisters every sensor listener; resuming brings both
        // back.
        controller.pause();
        assertEquals(OFF, flashMode(activity));
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());

        controller.resume();
        assertEquals(TORCH, flashMode(activity));
        assertFalse(shadowOf(sensorManager).getListeners().isEmpty());

        // Stopping releases the camera and clears the field.
        controller.pause().stop();
        assertTrue(shadowOf(first).isReleased());
        assertNull(camera(activity));

        // The restart opens a different Camera object and lights the torch again.
        controller.start().resume();
        assertNotSame(first, camera(activity));
        assertEquals(TORCH, flashMode(activity));

        // Back is expected to finish the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
