/*
 * Asks PhoneCallService to end by setting its endRequested flag, then calling cancelService on the
 * current instance.
 */
package club.qualatra.callcontrolfree.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import club.qualatra.callcontrolfree.Services.PhoneCallService;

public class StopServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PhoneCallService.endRequested = true;

        try {
            // The flag is already set, so it stays set even if this call throws, for example when
            // no instance exists.
            PhoneCallService.getInstance().cancelService();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
