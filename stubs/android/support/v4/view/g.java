// Stand-in for a shortened support-library name that the screens call: g turns the refresh menu
// item's progress spinner on (b) and off (a) through MenuItemCompat.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

import com.pelvario.chandranandini.serialindia.R;

public final class g {
    private g() {
    }

    public static void b(MenuItem item) {
        MenuItemCompat.setActionView(item, R.layout.refresh_progress);
    }

    public static void a(MenuItem item) {
        MenuItemCompat.setActionView(item, (View) null);
    }
}
