// Stand-in for Google's ads InterstitialAd (stubs/, see README): keeps its unit id, loads and
// shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {}

    public String getAdUnitId() { return adUnitId; }
    /**
     * Can be set again here. The library's InterstitialAd throws once its ad unit ID has been set.
     */
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public void loadAd(AdRequest request) {}
}
