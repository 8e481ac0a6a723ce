/*
 * When track info arrives for one item, it removes dialog 3, fills the outer info fields and shows
 * dialog 2. Title and URL always come from the item; artist, album and genre come from the result,
 * or are blank when it is null, and the comment is always blank.
 */
package com.mivorio.dev626263.app690063;

final class Podcast27094$16
  implements TrackInfoCallback
{
  final Podcast27094 this$0;
  final AudioItem val$item;

  Podcast27094$16(Podcast27094 paramPodcast27094, AudioItem paramAudioItem)
  {
    this$0 = paramPodcast27094;
    val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    Podcast27094.access$4700(this$0);
    this$0.infoTitle = val$item.title;
    if (paramTrackInfo != null)
    {
      this$0.infoArtist = paramTrackInfo.artist;
      this$0.infoAlbum = paramTrackInfo.album;
      this$0.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    this$0.infoComment = "";
    this$0.infoUrl = val$item.url;
    Podcast27094.access$4500(this$0);
    this$0.trackInfoShowing = true;
    Podcast27094.access$4900(this$0);
    this$0.showDialog(2);
  }
}
