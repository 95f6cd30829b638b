/*
 * Tests the call-log statistics fragment, the first tab of MainActivity, with call-log queries
 * answered by the in-process provider Calls. The provider serves the static rows whose date lies
 * within the query's bounds, under a SIM column named by simCol. This lets tests vary which column
 * the fragment finds. start grants permissions, sets the SIM slot count and builds the activity.
 * count presses the fetch control, waits for the progress bar to hide and reads eight summaries:
 * duration and count of incoming and outgoing calls for SIM 1, then SIM 2. pick confirms a date in
 * the picker opened by a list row.
 */
package club.qualatra.callcontrolfree.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import club.qualatra.callcontrolfree.Activities.MainActivity;
import club.qualatra.callcontrolfree.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallLogFragmentTest {
    static final long DAY = 86400000L;
    /**
     * The platform's permission request intent carries the requested names under this extra, which
     * is how the tests read what was asked.
     */
    static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    static String simCol;
    static Object[][] rows;
    static long day0;
    Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;

    public static class Calls extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{"date", "type", "duration", simCol});
            // args[0] is the lower date bound; a selection containing "between" also gives an
            // upper bound in args[1], otherwise the range is open-ended.
            long to = sel.contains("between") ? Long.parseLong(args[1]) : Long.MAX_VALUE;
            for (Object[] r : rows) {
                if ((long) r[0] >= Long.parseLong(args[0]) && (long) r[0] <= to) c.addRow(r);
            }
            return c;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        day0 = c.getTimeInMillis();
        simCol = "subscription_id";
        // Type 1 is incoming, 2 outgoing and 3 missed. Today there are incoming 65 s and 3600 s,
        // outgoing 30 s and 0 s, and one missed call; the last row is an outgoing 100 s call at
        // noon three days back.
        rows = new Object[][]{
                {day0 + 60000, 1, 65L, 1}, {day0 + 120000, 1, 3600L, 0}, {day0 + 180000, 2, 30L, 1},
                {day0 + 240000, 3, 10L, 1}, {day0 + 300000, 2, 0L, 0}, {day0 - 3 * DAY + DAY / 2, 2, 100L, 0}};
        ProviderInfo info = new ProviderInfo();
        info.authority = CallLog.AUTHORITY;
        Robolectric.buildContentProvider(Calls.class).create(info);
    }

    CallLogFragment start(int slots, String... granted) {
        shadowOf(app).grantPermissions(granted);
        // setPhoneCount(2) makes the device dual-SIM, which enables the per-SIM split.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneCount(slots);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // This is the tag FragmentPagerAdapter gives the fragment at page 0 of the tab_container
        // pager.
        return (CallLogFragment) activity.getFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.tab_container + ":0");
    }

    String count(CallLogFragment f) throws InterruptedException {
        View progress = f.getView().findViewById(R.id.progressBar);
        f.getView().findViewById(R.id.getit).performClick();
        // Idles and sleeps up to 500 × 10 ms while the progress bar is visible.
        for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        StringBuilder s = new StringBuilder();
        for (String k : new String[]{"1inDu", "1inCnt", "1outDu", "1outCnt", "2inDu", "2inCnt", "2outDu", "2outCnt"}) {
            s.append(f.findPreference("tSim" + k).getSummary()).append(' ');
        }
        return s.toString().trim();
    }

    void pick(CallLogFragment f, int position, long millis) {
        ListView list = f.getView().findViewById(android.R.id.list);
        // Position 0 is the start-date row and 1 the end-date row; the picker gets the year, month
        // and day of millis.
        list.performItemClick(null, position, position);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void countsTodaysAnsweredCallsPerDirection() throws Exception {
        CallLogFragment f = start(1, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        // Incoming 65 + 3600 = 3665 s gives 1:01:05 over 2 calls. Outgoing counts only the 30 s
        // call, so the 0 s call and the missed call are left out.
        assertEquals("1:01:05 2 0:00:30 1 0:00:00 0 0:00:00 0", count(f));
    }

    @Test
    public void pickedDateRangeSelectsCalls() throws Exception {
        CallLogFragment f = start(1, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        // Starting three days back adds the 100 s outgoing call: 30 + 100 = 130 s, shown as
        // 0:02:10 over 2 calls.
        pick(f, 0, day0 - 3 * DAY + DAY / 2);
        assertEquals("1:01:05 2 0:02:10 2 0:00:00 0 0:00:00 0", count(f));
        // With the end two days back, only the old call remains: 100 s, shown as 0:01:40.
        pick(f, 1, day0 - 2 * DAY + DAY / 2);
        assertEquals("0:00:00 0 0:01:40 1 0:00:00 0 0:00:00 0", count(f));
    }

    @Test
    public void endBeforeStartRevertsToToday() throws Exception {
        CallLogFragment f = start(1, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        // An end date of yesterday is before today's start, so the fragment toasts, resets
        // pickToDate to today's date and keeps today's range.
        pick(f, 1, day0 - DAY / 2);
        assertEquals(app.getString(R.string.end_time_less_start), ShadowToast.getTextOfLatestToast());
        assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date()),
                f.findPreference("pickToDate").getSummary());
        assertEquals("1:01:05 2 0:00:30 1 0:00:00 0 0:00:00 0", count(f));
    }

    @Test
    public void dualSimDetectsSubscriptionIdOnceLogHasCallsAndSplits() throws Exception {
        Object[][] calls = rows;
        rows = new Object[0][];
        CallLogFragment f = start(2, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        // With an empty log, every count is zero; detection happens on a later fetch, once calls
        // exist.
        assertEquals("0:00:00 0 0:00:00 0 0:00:00 0 0:00:00 0", count(f));
        rows = calls;
        // With subscription_id, value 1 counts as SIM 1 (65 s in, 30 s out) and 0 as SIM 2 (3600 s
        // in); the detected column is saved as sim_column.
        assertEquals("0:01:05 1 0:00:30 1 1:00:00 1 0:00:00 0", count(f));
        assertEquals("subscription_id",
                PreferenceManager.getDefaultSharedPreferences(app).getString("sim_column", ""));
    }

    @Test
    public void dualSimOtherColumnCountsZeroAsSim1() throws Exception {
        simCol = "simid";
        CallLogFragment f = start(2, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        // With simid the mapping flips: 0 is SIM 1 (3600 s in) and 1 is SIM 2 (65 s in, 30 s out).
        assertEquals("1:00:00 1 0:00:00 0 0:01:05 1 0:00:30 1", count(f));
        assertEquals("simid", PreferenceManager.getDefaultSharedPreferences(app).getString("sim_column", ""));
    }

    @Test
    public void asksForPhoneStateThenCallLogInsteadOfLoading() throws Exception {
        CallLogFragment f = start(2);
        // With nothing granted, startup requests READ_PHONE_STATE with code 225; fetching then
        // shows zeros and requests READ_CALL_LOG with code 0.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, permissionsAsked(225));
        assertEquals("0:00:00 0 0:00:00 0 0:00:00 0 0:00:00 0", count(f));
        assertArrayEquals(new String[]{Manifest.permission.READ_CALL_LOG}, permissionsAsked(0));
    }

    @Test
    public void grantingPhoneStateTurnsOnSimSplit() throws Exception {
        CallLogFragment f = start(2, Manifest.permission.READ_CALL_LOG);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Intent granted = new Intent().putExtra(NAMES, new String[]{Manifest.permission.READ_PHONE_STATE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED});
        // the platform hands a fragment's own permission request back to that fragment
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                from(String.class, "@android:requestPermissions:" + ReflectionHelpers.getField(f, "mWho")),
                from(int.class, 225), from(int.class, Activity.RESULT_OK), from(Intent.class, granted),
                from(String.class, "test"));
        // After the phone-state grant reaches the fragment with code 225, the next fetch splits
        // the counts by SIM.
        assertEquals("0:01:05 1 0:00:30 1 1:00:00 1 0:00:00 0", count(f));
    }

    String[] permissionsAsked(int requestCode) {
        ShadowActivity.IntentForResult r;
        // Drains recorded for-result starts until one matches the code and carries permission
        // names; if the queue empties first, r is null and the test fails with
        // NullPointerException.
        do {
            r = shadowOf(activity).getNextStartedActivityForResult();
        } while (r.requestCode != requestCode || r.intent.getStringArrayExtra(NAMES) == null);
        return r.intent.getStringArrayExtra(NAMES);
    }
}
