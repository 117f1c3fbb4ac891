/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * track, its asset folder and the sound type from extras. copyToMediaFolder puts the audio file
 * into the public folder for that type, and register adds the file to the media store.
 * RingtoneManager then points the type's default sound at the new content URI. The steps run in
 * this order because each needs the previous result: the file path for the store row, and the
 * row's URI for the setting.
 */
package com.mivorio.dev872461.app995822;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
import java.util.Collections;

/**
 * Makes a track the device's ringtone, notification or alarm sound: copies it (from the
 * playlist's asset folder, the audio cache, or its URL) into the shared media folder of that
 * sound type, registers the copy with the media store and sets it as the type's default sound.
 * Replies with the local broadcast RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extras and reply actions are this prefix plus a short name, so callers and receivers must
     * build the same strings.
     */
    private static final String PREFIX = "com.mivorio.dev872461.app995822.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            File file = copyToMediaFolder(item, folder, type);
            // The default changes only after both the copy and the store row succeed; an exception
            // in either step skips it.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item.title, type));
            reply = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | SecurityException e) {
            reply = new Intent(PREFIX + "ERROR");
        }
        // LocalBroadcastManager matches intent filters, so receivers must list the default
        // category for this reply to reach them.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private File copyToMediaFolder(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm get their own folders; every other type, including a combined or
        // unknown one, is stored with ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File mediaFolder = Environment.getExternalStoragePublicDirectory(directory);
        // The result is ignored: if the folder cannot be made, opening the output file fails later
        // with an IOException, which becomes ERROR.
        mediaFolder.mkdirs();
        // The copy is named after the last path segment of the track's URI, so chime.ogg lands as
        // Ringtones/chime.ogg, and a later file with the same name overwrites it.
        File to = new File(mediaFolder, Uri.parse(item.uri).getLastPathSegment());
        // Asset tracks are read from the package at folder/uri, for example Audio553065/chime.ogg,
        // and never touch the cache or the network.
        if (item.isAsset()) {
            copy(getAssets().open(folder + "/" + item.uri), to);
            return to;
        }
        // A track already in the audio cache is copied from disk instead of being downloaded
        // again.
        String cachedPath = AudioService.cachedPath(item);
        if (cachedPath != null) {
            copy(new FileInputStream(cachedPath), to);
        } else {
            // Otherwise the file is fetched from its URL straight into the media folder; the
            // listener reports nothing, so no progress is shown.
            Downloader.download(item.uri, to, "audio/*", Collections.singleton("text/html"),
                    new Downloader.ProgressListener() {
                        @Override
                        public int getChunkSize() {
                            return Integer.MAX_VALUE;
                        }

                        @Override
                        public void setTotalBytes(long totalBytes) {
                        }

                        @Override
                        public boolean onProgress(long progressBytes) {
                            return false;
                        }
                    });
        }
        return to;
    }

    /**
     * Copies in 8 KB chunks until read returns -1; the finally block closes both streams whether
     * the copy completes or throws.
     */
    private static void copy(InputStream in, File to) throws IOException {
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    /**
     * Adds the file to the media store as a sound of the type, in place of an earlier entry for
     * the same path, and returns its content URI.
     */
    private Uri register(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        // The absolute path is both the row's data and the key that the delete below matches on.
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The type comes from the file extension: chime.ogg gives ogg, then audio/ogg when the
        // MIME map knows it; an unknown extension stores null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString())));
        // At most one of these three flags is true, the one matching the requested type; a type
        // outside the three marks none.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri store = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Removing any row for this path first means that setting the same file again does not
        // leave duplicate rows.
        getContentResolver().delete(store, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(store, values);
        // The resolver returns null when the provider does not take the row; throwing here turns
        // that into an ERROR reply.
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }
}
