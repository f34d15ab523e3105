package com.pelvario.chandranandini.serialindia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through a hook, installs the toolbar as the
 * action bar and offers Up to the parent screen named by the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable() && getParentClassNamesArray().length > 0) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // No colour swatch is extracted in this build; -1 lets the screen take its theme colours.
        onToolbarSwatchReady(-1, -1);
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // This build has no common menu items.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            if (parents.length > 0) {
                startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ThemeHelper {
        public ThemeHelper() {
        }

        /**
         * The app theme is an AppCompat (material) theme, so only that family is present.
         */
        public boolean hasTheme(Context context, String themeName) {
            return "material".equals(themeName);
        }
    }
}
