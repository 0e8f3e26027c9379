/*
 * Handles each request on the IntentService worker thread in three stages and stops at the first
 * failure. It copies the track into the public folder for its sound type, then registers that file
 * in the media store with only that type's flag set, then makes the new entry the system default.
 * Each failing stage broadcasts ERROR with its own message, and success broadcasts RINGTONE_SET.
 * Both go through LocalBroadcastManager, so only receivers inside this app get them.
 */
package com.dallarix.dangdutpantura;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track (asset, cached file or remote file) into the shared ringtone, notification or
 * alarm folder, adds it to the media store as that kind of sound and makes it the default for
 * that type. Broadcasts RINGTONE_SET (RINGTONE_TYPE int, RINGTONE_URI string) or ERROR
 * (ERROR_MESSAGE, RINGTONE_TYPE).
 */
public class SetRingtoneService extends IntentService
{
    public static final String extra_AUDIO_ITEM = "com.dallarix.dangdutpantura.SetRingtoneService.AUDIO_ITEM";
    public static final String extra_AUDIO_FOLDER = "com.dallarix.dangdutpantura.SetRingtoneService.AUDIO_FOLDER";
    public static final String extra_RINGTONE_TYPE = "com.dallarix.dangdutpantura.SetRingtoneService.RINGTONE_TYPE";
    public static final String extra_RINGTONE_URI = "com.dallarix.dangdutpantura.SetRingtoneService.RINGTONE_URI";
    public static final String extra_ERROR_MESSAGE = "com.dallarix.dangdutpantura.extra.ERROR_MESSAGE";
    public static final String broadcast_RINGTONE_SET = "com.dallarix.dangdutpantura.SetRingtoneService.RINGTONE_SET";
    public static final String broadcast_ERROR = "com.dallarix.dangdutpantura.SetRingtoneService.ERROR";

    /**
     * Used for both the connect timeout and the read timeout of a remote download.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(extra_AUDIO_ITEM);
        String folder = intent.getStringExtra(extra_AUDIO_FOLDER);
        // A missing type defaults to ringtone.
        int type = intent.getIntExtra(extra_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory;
        String flagColumn;
        // The type picks both the target folder and the media store flag; any value other than
        // notification or alarm is handled as a ringtone.
        if (type == RingtoneManager.TYPE_NOTIFICATION)
        {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flagColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
        }
        else if (type == RingtoneManager.TYPE_ALARM)
        {
            directory = Environment.DIRECTORY_ALARMS;
            flagColumn = MediaStore.Audio.Media.IS_ALARM;
        }
        else
        {
            directory = Environment.DIRECTORY_RINGTONES;
            flagColumn = MediaStore.Audio.Media.IS_RINGTONE;
        }

        File file;
        try
        {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result is ignored; if the folder cannot be made, opening the output file fails
            // and ends in the copy error below.
            dir.mkdirs();
            file = new File(dir, fileNameOf(item));
            copyTrack(item, folder, file);
        }
        catch (Exception e)
        {
            // String.valueOf turns a null exception message into the text "null", so the formatted
            // message is still built.
            broadcastError(type, getString(R.string.set_ringtone_error_copy, String.valueOf(e.getMessage())));
            return;
        }

        Uri soundUri;
        try
        {
            soundUri = addToMediaStore(item, file, directory, flagColumn);
        }
        catch (Exception e)
        {
            // A thrown exception and a null insert result both end in the same media-store error.
            soundUri = null;
        }
        if (soundUri == null)
        {
            broadcastError(type, getString(R.string.set_ringtone_error_media_store));
            return;
        }

        try
        {
            // Only reached with a non-null uri; the default points at the store entry, not at the
            // file path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        }
        catch (SecurityException e)
        {
            // Since Android 6 this needs the user's "modify system settings" permission.
            broadcastError(type, getString(R.string.set_ringtone_error_permission));
            return;
        }

        // Reports the type and the new entry's uri as a string.
        Intent broadcast = new Intent(broadcast_RINGTONE_SET);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extra_RINGTONE_TYPE, type);
        broadcast.putExtra(extra_RINGTONE_URI, soundUri.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Copies the asset, the cached file or the remote file to target. */
    private void copyTrack(AudioItem item, String folder, File target) throws IOException
    {
        String uri = item.uri;
        HttpURLConnection connection = null;
        InputStream in;
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        // The source is tried in this order: the bundled asset under folder, then a cached copy
        // whose file still exists, then a fresh HTTP download.
        if (item.isAsset())
            in = getAssets().open(folder + "/" + uri);
        else if (cacheMap != null && cacheMap.isStored(uri) && new File(cacheMap.getFilePath(uri)).isFile())
            in = new FileInputStream(cacheMap.getFilePath(uri));
        else
        {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int code = connection.getResponseCode();
            // Only 2xx responses are copied; a 404, for example, throws here and becomes a copy
            // error.
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code);
            in = connection.getInputStream();
        }
        // Both streams close whether the copy finishes or throws, and the connection is
        // disconnected after them in finally.
        try (InputStream source = in; OutputStream out = new FileOutputStream(target))
        {
            copy(source, out);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        // Copies in 16 KiB chunks; read returns -1 only at the end of the stream.
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }

