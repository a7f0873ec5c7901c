/*
 * Runs one screen that combines a camera-flash torch, SOS and emergency blink sequences, a battery
 * readout and a compass. The legacy Camera is opened in onStart and released in onStop. While
 * flashAvailable is true, onResume lights the torch and onPause turns it off; otherwise the screen
 * itself becomes a full-brightness white light. A battery broadcast receiver refreshes level,
 * health, voltage and temperature, and switches to the no-flash layout below a threshold. Blink
 * sequences run as tasks that report back through onSequenceFinished, and compass callbacks are
 * posted to the UI thread to turn the dial.
 */
package com.evvivan.flashlight;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.evvivan.flashlight.core.AppUtils;
import com.evvivan.flashlight.core.BlinkTask;
import com.evvivan.flashlight.core.CompassFormatter;
import com.evvivan.flashlight.core.FlashCallback;
import com.evvivan.flashlight.core.OrientationSensor;
import com.evvivan.flashlight.core.SosTask;

public class MainActivity extends AppCompatActivity implements FlashCallback {

    SharedPreferences prefs;
    Activity activity;

    /**
     * Opened by openCamera and set back to null in onStop, so callers check it for null before
     * use.
     */
    private Camera camera;
    /**
     * Set only after a torch-on call actually reached the camera. The toggle button reads it to
     * choose on or off, and the blink sequences read it to know whether to relight afterwards.
     */
    private boolean torchOn;
    /**
     * Decided once in onCreate and afterwards only ever cleared, by a permission denial or by
     * applyNoFlashLayout. While it is true, onResume lights the torch and onPause turns it off.
     */
    private boolean flashAvailable;
    /**
     * Non-null only if Camera.open and getParameters both succeeded, so together with camera it
     * marks the camera as usable. The torch methods re-read fresh parameters before each change.
     */
    private Camera.Parameters cameraParams;
    /**
     * Non-null while the emergency blinking started by its button is running. The button uses it
     * to choose between start and cancel.
     */
    private BlinkTask emergencyTask = null;

    private TextView batteryText, healthText, voltText, technoText, tempText;
    private TextView unitText;
    private ImageView batteryImage;

    /**
     * Last battery temperature in degrees Celsius. It stays 20 until the first battery broadcast
     * arrives.
     */
    double temperature = 20;

    private ImageView toggleButton;
    private Button sosButton;
    private Button emergencyButton;

    /**
     * Battery percentage below which the torch is given up for the screen-light layout. With 15, a
     * reading of 14% switches and 15% does not.
     */
    private int batteryThreshold = 15;

    /**
     * Records whether the torch was lit when a blink sequence began, so onSequenceFinished can
     * restore it.
     */
    boolean wasTorchOn = false;

    private OrientationSensor compass;
    private CompassFormatter labelFormatter;
    /**
     * Heading in degrees that the dial was last turned to; rotateDial animates from here to the
     * new heading.
     */
    private float dialAngle = 0;
    private TextView directionLabel;
    private ImageView dialImage;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        activity = this;

        AppUtils.requestConsent(activity, R.id.publiMain);

        prefs = getSharedPreferences("GamePrefs", Context.MODE_PRIVATE);
        // Defaults the temperature unit to Celsius when the stored unit is empty. The unit toggle
        // and updateTemperature read this same key.
        if (AppUtils.getPref(prefs, "tempgrados").equals("")) AppUtils.putPref(prefs, "tempgrados",  "C");

        // The camera is opened before the flash check below, because the fallback branch of that
        // check inspects cameraParams.
        openCamera();

        batteryImage = (ImageView) findViewById(R.id.bateria);

        batteryText = (TextView) findViewById(R.id.batteryTxtB);
        healthText = (TextView) findViewById(R.id.saludTxt);
        technoText = (TextView) findViewById(R.id.tecnoTxt);
        tempText = (TextView) findViewById(R.id.tempTxt);
        voltText = (TextView) findViewById(R.id.voltTxt);
        unitText = (TextView) findViewById(R.id.medida4);

