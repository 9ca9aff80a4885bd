package com.ixlelix.lagunikeardilaoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad, and the ad area
 * stays hidden.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The ad service would forget its loaded ads here; the stand-in has none.
     */
    static void reset() {
    }
}
