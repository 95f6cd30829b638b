/*
 * Forwards every received broadcast to one listener, and does nothing when no listener is set.
 */
package club.qualatra.callcontrolfree.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface OnBroadcastListener {
	/**
	 * Called when a broadcast is received.
	 */
	public void onBroadcastReceived();
    }

    /** The listener to notify */
    private OnBroadcastListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
		// The listener field starts as null, so broadcasts are dropped until one is assigned.
		if (listener != null) {
			listener.onBroadcastReceived();
		}
		return;
    }
}
