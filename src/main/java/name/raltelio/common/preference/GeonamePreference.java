/*
 * Edits a place name stored under the fixed key placename. When the dialog is confirmed with text,
 * it starts a Geo geocode task that reports to the registered listeners, with this instance first.
 * If the result has both coordinates, the text is replaced with Geo's full description; otherwise
 * the dialog reopens for another try. geocodeTask holds the running task from the start until
 * onGeocodeCompletion clears it.
 */
package name.raltelio.common.preference;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;

import name.raltelio.common.spacetime.Geo;
import name.raltelio.common.ui.R;

public class GeonamePreference extends EditTextPreference implements
        name.raltelio.common.spacetime.Geo.GeocodeListener {

    public static final String PREF_PLACENAME = "placename";
    public Geo.GeocodeTask geocodeTask = null;
    /**
     * Starts with this instance so that its own onGeocodeCompletion is in the array passed to
     * Geo.geocode; addListener replaces the array rather than changing it.
     */
    private Geo.GeocodeListener[] listeners = new Geo.GeocodeListener[] {
            this // default, and we typically don't override
    };

    protected void init() {
        getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Called after the superclass constructor, so this key replaces any key given in XML.
        setKey(PREF_PLACENAME);
        setTitle(R.string.pref_placename_title);
        setDialogTitle(R.string.pref_placename_title);
        setDialogMessage(R.string.pref_placename_instructions);
    }

    /**
     * Constructor for use when instantiating via code
     */
    public GeonamePreference(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor for use when being inflated from an XML layout
     */
    public GeonamePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GeonamePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Select dialog text.
     */
    @Override
    protected void onClick() {
        super.onClick();
        getEditText().selectAll();
    }

    /**
     * Geocode the entered place name, or report an empty result if there is none.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        String placename = getEditText().getText().toString();
        if (positiveResult) {
            if (!TextUtils.isEmpty(placename)) {
                geocode(placename);
            } else if (geocodeTask != null)
                geocodeTask.broadcastResult(null);
        }
    }

    /**
     * Add a listener, if it doesn't already exist
     */
    public void addListener(Geo.GeocodeListener newListener) {
        // Duplicates are found with equals and ignored, leaving the array unchanged; a new
        // listener goes at the end, after this instance.
        ArrayList<Geo.GeocodeListener> list = new ArrayList<Geo.GeocodeListener>(listeners.length + 1);
        list.addAll(Arrays.asList(listeners));
        if (!list.contains(newListener)) {
            list.add(newListener);
            listeners = new Geo.GeocodeListener[list.size()];
            list.toArray(listeners);
        }
    }

    protected void geocode(String placename) {
        // The preference must be shown from an Activity context, or this cast throws
        // ClassCastException.
        Activity activity = (Activity) getContext();
        geocodeTask = Geo.geocode(activity, placename, listeners);
    }

    /**
     * GeocodeListener
     */
    @Override
    public void onGeocodeCompletion(Address address) {
        if (address != null && address.hasLatitude() && address.hasLongitude()) {
            String name = Geo.describeAddress(address, /* short: */false);
            this.setText(name);
            getEditText().setText(name);
        } else {
            // A null state reopens the dialog so another place name can be entered.
            showDialog(null);
        }
        geocodeTask = null;
    }

    /**
     * GeocodeListener
     */
    @Override
    public void beforeGeocodeStart(String placename) {
    }

}
