/*
 * Shows track info for one item with only its title and description, blanking artist, album, year
 * and Shoutcast text; it removes dialog 3 and shows dialog 2, and it refreshes the list picture
 * before filling the fields.
 */
package com.mivorio.dev626263.app690063;

final class Podcast27089$17 implements Runnable {
   final AudioItem val$item;
   final Podcast27089 podcast;

   Podcast27089$17(Podcast27089 podcast, AudioItem item) {
      this.podcast = podcast;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.podcast.removeDialog(3);
      this.podcast.resetTrackInfo();
      this.podcast.updateListIdlePic();
      this.podcast.trackInfoTitle = this.val$item.title;
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.val$item.description;
      this.podcast.getShoutcastInfo();
      this.podcast.showingTrackInfo = true;
      this.podcast.showDialog(2);
   }
}
