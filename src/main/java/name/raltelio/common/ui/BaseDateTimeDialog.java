package name.raltelio.common.ui;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

import name.raltelio.common.BaseApp;

/**
 * Lets the user pick a date-time and returns the value in the result intent.
 * <p>
 * Override {@link #getCalendar()} to change starting, current date-time.
 */
@Deprecated
@SuppressWarnings("deprecation")
public class BaseDateTimeDialog extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener, View.OnClickListener {

    /**
     * Static but assigned in the constructor, so it holds the simple name of the most recently
     * constructed instance's class.
     */
    private static String TAG;
    private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;

    /**
     * Date-time preference key
     */
    public static final String KEY_DATE_TIME = "name.raltelio.common.date_time_value";
    private static final String KEY_CURRENT_TIME = "use_current";

    private static final int DIALOG_DATEPICKER = 0;
    private static final int DIALOG_TIMEPICKER = 1;

    /**
     * Checkbox to use the current date-time
     */
    private CheckBoxPreference mCurrentPref;

    /**
     * Date picker launch button
     */
    private Preference mDatePref;
    /**
     * Time picker launch button
     */
    private Preference mTimePref;

    /**
     * Overrides the default starting and current date-time, saved across activity lifecycle
     */
    private long overrideDateTime;

    /**
     * Date-time format flags (may differ between handsets and tablets)
     */
    private int dateFormatFlags;

    /**
     * Initializes the TAG value
     */
    public BaseDateTimeDialog() {
        TAG = getClass().getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preference_based_dialog);
        addPreferencesFromResource(R.xml.date_time_prefs);

        // The value is taken from saved state first, then the launching intent's extras, then
        // defaults to 0. A caller can preset a date-time by passing KEY_DATE_TIME.
        Bundle state = savedInstanceState;
        if (state == null)
            state = getIntent().getExtras();
        if (state == null)
            state = new Bundle();
        // Restore the previously-selected calendar
        overrideDateTime = state.getLong(KEY_DATE_TIME, 0);

        final View btn = findViewById(R.id.positive_button);
        btn.setOnClickListener(this);
        findViewById(R.id.negative_button).setOnClickListener(this);

        // 0 is the sentinel for "use current time", so an override of exactly epoch 0 cannot be
        // kept.
        final boolean currentTimeEnabled = overrideDateTime == 0;
        mCurrentPref = (CheckBoxPreference) findPreference(KEY_CURRENT_TIME);
        mCurrentPref.setChecked(currentTimeEnabled);
        mTimePref = findPreference("time");
        mDatePref = findPreference("date");
        mTimePref.setEnabled(!currentTimeEnabled);
        // The pickers stay disabled while the current-time checkbox is checked.
        mDatePref.setEnabled(currentTimeEnabled ? false : true);

