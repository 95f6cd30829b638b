/*
 * Tests PhoneCallService through the incoming-call receiver, its foreground notification, its
 * overlay views and the redial receiver. The service's settings and run state live in static
 * fields, so resetStatics restores them before and after every test. ring hands a phone-state
 * broadcast straight to PhoneCallReceiverIncoming, which reads default shared preferences and
 * copies settings into those statics. started then checks whether the receiver started the
 * service. startTimer instead creates and starts the service directly with whatever statics the
 * test set, and the overlays and broadcasts it leaves are read back through the shadow window
 * manager and application.
 */
package club.qualatra.callcontrolfree.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import club.qualatra.callcontrolfree.R;
import club.qualatra.callcontrolfree.Receivers.PhoneCallReceiverIncoming;
import club.qualatra.callcontrolfree.Receivers.RedialService;
import club.qualatra.callcontrolfree.database.ContactsDao;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Running both before and after keeps statics set by one test, including a held wake lock,
     * from reaching the next.
     */
    @Before
    @After
    public void resetStatics() {
        PhoneCallService.minutes = 0;
        PhoneCallService.seconds = 0;
        PhoneCallService.alertTime = -1;
        PhoneCallService.endRequested = false;
        PhoneCallService.repeatAlert = false;
        PhoneCallService.autoStartTimer = false;
        PhoneCallService.beepEnabled = false;
        PhoneCallService.autoEndCall = false;
        PhoneCallService.serviceRunning = false;
        PhoneCallService.phoneNumber = null;
        PhoneCallService.incomingCall = false;
        PhoneCallService.callAnswered = false;
        PhoneCallService.redialEnabled = false;
        PhoneCallService.redialSeconds = 0;
        PhoneCallService.vibrateEnabled = false;
        PhoneCallService.vibrateUnits = 0;
        PhoneCallService.wakeLock = null;
    }

    /**
     * "state" and "incoming_number" are the string values of TelephonyManager.EXTRA_STATE and
     * EXTRA_INCOMING_NUMBER; idling runs anything the receiver posted.
     */
    private void ring(String state, String number) {
        new PhoneCallReceiverIncoming().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra("state", state).putExtra("incoming_number", number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean started() {
        // Each call consumes one entry from the started-services queue; null means no start was
        // recorded since the last call.
        Intent i = shadowOf(app).getNextStartedService();
        return i != null && i.getComponent().getClassName().equals(PhoneCallService.class.getName());
    }

    private PhoneCallService startTimer() {
        // Flags 0 and start id 1; the service starts with the statics as the test left them.
        return Robolectric.buildService(PhoneCallService.class).create().startCommand(0, 1).get();
    }

    private void awaitStop(PhoneCallService service) throws InterruptedException {
        // Waits in real time, up to 1000 × 10 ms = 10 s, without running the main looper inside
        // the loop; idling afterwards runs what the stop posted.
        for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * excluded 1 writes contactIncluded 0 and contactExcluded 1, while 0 writes the reverse; the
     * formatted and unformatted numbers are the same string.
     */
    private void store(String number, int excluded) {
        ContentValues v = new ContentValues();
        v.put("contactId", "7");
        v.put("contactPhoneNumber", number);
        v.put("contactPhoneNumberUnFormat", number);
        v.put("contactIncluded", 1 - excluded);
        v.put("contactExcluded", excluded);
        ContactsDao dao = new ContactsDao(app);
        dao.insertContact(v);
        dao.close();
    }

    private View overlay(int id) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Returns the root of the first added overlay that contains the view id, or null when no
        // overlay has it.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.findViewById(id) != null) {
                return v;
            }
        }
        return null;
    }

    private List<Intent> redials() {
        // Only broadcasts addressed explicitly to RedialService count; implicit ones have a null
        // component and are skipped.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(RedialService.class.getName())).toList();
    }

    @Test
    public void ringingStartsTimerWithSettings() {
        prefs.edit().putBoolean("menuSectionIncoming", true).putBoolean("Vibrate", true)
                .putInt("vib_duration", 4).putBoolean("AutoDial", true).putString("redial_setting", "five")
                .putString("minutes", "2").putString("seconds", "30").putString("alert seconds", "15").commit();
        // From these settings the receiver yields minutes 2, seconds 30, alert 15, vibrate units
        // 4, and redial "five" as 5000 ms.
        ring(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        assertTrue(started());
        assertEquals(2, PhoneCallService.minutes);
        assertEquals(30, PhoneCallService.seconds);
        assertEquals(15, PhoneCallService.alertTime);
        assertEquals(4, PhoneCallService.vibrateUnits);
        assertTrue(PhoneCallService.vibrateEnabled && PhoneCallService.redialEnabled);
        assertEquals(5000, PhoneCallService.redialSeconds);
        assertEquals("5551234", PhoneCallService.phoneNumber);
        assertTrue(PhoneCallService.incomingCall);
        // A ringing call that starts the timer also takes and holds the wake lock.
        assertTrue(PhoneCallService.wakeLock.isHeld());
    }

    @Test
    public void ringingIsIgnoredWhenOffOrNothingToDo() {
        prefs.edit().putBoolean("Vibrate", true).commit();
        // Vibrate alone does nothing while menuSectionIncoming is off; with it on but nothing
        // enabled, there is again no start.
        ring(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        assertFalse(started());
        prefs.edit().putBoolean("menuSectionIncoming", true).putBoolean("Vibrate", false).commit();
        ring(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        assertFalse(started());
        // An ignored ring does not even record the caller's number.
        assertNull(PhoneCallService.phoneNumber);
    }

    @Test
    public void specificModeTimesOnlyStoredNumbers() {
        prefs.edit().putBoolean("menuSectionIncoming", true).putBoolean("sound_alarm", true)
                .putString("control_mode", "specific").commit();
        // In "specific" mode an unknown number is not timed; once stored as included, the same
        // number starts the service.
        ring(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        assertFalse(started());
        store("5551234", 0);
        ring(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        assertTrue(started());
    }

    @Test
    public void excludedNumberIsNotTimed() {
        prefs.edit().putBoolean("menuSectionIncoming", true).putBoolean("menuSectionAutoHanUp", true)
                .putBoolean("Exclusion_Enabled", true).commit();
        store("5551234", 1);
        // With exclusion enabled, the excluded number is skipped while any other number still
        // starts the timer.
        ring(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        assertFalse(started());
        ring(TelephonyManager.EXTRA_STATE_RINGING, "5559999");
        assertTrue(started());
    }

    @Test
    public void offhookMarksCallAnswered() {
        prefs.edit().putBoolean("menuSectionIncoming", true).commit();
        // OFFHOOK needs no number to mark the call answered.
        ring(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertTrue(PhoneCallService.callAnswered);
    }

    @Test
    public void notificationStopActionStopsTimer() throws Exception {
        PhoneCallService.autoStartTimer = true;
        PhoneCallService.phoneNumber = "5551234";
        PhoneCallService service = startTimer();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.strNotificationContexTitle), shadowOf(n).getContentTitle());
        assertEquals(app.getString(R.string.strNotificationContexText) + ": 5551234", shadowOf(n).getContentText());
        assertEquals(app.getString(R.string.strNotificationTicker) + "5551234", n.tickerText.toString());
        assertEquals(app.getString(R.string.stop_service), n.actions[0].title);
        // Firing the notification's first action sets endRequested, clears serviceRunning and
        // makes the service stop itself.
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PhoneCallService.endRequested);
        assertFalse(PhoneCallService.serviceRunning);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void countdownEndStopsAndRequestsRedial() throws Exception {
        PhoneCallService.redialEnabled = true;
        PhoneCallService.redialSeconds = 5000;
        PhoneCallService.phoneNumber = "5551234";
        // minutes and seconds are 0 after the reset, so the countdown ends at once, sending
        // exactly one redial carrying the number and redialSeconds as "seconds".
        PhoneCallService service = startTimer();
        assertTrue(PhoneCallService.serviceRunning);
        awaitStop(service);
        assertFalse(PhoneCallService.serviceRunning);
        assertEquals(1, redials().size());
        Intent redial = redials().get(0);
        assertEquals("5551234", redial.getStringExtra("PHONE_NUMBER"));
        assertEquals(5000, redial.getIntExtra("seconds", 0));
    }

    @Test
    public void alertVibratesOnlyAtAlertTime() throws Exception {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        PhoneCallService.vibrateEnabled = true;
        PhoneCallService.vibrateUnits = 3;
        PhoneCallService.alertTime = 1;
        // With a zero-length countdown, alertTime 1 is never reached, so there is no vibration;
        // alertTime 0 is reached and gives 600 ms for 3 units.
        awaitStop(startTimer());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        PhoneCallService.alertTime = 0;
        awaitStop(startTimer());
        assertEquals(600, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void cancelButtonStopsWithoutRedial() {
        PhoneCallService.redialEnabled = true;
        PhoneCallService service = startTimer();
        // 300 ms of looper time lets the overlay with the cancel button appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View cancel = overlay(R.id.btnCancel).findViewById(R.id.btnCancel);
        assertTrue(cancel.isShown());
        // Cancelling stops the service with no redial broadcast and leaves no notification posted.
        cancel.performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(PhoneCallService.serviceRunning);
        assertTrue(redials().isEmpty());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void chatHeadReleasedPastMiddleSnapsRight() {
        PhoneCallService.autoStartTimer = true;
        startTimer();
        shadowOf(Looper.getMainLooper()).idle();
        View head = overlay(R.id.chathead_img);
        Point screen = new Point();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screen);
        head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        // The release lands one pixel past the middle; on a 320-px-wide display that is x 161, and
        // the head's layout x then becomes 320 minus its width.
        head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, screen.x / 2 + 1, 100, 0));
        assertTrue(head.getWidth() > 0);
        assertEquals(screen.x - head.getWidth(), ((WindowManager.LayoutParams) head.getLayoutParams()).x);
    }

    @Test
    public void redialCallsNumberAfterDelay() {
        app.sendBroadcast(new Intent(app, RedialService.class).putExtra("PHONE_NUMBER", "5551234")
                .putExtra("seconds", 3000));
        // No call at 2999 ms; at exactly 3000 ms RedialService starts ACTION_CALL on the number.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());
    }
}
