package com.pelvario.chandranandini.serialindia;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (README: mvn -B -q test -Dtest=StartRun): starts the stand-in
 * server, opens the launcher and prints what its screen shows; with -Dscreen=Audio2596NN it then
 * opens that screen from the launcher and prints its title and track list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
    @Test
    public void start() throws Exception {
        AppHost.startServer();
        StartActivity launcher = Robolectric.setupActivity(StartActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        ListAdapter adapter = list.getAdapter();
        System.out.println("Launcher: " + launcher.getTitle());
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + adapter.getItem(i));
        }
        String screen = System.getProperty("screen");
        if (screen != null) {
            Activity activity = new AppHost().open(screen);
            System.out.println(screen + ": " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            RecyclerView rows = AppHost.list(activity);
            for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
                TextView title = (TextView) AppHost.row(activity, i).findViewById(R.id.row_title);
                TextView description = (TextView) AppHost.row(activity, i).findViewById(R.id.row_description);
                System.out.println("  " + title.getText() + " - " + description.getText());
            }
        }
    }
}
