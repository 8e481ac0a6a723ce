/*
 * Subclasses do the lookup in doInBackground; this base class only delivers the DownloadResult.
 */
package com.mivorio.dev626263.app690063;

import android.os.AsyncTask;

/**
 * Looks up a track's information off the main thread and hands the result to its listener on
 * the main thread. Held by the podcast screens while it runs, so the progress dialog can cancel it.
 */
public abstract class TrackInfoLoader extends AsyncTask<Object, Void, DownloadResult> {

    public interface OnTrackInfoLoadedListener {
        void onTrackInfoLoaded(DownloadResult result);
    }

    private final OnTrackInfoLoadedListener listener;

    /**
     * listener must not be null, because it is called without a check.
     */
    protected TrackInfoLoader(OnTrackInfoLoadedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // AsyncTask skips onPostExecute after cancel, so a cancelled lookup never reaches the
        // listener.
        listener.onTrackInfoLoaded(result);
    }
}