    private Uri addToMediaStore(AudioItem item, File file, String directory, String flagColumn) throws IOException
    {
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        // A missing or blank title falls back to the file name, for example "a_b.mp3".
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.trim().isEmpty() ? item.title.trim() : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(file.getName()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Exactly one of the three flags is true, the one matching flagColumn, and IS_MUSIC is
        // false so the sound stays out of music lists.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE.equals(flagColumn));
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION.equals(flagColumn));
        values.put(MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_ALARM.equals(flagColumn));
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        if (Build.VERSION.SDK_INT < 29)
        {
            // An earlier row for the same file is replaced, so the store holds no duplicates.
            values.put(MediaStore.MediaColumns.DATA, path);
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            // Insert returns null on failure, which the caller reports as a media-store error.
            return resolver.insert(contentUri, values);
        }
        // Scoped storage (API 29+): the media store keeps its own copy, written through the uri.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        // A relative path such as the ringtones folder name plus "/" places the entry in the same
        // public folder the file was copied to.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        Uri uri = resolver.insert(contentUri, values);
        // If the insert fails, the local file stays in place and null is returned.
        if (uri != null)
        {
            try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri))
            {
                copy(in, out);
            }
            // The local copy is removed once its bytes are written into the store's entry.
            file.delete();
        }
        return uri;
    }

    /** The uri's last path segment, with characters unsafe in file names replaced. */
    private static String fileNameOf(AudioItem item)
    {
        String uri = item.uri;
        String name = item.isWebLink() ? Uri.parse(uri).getLastPathSegment() : new File(uri).getName();
        // Path separators, reserved characters and control characters become underscores, so "a:b"
        // becomes "a_b".
        name = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // An empty name becomes "sound", and a name starting with a dot such as ".mp3" becomes
        // "sound.mp3", so no hidden file name results.
        if (name.isEmpty() || name.startsWith("."))
            name = "sound" + name;
        // A name with no dot gets ".mp3" added, so "a_b" becomes "a_b.mp3" and "sound" becomes
        // "sound.mp3".
        if (name.indexOf('.') < 0)
            name += ".mp3";
        return name;
    }

    private static String mimeTypeOf(String fileName)
    {
        int dot = fileName.lastIndexOf('.');
        // The extension is lowercased, so "Song.MP3" looks up "mp3"; a name with no dot gives an
        // empty extension.
        String ext = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // An unknown or missing extension falls back to audio/mpeg.
        return mime != null ? mime : "audio/mpeg";
    }

    private void broadcastError(int type, String message)
    {
        // Carries the type as well, so a receiver knows which kind of sound failed.
        Intent broadcast = new Intent(broadcast_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extra_RINGTONE_TYPE, type);
        broadcast.putExtra(extra_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
