/*
 * Fills the activity's track-info fields for one item and shows dialog 2 after removing dialog 3.
 * Fields are cleared first, then the item's title and description are set; artist, album and year
 * come from trackInfo when present and are blanked when it is null. Both branches then fetch
 * Shoutcast info, set showingTrackInfo and refresh the list picture before showing the dialog.
 */
package com.mivorio.dev626263.app690063;

final class Podcast27089$16 implements TrackInfoCallback {
   final AudioItem val$item;
   final Podcast27089 podcast;

   Podcast27089$16(Podcast27089 podcast, AudioItem item) {
      this.podcast = podcast;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.podcast.removeDialog(3);
      this.podcast.resetTrackInfo();
      this.podcast.trackInfoTitle = this.val$item.title;
      if(trackInfo != null) {
         this.podcast.trackInfoArtist = trackInfo.artist;
         this.podcast.trackInfoAlbum = trackInfo.album;
         this.podcast.trackInfoYear = trackInfo.year;
         this.podcast.trackInfoShoutcast = "";
         this.podcast.trackInfoDescription = this.val$item.description;
         this.podcast.getShoutcastInfo();
         this.podcast.showingTrackInfo = true;
         this.podcast.updateListIdlePic();
         this.podcast.showDialog(2);
      } else {
         this.podcast.trackInfoArtist = "";
         this.podcast.trackInfoAlbum = "";
         this.podcast.trackInfoYear = "";
         this.podcast.trackInfoShoutcast = "";
         this.podcast.trackInfoDescription = this.val$item.description;
         this.podcast.getShoutcastInfo();
         this.podcast.showingTrackInfo = true;
         this.podcast.updateListIdlePic();
         this.podcast.showDialog(2);
      }
   }
}
