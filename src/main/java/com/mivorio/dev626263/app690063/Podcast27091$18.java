/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast with duration 1, which
 * is Toast.LENGTH_LONG.
 */
package com.mivorio.dev626263.app690063;

import android.widget.Toast;

final class Podcast27091$18 implements java.lang.Runnable
{
	final Podcast27091 podcast;

	@Override
	public final void run()
	{
        podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}

	Podcast27091$18(Podcast27091 paramPodcast27091)
	{
        podcast = paramPodcast27091;
	}
}
