/*
 * Fallback with no track info: it removes dialog 3, takes title and URL from the item, blanks the
 * other fields and shows dialog 2. Here access$4900 runs before the fields are set.
 */
package com.mivorio.dev626263.app690063;

final class Podcast27094$17
  implements Runnable
{
  final Podcast27094 this$0;
  final AudioItem val$item;

  Podcast27094$17(Podcast27094 paramPodcast27094, AudioItem paramAudioItem)
  {
    this$0 = paramPodcast27094;
    val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Podcast27094.access$4700(this$0);
    Podcast27094.access$4900(this$0);
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoUrl = val$item.url;
    Podcast27094.access$4500(this$0);
    this$0.trackInfoShowing = true;
    this$0.showDialog(2);
  }
}