        // Always shows date and year; the weekday is added only on large screens running Honeycomb
        // or later.
        dateFormatFlags = DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR
                // on large screens
                | (getResources().getBoolean(R.bool.is_large)
                && BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.HONEYCOMB
                ? DateUtils.FORMAT_SHOW_WEEKDAY : 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The checkbox writes to shared preferences. This listener, paired with the removal in
        // onPause, re-enables the pickers when it changes.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Register for time and time zone change broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // TIME_TICK reaches only receivers registered at runtime. Registration here must stay
        // paired with the unregister in onPause.
        registerReceiver(mIntentReceiver, filter, null, null);

        updateTimeAndDateDisplay();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mIntentReceiver);
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Updates the date and refreshes the display
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        final Calendar calendar = getCalendar();
        // Keeps the hour and minute from getCalendar. month is zero-based, as the picker delivers
        // it.
        calendar.set(year, month, day);
        overrideDateTime = calendar.getTimeInMillis();
        updateTimeAndDateDisplay();
    }

    /**
     * Updates the time and refreshes the display
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        final Calendar calendar = getCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        overrideDateTime = calendar.getTimeInMillis();
        updateTimeAndDateDisplay();
    }

    /**
     * Enables the editable fields if the current date-time isn't used
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(KEY_CURRENT_TIME)) {
            // Defaults to true when the key is absent, which keeps the pickers disabled.
            boolean autoEnabled = sharedPreferences.getBoolean(key, true);
            mTimePref.setEnabled(autoEnabled ? false : true);
            mDatePref.setEnabled(autoEnabled ? false : true);
        }
    }

    /**
     * Creates the date and time picker dialogs
     */
    @SuppressWarnings("ResourceType")
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            case DIALOG_DATEPICKER: {
                final Calendar calendar = getCalendar();
                d = new DatePickerDialog(this, this, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // getDatePicker, and with it the date range, exists only from Honeycomb onward;
                // older pickers are unbounded.
                if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.HONEYCOMB) {
                    final DatePickerDialog datePicker = (DatePickerDialog) d;
                    datePicker.getDatePicker().setMinDate(getMinDate());
                    datePicker.getDatePicker().setMaxDate(getMaxDate());
                }
                break;
            }
            case DIALOG_TIMEPICKER: {
                final Calendar calendar = getCalendar();
                d = new TimePickerDialog(this, this, calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));
                break;
            }
            default:
                d = null;
                break;
        }
        return d;
    }

    /**
     * Override for a different minimum date-time
     *
     * @return The minimum accepted date-time
     */
    protected long getMinDate() {
        final Calendar t = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is local midnight. Month 0 is January.
        t.clear();
        t.set(1970, 0, 1);
        return t.getTimeInMillis();
    }

    /**
     * Override for a different maximum date-time
     *
     * @return The maximum accepted date-time
     */
    protected long getMaxDate() {
        final Calendar t = Calendar.getInstance();
        t.clear();
        // Month 11 is December. Being midnight, later times on that day fall above the maximum.
        t.set(2037, 11, 31);
        return t.getTimeInMillis();
    }

    /**
     * Updates the date and time pickers before showing a dialog
     */
    @Override
    public void onPrepareDialog(int id, Dialog d) {
        // A dialog built by onCreateDialog is reused across showDialog calls, so the pickers are
        // reset to the current value each time.
        switch (id) {
            case DIALOG_DATEPICKER: {
                final DatePickerDialog datePicker = (DatePickerDialog) d;

                final Calendar calendar = getCalendar();
                datePicker.updateDate(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                break;
            }
            case DIALOG_TIMEPICKER: {
                final TimePickerDialog timePicker = (TimePickerDialog) d;

                final Calendar calendar = getCalendar();
                timePicker.updateTime(calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handle Preference edit command, except Up
     * <p>
     * Launches date and time picker dialogs
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == mCurrentPref) {
            updateTimeAndDateDisplay();
        } else if (preference == mDatePref) {
            showDialog(DIALOG_DATEPICKER);
        } else if (preference == mTimePref) {
            showDialog(DIALOG_TIMEPICKER);
        }

        // Still defers to the superclass for every preference.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes 0 while the current time is used, matching the sentinel read in onCreate.
        outState.putLong(KEY_DATE_TIME, getCurrent() ? 0 : getCalendar().getTimeInMillis());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.positive_button) {
            // Save the date-time value
            final Bundle extras = new Bundle();
            // Reuses the save path so the result carries KEY_DATE_TIME (0 means "current time"),
            // plus whatever the superclass saves.
            onSaveInstanceState(extras);
            setResult(RESULT_OK, new Intent().putExtras(extras));
            finish();
        } else if (view.getId() == R.id.negative_button) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * PROTECTED: Signal to use the current date-time if enabled, or the default
     *
     * @return True if the current date-time; otherwise, use alternate date-time (default)
     */
    protected boolean getCurrent() {
        return mCurrentPref.isChecked();
    }

    /**
     * PROTECTED: if the current date-time is selected, gets the date-time from the clock;
     * otherwise, gets the edited or default date-time
     *
     * @return the current or selected date-time
     */
    protected Calendar getCalendar() {
        final Calendar result = Calendar.getInstance();
        // An override of 0 also falls back to the clock.
        if (getCurrent() || overrideDateTime == 0) {
            result.setTimeInMillis(System.currentTimeMillis());
        } else {
            result.setTimeInMillis(overrideDateTime);
        }

        return result;
    }

    /**
     * Updates the summary values for the date and time fields.
     */
    public void updateTimeAndDateDisplay() {
        final Calendar now = getCalendar();

        mTimePref.setSummary(DateFormat.getTimeFormat(this).format(now.getTime()));
        mDatePref.setSummary(DateUtils.formatDateTime(this, now.getTimeInMillis(), dateFormatFlags));
    }

    /**
     * Listens for time changes while dialog is visible.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes only while following the clock; a fixed override does not change on a
            // tick.
            if (getCurrent())
                updateTimeAndDateDisplay();
        }
    };
}
