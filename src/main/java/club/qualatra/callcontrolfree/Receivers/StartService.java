/*
 * Decides whether a call is handled and, if so, copies the user's settings into PhoneCallService's
 * static fields before starting that service. Nothing happens unless auto hang-up, vibrate or
 * sound is on. In "specific" mode the number must be among the stored contacts, and with exclusion
 * enabled an excluded number is skipped. A partial wake lock is taken when none is held, and the
 * service is started only when it is not already running.
 */
package club.qualatra.callcontrolfree.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import club.qualatra.callcontrolfree.Services.PhoneCallService;
import club.qualatra.callcontrolfree.database.ContactsDao;

public class StartService extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String phoneNumber = intent.getStringExtra("phoneNumber");
        // Absent extras default to false, which treats the call as not incoming.
        Boolean incoming = intent.getBooleanExtra("incoming", false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean autoHangUp = prefs.getBoolean("menuSectionAutoHanUp", false);
        boolean vibrate = prefs.getBoolean("Vibrate", false);
        boolean sound = prefs.getBoolean("sound_alarm", false);
        String controlMode = prefs.getString("control_mode", "all");
        boolean exclusionEnabled = prefs.getBoolean("Exclusion_Enabled",false);

        if ((autoHangUp)||(vibrate)||(sound)) {
            // "specific" restricts handling to numbers the DAO reports as stored; the default
            // "all" skips this check.
            if (controlMode.equals("specific")) {
                ContactsDao database = new ContactsDao(context);
                if (!database.containsNumber(phoneNumber)) {
                    database.close();
                    return;
                } else
                    database.close();
            }
            // Runs after the specific-mode check, so a number must pass both checks to be handled.
            if (exclusionEnabled) {
                ContactsDao database = new ContactsDao(context);
                if (database.isNumberExcluded(phoneNumber)) {
                    database.close();
                    return;
                }
                else
                    database.close();

            }
            // pass the settings on to the service
            PhoneCallService.vibrateEnabled = vibrate;
            // "vib_duration" defaults to 200, and "sound_volume" defaults to 3.
            PhoneCallService.vibrateUnits = prefs.getInt("vib_duration", 200);
            PhoneCallService.beepEnabled = sound;
            PhoneCallService.beepIndex = prefs.getInt("sound_volume", 3);
            PhoneCallService.autoEndCall = prefs.getBoolean("menuSectionAutoHanUp",false);
            PhoneCallService.redialEnabled = prefs.getBoolean("AutoDial",false);
            PhoneCallService.repeatAlert = prefs.getBoolean("periodic",false);
            PhoneCallService.autoStartTimer = prefs.getBoolean("manual timer",false);
            // "alert seconds" is stored as a string and parsed, so the default "10" gives
            // alertTime 10.
            PhoneCallService.alertTime =Integer.parseInt(prefs.getString("alert seconds","10"));
            PhoneCallService.showRemaining =prefs.getBoolean("countdown",true);
            if (PhoneCallService.redialEnabled) {
                // Maps the setting name to milliseconds; "five" gives 5000, for example. Any other
                // name leaves redialSeconds at its previous value.
                switch (prefs.getString("redial_setting", "three")) {
                    case "three":
                        PhoneCallService.redialSeconds = 3000;
                        break;
                    case "five":
                        PhoneCallService.redialSeconds = 5000;
                        break;
                    case "seven":
                        PhoneCallService.redialSeconds = 7000;
                        break;
                    case "nine":
                        PhoneCallService.redialSeconds = 9000;
                        break;
                }
            }
            // Minutes and seconds are also stored as strings; both default to "0".
            PhoneCallService.minutes = Integer.parseInt(prefs.getString("minutes", "0"));
            PhoneCallService.seconds = Integer.parseInt(prefs.getString("seconds", "0"));
            PhoneCallService.phoneNumber = phoneNumber;
            PhoneCallService.incomingCall = incoming;
            // Cleared for each new call; PhoneCallReceiverIncoming sets it again when the line
            // goes off-hook.
            PhoneCallService.callAnswered = false;


            // Keep the CPU awake during the call.
            if (PhoneCallService.wakeLock == null) {

                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PhoneCallService.wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "CCF");
                PhoneCallService.wakeLock.acquire();

            }
            // Start the service
            if (!PhoneCallService.serviceRunning) {
                Intent serviceIntent = new Intent(context, PhoneCallService.class);
                // Stops any leftover instance, then clears endRequested, which StopServiceReceiver
                // sets, before starting the service afresh.
                context.stopService(serviceIntent);
                PhoneCallService.endRequested = false;
                context.startService(serviceIntent);
            }
        }
    }
}
