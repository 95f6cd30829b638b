package club.qualatra.callcontrolfree;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The app's Application: holds the one analytics tracker that the
 * activities, fragments and services share.
 */
public class AnalyticsApplication extends Application {
    private Tracker tracker;

    /**
     * Returns the app's tracker, made on first use.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
