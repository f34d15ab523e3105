// Stand-in for the ad banner: no ad library is built into this app, so the banner's container is
// hidden and refreshing does nothing.
package com.pelvario.chandranandini.serialindia;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdBanner {
    private AdBanner() {
    }

    public static void load(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
