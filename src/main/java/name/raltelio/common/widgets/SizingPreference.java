/*
 * Dialog preference that lets the user pick a sizing type with radio buttons and stores the choice
 * as a string. onCreateDialogView maps the "inside" and "outside" keys to their radios, wires the
 * listeners and checks the stored type. onCheckedChanged keeps one radio checked and swaps the
 * preview image, and onDialogClosed persists the checked key only when the dialog is confirmed.
 */
package name.raltelio.common.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;

import java.util.HashMap;

public class SizingPreference extends	DialogPreference implements
																																												CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	public static String SIZING_TYPE_INSIDE = "inside";
	public static String SIZING_TYPE_OUTSIDE = "outside";
	public static String SIZING_TYPE_CIRCULAR = "circular";
	
	private Context myContext;
	private ImageView preview;
	private SharedPreferences settings;

	/**
	 * Filled in onCreateDialogView and keyed by the sizing constants, so the key of the checked
	 * radio is exactly the string that gets persisted.
	 */
	private HashMap<String, RadioButton> radios = new HashMap<String, RadioButton>(3);

	
	public SizingPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SizingPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	protected void init(Context context) {
		myContext = context;
		settings = WidgetApp.getSharedPrefs(context);
		setDialogLayoutResource(R.layout.dialog_round_sizing);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// A title is set only when the is_tall resource is true; otherwise the dialog has none.
		if (myContext.getResources().getBoolean(R.bool.is_tall)) {
			builder.setTitle(R.string.pref_sizing_screen_title);
		} else {
			builder.setTitle(null);
		}
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Persists the first checked radio found; since onCheckedChanged unchecks the others,
			// at most one is checked, and if none is, nothing is saved.
			for (String prefKey : radios.keySet()) {
				if (radios.get(prefKey).isChecked()) {
					persistString(prefKey);
					break;
				}
			}
		}
		super.onDialogClosed(positiveResult);
	}

	@Override
	protected View onCreateDialogView() {
		View result = super.onCreateDialogView();
		radios.put(SIZING_TYPE_INSIDE, (RadioButton) result.findViewById(R.id.radio_inside));
		radios.put(SIZING_TYPE_OUTSIDE, (RadioButton) result.findViewById(R.id.radio_outside));
		preview = (ImageView) result.findViewById(R.id.sizing_preview);

		result.findViewById(R.id.inside_area).setOnClickListener(this);
		result.findViewById(R.id.outside_area).setOnClickListener(this);

		for (RadioButton thisBtn : radios.values()) {
			thisBtn.setOnCheckedChangeListener(this);
		}
		// The listeners are attached before this check, so checking the stored type, or the
		// resource default, also sets the matching preview through onCheckedChanged.
		String sizingType =  settings.getString("sizing_type", myContext.getString(R.string.pref_sizing_type_default));
		radios.get(sizingType).setChecked(true);
		return result;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking the other radios fires this listener again with isChecked false, which does
		// nothing, so the loop goes only one level deep.
		if (isChecked) {
			for (RadioButton thisBtn : radios.values()) {
				if (!thisBtn.equals(buttonView)) {
					thisBtn.setChecked(false);
				}
			}
			switch (buttonView.getId()) {
			case R.id.radio_inside:
				preview.setImageResource(R.drawable.sizing_inside);
				break;
			case R.id.radio_outside:
				preview.setImageResource(R.drawable.sizing_outside);
				break;
			}
		}
	}

	public void onClick(View view) {
		// The clicked area's tag is looked up as a sizing key; a tag that is not in the map yields
		// null and the click is ignored.
		RadioButton thisButton = radios.get(view.getTag());
		if (thisButton != null) {
			thisButton.setChecked(true);
		}
	}

}
