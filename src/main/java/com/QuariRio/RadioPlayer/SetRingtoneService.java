/*
 * Handles each start intent on the IntentService worker thread. onHandleIntent takes the
 * AudioItem, and setSound inserts a media store row for it and fills that row with the bytes that
 * open() reads. Only a fully copied row becomes the default sound. The intent then ends in one
 * local broadcast, which is RINGTONE_SET only when setSound returned true.
 */
package com.QuariRio.RadioPlayer;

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
import java.net.URLConnection;

/**
 * Copies a track (an asset of the playlist's folder, or a file on a server) into the media
 * store's ringtone, notification or alarm folder and sets it as the default sound of that type
 * through RingtoneManager. A live stream is refused. It reports RINGTONE_SET,
 * or ERROR when the sound could not be set.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and action name starts with this prefix; for example, BROADCAST_ERROR is the
     * prefix followed by ERROR.
     */
    private static final String PREFIX = "com.QuariRio.RadioPlayer.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one without an item, skips setSound, so the ERROR broadcast is sent.
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        boolean set = false;
        if (item != null && !item.type.isLive()) {
            // When the type extra is missing, TYPE_RINGTONE is used.
            set = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        }
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // The intent carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) {
        // TYPE_ALARM goes to Alarms and TYPE_NOTIFICATION to Notifications. Any other type,
        // TYPE_RINGTONE included, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        try {
            // The url's last path segment names the stored file and drives the MIME guess; for
            // example, a url ending in /sounds/tone.wav gives tone.wav.
            String name = Uri.parse(item.url).getLastPathSegment();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Only the flag of the chosen type is true. A type that is none of the three leaves
            // all three false, while the file still goes to Ringtones.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // From Android 10 on, the media store places the file from RELATIVE_PATH. Earlier
            // versions take the absolute path in the public directory through DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                values.put(MediaStore.MediaColumns.DATA, new File(Environment.getExternalStoragePublicDirectory(directory), name).getAbsolutePath());
            }
            ContentResolver resolver = getContentResolver();
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            // Bytes move in 8192-byte chunks until read returns -1. Both streams are closed before
            // the default is set, so the copy is complete by then.
            try (InputStream in = open(item, folder); OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            } catch (IOException | RuntimeException e) {
                // Removes the half-filled row so no broken entry stays, then rethrows to the outer
                // catch, which returns false.
                resolver.delete(uri, null, null);
                throw e;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset is read under the playlist folder when one is given; for example, folder
            // music and url a.mp3 open music/a.mp3. A null or empty folder opens the url as it is.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        return new URL(item.url).openStream();
    }
}
