/*
 * Gives TrackInfoLoader a background step that does no I/O and always returns
 * DownloadResult.empty(), whatever params are passed.
 */
package com.mivorio.dev626263.app690063;

/**
 * Track information of a file on the device. A file has no stream status, so the result is
 * DownloadResult.empty() and the screen shows the item's own title and description.
 */
public class LocalTrackInfoTask extends TrackInfoLoader {

    public LocalTrackInfoTask(OnTrackInfoLoadedListener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(Object... params) {
        return DownloadResult.empty();
    }
}
