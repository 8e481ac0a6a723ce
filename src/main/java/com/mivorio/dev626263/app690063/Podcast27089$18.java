/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev626263.app690063;

import android.widget.Toast;

final class Podcast27089$18 implements Runnable {
   final Podcast27089 podcast;

   Podcast27089$18(Podcast27089 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void run() {
      this.podcast.removeDialog(3);
      Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
   }
}
