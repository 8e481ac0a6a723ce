/*
 * Saves one in-memory cache map to private app storage on a worker thread and reports the outcome
 * by a local broadcast whose action ends in the result word. startForeground and write are static
 * and shared with AudioCacheUpdater.
 */
package com.mivorio.dev626263.app690063;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService.getCacheMap(FILENAME) to the app's file FILENAME and broadcasts
 * SAVED, CANCELLED (no such map) or ERROR with FILENAME. Started with startForegroundService, so
 * it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The saver's and the updater's foreground notification, on AudioCacheService's channel */
    static void startForeground(Service service) {
        // The fixed id makes the saver and the updater replace each other's notification instead
        // of adding one each.
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_cache_saving))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name instead of appending to it.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes to the foreground before IntentService queues the work, because a service started
        // with startForegroundService must call startForeground soon after it starts.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.MIVORIO_AUDIO_CACHE_EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // With no map registered under the name, nothing is written and the old file stays.
        String result = map != null ? "SAVED" : "CANCELLED";
        try {
            if (map != null) {
                write(this, filename, map);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent i = new Intent("com.mivorio.dev626263.app690063.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is passed on; the loader and the updater copy all of the request's
        // extras instead.
        i.putExtra(AudioCacheService.MIVORIO_AUDIO_CACHE_EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
