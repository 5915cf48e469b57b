/*
 * Loads a serialised AudioCacheMap from the private app file named by the FILENAME extra and hands
 * it to AudioCacheService.registerCache. It reports the outcome by a local broadcast whose action
 * ends in LOADED, FILE_NOT_FOUND or ERROR. The reply carries the file name and echoes the
 * MERGE_AND_DELETE flag (false when absent), so the receiver can decide what to do with the
 * registered map.
 */
package com.syderio.aldkerapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache map saved in the app's private file FILENAME, registers it under that name and
 * answers LOADED, FILE_NOT_FOUND or ERROR, passing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Also used by AudioCacheUpdater; a file holding another type fails the cast with
     * ClassCastException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return (AudioCacheMap) in.readObject();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.syderio.aldkerapp.extra.FILENAME");
        String result = "LOADED";
        try {
            // A missing file must be caught before the general IOException clause, and in that
            // case nothing is registered.
            AudioCacheService.registerCache(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent reply = new Intent("com.syderio.aldkerapp.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.syderio.aldkerapp.extra.FILENAME", fileName);
        reply.putExtra("com.syderio.aldkerapp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.syderio.aldkerapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
