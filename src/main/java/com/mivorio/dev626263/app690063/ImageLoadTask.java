/*
 * Loads one asset for an image view in two passes. The first reads only the bounds; the second
 * decodes with a sample size chosen from them. The result is stored in the cache passed to
 * execute. The finished drawable reaches the view only if the view's tag still equals the asset
 * path, so the binding code must set that tag before it starts the task.
 */
package com.mivorio.dev626263.app690063;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a bundled asset off the main thread, scaled down by powers of two to about the screen's
 * size, and puts it in the cache. The picture goes into the view only while the view's tag still
 * names this asset, so a recycled view keeps the picture it was bound to last.
 */
public class ImageLoadTask extends AsyncTask<ImageCache, Void, BitmapDrawable> {
    private final ImageView target;
    private final String assetPath;

    public ImageLoadTask(ImageView target, String assetPath) {
        this.target = target;
        this.assetPath = assetPath;
    }

    @Override
    protected BitmapDrawable doInBackground(ImageCache... caches) {
        Resources resources = target.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(resources, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size for as long as one more halving would still leave the longer
            // side at or above the screen's longer side. Example: a 4000 px image on a 1920 px
            // screen gets 2, giving 2000 px, because 4000/4 = 1000 is below 1920.
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSide) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = decode(resources, options);
            if (bitmap == null) {
                return null;
            }
            BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
            // Stored from the background thread; LruCache synchronizes put and get.
            caches[0].drawables.put(assetPath, drawable);
            return drawable;
        } catch (IOException e) {
            return null;
        }
    }

    private Bitmap decode(Resources resources, BitmapFactory.Options options) throws IOException {
        // Each pass opens the asset again, because the bounds pass has already used up its stream.
        InputStream in = resources.getAssets().open(assetPath);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        if (drawable != null && assetPath.equals(target.getTag())) {
            target.setImageDrawable(drawable);
        }
    }
}
