/*
 * Keeps one process-wide LRU cache of decoded asset drawables, sized in kilobytes, with each entry
 * counted by its bitmap's byte count. getOrLoad returns a hit at once. On a miss it starts the
 * caller's ImageLoadTask on the thread pool with this cache, and that task fills the entry later.
 * The first caller's context fixes the size; later calls reuse the same instance.
 */
package com.mivorio.dev626263.app690063;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

/**
 * The decoded pictures of the bundled assets, kept by asset path and shared by the index and the
 * viewer. It holds an eighth of the app's memory class.
 */
public final class ImageCache {
    private static ImageCache instance;

    final LruCache<String, BitmapDrawable> drawables;

    private ImageCache(int maxKb) {
        drawables = new LruCache<String, BitmapDrawable>(maxKb) {
            @Override
            protected int sizeOf(String assetPath, BitmapDrawable drawable) {
                // Counted in KB to match the limit; for example, a 1000×1000 ARGB_8888 bitmap is
                // 4,000,000 bytes, about 3906 KB.
                return drawable.getBitmap().getByteCount() / 1024;
            }
        };
    }

    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Example: a memory class of 64 MB gives 64 × 1024 / 8 = 8192 KB.
            instance = new ImageCache(manager.getMemoryClass() * 1024 / 8);
        }
        return instance;
    }

    /**
     * The cached picture of that asset; when there is none yet, starts the task, which loads it
     * in the background and caches it, and returns null.
     */
    public BitmapDrawable getOrLoad(String assetPath, ImageLoadTask task) {
        BitmapDrawable drawable = drawables.get(assetPath);
        if (drawable == null) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        }
        return drawable;
    }
}
