// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): a banner size; no ad is shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private AdSize() {
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
