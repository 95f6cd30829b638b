package club.qualatra.callcontrolfree.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the language chosen in Settings to an activity.
 */
public class ActivityHelper {
    /** Value of the "lang" preference meaning the device's own language. */
    private static final String DEVICE_LANGUAGE = "default";

    /**
     * Puts the language saved under the "lang" preference on the activity's
     * resources. Call it before the activity inflates its views.
     *
     * @param activity   the activity whose resources get the language
     * @param setDefault true if the language also becomes the default Locale
     */
    @SuppressWarnings("deprecation")
    public static void init(Activity activity, boolean setDefault) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String lang = prefs.getString("lang", DEVICE_LANGUAGE);

        Locale locale;
        if (lang == null || lang.isEmpty() || lang.equals(DEVICE_LANGUAGE)) {
            // The system's resources keep the device's own language.
            locale = Resources.getSystem().getConfiguration().locale;
        } else {
            locale = new Locale(lang);
        }

        if (setDefault) {
            Locale.setDefault(locale);
        }

        Resources resources = activity.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
