/*
 * Robolectric tests of setting a playlist track as the ringtone, notification or alarm sound from
 * a row's long-press menu. Each test drives the menu with longPress and choose, answers the
 * explanation dialogs with answer, and gives the device's permission reply with permissionResult.
 * After every step ServiceRunner.settle runs the started services and the main looper. Outcomes
 * are read from the local broadcasts that receiver collects, from RingtoneManager's defaults and
 * from the media store row of the stored sound. stop unregisters the receiver, sets the audio
 * cache map to null and closes the server, so no test sees another's state.
 */
package com.dallarix.dangdutpantura;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * The only permission these flows request: permissionResult fails if a request asks for
     * anything else.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Only the bytes matter: the server returns them for the remote track, and assertSet compares
     * the stored sound with them byte for byte.
     */
    private static final byte[] SONG = "ID3 goyang pantura".getBytes();

    /**
     * Every broadcast the receiver got, in arrival order; assertSet reads the last one and the
     * tests count them.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
        }
    };
    private MediaServer server;
    private ServiceRunner runner;
    private Audio354695 activity;

    /** The screen on a device with mounted storage and a media server; services not run yet. */
    @Before
    public void start() throws Exception
    {
        // Built before the activity, with no routes yet; each test adds its route with serve
        // before its first settle.
        server = new MediaServer(MediaServer.PORT);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Must come before buildActivity: its constructor replaces the shared broadcast manager,
        // so an activity built earlier would have registered with the discarded one.
        runner = new ServiceRunner();
        // setup creates, starts and resumes the screen, but any service it starts runs only at the
        // next runner.settle.
        activity = Robolectric.buildActivity(Audio354695.class).setup().get();
        IntentFilter filter = new IntentFilter(SetRingtoneService.broadcast_RINGTONE_SET);
        filter.addAction(SetRingtoneService.broadcast_ERROR);
        // A filter may list more categories than an intent carries, so broadcasts with or without
        // the default category both match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
    }

    @After
    public void stop()
    {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        // The cache map is held statically, so the path pinned in the notification test would
        // otherwise reach later tests.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Frees MediaServer.PORT for the server the next test opens.
        server.close();
    }

    private ListView longPress(int row)
    {
        // The recycler's first child holds the rows, so row is counted from the top of the list as
        // laid out.
        ViewGroup rows = (ViewGroup)((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(0);
        // Fails if the row ignores the long click; the context menu it opens is the latest dialog.
        assertTrue(rows.getChildAt(row).performLongClick());
        return ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
    }

    private static List<String> labels(ListView menu)
    {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++)
            labels.add(menu.getItemAtPosition(i).toString());
        return labels;
    }

    private void choose(ListView menu, int label) throws Exception
    {
        // Picks the entry by its label, not its position, because entries can be left out (the
        // ringtone entry on a device without a phone). Settling then runs whatever service the
        // choice started.
        shadowOf(menu).performItemClick(labels(menu).indexOf(activity.getString(label)));
        runner.settle();
    }

    private void choose(int row, int label) throws Exception
    {
        choose(longPress(row), label);
    }

    /** Presses a button of the permission dialog shown with that message. */
    private void answer(int message, int button) throws Exception
    {
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        // Checking the message tells the storage explanation apart from the write-settings one.
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        runner.settle();
    }

    /** The device answers the last permission request. */
    private void permissionResult(int requestCode, int result) throws Exception
    {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // Granting in the shadow application before the callback lets the screen's own permission
        // check agree with the result; a denial grants nothing.
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[]{result});
        runner.settle();
    }

    private void assertToast(int text, Object... args)
    {
        // The arguments are formatted into the string, as the screen formats the toast; only the
        // latest toast is compared.
        assertEquals(activity.getString(text, args), ShadowToast.getTextOfLatestToast());
    }

    private void setWriteSettings(int mode)
    {
        // MODE_ERRORED makes the write-settings check fail and MODE_ALLOWED makes it pass, without
        // visiting the settings screen.
        shadowOf((AppOpsManager)activity.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    /** RINGTONE_SET came last; its sound is the type's default, flagged in the media store, with those bytes. */
    private void assertSet(int type, String flag, String folder, byte[] bytes) throws Exception
    {
        // Throws on an empty list, so calling this when nothing was broadcast fails.
        Intent set = broadcasts.get(broadcasts.size() - 1);
        assertEquals(SetRingtoneService.broadcast_RINGTONE_SET, set.getAction());
        assertEquals(type, set.getIntExtra(SetRingtoneService.extra_RINGTONE_TYPE, -1));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        assertEquals(set.getStringExtra(SetRingtoneService.extra_RINGTONE_URI), uri.toString());
        // The flag column must be 1 and the relative path must be the public folder with a
        // trailing slash, for example Ringtones/ for TYPE_RINGTONE.
        try (Cursor row = activity.getContentResolver().query(uri, new String[]{flag, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null))
        {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertEquals(folder + "/", row.getString(1));
        }
        try (InputStream in = activity.getContentResolver().openInputStream(uri))
        {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    private void assertNothingSet()
    {
        // All three defaults are null when nothing was set.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
    }

    @Test
    public void ringtoneFromRemoteFileOnceWriteSettingsAndStorageAreGranted() throws Exception
    {
        // Row 2 is the remote file, so its bytes come from this route.
        server.serve("/media/goyang_pantura.mp3", 200, "audio/mpeg", SONG);
        runner.settle();
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        // With storage granted by nobody yet, the ringtone entry is the second one in row 2's
        // menu.
        assertEquals(activity.getString(R.string.audio_context_menu_ringtone), labels(longPress(2)).get(1));

        // The settings screen comes back without the permission: nothing is set.
        choose(2, R.string.audio_context_menu_ringtone);
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        // The settings screen always answers RESULT_CANCELED here; only the app-op mode decides
        // whether the flow goes on.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        runner.settle();
        // No storage request follows a refusal, so the flow ends before any copy.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNothingSet();

        // Granted there, the storage request follows, then the service sets the ringtone.
        choose(2, R.string.audio_context_menu_ringtone);
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        settings = shadowOf(activity).getNextStartedActivityForResult();
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The same cancelled result as before, but the mode is now allowed, so the screen goes on
        // to ask for storage.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        runner.settle();
        // Request code 1 belongs to the ringtone flow in these tests.
        permissionResult(1, PackageManager.PERMISSION_GRANTED);
        assertSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, Environment.DIRECTORY_RINGTONES, SONG);
    }

    @Test
    public void notificationFromShippedTrackAfterRationaleAndAlarmFromDownloadedFile() throws Exception
    {
        // With the remote track gone, the alarm later in this test can only use the pinned
        // downloaded file.
        server.serve("/media/goyang_pantura.mp3", 404, "text/plain", new byte[0]);
        runner.settle();
        // With rationale on, the screen shows its storage explanation before asking.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(0, R.string.audio_context_menu_notification_sound);
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        // Request code 2 belongs to the notification flow in these tests.
        permissionResult(2, PackageManager.PERMISSION_GRANTED);
        byte[] asset;
        // Row 0 is a shipped asset, so the stored notification must hold the asset's bytes.
        try (InputStream in = activity.getAssets().open("audio/dangdut_pagi.wav"))
        {
            asset = in.readAllBytes();
        }
        assertSet(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, asset);

        // The server no longer has the remote track; its downloaded file is used.
        File downloaded = new File(activity.getCacheDir(), "goyang_pantura.mp3");
        Files.write(downloaded.toPath(), SONG);
        // Recording the downloaded path for row 2's URI and pinning it makes the copy read the
        // local file instead of the server.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        String uri = Audio354695_PlaylistManager.getLoadedPlaylist().getUri(2);
        cache.setPath(uri, downloaded.getPath());
        cache.setPinned(uri, true);
        choose(2, R.string.audio_context_menu_alarm_sound);
        assertSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, Environment.DIRECTORY_ALARMS, SONG);
        // One RINGTONE_SET per flow and no error broadcast.
        assertEquals(2, broadcasts.size());
    }

    @Test
    public void failedCopyBroadcastsErrorAndLeavesNoFile() throws Exception
    {
        server.serve("/media/goyang_pantura.mp3", 404, "text/plain", new byte[0]);
        runner.settle();
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        choose(2, R.string.audio_context_menu_ringtone);
        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.broadcast_ERROR, broadcasts.get(0).getAction());
        // The 404 from the server becomes the "HTTP 404" argument of the copy error.
        assertEquals(activity.getString(R.string.set_ringtone_error_copy, "HTTP 404"),
                broadcasts.get(0).getStringExtra(SetRingtoneService.extra_ERROR_MESSAGE));
        // An empty ringtones folder shows that the failed copy kept no partial file.
        assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).list().length);
        assertNothingSet();
    }

    @Test
    public void refusalsShowTheirToastsAndSetNothing() throws Exception
    {
        // Storage is granted up front so each refusal is reached without a permission flow.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // A menu choice arriving before any playlist, then for a position the playlist lacks.
        activity.onContextItemSelected(new RoboMenu().add(2, 0, 0, "x"));
        assertToast(R.string.error_no_playlist);
        runner.settle();
        activity.onContextItemSelected(new RoboMenu().add(2, 9, 0, "x"));
        assertToast(R.string.error_could_not_get_selected_item);

        // Row 3 is the live stream; the toast names the sound type that was asked for.
        choose(3, R.string.audio_context_menu_notification_sound);
        assertToast(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound));

        // The menu is opened while the device still has a phone, so the ringtone entry is there to
        // choose.
        ListView menu = longPress(0);
        TelephonyManager telephony = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(menu, R.string.audio_context_menu_ringtone);
        assertToast(R.string.unable_to_set_ringtone_on_wifi);
        // A menu opened after the phone type changed leaves the ringtone entry out.
        assertFalse(labels(longPress(0)).contains(activity.getString(R.string.audio_context_menu_ringtone)));

        // The storage check runs before any service starts, so removed storage gives a toast and
        // no broadcast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertToast(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound));
        assertTrue(broadcasts.isEmpty());
        assertNothingSet();
    }

    @Test
    public void deniedPermissionSetsNothingAndClearsThePendingRequest() throws Exception
    {
        // Loads the playlist; storage is neither granted nor explained, so choosing asks the
        // device directly.
        runner.settle();
        choose(0, R.string.audio_context_menu_notification_sound);
        permissionResult(2, PackageManager.PERMISSION_DENIED);
        // A late grant for that request finds nothing pending.
        permissionResult(2, PackageManager.PERMISSION_GRANTED);
        // Nothing is pending after the denial, so the late grant finds no selected item.
        assertToast(R.string.error_could_not_get_selected_item);

        // Cancelling either explanation asks nothing further.
        ShadowActivity.PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).denyPermissions(STORAGE);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(0, R.string.audio_context_menu_alarm_sound);
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertSame(last, shadowOf(activity).getLastRequestedPermission());
        while (shadowOf(activity).getNextStartedActivityForResult() != null)
            ; // the permission requests made so far
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_alarm_sound);
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        // A negative answer to the write-settings explanation starts no settings screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(broadcasts.isEmpty());
        assertNothingSet();
    }
}
