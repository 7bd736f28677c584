// Stand-in for Google's ads MobileAds (stubs/, see README): initialize does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context, String applicationId) {}
}
