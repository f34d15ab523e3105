package com.pelvario.chandranandini.serialindia;

import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (README: mvn -B test -Dtest=StartRun): opens the launcher and
 * prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
    @Test
    public void start() {
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ListAdapter adapter = list.getAdapter();
        System.out.println("Launcher: " + activity.getTitle());
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + adapter.getItem(i));
        }
    }
}