        // The current battery state and later changes arrive through batteryReceiver, which is
        // unregistered in onDestroy.
        registerReceiver(batteryReceiver, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));

        // Without the system flash feature, the flag falls back to whether the opened camera
        // reports any flash mode. If the camera could not be opened, flash counts as unavailable.
        if (!getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)) {

            if (cameraParams == null || cameraParams.getFlashMode() == null)
                flashAvailable = false;
            else
                flashAvailable = true;
        } else
            flashAvailable = true;

        toggleButton = (ImageView) findViewById(R.id.boton);
        sosButton = (Button) findViewById(R.id.sosBtn);
        emergencyButton = (Button) findViewById(R.id.emergenciaBtn);

        if (flashAvailable) {

            toggleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (torchOn == true)
                        turnOffTorch();
                    else
                        turnOnTorch();
                }
            });
            // When flash exists, the torch lights as soon as the screen opens.
            turnOnTorch();

        } else {

            applyNoFlashLayout();
        }

        batteryImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                startActivity(new Intent(
                        Intent.ACTION_POWER_USAGE_SUMMARY));
            }
        });

        findViewById(R.id.ltemp).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Flips the stored unit: C becomes F, and any other value becomes C. It then
                // redraws from the last temperature reading without waiting for a new broadcast.
                if (AppUtils.getPref(prefs, "tempgrados").equals("C"))
                    AppUtils.putPref(prefs, "tempgrados",  "F");
                else
                    AppUtils.putPref(prefs, "tempgrados",  "C");

                updateTemperature();
            }
        });

        sosButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                startSosFlash();
            }
        });

        emergencyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A null task means no emergency blinking is running, so a press starts it.
                // Otherwise the press cancels the running task and drops the reference, so the
                // next press starts a fresh one.
                if (emergencyTask == null)
                {
                    startEmergencyFlash();
                }
                else
                {
                    emergencyTask.cancel(true);
                    emergencyTask = null;
                }
            }
        });

        findViewById(R.id.calibraBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // The dialog only informs: back and outside taps don't dismiss it, and OK just
                // closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertTheme);
                builder.setTitle(activity.getResources().getString(R.string.app_name));
                builder.setMessage(activity.getResources().getString(R.string.calibraTxt));
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });

        // Runtime permission requests exist only from API 23 on; older versions grant the camera
        // at install.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            requestCameraPermission();

        // The consent settings button is offered only when the consent library places the user in
        // the EEA or cannot tell. Pressing it resets the status to UNKNOWN, so the consent dialog
        // asks again.
        if (ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown())
        {
            findViewById(R.id.settings).setVisibility(View.VISIBLE);

            findViewById(R.id.settings).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.UNKNOWN);
                    AppUtils.showConsentDialog(activity, ConsentInformation.getInstance(activity), R.id.publiMain);
                }
            });
        }
        else
        {
            findViewById(R.id.settings).setVisibility(View.GONE);
        }

        AppUtils.pingUrl(getResources().getString(R.string.entrahoy), prefs);


        // COMPASS
        labelFormatter = new CompassFormatter(this);
        // The dial and label are looked up before initCompass, because initCompass hides the label
        // when no compass can be built.
        dialImage = (ImageView) findViewById(R.id.main_image_dial);
        directionLabel = (TextView) findViewById(R.id.sotw_label);
        initCompass();

    }

    /**
     * Turns the screen itself into the light. It switches off the torch if flash was still
     * enabled, hides the toggle and the battery detail, compass and SOS rows, paints the
     * background white and forces full window brightness. Calling it again repeats the same
     * settings, which both onResume and every low-battery broadcast do.
     */
    private void applyNoFlashLayout() {

        if (flashAvailable) turnOffTorch();
        // The toggle is hidden from here on, so onResume must not relight the torch.
        flashAvailable = false;

        toggleButton.setVisibility(View.GONE);
        findViewById(R.id.principal).setBackgroundResource(R.color.blanco);
        findViewById(R.id.lsalud).setVisibility(View.GONE);
        findViewById(R.id.ltecno).setVisibility(View.GONE);
        findViewById(R.id.ltemp).setVisibility(View.GONE);
        findViewById(R.id.lvolt).setVisibility(View.GONE);
        findViewById(R.id.lsoscompass).setVisibility(View.GONE);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(layoutParams);

    }

    private void openCamera() {

        // Does nothing if a camera is already held. Any failure is swallowed, leaving cameraParams
        // unchanged.
        if (camera == null) {

            try {
                camera = Camera.open();
                cameraParams = camera.getParameters();

            } catch (Exception ignore) {
            }
        }
    }

    /**
     * The button image switches even when no camera is held, but torchOn is set only when the
     * parameters actually reach the camera.
     */
    private void turnOnTorch() {

        toggleButton.setImageResource(R.drawable.enciende_on);

        if (camera != null && cameraParams != null) {

            // Parameters are read fresh from the current camera rather than reusing the cached
            // copy, which may come from a camera released in onStop.
            cameraParams = camera.getParameters();
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(cameraParams);
            camera.startPreview();
            torchOn = true;
        }

    }

    /**
     * Mirrors turnOnTorch: the icon always changes, but the flash mode, the preview stop and
     * torchOn change only when a camera is held.
     */
    private void turnOffTorch() {

        toggleButton.setImageResource(R.drawable.enciende_off);

        if (camera != null && cameraParams != null) {

            cameraParams = camera.getParameters();
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(cameraParams);
            camera.stopPreview();
            torchOn = false;
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestCameraPermission() {

        int cameraGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        // If the permission is already granted, nothing is shown. Otherwise a rationale dialog
        // comes first, and its OK sends the system request with code 123, which
        // onRequestPermissionsResult matches.
        if (cameraGranted != PackageManager.PERMISSION_GRANTED) {

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertTheme);
            builder.setTitle(activity.getResources().getString(R.string.app_name));
            builder.setMessage(activity.getResources().getString(R.string.permiso));
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[] { Manifest.permission.CAMERA }, 123);
                }
            });
            builder.show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        switch (requestCode) {

            case 123: {

                // An empty result array counts as a denial. On denial the icon shows off and
                // flashAvailable is cleared, so the next onResume switches to the screen-light
                // layout.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // On grant the camera is opened now, because the attempt in onCreate may have
                    // failed for lack of permission.
                    openCamera();

                } else {

                    toggleButton.setImageResource(R.drawable.enciende_off);
                    flashAvailable = false;
                }
            }
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        // The lifecycle order matters: onPause turns the torch off and onStop then releases the
        // camera. On return, onStart reopens the camera before onResume relights the torch.
        if (flashAvailable) turnOffTorch();

        if (compass != null) compass.stop();
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (flashAvailable)
            turnOnTorch();
        else
            applyNoFlashLayout();

        if (compass != null) compass.start();

    }

    @Override
    protected void onStart() {

        super.onStart();

        openCamera();
        if (compass != null) compass.start();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Releasing here frees the camera while the screen is hidden; openCamera in onStart
        // obtains it again.
        if (camera != null) {

            camera.release();
            camera = null;
        }

        if (compass != null) compass.stop();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        unregisterReceiver(batteryReceiver);
    }

    @Override
    public void onBackPressed() {

        this.finish();
    }


    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The level is scaled to a percentage: level 45 of scale 100 gives 45%. A missing
            // scale defaults to -1 and falls into the 0 % branch.
            int rawlevel = intent.getIntExtra("level", 0);
            int scale = intent.getIntExtra("scale", -1);
            int level = 0;

            if (rawlevel >= 0 && scale > 0) {

                level = (int) ((float) rawlevel / (float) scale * 100.0f);
                batteryText.setText(String.valueOf(level) + "%");
            } else {

                level = 0;
                batteryText.setText("0 %");
            }

            // The icons bucket the percentage as above 80, 61–80, 41–60, 21–40, and 20 or less.
            // For example, 45% shows the 60 icon.
            if (level > 80) {

                batteryImage.setImageResource(R.drawable.ic_battery_100);

            } else if (level <= 80 && level > 60) {

                batteryImage.setImageResource(R.drawable.ic_battery_80);

            } else if (level <= 60 && level > 40) {

                batteryImage.setImageResource(R.drawable.ic_battery_60);

            } else if (level <= 40 && level > 20) {

                batteryImage.setImageResource(R.drawable.ic_battery_40);

            } else {

                batteryImage.setImageResource(R.drawable.ic_battery_20);
            }

            int health = intent.getIntExtra("health", 0);

            String techno = intent.getStringExtra("technology");

            int rawtemp = intent.getIntExtra("temperature", 0);
            int rawvolt = intent.getIntExtra("voltage", 0);

            // The extras come in tenths of a degree Celsius and in millivolts: a temperature of
            // 312 becomes 31.2, and a voltage of 4123 becomes 4.123.
            temperature = Double.parseDouble("" + rawtemp) / 10.0;

            double volt = Double.parseDouble("" + rawvolt) / 1000.0;

            if (techno.equals("")) {

                findViewById(R.id.ltecno).setVisibility(View.GONE);

            } else {

                findViewById(R.id.ltecno).setVisibility(View.VISIBLE);
            }

            updateTemperature();

            healthText.setText(AppUtils.batteryHealth(health));

            technoText.setText(techno);

            voltText.setText(AppUtils.formatTwoDecimals(volt));


            // Below batteryThreshold the torch is dropped for the screen-light layout. That clears
            // flashAvailable, and nothing here sets it again, so the torch stays off even after
            // the battery recovers.
            if (level < batteryThreshold) {

                applyNoFlashLayout();
            }
        }
    };

    private void updateTemperature() {

        // Only the stored value F selects Fahrenheit; anything else shows Celsius. The conversion
        // is applied to the stored Celsius reading each time, so repeated toggling never
        // compounds.
        if (AppUtils.getPref(prefs, "tempgrados").equals("F")) {

            tempText.setText(AppUtils.formatOneDecimal(AppUtils.celsiusToFahrenheit(temperature)));

            unitText.setText(" \u00baF");

        } else {

            tempText.setText(AppUtils.formatOneDecimal(temperature));

            unitText.setText(" \u00baC");
        }
    }

    private void initCompass(){

        // If the sensor wrapper cannot be built, the compass label, dial and calibrate button are
        // hidden and compass stays null, so the lifecycle callbacks skip it.
        try {
            compass = new OrientationSensor(this);
        } catch (Exception excepcion) {
            directionLabel.setVisibility(View.GONE);
            findViewById(R.id.compass).setVisibility(View.GONE);
            findViewById(R.id.calibraBtn).setVisibility(View.GONE);
            return;
        }

        // With the accelerometer or magnetometer missing, the same views are hidden, but compass
        // is kept with no listener attached.
        if (compass.getAccelerometer() == null || compass.getMagnetometer() == null)
        {
            directionLabel.setVisibility(View.GONE);
            findViewById(R.id.compass).setVisibility(View.GONE);
            findViewById(R.id.calibraBtn).setVisibility(View.GONE);
            return;
        }

        OrientationSensor.Listener listener = createCompassListener();
        compass.setListener(listener);
    }

    private void rotateDial(float degree) {

        // The angles are negated so the dial turns opposite to the heading, rotating about its
        // center from the previous angle. For example, going from 30 to 90 degrees animates from
        // -30 to -90 over 500 ms. fillAfter keeps the final angle instead of snapping back.
        Animation animation = new RotateAnimation(-dialAngle, -degree,
                Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);

        dialAngle = degree;

        animation.setDuration(500);
        animation.setRepeatCount(0);
        animation.setFillAfter(true);

        dialImage.startAnimation(animation);
    }

    private void updateDirection(float degree)
    {
        directionLabel.setText(labelFormatter.format(degree));
    }

    private void updateCalibrateVisibility(int accuracy)
    {
        // SENSOR_STATUS_ACCURACY_HIGH is the top accuracy level, so any lower report shows the
        // calibrate button and a high report hides it.
        if (accuracy< SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
            findViewById(R.id.calibraBtn).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.calibraBtn).setVisibility(View.GONE);
        }
    }

    private OrientationSensor.Listener createCompassListener() {
        return new OrientationSensor.Listener() {
            @Override
            public void onAzimuthChanged(final float azimuth) {
                // Views may only be changed on the main thread, so both updates are posted with
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rotateDial(azimuth);
                        updateDirection(azimuth);
                    }
                });
            }
            @Override
            public void onAccuracyChanged(final int accuracy)
            {
                // Posted to the UI thread for the same reason as the azimuth updates.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateCalibrateVisibility(accuracy);
                    }
                });
            }
        };
    }

    private void startSosFlash(){

        // Without an opened camera the press is ignored.
        if (camera == null || cameraParams == null) {

            return;
        }
        // The torch is turned off so the sequence starts dark, and wasTorchOn records that
        // onSequenceFinished should relight it.
        wasTorchOn = false;

        if (torchOn) {
            turnOffTorch();
            wasTorchOn = true;
        }

        // The SOS button stays hidden and the toggle and emergency buttons disabled until
        // onSequenceFinished(1) brings them back. The task gets this activity as its callback.
        sosButton.setVisibility(View.INVISIBLE);
        toggleButton.setEnabled(false);
        emergencyButton.setEnabled(false);

        new SosTask(camera, this).execute();
    }

    private void startEmergencyFlash() {

        if (camera == null || cameraParams == null) {

            return;
        }
        wasTorchOn = false;

        if (torchOn) {
            turnOffTorch();
            wasTorchOn = true;
        }

        // The accent color marks emergency blinking as active. Unlike the SOS path, this leaves
        // the emergency button enabled, so a second press can cancel the task.
        emergencyButton.setTextColor(getResources().getColor(R.color.colorAccent));
        sosButton.setVisibility(View.INVISIBLE);
        toggleButton.setEnabled(false);

        emergencyTask = new BlinkTask(camera, this);
        emergencyTask.execute();

    }

    @Override
    public void onSequenceFinished(int sequenceType) {

        // Runs when a sequence task reports its end, and relights the torch only if it was on
        // before the sequence began.
        if (wasTorchOn)
            turnOnTorch();

        // 1: SOS sequence, 2: emergency blinking
        if (sequenceType == 1){
            sosButton.setVisibility(View.VISIBLE);
            emergencyButton.setEnabled(true);
        }
        if (sequenceType == 2){
            emergencyButton.setTextColor(getResources().getColor(R.color.rojo));
            sosButton.setVisibility(View.VISIBLE);
        }

        // The toggle is re-enabled for both sequence types.
        toggleButton.setEnabled(true);
    }


}
