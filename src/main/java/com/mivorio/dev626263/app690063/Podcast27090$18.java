/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast, with the Podcast27090
 * as its context.
 */
package com.mivorio.dev626263.app690063;

import android.widget.Toast;

final class Podcast27090$18 implements Runnable {
   final Podcast27090 this$0;

   Podcast27090$18(Podcast27090 podcast) {
      this.this$0 = podcast;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
