/*
 * Marks one uri as downloaded in a named cache map and writes that map back to storage in one step
 * on a worker thread. It uses the map that AudioCacheService holds in memory when there is one;
 * otherwise it reads the file with AudioCacheLoader.read.
 */
package com.mivorio.dev626263.app690063;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (extra.KEY = uri, extra.PATH = file) in the cache
 * file AUDIO_CACHE_FILENAME that is not the active one, in memory or on disk, and saves that file.
 * Broadcasts SAVED or ERROR with the request's extras. Runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.MIVORIO_AUDIO_CACHE_EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error, because the first download that is recorded
                    // creates the file.
                    map = new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
                }
            }
            // setFilePath, setDownloaded and setState each create the entry when the uri is new,
            // so a first download needs no separate insert.
            map.setFilePath(key, intent.getStringExtra("com.mivorio.dev626263.app690063.extra.PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException e) {
            // Any read or write failure, including a file of another format, ends as ERROR.
            result = "ERROR";
        }
        Intent i = new Intent("com.mivorio.dev626263.app690063.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
