/*
 * Closes dialog 3, fills the track fields from the AudioItem alone with empty artist, album, year
 * and shoutcast values, and opens dialog 2.
 */
package com.mivorio.dev626263.app690063;

final class Podcast27091$17 implements java.lang.Runnable
{
	final Podcast27091 podcast;
	final com.mivorio.dev626263.app690063.AudioItem item;

    @Override
    public final void run()
    {
    	podcast.removeDialog(3);
    	Podcast27091.access$4700(podcast);
    	// Unlike the TrackInfo callback, this runs access$4900 before the fields are filled and
    	// before infoReady is set.
    	Podcast27091.access$4900(podcast);
    	podcast.trackTitle = item.title;
    	podcast.trackArtist = "";
    	podcast.trackAlbum = "";
    	podcast.trackYear = "";
    	podcast.trackShoutcast = "";
    	podcast.trackDescription = item.description;
    	Podcast27091.access$4500(podcast);
        podcast.infoReady = true;
    	podcast.showDialog(2);
    }

	Podcast27091$17(Podcast27091 paramPodcast27091, com.mivorio.dev626263.app690063.AudioItem paramAudioItem)
	{
        podcast = paramPodcast27091;
        item = paramAudioItem;
	}
}
