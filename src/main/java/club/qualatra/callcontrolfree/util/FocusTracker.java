package club.qualatra.callcontrolfree.util;

/**
 * Says whether the activity that owns it has window focus; the activity reports each change.
 */
public class FocusTracker {
    private boolean tracking;

    public void setTracking(boolean hasFocus) {
        tracking = hasFocus;
    }

    public boolean isTracking() {
        return tracking;
    }
}
