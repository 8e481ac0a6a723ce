/*
 * Shows dialog 2 for one AudioItem without any fetched track info: title and description come from
 * the item, and every other track field is blanked.
 */
package com.mivorio.dev626263.app690063;

final class Podcast27090$17 implements Runnable {
   final Podcast27090 this$0;
   final AudioItem audioItem;

   Podcast27090$17(Podcast27090 podcast, AudioItem item) {
      this.this$0 = podcast;
      this.audioItem = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Podcast27090.access$4700(this.this$0);
      // Unlike the TrackInfoListener version, access$4900 runs here before the fields are set
      // rather than after access$4500.
      Podcast27090.access$4900(this.this$0);
      this.this$0.trackTitle = this.audioItem.title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.audioItem.description;
      Podcast27090.access$4500(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
