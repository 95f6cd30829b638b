package club.qualatra.callcontrolfree.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Answers questions about the device's phone hardware.
 */
public class PhoneInfoHelper {
    private static PhoneInfoHelper instance;

    private final Context context;

    private PhoneInfoHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns the one PhoneInfoHelper, made on first use with the
     * application context of the given context.
     */
    public static synchronized PhoneInfoHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PhoneInfoHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns true when the telephony service reports more than one phone slot.
     * Before API 23 there is no way to ask, and the answer is false.
     */
    @SuppressWarnings("deprecation")
    public boolean isDualSim() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.getPhoneCount() > 1;
    }
}
