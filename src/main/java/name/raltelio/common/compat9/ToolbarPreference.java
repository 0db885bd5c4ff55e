/*
 * Preference that draws a toolbar in place of the usual preference row. The toolbar takes its
 * title from the PreferenceScreen that shares this preference's key, and its back arrow dismisses
 * that screen's dialog, so this preference must carry the same key as the screen it sits on.
 */
package name.raltelio.common.compat9;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ToolbarPreference extends Preference {

    public ToolbarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Cleared so the inflated toolbar is not inset within the row.
        parent.setPadding(0, 0, 0, 0);  // clear any default padding
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.preference_toolbar, parent, false);
        
        // The key must name a PreferenceScreen, because the result is cast and read at once. The
        // click listener keeps this reference so it can close the screen's dialog later.
        final PreferenceScreen prefScreen = (PreferenceScreen) getPreferenceManager().findPreference(this.getKey());
        Toolbar toolbar = (Toolbar) layout.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);
        toolbar.setTitle(prefScreen.getTitle());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefScreen.getDialog().dismiss();
            }
        });
        return layout;
    }

}
