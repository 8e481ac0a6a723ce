/*
 * Removes dialog 3 and shows the unable_to_get_track_info text as a toast, where duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev626263.app690063;

import android.widget.Toast;

final class Podcast27094$18
  implements Runnable
{
  final Podcast27094 this$0;

  Podcast27094$18(Podcast27094 paramPodcast27094)
  {
    this$0 = paramPodcast27094;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
