package com.syderio.aldkerapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, saved at PATH) in the cache file AUDIO_CACHE_FILENAME, which is
 * not the service's current one, then answers SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.syderio.aldkerapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String fileName = intent.getStringExtra("com.syderio.aldkerapp.extra.AUDIO_CACHE_FILENAME");
        String result = "SAVED";
        try {
            // a map still registered in memory is newer than its file
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cache.setDownloaded(intent.getStringExtra("com.syderio.aldkerapp.extra.KEY"),
                    intent.getStringExtra("com.syderio.aldkerapp.extra.PATH"));
            AudioCacheSaver.write(this, fileName, cache);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent reply = new Intent("com.syderio.aldkerapp.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
