/*
 * Forwards download callbacks for one AudioItem to the Podcast27090 it holds, passing each result
 * on together with that item.
 */
package com.mivorio.dev626263.app690063;

final class Podcast27090$15 implements DownloadListener2.Callback {
   final Podcast27090 this$0;
   final AudioItem audioItem;

   Podcast27090$15(Podcast27090 podcast, AudioItem item) {
      this.this$0 = podcast;
      this.audioItem = item;
   }

   @Override
   public final void onDownloadResult(DownloadResult result) {
      Podcast27090.access$2700(this.this$0, this.audioItem, result);
   }

   @Override
   public final void onResponse(String body, int result) {
      // Other result codes leave the previously stored body in lastBadHtml untouched.
      if(result == -3 || result == -1) {
         this.this$0.lastBadHtml = body;
      }

   }
}
