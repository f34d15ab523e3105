/*
 * getAppNameId's result is meant for getName; labelRes is 0 when the manifest label is not a
 * resource, so getName then loads the label through the package manager.
 */
package com.pelvario.chandranandini.serialindia;

import android.content.Context;

/**
 * The app's name, as shared text falls back to it.
 */
public final class AppNames {
    private AppNames() {
    }

    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int appNameId) {
        if (appNameId == 0) {
            return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }
        return context.getString(appNameId);
    }
}
