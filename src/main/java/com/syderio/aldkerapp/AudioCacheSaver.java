/*
 * Serialises the AudioCacheMap registered in AudioCacheService under the FILENAME extra into the
 * private app file of the same name, replacing it. It then reports SAVED or ERROR by a local
 * broadcast that carries that file name. It runs as a foreground service with a fixed
 * notification, and AudioCacheUpdater reuses its startForeground and write helpers.
 */
package com.syderio.aldkerapp;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, then
 * answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The saver and the updater are started as foreground services, so each shows this notification. */
    static void startForeground(Service service) {
        service.startForeground(NOTIFICATION_ID,
                new NotificationCompat.Builder(service, AudioCacheService.CHANNEL_ID)
                        .setContentTitle(service.getString(R.string.app_name))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    static void write(Context context, String fileName, AudioCacheMap cache) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            // Holding the map's lock for the whole of writeObject keeps the service's synchronized
            // setters from changing entries during serialisation; the stream is opened first, so a
            // failed open never takes the lock.
            synchronized (cache) {
                out.writeObject(cache);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.syderio.aldkerapp.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        try {
            // A name with no registered map becomes an IOException, so it takes the same ERROR
            // path as a failed write.
            if (cache == null)
                throw new IOException("No cache is registered under " + fileName);
            write(this, fileName, cache);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent reply = new Intent("com.syderio.aldkerapp.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.syderio.aldkerapp.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
