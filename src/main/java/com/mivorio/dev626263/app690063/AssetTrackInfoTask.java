/*
 * Closes the bundled track's asset descriptor in doInBackground and always returns the empty
 * result, so a bundled track reaches the listener the same way as other tracks.
 */
package com.mivorio.dev626263.app690063;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track information of a bundled track. A file has no stream status, so the result is
 * DownloadResult.empty() and the screen shows the item's own title and description.
 */
public class AssetTrackInfoTask extends TrackInfoLoader {

    public AssetTrackInfoTask(OnTrackInfoLoadedListener listener) {
        super(listener);
    }

    /** params[0] is the opened asset, which is closed here. */
    @Override
    protected DownloadResult doInBackground(Object... params) {
        try {
            ((AssetFileDescriptor) params[0]).close();
        } catch (IOException e) {
            // A failed close is only printed, and the empty result is still returned.
            e.printStackTrace();
        }
        return DownloadResult.empty();
    }
}
