/*
 * Fills the Podcast27090 track fields when track info arrives for one AudioItem, then closes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev626263.app690063;

final class Podcast27090$16 implements TrackInfoListener {
   final Podcast27090 this$0;
   final AudioItem audioItem;

   Podcast27090$16(Podcast27090 podcast, AudioItem item) {
      this.this$0 = podcast;
      this.audioItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      Podcast27090.access$4700(this.this$0);
      // Title and description always come from the AudioItem; only artist, album and year come
      // from the info.
      this.this$0.trackTitle = this.audioItem.title;
      if(info != null) {
         this.this$0.trackArtist = info.artist;
         this.this$0.trackAlbum = info.album;
         this.this$0.trackYear = info.year;
      } else {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackYear = "";
      }

      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.audioItem.description;
      Podcast27090.access$4500(this.this$0);
      this.this$0.showingTrackInfo = true;
      Podcast27090.access$4900(this.this$0);
      this.this$0.showDialog(2);
   }
}
