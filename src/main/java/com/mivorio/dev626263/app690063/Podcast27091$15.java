/*
 * Passes download results for one AudioItem on to Podcast27091.access$2700, and keeps the failing
 * HTML for two error codes.
 */
package com.mivorio.dev626263.app690063;

final class Podcast27091$15 implements com.mivorio.dev626263.app690063.RemoteTrackInfoTask.DownloadListener2
{
	final Podcast27091 podcast;
	final com.mivorio.dev626263.app690063.AudioItem item;

	@Override
	public final void onResult(DownloadResult downloadResult)
	{
        Podcast27091.access$2700(podcast, item, downloadResult);
	}

	@Override
	public final void onError(String html, int error)
	{
		// Only codes -3 and -1 store the HTML in lastBadHtml; any other code is dropped without
		// effect.
		if(error == -3 || error == -1)
		{
			podcast.lastBadHtml = html;
		}
	}

	Podcast27091$15(Podcast27091 paramPodcast27091, com.mivorio.dev626263.app690063.AudioItem paramAudioItem)
	{
        podcast = paramPodcast27091;
        item = paramAudioItem;
	}
}
