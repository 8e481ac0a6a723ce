/*
 * Listener for one item's download: on completion it hands the item and the result to the outer
 * access$2700, and it stores the text of messages with code -3 or -1 in the outer lastHtml,
 * dropping other codes.
 */
package com.mivorio.dev626263.app690063;

final class Podcast27094$15
  implements Downloader.DownloadListener2
{
  final Podcast27094 this$0;
  final AudioItem val$item;

  Podcast27094$15(Podcast27094 paramPodcast27094, AudioItem paramAudioItem)
  {
    this$0 = paramPodcast27094;
    val$item = paramAudioItem;
  }

  @Override
  public final void onComplete(DownloadResult paramDownloadResult)
  {
    Podcast27094.access$2700(this$0, val$item, paramDownloadResult);
  }

  @Override
  public final void onMessage(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
    {
      this$0.lastHtml = paramString;
    }
  }
}
