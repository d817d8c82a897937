package com.mivorio.dev641155.app653382;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound (a RingtoneManager type). The
 * track, an asset under its playlist folder or a remote file (its cached copy when there is one),
 * is copied to the shared folder of that sound type, registered with the MediaStore flagged as
 * that type and made the default. The screens start it with the AUDIO_ITEM, AUDIO_FOLDER and
 * RINGTONE_TYPE extras; the result is broadcast as RINGTONE_SET or ERROR, in category DEFAULT.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.mivorio.dev641155.app653382.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        try {
            set = setSound(intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                    intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set sound", e);
        }
        Intent result = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null) {
            name = item.title;
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        InputStream in = open(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the MediaStore owns the shared folders: it makes the file in the
                // sound type's folder, and the copy is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = getContentResolver().insert(table, values);
                if (uri == null) {
                    return false;
                }
                copy(in, getContentResolver().openOutputStream(uri));
                return setDefault(type, uri);
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            // The MediaStore keeps one row per file, so a row left by an earlier copy is replaced.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            Uri uri = getContentResolver().insert(table, values);
            return uri != null && setDefault(type, uri);
        } finally {
            in.close();
        }
    }

    private boolean setDefault(int type, Uri uri) {
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    /**
     * An asset is read from its playlist folder. A remote track is read from its cached copy,
     * which AudioCacheService keeps at the cache path of its uri once the download is complete,
     * else from its uri.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        File cached = new File(new AudioCacheMap().createPath(item.uri));
        return cached.exists() ? new FileInputStream(cached) : new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
