/*
 * For each screen from AppHost.screens(false), the tests set a row's track as ringtone,
 * notification sound or alarm sound from the context menu. Each path goes through the two grants
 * it may need: the write-settings app op, asked for by a dialog and then the system settings
 * screen, and the storage runtime permission, with an optional rationale dialog first. MediaRows
 * is registered as the media-store provider, and assertSoundSet follows the default sound URI to
 * the inserted row and on to the written file. open() drains the activity starts made by opening
 * the screen, so later getNextStartedActivityForResult calls see only what the step under test
 * started. The helpers must be called in the order the app asks: answer for a dialog,
 * returnFromSettings for the settings screen, and answerStoragePermission for the permission
 * request.
 */
package com.pelvario.chandranandini.serialindia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Setting a track as ringtone, notification sound or alarm sound from each screen's context menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The "{0}" name labels each run with its screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppHost.screens(false);
    }

    /** Stands in for the media store: keeps the inserted rows under the row URIs it hands out. */
    public static class MediaRows extends ContentProvider {
        /**
         * Inserted values keyed by the row URI insert returned, which is what the default sound
         * setting ends up pointing at.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The id is one more than the number of rows so far, so the first insert gives uri/1.
            // Ids count across all uris, and nothing is ever removed.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The remaining operations answer with 0 rows, no type or no cursor. Only insert
            // records anything.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Rows every screen's list starts with. */
    private static final int ASSET = 0, ASSET2 = 1, REMOTE = 2, STREAM = 3;

    private final String screen;
    private AppHost host;
    private Activity activity;
    private MediaRows media;

    public RingtoneTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void open() throws Exception {
        // Registered under MediaStore.AUTHORITY, so the app's inserts into the media store land in
        // this instance.
        media = Robolectric.buildContentProvider(MediaRows.class).create().get();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        // Storage is mounted by default, and one test unmounts it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        activity = host.open(screen);
        // Drains the starts made while opening the screen.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // the launcher's start of the screen
        }
        // Write settings is refused at first, so the first choice in each test meets the
        // write-settings dialog.
        allowWriteSettings(false);
    }

    private MenuItem item(int position, int titleId) {
        return AppHost.contextItem(activity, position, titleId);
    }

    private void choose(int position, int titleId) throws Exception {
        // Delivers the menu item straight to onContextItemSelected instead of long-pressing the
        // row.
        activity.onContextItemSelected(item(position, titleId));
        host.run();
    }

    /** Presses a button of the dialog on screen, checking its message. */
    private void answer(int messageId, int button) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Comparing the message tells apart the write-settings dialog and the storage-rationale
        // dialog.
        assertEquals(activity.getString(messageId), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        host.run();
    }

    private void allowWriteSettings(boolean allowed) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the settings screen the write-settings dialog opened. */
    private void returnFromSettings(boolean allowed) throws Exception {
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The settings screen must be opened for this package through a "package:" data URI.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        // The op is changed before the result arrives, as if the user had toggled it. The result
        // code is CANCELED either way, so the outcome rests on the op mode alone.
        allowWriteSettings(allowed);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.run();
    }

    /** Answers the runtime request for the storage permission as the system does. */
    private void answerStoragePermission(boolean granted) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // A runtime permission request shows up as a started activity that carries the requested
        // names.
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, names);
        if (granted) {
            // Granting in the application too makes later permission checks agree with the result
            // delivered below.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        // RESULT_OK with names and grant results is delivered as the system's reply to the
        // request.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        host.run();
    }

    private void rationale(boolean shown) {
        // When true, the app is expected to show the file_save_permission_request dialog before
        // asking.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, shown);
    }

    private void allowAll() {
        allowWriteSettings(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private Uri soundOf(int type) {
        // The current default sound of the type, as stored in the system settings.
        return RingtoneManager.getActualDefaultRingtoneUri(activity, type);
    }

    /** Checks that the default sound of the type is a media-store row of that type, whose file holds the expected bytes. */
    private void assertSoundSet(int type, String folder, String flag, int nameId, byte[] expected) throws Exception {
        Uri sound = soundOf(type);
        assertNotNull("default " + activity.getString(nameId), sound);
        // The default must be a key in rows, so it must have come from an insert into MediaRows.
        ContentValues row = media.rows.get(sound);
        assertTrue(row.getAsBoolean(flag));
        assertTrue(row.getAsString(MediaStore.MediaColumns.MIME_TYPE).startsWith("audio/"));
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The file must sit directly in the public directory for its kind, such as Ringtones.
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        assertEquals(activity.getString(R.string.sound_set, activity.getString(nameId)), ShadowToast.getTextOfLatestToast());
    }

    private byte[] asset(String name) throws Exception {
        // Assets are stored under "<screen>/<name>".
        try (InputStream in = activity.getAssets().open(screen + "/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void eachKindOfSoundIsSetFromAnAssetOnceAccessIsGiven() throws Exception {
        // Ringtone path: dialog, settings screen, then the permission request without a rationale.
        choose(ASSET, R.string.audio_context_menu_ringtone);
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        returnFromSettings(true);
        answerStoragePermission(true);
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, R.string.ringtone, asset("track1.wav"));

        // Both grants are withdrawn and the rationale is turned on, so the rationale dialog comes
        // between the settings screen and the request.
        allowWriteSettings(false);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rationale(true);
        choose(ASSET2, R.string.audio_context_menu_notification_sound);
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        returnFromSettings(true);
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        answerStoragePermission(true);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, R.string.notification_sound, asset("track2.wav"));

        // Write settings is still allowed from the step before, so only the storage request
        // remains, with no rationale dialog.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rationale(false);
        choose(ASSET, R.string.audio_context_menu_alarm_sound);
        answerStoragePermission(true);
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM, R.string.alarm_sound, asset("track1.wav"));
    }

    @Test
    public void remoteFileIsDownloadedAndSetUnlessTheServerIsDead() throws Exception {
        allowAll();
        // With the server down, the app is expected to show the unable_to_set_sound toast, set no
        // default and leave the alarms directory empty.
        AppHost.stopServer();
        choose(REMOTE, R.string.audio_context_menu_alarm_sound);
        assertNull(soundOf(RingtoneManager.TYPE_ALARM));
        assertEquals(activity.getString(R.string.unable_to_set_sound, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).list().length);

        AppHost.startServer();
        choose(REMOTE, R.string.audio_context_menu_alarm_sound);
        // The downloaded bytes are compared with stubs/www/<screen>/remote.wav, resolved from the
        // working directory.
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM,
                R.string.alarm_sound, Files.readAllBytes(Paths.get("stubs", "www", screen, "remote.wav")));
    }

    @Test
    public void streamsMissingStorageAndPhonesWithoutTelephonyAreRefused() throws Exception {
        allowAll();
        // A stream is refused with its own message even when every grant is in place.
        choose(STREAM, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(soundOf(RingtoneManager.TYPE_NOTIFICATION));

        // Unmounted storage is refused before any row is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(ASSET, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(soundOf(RingtoneManager.TYPE_ALARM));

        assertNotNull(item(ASSET, R.string.audio_context_menu_ringtone));
        // Without telephony the ringtone item is absent from the menu, while the alarm item
        // remains.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(ASSET, R.string.audio_context_menu_ringtone));
        assertNotNull(item(ASSET, R.string.audio_context_menu_alarm_sound));
        // None of the refused steps inserted a media row.
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void refusedAccessSetsNothing() throws Exception {
        choose(ASSET, R.string.audio_context_menu_ringtone);
        // Declining the dialog leads to no settings screen.
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        choose(ASSET, R.string.audio_context_menu_ringtone);
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        // Returning from settings with the op still refused leads to no permission request.
        returnFromSettings(false);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        rationale(true);
        choose(ASSET, R.string.audio_context_menu_ringtone);
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        returnFromSettings(true);
        // Declining the rationale dialog leads to no permission request.
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        rationale(false);
        // Write settings is still allowed from the step before, so this choice goes straight to
        // the permission request, which is denied.
        choose(ASSET, R.string.audio_context_menu_notification_sound);
        answerStoragePermission(false);
        // Neither type has a default after all the refusals.
        assertNull(soundOf(RingtoneManager.TYPE_RINGTONE));
        assertNull(soundOf(RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(media.rows.isEmpty());
    }
}
