/*
 * Tests the contact-management screen under Robolectric, with its contact lookups answered by the
 * in-process provider Contacts, registered under the contacts authority. The provider answers a
 * contact URI with one row built from the URI's last segment and the shared static hasPhone, and
 * answers the phone query with two numbers derived from the contact id. Each test starts the
 * activity with a contactType extra, then calls pick, which clicks the add button and feeds back a
 * chosen contact URI as the pick result. It then answers the resulting number dialog with press or
 * clickOnItem. Outcomes are checked on screen and through a ContactsDao opened on the same
 * activity.
 */
package club.qualatra.callcontrolfree.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import club.qualatra.callcontrolfree.R;
import club.qualatra.callcontrolfree.database.ContactsDao;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManageContactsTest {
    /**
     * The provider reads this on every contact query; setUp resets it to "1", and a test sets "0"
     * so the picked contact reports no phone numbers.
     */
    static String hasPhone;

    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            // A first path segment of "contacts" marks a contact lookup; every other URI falls
            // through to the phone-number table below.
            if (uri.getPathSegments().get(0).equals("contacts")) {
                String id = uri.getLastPathSegment();
                // With no projection from the caller, the three columns written below are used, so
                // the row always has them.
                MatrixCursor c = new MatrixCursor(projection != null ? projection
                        : new String[]{"_id", "has_phone_number", "display_name"});
                // For id "7" the row is _id "7", has_phone_number from hasPhone, display_name
                // "Name7".
                c.newRow().add("_id", id).add("has_phone_number", hasPhone).add("display_name", "Name" + id);
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{"data1"});
            // Only the exact selection "contact_id = ?" gets rows. For args[0] "7" these are
            // "75-111" and "(0) 722", whose digits-only forms the tests look up as "75111" and
            // "0722"; any other selection yields an empty cursor.
            if ("contact_id = ?".equals(sel)) {
                c.addRow(new Object[]{args[0] + "5-111"});
                c.addRow(new Object[]{"(0) " + args[0] + "22"});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String sel, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String sel, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        hasPhone = "1";
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        // Creating the provider with this authority makes resolver queries on contacts URIs reach
        // Contacts rather than the platform's provider.
        Robolectric.buildContentProvider(Contacts.class).create(info);
    }

    /**
     * setup() carries the activity through create, start and resume, so its views exist when the
     * test begins; type is "included" or "excluded".
     */
    private ManageContacts start(String type) {
        return Robolectric.buildActivity(ManageContacts.class,
                new Intent().putExtra("contactType", type)).setup().get();
    }

    /**
     * The two asserts check the started intent before answering it. A null id sends a result with
     * no data, as a cancelled pick would. Idling lets the dialog the activity posts appear; the
     * return is the newest alert dialog, which the tests expect to be null when none was shown.
     */
    private AlertDialog pick(ManageContacts activity, int result, String id) {
        activity.findViewById(R.id.btnAddContact).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        shadowOf(activity).receiveResult(pick, result, id == null ? null
                : new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling after the click runs whatever the click posted before the test asserts on the
     * database or list.
     */
    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A real tap: a touch down and up at the view's centre, sent to its window.
    static void tap(Activity activity, View view) {
        // getLocationInWindow gives window-relative coordinates, which is why the events go to the
        // decor view instead of the row itself.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Release comes 50 ms after the press; idling one second then runs the click the view
        // posts on release and anything delayed within that second.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The fixed 360x640 dp screen gives the list a real layout, so it has a non-zero height and
     * child row views to tap.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void pickedNumbersAreListedCalledAndDeleted() {
        ManageContacts activity = start("included");
        AlertDialog dialog = pick(activity, Activity.RESULT_OK, "7");
        assertEquals("Name7", shadowOf(dialog).getTitle().toString());
        // Accepting without touching the list stores both numbers, so both start checked in
        // included mode.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        press(pick(activity, Activity.RESULT_OK, "8"), DialogInterface.BUTTON_POSITIVE);
        ContactsDao dao = new ContactsDao(activity);
        // Numbers are stored and matched by their digits-only form: "75-111" becomes "75111".
        assertTrue(dao.containsNumber("75111"));
        assertTrue(dao.containsNumber("0722"));
        assertFalse(dao.isNumberExcluded("75111"));

        ListView list = activity.findViewById(R.id.listContacts);
        assertTrue(list.getHeight() > 0);
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Name7", text(row, R.id.custLayoutContactName));
        // The row shows each formatted number joined by ", ", in the order the provider returned
        // them.
        assertEquals("75-111, (0) 722", text(row, R.id.custLayoutContactPhones));
        assertEquals("Name8", text(list.getChildAt(1), R.id.custLayoutContactName));

        tap(activity, row);
        // Item 0 of the row's choice dialog calls the number, but with CALL_PHONE not granted no
        // activity is started.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CALL_PHONE");
        tap(activity, row);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Name7", shadowOf(choice).getTitle().toString());
        shadowOf(choice).clickOnItem(0);
        // Once the permission is granted the same choice starts ACTION_CALL on the first formatted
        // number, "tel:75-111".
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:75-111", call.getDataString());

        tap(activity, row);
        // Item 1 deletes the contact: the adapter drops from 2 to 1 and its number leaves the
        // database.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(dao.containsNumber("75111"));
    }

    @Test
    public void excludedKeepsOnlyCheckedNumbersOfTheLastPick() {
        ManageContacts activity = start("excluded");
        press(pick(activity, Activity.RESULT_OK, "8"), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog dialog = pick(activity, Activity.RESULT_OK, "7");
        assertEquals("Name7", shadowOf(dialog).getTitle().toString());
        // Clicking item 1 unchecks "(0) 722", so accepting stores only "75111", flagged as
        // excluded.
        shadowOf(dialog).clickOnItem(1);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        ContactsDao dao = new ContactsDao(activity);
        assertTrue(dao.isNumberExcluded("75111"));
        assertFalse(dao.containsNumber("0722"));
        assertFalse(dao.containsNumber("85111"));
        assertEquals(0, dao.getContacts("included").size());
        ListView list = activity.findViewById(R.id.listContacts);
        // A second activity started as "included" leaves the first one's list untouched: it still
        // holds one excluded entry.
        start("included");
        assertEquals(1, list.getAdapter().getCount());
        // The row is built directly from the adapter, since this test sets no screen size and
        // reads no laid-out child.
        assertEquals("75-111", text(list.getAdapter().getView(0, null, list), R.id.custLayoutContactPhones));
    }

    @Test
    public void cancelledPickNoPhonesAndNothingCheckedAddNothing() {
        ManageContacts activity = start("included");
        pick(activity, Activity.RESULT_CANCELED, null);
        // A cancelled pick gives this exact toast text and shows no number dialog.
        assertEquals("No contacts was selected", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        hasPhone = "0";
        pick(activity, Activity.RESULT_OK, "7");
        // With has_phone_number "0" the activity toasts strNoPhones and shows no dialog.
        assertEquals(activity.getString(R.string.strNoPhones), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        hasPhone = "1";
        AlertDialog dialog = pick(activity, Activity.RESULT_OK, "7");
        // Both numbers start checked, so these two clicks uncheck both; accepting then toasts
        // strContactErrorToast and adds no row.
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(1);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.strContactErrorToast), ShadowToast.getTextOfLatestToast());
        ListView list = activity.findViewById(R.id.listContacts);
        assertEquals(0, list.getAdapter().getCount());
    }
}
