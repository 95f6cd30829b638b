/*
 * When the "menuSectionIncoming" preference is on, this receiver reacts to phone state broadcasts.
 * On ringing, it forwards the caller's number to StartService with incoming set and the current
 * time as START_TIME. On off-hook, it marks the call as answered in PhoneCallService's static
 * flag.
 */
package club.qualatra.callcontrolfree.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import club.qualatra.callcontrolfree.Services.PhoneCallService;

public class PhoneCallReceiverIncoming   extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (prefs.getBoolean("menuSectionIncoming", false)) {

            if ((intent.getStringExtra("state")).equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                // Extract phone number reference from separate Intent extra
                String number = intent.getStringExtra("incoming_number");
                // Pass it along

                context.sendBroadcast(new Intent(context,
                        StartService.class).putExtra("phoneNumber",
                        number).putExtra("incoming", true).putExtra("START_TIME", System.currentTimeMillis()));

            }
            if ((intent.getStringExtra("state")).equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                // StartService sets callAnswered to false when it starts handling a call, and this
                // line sets it to true once the line goes off-hook.
                PhoneCallService.callAnswered = true;


            }
        }
    }
}
