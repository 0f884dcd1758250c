/*
 * Handles one intent at a time on the IntentService worker. onHandleIntent reads the track, folder
 * and type extras, and copy opens the track's bytes and writes them into a new media store audio
 * row. That row's Uri then becomes the system default for the type. Exactly one local broadcast
 * goes out per intent, with action RINGTONE_SET or ERROR and always the default category.
 */
package com.mivorio.dev614087.app1011310;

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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, the notification sound or the alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type: 1, 2 or 4). On its worker thread it adds a sound to the media store, in
 * the shared folder of that sound type (Ringtones, Notifications or Alarms), copies the track into
 * it (an asset of the playlist folder AUDIO_FOLDER, or what the track's URL names) and makes it
 * the default sound. Then it broadcasts RINGTONE_SET, or ERROR when any step fails. Live streams
 * cannot be set; the screens keep them out.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev614087.app1011310.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // No type extra means TYPE_RINGTONE.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the failure result; only a finished copy and default change replace it, so a
        // missing track also ends in ERROR.
        String result = ERROR;
        if (item != null) {
            try {
                // The default changes only after copy has returned the new row's Uri, so a failed
                // copy leaves the old default in place.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(item, folder, type));
                result = RINGTONE_SET;
            } catch (IOException | SecurityException e) {
                // SecurityException: the user has not let the app change system settings.
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Adds a sound of the type to the media store, in the shared folder of the type under the
     * track's own file name, and copies the track into it.
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        // The source is opened before anything is added to the media store, so a missing asset or
        // an unreachable URL fails without adding a row.
        InputStream in;
        // An asset's url is relative to the folder: folder Audio571582 with url chime.ogg opens
        // Audio571582/chime.ogg, while a null or empty folder opens url at the assets root.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        } else {
            in = new URL(item.url).openStream();
        }
        // Any type other than notification or alarm lands in Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The name is the last segment of the url's path, with any query left out: a url ending in
        // /audio/interview.mp3 gives interview.mp3, and the asset url chime.ogg gives chime.ogg.
        String name = new File(Uri.parse(item.url).getPath()).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Exactly one of the three flags is true for types 1, 2 and 4, and the row is never marked
        // as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 on the media store places the file itself.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // Below Android 10 the full path goes into DATA, so the public folder is created
            // first; the result of mkdirs is not checked.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        ContentResolver resolver = getContentResolver();
        // try-with-resources closes the source on every path, including when the insert fails.
        try (InputStream source = in) {
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
                for (int count; (count = source.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            return uri;
        }
    }
}
