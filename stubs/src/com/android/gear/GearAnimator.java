// Stand-in for the outside gear animation library: the launch animation is not rebuilt; logs only.
package com.android.gear;

import android.app.Activity;
import android.util.Log;

public class GearAnimator {
    private static final String TAG = "GearAnimator";

    public GearAnimator(Activity activity) {
        Log.d(TAG, "created for " + (activity == null ? "null" : activity.getClass().getName())
                + " (launch animation not rebuilt)");
    }

    public void reset() {
        Log.d(TAG, "reset (launch animation not rebuilt)");
    }
}
