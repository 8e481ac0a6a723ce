/*
 * Loads a saved audio cache map on the IntentService worker thread, registers it with
 * AudioCacheService and reports the outcome by a local broadcast whose action ends in the result
 * word. read is static so that AudioCacheUpdater can load a file in the same way.
 */
package com.mivorio.dev626263.app690063;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by extra FILENAME from the app's files into a new AudioCacheMap,
 * publishes it with AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR
 * with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The new map has no delete listener, so entries beyond the capacity that are evicted
        // while reading lose their files without notice.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(context.getFileStreamPath(filename))))) {
            map.read(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.MIVORIO_AUDIO_CACHE_EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its parent IOException, which keeps a missing
            // file apart from an unreadable one; in both cases no map is registered.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent i = new Intent("com.mivorio.dev626263.app690063.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
