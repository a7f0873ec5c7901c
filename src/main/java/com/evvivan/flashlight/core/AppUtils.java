/*
 * Static helpers for ad consent and banner loading, string SharedPreferences access, number
 * formatting, Celsius conversion, a once-a-day URL ping and battery health labels. The ad path
 * starts in requestConsent, whose update callback either calls loadAd directly or shows
 * showConsentDialog; the dialog's buttons record the choice and then call loadAd, and adSize gives
 * loadAd its banner width. pingUrl keeps its last-ping time through putPref and getPref.
 */
package com.evvivan.flashlight.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.evvivan.flashlight.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;

public class AppUtils {

    /**
     * Looks up consent status, then loads a banner into the RelativeLayout whose view id is
     * adLayoutId. UNKNOWN shows the consent dialog only for requests from the EEA or of unknown
     * location; elsewhere ads are personalized.
     */
    public static void requestConsent(final Activity activity, final int adLayoutId) {
        // Only exceptions thrown while starting the update are caught here; ones raised later
        // inside the listener callbacks are not.
        try {
            final ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
            // The update is requested for a single publisher id taken from string resources.
            String[] publisherIds = {activity.getResources().getString(R.string.editor)};
            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // A stored choice skips the dialog: PERSONALIZED and NON_PERSONALIZED go
                    // straight to loadAd with the matching flag.
                    switch (consentStatus){
                        case PERSONALIZED:
                            loadAd(activity, adLayoutId, true);
                            break;
                        case NON_PERSONALIZED:
                            loadAd(activity, adLayoutId, false);
                            break;
                        case UNKNOWN:
                            if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                                showConsentDialog(activity, consentInformation, adLayoutId);
                            } else {
                                loadAd(activity, adLayoutId, true);
                            }
                            break;
                    }
                }
                // On failure no banner is added and no dialog is shown.
                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // User's consent status failed to update.
                }
            });
        } catch (Exception e) {
            System.out.println("ConsentInformation ERROR: " + e.toString());
        }
    }

    /**
     * commit writes synchronously and returns only once the value is stored, unlike apply; pingUrl
     * calls this from its own worker thread.
     */
    public static void putPref(SharedPreferences sp, String key, String value){
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(key, value);
        ed.commit();
    }

    /**
     * A missing key yields the empty string, the same as a stored empty value, so callers cannot
     * tell the two apart.
     */
    public static String getPref(SharedPreferences sp, String key){
        if(sp.contains(key)) {
            return sp.getString(key, "");
        } else {
            return "";
        }
    }

    /**
     * Rounds half-even to one decimal using the default locale's separator, e.g. 3.14159 gives 3.1
     * and 5 gives 5.0 in an English locale.
     */
    public static String formatOneDecimal(double din){
        return new DecimalFormat("0.0").format(din);
    }

    /**
     * Always keeps two decimals, e.g. 7 gives 7.00 and 2.345678 gives 2.35.
     */
    public static String formatTwoDecimals(double din){
        return new DecimalFormat("0.00").format(din);
    }

    /**
     * Multiplies before dividing in double arithmetic: 100 gives 212, 37 gives about 98.6 and -40
     * gives -40.
     */
    public static double celsiusToFahrenheit(double cels){
        return ((cels)*9)/5 + 32;
    }

    /**
     * Builds a fresh AdView on every call and appends it to the layout, so each call adds another
     * banner. The view found by adLayoutId must be a RelativeLayout; a missing or different view
     * throws and is only printed. npa=1 asks for non-personalized ads, and max_ad_content_rating G
     * caps the content rating for every request.
     */
    private static void loadAd(final Activity activity, final int adLayoutId, final boolean isPersonal){
        try {
            RelativeLayout layout = (RelativeLayout) activity.findViewById(adLayoutId);
            AdView adView = new AdView(activity);
            adView.setAdUnitId(activity.getResources().getString(R.string.admobId));
            adView.setAdSize(adSize(activity));
            layout.addView(adView);
            Bundle extras = new Bundle();
            if (!isPersonal) {
                extras.putString("npa", "1");
            }
            extras.putString("max_ad_content_rating", "G");
            AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            adView.loadAd(adRequest);
        } catch (Exception e) {
            System.out.println("ADMOB ERROR: " + e.toString());
        }
    }

    /**
     * Converts the pixel width to density-independent pixels with truncation: 1080 px at density
     * 2.625 gives 411 dp, which sizes an anchored adaptive banner for the current orientation.
     */
    private static AdSize adSize(Activity activity){
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Shows a dialog the user cannot dismiss without choosing. The personalized button records
     * PERSONALIZED and loads at once; the other button first opens a confirmation alert, and only
     * its OK records NON_PERSONALIZED, loads a non-personalized banner and closes the first
     * dialog.
     */
    public static void showConsentDialog(final Activity activity, final ConsentInformation consentInformation, final int adLayoutId) {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Dialog dialog=new Dialog(activity, R.style.AlertTheme);
        dialog.setCancelable(false);
        View view = inflater.inflate(R.layout.consentimiento, null);
        TextView link = (TextView) view.findViewById(R.id.cons4);
        TextView butonNoPer = (TextView) view.findViewById(R.id.consNoPer);
        TextView butonPer = (TextView) view.findViewById(R.id.consPer);
        // Lets links in that text view respond to taps.
        link.setMovementMethod(LinkMovementMethod.getInstance());
        butonNoPer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.AlertTheme);
                builder.setTitle(activity.getResources().getString(R.string.app_name));
                builder.setMessage(activity.getResources().getString(R.string.consMensaNoPer));
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                        loadAd(activity, adLayoutId, false);
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });
        butonPer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
                loadAd(activity, adLayoutId, true);
                dialog.cancel();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Fetches urlPage on a new thread at most once per 24 hours (86400000 ms) for the given
     * preferences. The key starts at 0, so the first call always fetches; the new time is stored
     * before the request, so a failed fetch still counts for the day. E.g. with the last ping at
     * T, a call at T plus 23 hours does nothing and one at T plus 25 hours fetches. Any exception,
     * including a non-numeric stored value, ends the thread without output.
     */
    public static void pingUrl(final String urlPage, final SharedPreferences preferences){
        Thread hilo = new Thread () {
            public void run () {
                try {
                    if(AppUtils.getPref(preferences, "entrahoy").equals("")){
                        AppUtils.putPref(preferences, "entrahoy", "0");
                    }
                    long valueEntra = Long.parseLong(AppUtils.getPref(preferences, "entrahoy"));
                    Date dateHoy = new Date();
                    if((dateHoy.getTime() - valueEntra) > (1 * 86400000)){
                        AppUtils.putPref(preferences, "entrahoy", dateHoy.getTime() + "");
                        URL url = new URL (urlPage);
                        // Opening the stream sends the request; the body is closed without being
                        // read.
                        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                        in.close();
                    }
                } catch (Exception e){}
            }
        };
        hilo.start();
    }

    /**
     * Maps the BatteryManager health codes to English labels; any other code returns the empty
     * string.
     */
    public static String batteryHealth(int health) {
        String valor = "";
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_DEAD:
                valor = "dead";
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                valor = "good";
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                valor = "over heat";
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                valor = "over voltage";
                break;
            case BatteryManager.BATTERY_HEALTH_COLD:
                valor = "cold";
                break;
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                valor = "unknown";
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                valor = "unspecified failure";
                break;
        }
        return valor;
    }
}
