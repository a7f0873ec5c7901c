// Stand-in for the ad SDK's banner, which no registry here serves: it fetches and shows no ad, it
// keeps what it was given.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * A plain View, whereas the SDK's banner is a ViewGroup.
 */
public class AdView extends View {

    private String adUnitId;
    private AdSize adSize;
    private AdRequest adRequest;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest adRequest) {
        this.adRequest = adRequest;
    }

    public AdRequest getAdRequest() {
        return adRequest;
    }
}
