/*
 * Receives broadcasts and ignores them, because onReceive has an empty body.
 */
package com.mivorio.dev626263.app690063;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	};
}
