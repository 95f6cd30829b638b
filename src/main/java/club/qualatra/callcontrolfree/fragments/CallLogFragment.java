/*
 * Shows call statistics per SIM for a chosen date range on a preference screen. The date pickers
 * set fromMillis and toMillis. The button starts LoadCallLogTask, which queries the system call
 * log through a CursorLoader, adds up seconds and counts of incoming and outgoing calls into the
 * int fields, and then writes them out as preference summaries. On dual-SIM devices the call-log
 * column that names the SIM is detected once and stored in shared preferences. READ_PHONE_STATE
 * and, on API 23 and up, READ_CALL_LOG are requested at runtime. Exceptions are passed with a
 * stack trace and device info to the analytics tracker.
 */
package club.qualatra.callcontrolfree.fragments;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.CursorLoader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import club.qualatra.callcontrolfree.Activities.MainActivity;
import club.qualatra.callcontrolfree.AnalyticsApplication;
import club.qualatra.callcontrolfree.R;
import club.qualatra.callcontrolfree.util.ActivityHelper;
import club.qualatra.callcontrolfree.util.PhoneInfoHelper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CallLogFragment extends PreferenceFragment {
    View progressBar;
    CursorLoader callLogLoader;
    Cursor callLogCursor;
    Button getItButton;
    /**
     * Stays false until READ_PHONE_STATE is granted and PhoneInfoHelper reports two SIMs. While it
     * is false, every call counts under SIM1.
     */
    boolean simSupported;
    String todayText;
    /**
     * Holds the "now" captured in onCreate. When toMillis still equals it, the load drops the
     * upper date bound.
     */
    long defaultEndMillis;
    /**
     * Start of the range, in epoch milliseconds, at local midnight of the chosen day.
     */
    long fromMillis;
    long toMillis;
    LinearLayout root;
    TextView messageText;
    ListView logList;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Preference sim1InCall;
    Preference sim1OutCall;
    Preference sim1InCnt;
    Preference sim1OutCnt;
    Preference sim2InCall;
    Preference sim2OutCall;
    Preference sim2InCnt;
    Preference sim2OutCnt;
    Preference fromDatePref;
    Preference toDatePref;
    Calendar calendar;
    String errorMessage = "";
    /**
     * "" means not yet detected and "ND" means no SIM column was found. Any other value is the
     * call log column that holds the SIM. It is persisted under "sim_column" by the first load
     * that finds calls, so detection runs only until then.
     */
    String simColumn = "";
    /**
     * These hold the totals in seconds and the call counts for each SIM and direction. loadCallLog
     * writes them off the UI thread, and updateSummaries reads them afterwards.
     */
    int sim1InSLog;
    int sim1OutSLog;
    int sim1InCntLog;
    int sim1OutCntLog;
    int sim2InCntLog;
    int sim2OutCntLog;
    int sim2InSLog;
    int sim2OutSLog;
    private Tracker mTracker;
    private String appPrefix = "club";
    String category = "Exceptions";
    String brand = Build.MANUFACTURER;
    String model = Build.MODEL + " SDK: " + android.os.Build.VERSION.SDK_INT;
    String version = "5.3";
    /**
     * The format is "<manufacturer> : <model> SDK: <api level> Ver: 5.3", and it is sent with each
     * reported exception.
     */
    String info = brand + " : " + model + " Ver: " + version;
    private MainActivity mainActivity;


    public static CallLogFragment newInstance() {
        CallLogFragment fragment = new CallLogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public CallLogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.init(getActivity(), false);
        // The host must be MainActivity, because the button handler reads its enabled and
        // interstitialAd fields.
        mainActivity = (MainActivity) getActivity();
        // If any setup step throws, the error is reported, and every field assigned after that
        // step stays unset.
        try {
            AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
            mTracker = application.getDefaultTracker();
            //load prefs layout
            addPreferencesFromResource(R.xml.pref_stats);
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            editor = prefs.edit();
            // A value stored by an earlier detection skips detection on every later load.
            simColumn = prefs.getString("sim_column", "");

            if (ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                simSupported = PhoneInfoHelper.getInstance(getActivity()).isDualSim();
            } else {
                // Request code 225 is handled in onRequestPermissionsResult, which sets
                // simSupported if access is granted.
                requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, 225);
            }
            sim1InCall = findPreference("tSim1inDu");
            sim1OutCall = findPreference("tSim1outDu");
            sim1InCnt = findPreference("tSim1inCnt");
            sim1OutCnt = findPreference("tSim1outCnt");
            sim2InCall = findPreference("tSim2inDu");
            sim2OutCall = findPreference("tSim2outDu");
            sim2InCnt = findPreference("tSim2inCnt");
            sim2OutCnt = findPreference("tSim2outCnt");
            fromDatePref = findPreference("pickFromDate");
            toDatePref = findPreference("pickToDate");
            fromDatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    fromDatePickerDialog.show();
                    return true;
                }
            });
            toDatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    toDatePickerDialog.show();
                    return true;
                }
            });
            calendar = Calendar.getInstance();
            //date format for the date pickers
            dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            // This text is the summary of both pickers, and it is restored when an end date before
            // the start is chosen.
            todayText = dateFormat.format(calendar.getTime());
            Date d = new Date();
            calendar.setTimeInMillis(0);
            calendar.setTime(d);
            //current time in millis for the end time
            toMillis = calendar.getTimeInMillis();
            // Picking an end date replaces toMillis, and after that the load uses an inclusive
            // range.
            defaultEndMillis = toMillis;
            //set millis to zero for start time
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // For example, opening the screen at 14:30 gives today 00:00:00.000 local time as the
            // default start.
            fromMillis = calendar.getTimeInMillis();
            fromDatePref.setSummary(todayText);
            toDatePref.setSummary(todayText);
            Calendar cal = Calendar.getInstance();
            int dateYear = cal.get(Calendar.YEAR);
            int dateMonth = cal.get(Calendar.MONTH);
            int dateDay = cal.get(Calendar.DATE);
            // Both dialogs open on today's date. Calendar.MONTH is zero-based, which matches the
            // month argument DatePickerDialog expects.
            if (usesSamsungDialogTheme()) {
                fromDatePickerDialog = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog,
                        fromDatePickerListener, dateYear, dateMonth, dateDay);
                toDatePickerDialog = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog,
                        toDatePickerListener, dateYear, dateMonth, dateDay);
            } else {
                fromDatePickerDialog = new DatePickerDialog(getActivity(), fromDatePickerListener,
                        dateYear, dateMonth, dateDay);
                toDatePickerDialog = new DatePickerDialog(getActivity(), toDatePickerListener,
                        dateYear, dateMonth, dateDay);
            }
        } catch (Exception error) {
            // The full stack trace is turned into a string so it can be sent together with
            // category and info.
            StringWriter sw = new StringWriter();
            error.printStackTrace(new PrintWriter(sw));
            String stackTrace = sw.toString();
            mTracker.a(new HitBuilders.a_2().a(category).b(info).c(stackTrace).a());
        }
    }



    private DatePickerDialog fromDatePickerDialog;
    private SimpleDateFormat dateFormat;
    private DatePickerDialog toDatePickerDialog;

    /**
     * Both listeners are field initializers, so they already exist when onCreate passes them to
     * the dialogs.
     */
    private DatePickerDialog.OnDateSetListener fromDatePickerListener = new DatePickerDialog.OnDateSetListener() {
        //date picker for start date
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // store the values selected into a Calendar instance
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(0);
            // This yields the start of the picked day, so picking 5 March gives 5 March
            // 00:00:00.000 local time. No check against the end date is made here.
            cal.set(year, monthOfYear, dayOfMonth);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            fromDatePref.setSummary(dateFormat.format(cal.getTime()));
            fromMillis = cal.getTimeInMillis();
        }
    };

    private DatePickerDialog.OnDateSetListener toDatePickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

            Calendar cal = Calendar.getInstance();
            // The end bound is set to the last millisecond of the picked day, so calls later that
            // day are included.
            cal.set(year, monthOfYear, dayOfMonth);
            toDatePref.setSummary(dateFormat.format(cal.getTime()));
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            toMillis = cal.getTimeInMillis();
            // For example, a start of 10 March and an end picked as 9 March give 9 March
            // 23:59:59.999, which is below the start. The end then goes back to the default "now"
            // and today's label.
            if (toMillis < fromMillis) {
                Toast.makeText(getActivity(), R.string.end_time_less_start, Toast.LENGTH_LONG).show();
                toMillis = defaultEndMillis;
                toDatePref.setSummary(todayText);
            }
        }
    };

    /**
     * Whether the device is a Samsung running API 21 or 22; the date pickers then use the
     * Holo light dialog theme.
     */
    private static boolean usesSamsungDialogTheme() {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung")
                && isSdkInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Both bounds are inclusive, so (21, 22) matches API 21 and API 22.
     */
    private static boolean isSdkInRange(int minSdk, int maxSdk) {
        return Build.VERSION.SDK_INT >= minSdk && Build.VERSION.SDK_INT <= maxSdk;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 225 comes from the READ_PHONE_STATE request in onCreate, and code 0 comes from
        // requestCallLogPermission.
        switch (requestCode) {
            case 225: {
                // grantResults is empty when the request is cancelled, so the length check comes
                // before the index.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    simSupported = PhoneInfoHelper.getInstance(getActivity()).isDualSim();

                }
                // This case returns before the super call at the end, and the call-log case
                // reaches it.
                return;
            }

            case 0: {
                if (grantResults.length == 1 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The cursor is only stored here and no totals are computed. The next tap on
                    // the button closes it, reloads, and counts.
                    callLogCursor = callLogLoader.loadInBackground();

                }
            }

        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = (LinearLayout) inflater.inflate(
                R.layout.logs_fragment, container, false);
        getItButton = (Button) root.findViewById(R.id.getit);
        progressBar = root.findViewById(R.id.progressBar);
        // The progress bar is shown only while LoadCallLogTask runs.
        progressBar.setVisibility(View.GONE);
        messageText = (TextView) root.findViewById(R.id.txtMsg);
        messageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageText.setVisibility(View.GONE);
            }
        });

        // The URI is fixed here, and loadCallLog sets the selection again before each query.
        callLogLoader = new CursorLoader(getActivity());
        callLogLoader.setUri(CallLog.Calls.CONTENT_URI);
        logList = (ListView) root.findViewById(android.R.id.list);
        getItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mainActivity.enabled)
                    if (mainActivity.interstitialAd.a()) {
                        mainActivity.enabled = true;
                    }
                // An AsyncTask can run only once, so each tap creates a new task.
                new LoadCallLogTask().execute();
            }
        });
        return root;
    }

    /**
     * The String result is always null, because the totals are passed back through fields, not
     * through the return value.
     */
    private class LoadCallLogTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return runLoad(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onLoadDone(result);
        }

        @Override
        protected void onPreExecute() {
            // change layout
            progressBar.setVisibility(View.VISIBLE);
            // The list and the button are hidden until the load ends, and that keeps a second load
            // from starting meanwhile.
            setContentHidden(true);
        }

        protected String runLoad(String... stuff) {
            // analyze call log
            loadCallLog();
            return null;
        }

        protected void onLoadDone(String result) {
            progressBar.setVisibility(View.GONE);
            setContentHidden(false);
            // This runs on the UI thread after loadCallLog has finished, so the summaries show the
            // final totals.
            updateSummaries();

        }

    }

    private void updateSummaries() {
        sim1InCall.setSummary(formatDuration(sim1InSLog));
        sim1InCnt.setSummary(String.valueOf(sim1InCntLog));
        sim1OutCall.setSummary(formatDuration(sim1OutSLog));
        sim1OutCnt.setSummary(String.valueOf(sim1OutCntLog));
        sim2InCall.setSummary(formatDuration(sim2InSLog));
        sim2InCnt.setSummary(String.valueOf(sim2InCntLog));
        sim2OutCall.setSummary(formatDuration(sim2OutSLog));
        sim2OutCnt.setSummary(String.valueOf(sim2OutCntLog));
    }

    /**
     * Hours are not padded or capped, so 3725 seconds gives "1:02:05" and 90000 gives "25:00:00".
     */
    private String formatDuration(int totalSeconds) {
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
    }

    // use this to hide content when loading
    private void setContentHidden(boolean flag) {
        if (flag) {
            logList.setVisibility(View.GONE);

            getItButton.setVisibility(View.GONE);

        } else {
            logList.setVisibility(View.VISIBLE);

            getItButton.setVisibility(View.VISIBLE);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean requestCallLogPermission() {
        boolean permissionRequested = false;
        // Below API 23 the permission is granted at install, so this returns false and loading
        // goes ahead.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(android.Manifest.permission.READ_CALL_LOG)
                    != PackageManager.PERMISSION_GRANTED) {
                // permission has not yet been granted
                String[] permissionRequest = {android.Manifest.permission.READ_CALL_LOG};
                requestPermissions(permissionRequest, 0);
                // True means the caller skips loading on this pass, and any older cursor, possibly
                // null, is used as it is.
                permissionRequested = true;
            }
        }
        return permissionRequested;
    }

    // sums call durations and counts per SIM for the selected date range
    private void loadCallLog() {
        // reset values
        sim1InSLog = 0;
        // Together with the line above, all eight totals are zeroed, so each load starts from
        // nothing instead of adding to the previous result.
        sim1OutSLog = 0;
        sim1InCntLog = 0;
        sim1OutCntLog = 0;
        sim2InCntLog = 0;
        sim2OutCntLog = 0;
        sim2InSLog = 0;
        sim2OutSLog = 0;
        try {
            // With no end date picked, only the lower bound applies, so calls made after the
            // screen opened are still counted.
            if (toMillis == defaultEndMillis) {
                callLogLoader.setSelection(CallLog.Calls.DATE + " >=?");
                callLogLoader.setSelectionArgs(new String[]{String.valueOf(fromMillis)});
            } else {
                // SQL BETWEEN includes both bounds, which together cover the start day's midnight
                // through the end day's last millisecond.
                callLogLoader.setSelection(CallLog.Calls.DATE + " between ? and ?");
                callLogLoader.setSelectionArgs(new String[]{String.valueOf(fromMillis), String.valueOf(toMillis)});
            }
            if (callLogLoader != null) {
                if (!requestCallLogPermission()) {
                    // A cursor loaded when the permission was granted is closed before it is
                    // replaced.
                    if (callLogCursor != null) {
                        callLogCursor.close();
                    }
                    callLogCursor = callLogLoader.loadInBackground();
                }
                // Detection runs only on a dual-SIM device with no stored column; a result from a
                // log with calls is persisted.
                if (simSupported && simColumn.equals("")
                        && callLogCursor != null) {
                    // detectSimColumn also assigns simColumn itself and leaves the cursor before
                    // its first row, so the loop below reads from the start.
                    simColumn = detectSimColumn(callLogCursor);
                }
                if (callLogCursor != null) {
                    try {
                        while (callLogCursor.moveToNext()) {
                            // TYPE is read as a string and parsed, and a value that cannot be
                            // parsed throws into the catch below.
                            int direction = Integer
                                    .parseInt(callLogCursor.getString(callLogCursor
                                            .getColumnIndex(CallLog.Calls.TYPE)));
                            // Seconds are added as a float and then truncated to int on each
                            // addition.
                            float secs = callLogCursor.getFloat(callLogCursor.getColumnIndex(CallLog.Calls.DURATION));
                            // Calls with zero duration are skipped on both paths, and so are
                            // directions other than incoming or outgoing.
                            if (simSupported && secs > 0 && !simColumn.equals("ND")) {
                                if (simColumn != null) {
                                    int simID = callLogCursor.getInt(callLogCursor
                                            .getColumnIndex(simColumn));
                                    if (direction == CallLog.Calls.INCOMING_TYPE) {
                                        // With subscription_id, the value 1 counts as SIM1 and any
                                        // other value as SIM2. A row with subscription_id 2
                                        // therefore goes to SIM2.
                                        if (simColumn.equals("subscription_id")) {
                                            if (simID == 1) {
                                                sim1InSLog = (int) (sim1InSLog + secs);
                                                sim1InCntLog = sim1InCntLog + 1;
                                            } else {
                                                sim2InSLog = (int) (sim2InSLog + secs);
                                                sim2InCntLog = sim2InCntLog + 1;
                                            }
                                        } else {
                                            // The other detected columns are treated as
                                            // zero-based, so simid 0 goes to SIM1 and 1 goes to
                                            // SIM2.
                                            if (simID == 0) {
                                                sim1InSLog = (int) (sim1InSLog + secs);
                                                sim1InCntLog = sim1InCntLog + 1;
                                            } else {
                                                sim2InSLog = (int) (sim2InSLog + secs);
                                                sim2InCntLog = sim2InCntLog + 1;
                                            }
                                        }
                                    } else if (direction == CallLog.Calls.OUTGOING_TYPE) {
                                        if (simColumn.equals("subscription_id")) {
                                            if (simID == 1) {
                                                sim1OutSLog = (int) (sim1OutSLog + secs);
                                                sim1OutCntLog = sim1OutCntLog + 1;
                                            } else {
                                                sim2OutSLog = (int) (sim2OutSLog + secs);
                                                sim2OutCntLog = sim2OutCntLog + 1;
                                            }
                                        } else {
                                            if (simID == 0) {
                                                sim1OutSLog = (int) (sim1OutSLog + secs);
                                                sim1OutCntLog = sim1OutCntLog + 1;
                                            } else {
                                                sim2OutSLog = (int) (sim2OutSLog + secs);
                                                sim2OutCntLog = sim2OutCntLog + 1;
                                            }
                                        }
                                    }
                                }
                            } else if (secs > 0) {
                                // On single-SIM devices, or when no SIM column was found ("ND"),
                                // every call goes to the SIM1 totals.
                                if (direction == CallLog.Calls.INCOMING_TYPE) {
                                    sim1InSLog = (int) (sim1InSLog + secs);
                                    sim1InCntLog = sim1InCntLog + 1;
                                } else if (direction == CallLog.Calls.OUTGOING_TYPE) {
                                    sim1OutSLog = (int) (sim1OutSLog + secs);
                                    sim1OutCntLog = sim1OutCntLog + 1;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Totals from rows read before the failure are kept, and the cursor is
                        // still closed below.
                        errorMessage = getString(R.string.empty_log);
                        e.printStackTrace();
                    }
                    callLogCursor.close();
                }
            } else {
                Toast.makeText(getActivity(), "Call log is empty!", Toast.LENGTH_LONG).show();
            }
        } catch (Exception error) {
            StringWriter sw = new StringWriter();
            error.printStackTrace(new PrintWriter(sw));
            String stackTrace = sw.toString();
            mTracker.a(new HitBuilders.a_2().a(category).b(info).c(stackTrace).a());
        }
    }

    /**
     * Checks column names in cursor order, and the first known SIM column wins. It is saved under
     * "sim_column" and the cursor is moved back before the first row.
     */
    private String detectSimColumn(Cursor callsData) {
        // then this is most likely a multi-SIM Android device
        String columnName;
        String errMsg = "";
        int colCnt = callsData.getColumnCount();
        // Diagnostic values are taken from the last row. moveToLast is false for an empty cursor,
        // which leads to the empty-log branch.
        if (callsData.moveToLast()) {
            //collect all column names and values except numbers and names
            errMsg = "Columns| ";
            for (int i = 0; i < colCnt; i++) {
                columnName = callsData.getColumnName(i);
                // Columns that contain "number", or are named exactly "name", are left out, so
                // their values are not put in the message.
                if (!columnName.contains("number") && !columnName.equals("name")) {
                    errMsg = errMsg + columnName + ": " + callsData.getString(i) + " | ";
                }
            }
            //detection
            for (int i = 0; i < colCnt; i++) {
                columnName = callsData.getColumnName(i);
                // Columns are checked in the cursor's column order, so whichever known name
                // appears first wins, whatever the order of the cases.
                switch (columnName) {
                    case "subscription":
                        simColumn = "subscription";
                        editor.putString("sim_column", simColumn);
                        editor.apply();
                        //move back before the first row
                        callLogCursor.moveToPosition(-1);
                        return simColumn;
                    case "simid":
                        simColumn = "simid";
                        editor.putString("sim_column", simColumn);
                        editor.apply();
                        //move back before the first row
                        callLogCursor.moveToPosition(-1);
                        return simColumn;
                    case "sim_id":
                        simColumn = "sim_id";
                        editor.putString("sim_column", simColumn);
                        editor.apply();
                        //move back before the first row
                        callLogCursor.moveToPosition(-1);
                        return simColumn;
                    case "subscription_id":
                        simColumn = "subscription_id";
                        editor.putString("sim_column", simColumn);
                        editor.apply();
                        //move back before the first row
                        callLogCursor.moveToPosition(-1);
                        // Of the four matches, only subscription_id also sends the collected
                        // column message.
                        mTracker.a(new HitBuilders.a_2().a(brand).b(model).c(errMsg).a());
                        return simColumn;
                }
            }
            // No known SIM column exists, so the column list is sent before "ND" is stored.
            mTracker.a(new HitBuilders.a_2().a(brand).b(model).c(errMsg).a());
        } else {
            // An empty log stores nothing, so detection runs again on the next load.
            errorMessage = getString(R.string.empty_log);
            return simColumn;
        }
        // Once "ND" is stored, later loads never detect again and count every call under SIM1.
        simColumn = "ND";
        editor.putString("sim_column", simColumn);
        editor.apply();
        //move back before the first row
        callLogCursor.moveToPosition(-1);
        return simColumn;
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.a("Logs");
        mTracker.a(new HitBuilders.d().a());
    }
}
