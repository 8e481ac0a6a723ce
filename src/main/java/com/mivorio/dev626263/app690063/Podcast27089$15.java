/*
 * Listens for a track-info download for one item: a finished result goes to the activity's
 * showTrackInfo, and error codes -3 or -1 keep the response text in lastBadHtml.
 */
package com.mivorio.dev626263.app690063;

final class Podcast27089$15 implements RemoteTrackInfoTask.DownloadListener2 {
   final AudioItem val$item;
   final Podcast27089 podcast;

   Podcast27089$15(Podcast27089 podcast, AudioItem item) {
      this.podcast = podcast;
      this.val$item = item;
   }

   @Override
   public final void onDownloadComplete(DownloadResult result) {
      this.podcast.showTrackInfo(this.val$item, result);
   }

   @Override
   public final void onDownloadError(String response, int code) {
      if(code == -3 || code == -1) {
         this.podcast.lastBadHtml = response;
      }

   }
}
