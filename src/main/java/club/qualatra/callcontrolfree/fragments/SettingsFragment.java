package club.qualatra.callcontrolfree.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import club.qualatra.callcontrolfree.Activities.MainActivity;
import club.qualatra.callcontrolfree.Activities.ManageContacts;
import club.qualatra.callcontrolfree.AnalyticsApplication;
import club.qualatra.callcontrolfree.R;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.PrintWriter;
import java.io.StringWriter;

// Fragment class for displaying the Preferences [Settings] screen

@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	// Preference related variables
	private static String[] preferenceKeys = {"redial_setting", "control_mode", "lang", "minutes", "seconds",
			"alert seconds"};
	SharedPreferences prefs; // Reference to Preferences file
	SharedPreferences.Editor prefsEditor; // Reference to Preferences editor
	private MainActivity mainActivity; // Reference to MainActivity to avoid
										// toasts when dialog returns from
										// ManageContacts activity.
	// Fields for Analytics exception reporting
	String exceptionCategory = "Exceptions";
	String manufacturer = android.os.Build.MANUFACTURER;
	String deviceModel = android.os.Build.MODEL + " SDK: " + android.os.Build.VERSION.SDK_INT;
	String appVersion = "5.3";
	/**
	 * Field initializers run at construction, giving e.g. "maker : model SDK: 23 Ver: 5.3".
	 */
	String deviceInfo = manufacturer + " : " + deviceModel + " Ver: " + appVersion;
	private Tracker analytics; // Reference to Analytics tracker for this screen.

	// Receive the section number as an argument
	public static SettingsFragment newInstance(int sectionNumber) {
		// Section number is stored in the arguments so it survives the fragment being recreated by
		// the system.
		SettingsFragment fragment = new SettingsFragment();
		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findPreference call, or those lookups find nothing.
		addPreferencesFromResource(R.xml.pref_notification);
		// One editor is created here and reused for every later write in this fragment.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefsEditor = prefs.edit();
		// Keep a reference to MainActivity to avoid toasts when dialog returns
		// from ManageContacts activity.
		mainActivity = (MainActivity) getActivity();
		// Obtain Analytics tracker to use for exception reporting
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		analytics = application.getDefaultTracker();

		// A key missing from the XML makes findPreference return null; the resulting exception is
		// caught and reported rather than crashing the screen.
		try {

			// If one of these contact settings screens selected, set flag that
			// one was selected. Needed to avoid toasts when MainActivity
			// gains focus from another activity.
			findPreference("menuSectionContact").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// The flag is set only while the focus tracker is running and only once, so
					// MainActivity can skip its toasts when it regains focus.
					if (mainActivity.contactsOpened == false && mainActivity.focusTracker.isTracking()) {
						mainActivity.contactsOpened = true;
					}
					getActivity().startActivity(new Intent(getActivity(), ManageContacts.class).putExtra("contactType", "included"));
					return true;
				}
			});
			findPreference("menuSectionExContact").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					if (mainActivity.contactsOpened == false && mainActivity.focusTracker.isTracking()) {
						mainActivity.contactsOpened = true;
					}
					getActivity().startActivity(new Intent(getActivity(), ManageContacts.class).putExtra("contactType", "excluded"));
					return true;
				}
			});
		} catch (Exception ex) {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			// The category, device info and full stack trace text are passed to the tracker.
			analytics.a(new HitBuilders.a_2().a(exceptionCategory).b(deviceInfo).c(exceptionAsString).a());
		}

	}

	// Set the summary for each option. For alert setting, adds time value range.
	private void updatePreferenceSummaries() {
		Preference pref;
		EditTextPreference editTextPref;
		ListPreference listPref;
		for (int i = 0; i < preferenceKeys.length; i++) {
			pref = findPreference(preferenceKeys[i]);
			switch (i) {
			case 0:
			case 1:
			case 2:
				listPref = (ListPreference) pref;
				listPref.setSummary(listPref.getEntry());
				break;
			case 3:
			case 4:
			case 5:
				editTextPref = (EditTextPreference) pref;
				// A null text is left alone with no summary; only a blank text is replaced.
				if (editTextPref.getText() != null) {
					// If blank, set to '0'
					if (editTextPref.getText().equalsIgnoreCase("")) {
						// setText persists "0", so an empty value is stored as "0", not left
						// blank.
						editTextPref.setText("0");
					}
					editTextPref.setSummary(editTextPref.getText());
				}
				break;
			}
		}
	}

	@Override
	public void onResume() {
		// Summaries are refreshed before the listener is registered, so the setText("0") calls
		// there do not call back into onSharedPreferenceChanged.
		super.onResume();
		// Create the option correct summaries
		updatePreferenceSummaries();
		// Set for Preferences Listener
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// Set Analytics screen name for analytics
		analytics.a("Prefs");
		analytics.a(new HitBuilders.d().a());

	}

	// Alway unregister listeners
	public void onPause() {
		// Unregistering here pairs with the registration in onResume, so no callbacks arrive while
		// paused.
		super.onPause();
		// Unregister Preferences Listener
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	// Listener for any changes to Preferences. Sets the Preference summary text
	// and if redial setting is none, saves the value to that code can set
	// autodial to false.
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A key with no preference on this screen gives null, which matches neither branch and is
		// ignored.
		Preference pref = findPreference(key);
		if (pref instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) pref;
			if (editTextPref.getText() != null) {
				// If blank, set to '0'
				if (editTextPref.getText().equalsIgnoreCase("")) {
					// This write fires the listener again for the same key; the second pass sees
					// "0" and stops.
					editTextPref.setText("0");
				}
				editTextPref.setSummary(editTextPref.getText());
			}
		} else if (pref instanceof ListPreference) {
			if (key.equals("redial_setting")) {
				ListPreference listPref = (ListPreference) pref;
				listPref.setSummary(listPref.getEntry());
				// If redial setting is none, set variable so that the app's
				// setting for autodial is also off. Since autodial setting is
				// in main screen, it needs to be off if none.
				if (listPref.getValue().equals("none")) {
					// Every value other than "none" turns AutoDial on.
					prefsEditor.putBoolean("AutoDial", false);
				} else {
					prefsEditor.putBoolean("AutoDial", true);
				}
				// Apply change
				prefsEditor.apply();
				// The summary is already set above, so the general list handling below is skipped.
				return;
			}
			ListPreference listPref = (ListPreference) pref;
			listPref.setSummary(listPref.getEntry());
		}
	}

}
