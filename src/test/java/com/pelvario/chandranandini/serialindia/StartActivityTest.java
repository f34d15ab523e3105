/*
 * Opens the launcher, checks that its list holds ten screen titles in order, and checks that
 * tapping a row starts the activity class named after that screen.
 */
package com.pelvario.chandranandini.serialindia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Test
    public void listsTheTenScreensAndOpensTheOneTapped() {
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        // The list is taken as the first child of the content view.
        ListView list = (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Audio259663_activity_title), list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.Audio259676_activity_title), list.getAdapter().getItem(9));

        // Tapping position 3 must start the class Audio259668 in the app's package.
        shadowOf(list).performItemClick(3);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getPackageName() + ".Audio259668", started.getComponent().getClassName());
    }
}
