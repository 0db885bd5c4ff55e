/*
 * Edits one coordinate, either latitude or longitude depending on axis, as a float persisted in
 * string form. The dialog edits only the magnitude. The sign comes from the stored value and is
 * flipped by tapping the N | S or E | W label that onBindView places in the widget frame.
 * callChangeListener caps the typed number, applies the stored sign and persists the result
 * itself, while getPersistedFloat and persistFloat read and write the string form so both paths
 * agree.
 */
package name.raltelio.common.preference;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;
import name.raltelio.common.spacetime.Geo;
import name.raltelio.common.ui.R;

public class CoordinatePreference extends EditTextPreference {
    /**
     * Static, so every instance overwrites it in its constructor with its runtime simple class
     * name.
     */
    static String TAG;
    private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;
    private Resources resources;
    /**
     * 0: represents latitude
     * 1: represents longitude
     */
    public int axis;

    public static final String COORD_FORMAT = "%1." + Geo.DECIMAL_PLACES
            + "f";

    public CoordinatePreference(Context context) {
        super(context);
        TAG = getClass().getSimpleName();
        resources = getContext().getResources();
        init(null);
    }

    public CoordinatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TAG = getClass().getSimpleName();
        resources = getContext().getResources();
        init(attrs);
    }

    public CoordinatePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TAG = getClass().getSimpleName();
        resources = getContext().getResources();
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // No signed-number flag is set, so the keyboard offers no minus sign; the sign is chosen
        // with the hemisphere label instead.
        getEditText().setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        setDialogMessage(R.string.decimal_degrees);

        // only run this part if we're being inflated from XML
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(
                    attrs, R.styleable.coordinate_preference, 0, 0);
            // The XML axis attribute defaults to 0, meaning latitude; the code-only constructor
            // leaves the public field at 0 unless a caller sets it.
            axis = a.getInteger(R.styleable.coordinate_preference_axis, 0); // north
            a.recycle();
        }
    }

    @Override
    public void showDialog(Bundle state) {
        super.showDialog(state);
    }

    /**
     * Show N/S or E/W buttons to set the sign
     */
    @Override
    protected void onBindView(final View view) {
        if (DOLOG.value)
            Log.v(TAG, "onBindView");
        super.onBindView(view);

        // NaN as the default separates a value that was never stored, whose summary is hidden,
        // from a stored zero.
        float coord = getPersistedFloat(Float.NaN);
        TextView preferenceSummary = (TextView) view.findViewById(android.R.id.summary);
        boolean initialized = false;

        // setSummary isn't called when the value changes, so we do it here
        if (Float.isNaN(coord)) {
            preferenceSummary.setVisibility(View.GONE);
        } else { // reformat as an absolute value
            // Only the magnitude, rounded with Utility.roundTo at 0.01, is shown; the sign appears
            // as the highlighted hemisphere.
            Float numericValue = (float) Utility.roundTo(Math.abs(coord), 0.01);
            preferenceSummary.setText(numericValue.toString());
            preferenceSummary.setVisibility(View.VISIBLE);

            // Highlighting is applied only to a stored value on an enabled preference; otherwise
            // the whole label gets the inactive color.
            initialized = isEnabled();
        }

        final TextView hemisphere = new TextView(getContext());
        hemisphere.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        hemisphere.setPadding(0, 0, 0,
                resources.getDimensionPixelSize(R.dimen.coordinate_widget_bottom_margin));

        final SpannableStringBuilder hemis = new SpannableStringBuilder();
        if (axis == 0)
            hemis.append(resources.getString(R.string.north));
        else
            hemis.append(resources.getString(R.string.east));
        if (initialized) {
            // With coord 0 both halves are styled inactive, because the first half needs coord > 0
            // and the second needs coord < 0; with -12.5 only the second half is active.
            hemis.setSpan(new TextAppearanceSpan(getContext(), coord > 0 ? R.style.hemisphere_active
                    : R.style.hemisphere_inactive), 0, hemis.length(), 0);
        }
        hemis.append(" | ");
        int start = hemis.length();
        if (axis == 0)
            hemis.append(resources.getString(R.string.south));
        else
            hemis.append(resources.getString(R.string.west));
        if (initialized) {
            hemis.setSpan(new TextAppearanceSpan(getContext(), coord >= 0 ? R.style.hemisphere_inactive
                    : R.style.hemisphere_active), start, hemis.length(), 0);
        } else {
            hemis.setSpan(new ForegroundColorSpan(
                    resources.getColor(R.color.hemisphere_inactive)),
                    0, hemis.length(), 0);
        }
        hemisphere.setText(hemis);

        hemisphere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DOLOG.value)
                    Log.d(TAG, "hemisphereView.onClicked");
                // Flips the stored sign, so 40.7 becomes -40.7; with nothing stored it negates the
                // default 0. The listener is called through super because this class's override
                // would reapply the stored sign, which is already the new one, and flip the value
                // back.
                Float newValue = -getPersistedFloat(0);
                persistFloat(newValue);
                // changing Preference value
                CoordinatePreference.super.callChangeListener(newValue.toString());
                // Rebinding the same row redraws the summary and the label with the new sign.
                onBindView(view);
            }
        });

        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.coordinate_widget_width),
                LinearLayout.LayoutParams.MATCH_PARENT);

        LinearLayout container = (LinearLayout) view.findViewById(android.R.id.widget_frame);
        // Clears the label left by any earlier bind, since each bind, including the one after a
        // click, builds a new label.
        container.removeAllViews();
        container.addView(hemisphere, layout);
        container.setVisibility(View.VISIBLE);
    }

    @Override
    protected float getPersistedFloat(float defaultReturnValue) {
        try {
            // persistFloat writes values as strings, so reading them as a float throws
            // ClassCastException and the stored string is parsed instead; an unparsable string
            // leaves the default in place.
            defaultReturnValue = super.getPersistedFloat(defaultReturnValue);
        } catch (ClassCastException e) {
            String stringValue = getPersistedString(Float.toString(defaultReturnValue));
            try {
                defaultReturnValue = Float.parseFloat(stringValue);
            } catch (NumberFormatException e1) {
                // ignore
            }
        }
        return defaultReturnValue;
    }

    @Override
    protected boolean persistFloat(float value) {
        return persistString(Float.toString(value));
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // The field gets only the absolute value and is fully selected, so typing replaces it and
        // a stored negative value appears without its minus sign.
        float persistedValue = getPersistedFloat(0f);
        float numericValue = (float) Utility.roundTo(Math.abs(persistedValue), 0.01);

        String textValue = Float.toString(numericValue);

        EditText editView = (EditText) view.findViewById(android.R.id.edit);
        editView.setText(textValue);
        editView.setSelection(0, textValue.length());
    }

    /**
     * Don't use the parent class behavior
     */
    @Override
    public void setSummary(CharSequence summary) {
        // Ignored apart from logging, so the parent class never replaces the summary that
        // onBindView formats.
        if (DOLOG.value)
            Log.d(TAG, "setSummary: " + summary);
    }

    /**
     * When we return from the dialog with the new value, convert it to a float
     */
    @Override
    protected boolean callChangeListener(Object newValue) {
        if (DOLOG.value)
            Log.d(TAG, "callChangeListener " + newValue);
        String stringValue = (String) newValue;
        float numericValue = 0.0F;

        try {
            // The typed value is capped at 90 for latitude or 180 for longitude, so 95 becomes 90;
            // it then takes the sign of the stored value.
            numericValue = Double.valueOf(stringValue).floatValue();

            // pin 'axis' values
            if (axis == 0)
                numericValue = Math.min(90.0F, numericValue);
            else
                numericValue = Math.min(180.0F, numericValue);

            // compare new value's sign to the stored value, and if they don't
            // match, change the new value's sign
            float persistedValue = getPersistedFloat(0f);
            // A stored 0 has no sign, so the sign of the default latitude or longitude resource is
            // used instead.
            if (persistedValue == 0) { // fall back to the default location
                if (axis == 0)
                    persistedValue = (float) resources.getInteger(R.integer.default_latitude);
                else
                    persistedValue = (float) resources.getInteger(R.integer.default_longitude);
            }
            // Example: a stored -33.87 and a typed 40 give -40.0.
            if (persistedValue < 0)
                numericValue *= -1.0F;
            newValue = Float.toString(numericValue);
        } catch (NumberFormatException e) {
            // On unparsable text the stored value is kept as the number to persist, while the raw
            // text still goes to the listener.
            Toast.makeText(getContext(), R.string.invalid_coord, Toast.LENGTH_LONG).show();
            numericValue = getPersistedFloat(0f);
        }

        // The signed number is persisted here only when the registered listener accepts it;
        // returning false stops EditTextPreference from also saving the raw, unsigned text.
        if (super.callChangeListener(newValue))
            persistFloat(numericValue);
        return false; // Don't call the listener again
    }
}
