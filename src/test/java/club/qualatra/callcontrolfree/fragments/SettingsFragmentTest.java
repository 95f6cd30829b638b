/*
 * Checks the app's settings, other-apps and about pages under Robolectric. Each test builds a
 * fresh MainActivity through page(), runs the main looper until it is idle, and fetches one pager
 * page by its fragment tag. Page 1 is a PreferenceFragment: the tests check its summaries, how it
 * stores values, the intents it starts and its seek-bar dialog. Page 2 holds app cards whose
 * buttons start store intents or show a toast when no store is there, and page 3 shows the
 * version. The prefs field reads the same default preferences that the fragment writes.
 */
package club.qualatra.callcontrolfree.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import club.qualatra.callcontrolfree.Activities.MainActivity;
import club.qualatra.callcontrolfree.Activities.ManageContacts;
import club.qualatra.callcontrolfree.R;
import club.qualatra.callcontrolfree.util.SeekBarPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Set only by page(), so every test calls page() before click() or shadowOf(activity) can
     * work.
     */
    private MainActivity activity;
    /**
     * JUnit makes a new instance for each test method, so this is fetched again for each test;
     * values written before page() are already there when the fragment is created.
     */
    private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private Fragment page(int position) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during setup, such as fragment transactions, so that the page's
        // views exist before the tests look them up.
        shadowOf(Looper.getMainLooper()).idle();
        // The tag has the same form the pager adapter gives its pages; findFragmentByTag returns
        // null when no fragment has that tag.
        return activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.tab_container + ":" + position);
    }

    private void click(PreferenceFragment settings, String key) {
        // PreferenceFragment shows its preferences in the list with the framework id
        // android.R.id.list.
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Compares by identity against the Preference object the list's adapter yields; when
            // no row matches, nothing is clicked and no error is raised.
            if (list.getItemAtPosition(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        // Lets a dialog shown or an activity started by the click finish before the caller checks
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsShowChosenEntriesAndBlankNumberBecomesZero() {
        // commit() writes synchronously before page(1) builds the fragment; the blank "seconds"
        // value is the input that should become "0".
        prefs.edit().putString("redial_setting", "five").putString("control_mode", "specific")
                .putString("lang", "en").putString("minutes", "7").putString("seconds", "").commit();
        PreferenceFragment settings = (PreferenceFragment) page(1);

        // The stored value "five" is shown as its entry text, "5 seconds", not as the raw value.
        assertEquals("5 seconds", settings.findPreference("redial_setting").getSummary());
        assertEquals("Only calls with chosen contacts", settings.findPreference("control_mode").getSummary());
        assertEquals("English", settings.findPreference("lang").getSummary());
        assertEquals("7", settings.findPreference("minutes").getSummary());
        // Nothing was stored under "alert seconds", so "10" is the summary the fragment shows with
        // no saved value.
        assertEquals("10", settings.findPreference("alert seconds").getSummary());
        assertEquals("0", settings.findPreference("seconds").getSummary());
        // The blank value is also rewritten in storage as "0", not only on screen.
        assertEquals("0", prefs.getString("seconds", null));

        ((ListPreference) settings.findPreference("control_mode")).setValue("all");
        ((EditTextPreference) settings.findPreference("minutes")).setText("");
        // Changing a preference after the fragment is built updates its summary: "all" becomes
        // "All calls", and a blank text becomes "0" in both places.
        assertEquals("All calls", settings.findPreference("control_mode").getSummary());
        assertEquals("0", settings.findPreference("minutes").getSummary());
        assertEquals("0", prefs.getString("minutes", null));
    }

    @Test
    public void redialNoneTurnsAutoDialOffOtherValueOn() {
        PreferenceFragment settings = (PreferenceFragment) page(1);
        ListPreference redial = (ListPreference) settings.findPreference("redial_setting");

        redial.setValue("none");
        // The default passed here is the opposite of the expected value, so the assertion only
        // passes if "none" actually stored false; the same is done for true below.
        assertFalse(prefs.getBoolean("AutoDial", true));
        assertEquals("Do not call back", redial.getSummary());
        redial.setValue("seven");
        assertTrue(prefs.getBoolean("AutoDial", false));
        assertEquals("7 seconds", redial.getSummary());
    }

    @Test
    public void contactPreferencesOpenManageContacts() {
        PreferenceFragment settings = (PreferenceFragment) page(1);

        click(settings, "menuSectionContact");
        // getNextStartedActivity removes the intent it returns, so reading it right after each
        // click pairs each intent with its click.
        Intent included = shadowOf(activity).getNextStartedActivity();
        click(settings, "menuSectionExContact");
        Intent excluded = shadowOf(activity).getNextStartedActivity();
        assertEquals(ManageContacts.class.getName(), included.getComponent().getClassName());
        assertEquals("included", included.getStringExtra("contactType"));
        assertEquals(ManageContacts.class.getName(), excluded.getComponent().getClassName());
        assertEquals("excluded", excluded.getStringExtra("contactType"));
    }

    @Test
    public void seekBarDialogPersistsOnOkKeepsOldOnCancel() {
        PreferenceFragment settings = (PreferenceFragment) page(1);
        SeekBarPreference vibration = (SeekBarPreference) settings.findPreference("vib_duration");

        click(settings, "vib_duration");
        AlertDialog dialog = (AlertDialog) vibration.getDialog();
        // The dialog's custom view holds a layout whose child 0 is the label and child 1 is the
        // seek bar.
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        SeekBar seekBar = (SeekBar) content.getChildAt(1);
        // With nothing stored, the seek bar starts at 3.
        assertEquals(3, seekBar.getProgress());
        // Calls the preference's listener directly, as a drag would, instead of calling
        // setProgress.
        vibration.onProgressChanged(seekBar, 5, true);
        assertEquals("Steps of 0.2 s: 5", ((TextView) content.getChildAt(0)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The -1 default makes the assertion fail if OK stored nothing.
        assertEquals(5, prefs.getInt("vib_duration", -1));

        click(settings, "vib_duration");
        dialog = (AlertDialog) vibration.getDialog();
        content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        seekBar = (SeekBar) content.getChildAt(1);
        // The reopened dialog starts from the stored 5.
        assertEquals(5, seekBar.getProgress());
        vibration.onProgressChanged(seekBar, 1, true);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel drops the move to 1, so the stored value stays 5.
        assertEquals(5, prefs.getInt("vib_duration", -1));
    }

    @Test
    public void otherAppsShowCardsAndInstallOpensStore() {
        Fragment apps = page(2);
        TextView detox = (TextView) apps.getView().findViewById(R.id.small_card_name_detox);
        TextView cooking = (TextView) apps.getView().findViewById(R.id.small_card_name_cooking);
        assertEquals(activity.getString(R.string.detox_title), detox.getText().toString());
        assertEquals(activity.getString(R.string.cooking_title), cooking.getText().toString());

        apps.getView().findViewById(R.id.small_card_btn_detox).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // "%3D" is the URL-encoded "=" in the referrer parameter.
        assertEquals("market://details?id=com.example.detoxbox&referrer=utm_source%3DCallTimer", store.getDataString());
        apps.getView().findViewById(R.id.small_card_btn_cooking).performClick();
        store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.cookingrecipes&referrer=utm_source%3DCallTimer", store.getDataString());
    }

    @Test
    public void installWithoutStoreShowsToast() {
        Fragment apps = page(2);
        // With this switch on, Robolectric throws ActivityNotFoundException when no activity
        // resolves an intent, as on a device without a store, and the app shows its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        apps.getView().findViewById(R.id.small_card_btn_detox).performClick();
        assertEquals("Google Market App not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsVersion() throws Exception {
        Fragment about = page(3);
        TextView version = (TextView) about.getView().findViewById(R.id.txt_version);
        // The expected version is hard-coded and must also equal the package's versionName.
        assertEquals("5.3", version.getText().toString());
        assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName,
                version.getText().toString());
    }
}
