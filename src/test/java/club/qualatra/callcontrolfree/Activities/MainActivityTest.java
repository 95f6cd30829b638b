/*
 * Robolectric tests that drive MainActivity through its whole lifecycle and check the tabs, the
 * colour chooser, permission prompts, sharing, in-app billing and the language setting. Every test
 * shares the app's default SharedPreferences, which MainActivity and ActivityHelper also read. The
 * main looper is paused, so posted work runs only when idle or await drains it. IabHelper's worker
 * threads post their results to the main handler, so billing tests must keep draining the main
 * looper until a result has landed.
 */
package club.qualatra.callcontrolfree.Activities;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.PROCESS_OUTGOING_CALLS;
import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import club.qualatra.callcontrolfree.R;
import club.qualatra.callcontrolfree.fragments.AppsFragment;
import club.qualatra.callcontrolfree.fragments.CallLogFragment;
import club.qualatra.callcontrolfree.fragments.SettingsFragment;

import com.android.vending.billing.StandInStore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

/**
 * NATIVE graphics and the fixed 360x640dp xhdpi screen give real text measurement and fixed view
 * widths, which assertWhole and the tab strip width check depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {
    /**
     * The order matters: firstStartAsksPermissionsAndDenialOffersAskAgain compares the requested
     * array with this one element by element, and the result arrays passed to
     * onRequestPermissionsResult have one entry per element.
     */
    private static final String[] PERMS =
            {READ_PHONE_STATE, READ_CALL_LOG, READ_CONTACTS, PROCESS_OUTGOING_CALLS, CALL_PHONE};
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * setup() runs create, start, postCreate, resume and visible; idling for zero time then runs
     * what those steps posted, such as a failed billing setup's result.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(Duration.ZERO);
        return activity;
    }

    /**
     * idleFor advances the paused main looper's clock by the given time and runs every task due by
     * then; with Duration.ZERO it runs only the tasks already due.
     */
    private void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * Answers the same bind action and package that IabHelper.startSetup puts in its intent, so
     * MainActivity's billing setup connects to this store; it must run before start(), since
     * binding happens during creation.
     */
    private StandInStore bindStore() {
        StandInStore store = new StandInStore();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "StandInStore"), store);
        return store;
    }

    /**
     * Polls at most 500 times with a 10 ms sleep, about five seconds, draining the main looper
     * each round so results posted from IabHelper's threads get delivered; the final assertion
     * fails the test if the condition never held.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle(Duration.ZERO);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Assumes the view's background is a ColorDrawable; any other background ends the test with a
     * ClassCastException.
     */
    private static int colour(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Passes when the text is not cut off: its last line has no ellipsis and fits the content
     * width; for example, a width of 300 with 16 padding on each side allows a last line up to
     * 268.
     */
    private static void assertWhole(TextView text) {
        Layout layout = text.getLayout();
        int last = layout.getLineCount() - 1;
        assertEquals(0, layout.getEllipsisCount(last));
        assertTrue(layout.getLineWidth(last) <= text.getWidth() - text.getTotalPaddingLeft() - text.getTotalPaddingRight());
    }

    @Test
    public void showsFourTabsAndSelectedTabShowsItsPage() {
        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.tab_container);
        ViewGroup tabs = activity.findViewById(R.id.tabs);
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        String[] titles = {"Call log", "Settings", "All apps", "About"};
        Class<?>[] pages = {CallLogFragment.class, SettingsFragment.class, AppsFragment.class,
                MainActivity.AboutFragment.class};
        assertEquals(4, strip.getChildCount());
        assertEquals(tabs.getWidth(), strip.getWidth());
        // MainActivity is expected to have logged an ad load failure with code 3.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.equals("Ad failed: 3")));
        // Visiting the tabs out of order makes the pager jump between pages that are not
        // neighbours as well as ones that are.
        for (int i : new int[]{3, 1, 2, 0}) {
            TextView tab = (TextView) strip.getChildAt(i);
            assertEquals(titles[i], tab.getText().toString());
            assertWhole(tab);
            tab.performClick();
            // The second of idle time lets the tab click's scroll run; computeScroll then brings
            // the pager to its final offset.
            idle(Duration.ofSeconds(1));
            pager.computeScroll();
            assertEquals(i, pager.getCurrentItem());
            // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", which
            // is how the page at position i is found.
            Fragment page = activity.getFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.tab_container + ":" + i);
            assertEquals(pages[i], page.getClass());
            // The page's left edge equals the pager's scroll offset only when the page fills the
            // view.
            assertEquals(pager.getScrollX(), page.getView().getLeft());
        }
    }

    @Test
    public void chosenColourColoursBarsAndIsSavedForNextScreens() {
        // Permissions are granted but overlay drawing is not, so the snackbar shown is the overlay
        // one rather than the general denial.
        prefs.edit().putBoolean("first_run", false).commit();
        shadowOf(app).grantPermissions(PERMS);
        MainActivity activity = start();
        idle(Duration.ofSeconds(1));
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.rejected_perm_draw), snackbar.getText().toString());
        assertWhole(snackbar);
        View chooser = activity.findViewById(R.id.theme_ch);
        ViewGroup arc = activity.findViewById(R.id.arc_layout);
        ManageContactsTest.tap(activity, chooser);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_layout).getVisibility());
        Set<String> spots = new HashSet<>();
        for (int i = 0; i < arc.getChildCount(); i++) {
            spots.add(arc.getChildAt(i).getX() + "," + arc.getChildAt(i).getY());
        }
        // A set of positions the same size as the child count shows that no two colour buttons sit
        // on the same spot.
        assertEquals(arc.getChildCount(), spots.size());

        View button = arc.getChildAt(0);
        // Each colour button carries its colour as a string tag.
        int chosen = Color.parseColor((String) button.getTag());
        ManageContactsTest.tap(activity, button);
        assertEquals(chosen, colour(activity.findViewById(R.id.tabs)));
        TransitionDrawable bar = (TransitionDrawable) activity.findViewById(R.id.toolbar).getBackground();
        assertEquals(chosen, ((ColorDrawable) ((LayerDrawable) bar.getDrawable(1)).getDrawable(0)).getColor());
        // Picking a colour recolours the bars at once but does not yet save it.
        assertFalse(prefs.contains("Current Color"));

        // Closing the chooser is what saves "Current Color"; a fresh MainActivity and
        // ManageContacts then both start with it.
        ManageContactsTest.tap(activity, chooser);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu_layout).getVisibility());
        assertEquals(chosen, prefs.getInt("Current Color", 0));
        assertEquals(chosen, colour(start().findViewById(R.id.tabs)));
        ManageContacts contacts = Robolectric.buildActivity(ManageContacts.class,
                new Intent(app, ManageContacts.class).putExtra("contactType", "included")).setup().get();
        LayerDrawable contactsBar = (LayerDrawable) contacts.findViewById(R.id.toolbar).getBackground();
        assertEquals(chosen, ((ColorDrawable) contactsBar.getDrawable(0)).getColor());
    }

    @Test
    public void firstStartAsksPermissionsAndDenialOffersAskAgain() {
        // Only create() runs here, so the permission request and the overlay settings intent
        // checked below come from onCreate.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(110, asked.requestCode);
        assertEquals(Arrays.asList(PERMS), Arrays.asList(asked.requestedPermissions));
        Intent overlay = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());
        controller.start().postCreate(null).resume().visible();

        // Each -1 is PackageManager.PERMISSION_DENIED, so all five are refused.
        activity.onRequestPermissionsResult(110, PERMS, new int[]{-1, -1, -1, -1, -1});
        idle(Duration.ofSeconds(1));
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertNotNull("no snackbar after the denial", text);
        assertTrue(text.getParent().getParent() instanceof Snackbar.SnackbarLayout);
        assertEquals(app.getString(R.string.rejected_perm), text.getText().toString());
        assertWhole(text);
        TextView action = activity.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals(app.getString(R.string.ask_again), action.getText().toString());
        // Tapping "ask again" makes a new request, a different object from the first, with the
        // same request code 110.
        action.performClick();
        assertNotSame(asked, shadow.getLastRequestedPermission());
        assertEquals(110, shadow.getLastRequestedPermission().requestCode);
    }

    @Test
    public void grantedPermissionsAreNotAskedAgain() {
        shadowOf(app).grantPermissions(PERMS);
        // With the overlay allowed as well, onCreate has nothing to ask for and starts no settings
        // screen.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.start().postCreate(null).resume().visible();
        // new int[5] is all zeros, which is PERMISSION_GRANTED, so no denial snackbar follows.
        activity.onRequestPermissionsResult(110, PERMS, new int[5]);
        idle(Duration.ofSeconds(1));
        assertNull(activity.findViewById(android.support.design.R.id.snackbar_text));
    }

    @Test
    public void shareItemSharesTextAndStoreLink() throws Exception {
        MainActivity activity = start();
        ShareActionProvider provider = (ShareActionProvider) MenuItemCompat.getActionProvider(
                shadowOf(activity).getOptionsMenu().findItem(R.id.menu_share));
        // The provider's history file name keys the ActivityChooserModel that holds the share
        // intent, so the intent is read back from that model by reflection.
        Field file = ShareActionProvider.class.getDeclaredField("mShareHistoryFileName");
        file.setAccessible(true);
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Method get = model.getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Method getIntent = model.getMethod("getIntent");
        getIntent.setAccessible(true);
        Intent share = (Intent) getIntent.invoke(get.invoke(null, activity, file.get(provider)));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(app.getString(R.string.shareText)
                        + "\nhttps://play.google.com/store/apps/details?id=club.qualatra.callcontrolfree",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void billingWithNothingOwnedMarksAdsNotRemovedAndKeepsOneBanner() throws Exception {
        bindStore();
        MainActivity activity = start();
        // With nothing owned, the inventory query leads MainActivity to store "No" and keep its
        // one ad banner.
        await(() -> "No".equals(prefs.getString("ads_removed", null)));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.ad_container)).getChildCount());
    }

    @Test
    public void billingConsumesOwnedRemoveAdsAndClearsFlag() throws Exception {
        StandInStore store = bindStore();
        // The owned "remove.ads" purchase is consumed, the "ads_removed" flag is removed, and the
        // store's item list ends up empty.
        store.own("remove.ads");
        prefs.edit().putString("ads_removed", "Yes").commit();
        start();
        await(() -> !prefs.contains("ads_removed"));
        assertTrue(store.getPurchases(3, app.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void billingWithoutStoreFailsSetupAndLeavesFlagUnset() {
        // With no store bound, bindService fails and IabHelper posts a failed setup, which
        // start()'s idle delivers, so MainActivity logs the problem and never writes the flag.
        start();
        assertFalse(prefs.contains("ads_removed"));
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.startsWith("Problem setting up In-app Billing")));
    }

    @Test
    public void langChangeRestartsMainActivity() {
        MainActivity activity = start();
        shadowOf(app).clearNextStartedActivities();
        // A change to another preference such as "minutes" must not restart, while a change to
        // "lang" starts MainActivity again with FLAG_ACTIVITY_CLEAR_TOP.
        prefs.edit().putString("minutes", "5").commit();
        assertNull(shadowOf(activity).getNextStartedActivity());
        prefs.edit().putString("lang", "en").commit();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    @Config(qualifiers = "fr")
    public void chosenLanguageOrDevicesIsPutOnActivityResources() {
        Locale.setDefault(Locale.GERMAN);
        prefs.edit().putString("lang", "en").commit();
        assertEquals("en", start().getResources().getConfiguration().getLocales().get(0).getLanguage());
        // German is set again because the previous start may have changed the default Locale;
        // "default" must then take French from the system resources, not from the default Locale.
        Locale.setDefault(Locale.GERMAN);
        prefs.edit().putString("lang", "default").commit();
        assertEquals("fr", start().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
