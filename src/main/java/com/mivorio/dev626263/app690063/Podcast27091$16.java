/*
 * Fills the track fields of a Podcast27091 from a TrackInfo result, or leaves them blank when none
 * arrives, then marks the info ready and shows dialog 2.
 */
package com.mivorio.dev626263.app690063;

final class Podcast27091$16 implements com.mivorio.dev626263.app690063.TrackInfoCallback
{
	final Podcast27091 podcast;
	final com.mivorio.dev626263.app690063.AudioItem item;

	@Override
	public final void onTrackInfo(com.mivorio.dev626263.app690063.TrackInfo paramTrackInfo)
	{
		podcast.removeDialog(3);
		Podcast27091.access$4700(podcast);
        // Both branches keep the item's own title and description and clear trackShoutcast. Only
        // artist, album and year come from the TrackInfo, and they become empty strings when it is
        // null.
        if (paramTrackInfo != null)
        {
            podcast.trackTitle = item.title;
            podcast.trackArtist = paramTrackInfo.artist;
            podcast.trackAlbum = paramTrackInfo.album;
            podcast.trackYear = paramTrackInfo.year;
            podcast.trackShoutcast = "";
            podcast.trackDescription = item.description;
            Podcast27091.access$4500(podcast);
            // infoReady is set before access$4900 and showDialog(2) run, in the same order in both
            // branches.
            podcast.infoReady = true;
            Podcast27091.access$4900(podcast);
            podcast.showDialog(2);
        }
        else
        {
            podcast.trackTitle = item.title;
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
            podcast.trackShoutcast = "";
            podcast.trackDescription = item.description;
            Podcast27091.access$4500(podcast);
            podcast.infoReady = true;
            Podcast27091.access$4900(podcast);
            podcast.showDialog(2);
        }
	}

	Podcast27091$16(Podcast27091 paramPodcast27091, com.mivorio.dev626263.app690063.AudioItem paramAudioItem)
	{
        podcast = paramPodcast27091;
        item = paramAudioItem;
	}
}
