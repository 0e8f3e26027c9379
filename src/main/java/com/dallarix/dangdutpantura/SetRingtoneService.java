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

    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(extra_AUDIO_ITEM);
        String folder = intent.getStringExtra(extra_AUDIO_FOLDER);
        int type = intent.getIntExtra(extra_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory;
        String flagColumn;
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
        else if (type == RingtoneManager.TYPE_RINGTONE)
        {
            directory = Environment.DIRECTORY_RINGTONES;
            flagColumn = MediaStore.Audio.Media.IS_RINGTONE;
        }
        else
        {
            broadcastError(type, getString(R.string.set_ringtone_error_type));
            return;
        }
        if (item == null || item.uri == null || item.uri.trim().isEmpty() || item.type == null || item.type.isLiveStream())
        {
            broadcastError(type, getString(R.string.set_ringtone_error_item));
            return;
        }

        File file;
        try
        {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || (!dir.isDirectory() && !dir.mkdirs()))
            {
                broadcastError(type, getString(R.string.set_ringtone_error_storage));
                return;
            }
            file = new File(dir, fileNameOf(item));
            copyTrack(item, folder, file);
        }
        catch (Exception e)
        {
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
            soundUri = null;
        }
        if (soundUri == null)
        {
            broadcastError(type, getString(R.string.set_ringtone_error_media_store));
            return;
        }

        try
        {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        }
        catch (SecurityException e)
        {
            // Since Android 6 this needs the user's "modify system settings" permission.
            broadcastError(type, getString(R.string.set_ringtone_error_permission));
            return;
        }
        catch (Exception e)
        {
            broadcastError(type, getString(R.string.set_ringtone_error_default, String.valueOf(e.getMessage())));
            return;
        }

        Intent broadcast = new Intent(broadcast_RINGTONE_SET);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extra_RINGTONE_TYPE, type);
        broadcast.putExtra(extra_RINGTONE_URI, soundUri.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Writes the track to a temporary file beside target, then renames it over target. */
    private void copyTrack(AudioItem item, String folder, File target) throws IOException
    {
        String uri = item.uri.trim();
        File temp = new File(target.getParentFile(), target.getName() + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        try
        {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
            String cachedPath = cacheMap != null && cacheMap.isStored(uri) ? cacheMap.getFilePath(uri) : null;
            if (item.isAsset())
            {
                in = getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + uri : uri);
            }
            else if (cachedPath != null && !cachedPath.isEmpty() && new File(cachedPath).isFile())
            {
                in = new FileInputStream(cachedPath);
            }
            else
            {
                // A bare name is relative to the media base URL, as the playlist resolves it.
                String url = item.isWebLink() ? uri : getString(R.string.audio_media_base_url) + uri;
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300)
                    throw new IOException("HTTP " + code);
                in = connection.getInputStream();
            }
            try (OutputStream out = new FileOutputStream(temp))
            {
                copy(in, out);
            }
            if (target.exists() && !target.delete())
                throw new IOException("cannot replace " + target);
            if (!temp.renameTo(target))
                throw new IOException("cannot write " + target);
        }
        finally
        {
            if (in != null)
                in.close();
            if (connection != null)
                connection.disconnect();
            if (temp.exists())
                temp.delete();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }

    private Uri addToMediaStore(AudioItem item, File file, String directory, String flagColumn) throws IOException
    {
        ContentResolver resolver = getContentResolver();
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.trim().isEmpty() ? item.title.trim() : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(file.getName()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE.equals(flagColumn));
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION.equals(flagColumn));
        values.put(MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_ALARM.equals(flagColumn));
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        if (contentUri == null)
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // An earlier row for the same file is replaced, so the store holds no duplicates.
        Uri uri = null;
        try
        {
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        }
        catch (Exception e)
        {
            // nothing to delete
        }
        try
        {
            uri = resolver.insert(contentUri, values);
            if (uri == null && !MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(contentUri))
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        catch (Exception e)
        {
            // scoped storage refuses DATA; handled below
        }
        if (uri == null && Build.VERSION.SDK_INT >= 29)
        {
            // Scoped storage (API 29+): the media store keeps its own copy, written through the uri.
            values.remove(MediaStore.MediaColumns.DATA);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null)
            {
                try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri))
                {
                    if (out == null)
                        throw new IOException("cannot write " + uri);
                    copy(in, out);
                }
                catch (IOException e)
                {
                    resolver.delete(uri, null, null);
                    throw e;
                }
                file.delete();
            }
        }
        return uri;
    }

    /** The uri's last path segment, with characters unsafe in file names replaced. */
    private static String fileNameOf(AudioItem item)
    {
        String uri = item.uri.trim();
        String name = item.isWebLink() ? Uri.parse(uri).getLastPathSegment() : new File(uri).getName();
        name = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (name.isEmpty() || name.startsWith("."))
            name = "sound" + name;
        if (name.indexOf('.') < 0)
            name += ".mp3";
        return name;
    }

    private static String mimeTypeOf(String fileName)
    {
        int dot = fileName.lastIndexOf('.');
        String ext = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime != null ? mime : "audio/mpeg";
    }

    private void broadcastError(int type, String message)
    {
        Intent broadcast = new Intent(broadcast_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extra_RINGTONE_TYPE, type);
        broadcast.putExtra(extra_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
