package com.pelvario.chandranandini.serialindia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

/**
 * Plays the Android host's part for the tests: binds the playback service, delivers the intents
 * that the app starts to their services, runs the app's AsyncTasks in place, gives MediaPlayer
 * its media info, and starts the stand-in server on the port the app's resources name.
 */
final class AppHost {
    /** The screens in the build, and those of them whose list holds a remote playlist. */
    static final String[] SCREENS = { "Audio259663", "Audio259665", "Audio259666", "Audio259668", "Audio259669", "Audio259670", "Audio259672", "Audio259674", "Audio259675", "Audio259676" };
    static final java.util.List<String> EXPANDABLE = Arrays.asList("Audio259665", "Audio259668", "Audio259670", "Audio259674", "Audio259676");

    static final int DURATION_MS = 10000;
    static StandInServer server;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final Map<Class<?>, Service> services = new HashMap<>();
    /** The last screen opened, to turn it as a rotation does. */
    ActivityController<Activity> controller;

    AppHost() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        startServer();
        audio = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    /** Starts the stand-in server (once per run) on the port of the app's remote entries. */
    static void startServer() throws Exception {
        if (server == null) {
            String url = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio259663_track_files)[2];
            server = StandInServer.start(Uri.parse(url).getPort());
        }
    }

    /** Test parameters: one a screen. */
    static Collection<Object[]> screens(boolean expandableOnly) {
        Collection<Object[]> screens = new ArrayList<>();
        for (String screen : SCREENS) {
            if (!expandableOnly || EXPANDABLE.contains(screen)) {
                screens.add(new Object[] { screen });
            }
        }
        return screens;
    }

    /** Stops the stand-in server, as a dead server; the next AppHost starts it again. */
    static void stopServer() {
        server.stop();
        server = null;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create().get());
    }

    /** Opens a screen the way a person does: its title tapped in the launcher. */
    Activity open(String screen) throws Exception {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(Arrays.asList(StartActivity.SCREENS).indexOf(screen));
        Intent intent = shadowOf(start).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, intent).setup();
        run();
        return controller.get();
    }

    /** Delivers every started service intent and idles the main looper until nothing is left. */
    void run() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = service(type.asSubclass(Service.class));
            if (service instanceof android.app.IntentService) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Lets time pass on the main looper, then delivers what was started meanwhile. */
    void advance(int ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        run();
    }

    /** The rows of the screen's list, laid out. */
    static RecyclerView list(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    static View row(Activity screen, int position) {
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The item of the row's context menu (a long press) with this title, null when absent. */
    static MenuItem contextItem(Activity screen, int position, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(titleId).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Maps every asset descriptor to one data source, so a test can give assets their tags. */
    static DataSource assetSource() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        return DataSource.toDataSource("asset");
    }
}
