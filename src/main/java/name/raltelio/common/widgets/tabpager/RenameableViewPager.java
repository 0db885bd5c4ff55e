/*
 * Lets the user rename the page of a pager tab: when renaming is enabled, tapping the tab that is
 * already current opens a rename dialog, and any other tap just switches pages. The dialog
 * fragment captures the tab's title and widget ID when it is created and keeps both in its saved
 * state so it survives recreation. On OK or the keyboard's Done action, a trimmed non-empty name
 * is stored in shared preferences under getLabelKey's key, and the pager adapter is told to
 * refresh its labels.
 */
package name.raltelio.common.widgets.tabpager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import name.raltelio.common.BaseApp;
import name.raltelio.common.compat9.ThemedMaterialDialog;
import name.raltelio.common.widgets.R;
import name.raltelio.common.widgets.SlidingTabsWidgetFragment;

@SuppressWarnings({"unused", "WeakerAccess"})
public class RenameableViewPager extends ViewPager {

    // Static, so every instance shares it; each constructor overwrites it with the runtime class's
    // simple name.
    private static String TAG;
    private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;
    public static final String TAG_FRAGMENT = "edit_fragment";

    // Off after construction; the owner must set it before taps can open the dialog.
    public boolean allowRenaming;

    @SuppressWarnings("UnusedDeclaration")
    public RenameableViewPager(Context context) {
        super(context);
        TAG = this.getClass().getSimpleName();
        allowRenaming = false;
    }

    @SuppressWarnings("UnusedDeclaration")
    public RenameableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        TAG = this.getClass().getSimpleName();
        allowRenaming = false;
    }

    public void onTabClick(int position) {
        if (allowRenaming && (position == getCurrentItem())) {
            // The context must be an Activity and the adapter a WidgetPagerAdapter, since both are
            // cast without checks.
            new EditDialogFragment(getAdapter(), position).show(((Activity) getContext()).getFragmentManager(), TAG_FRAGMENT);
        } else {
            setCurrentItem(position);
        }
    }
    // Widget 7 gives "widget_7_label"; saveData writes under this key.
    public static String getLabelKey(int widgetID) {
        return String.format("widget_%d_label", widgetID);
    }

    @SuppressLint("ValidFragment")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class EditDialogFragment extends DialogFragment {
        private CharSequence oldName;
        private int widgetID;
        private SlidingTabsWidgetFragment.WidgetPagerAdapter myAdapter;

        // The system builds the dialog again with this one after a rotation: the tab comes back
        // from the saved state, and saveData takes the adapter from the new pager.
        public EditDialogFragment() {
        }

        /**
         * Reads the title and ID up front, so the dialog needs the adapter again only when saving.
         */
        @SuppressWarnings("unused")
        EditDialogFragment(PagerAdapter adapter, int position) {
            myAdapter = (SlidingTabsWidgetFragment.WidgetPagerAdapter)adapter;
            oldName = myAdapter.getPageTitle(position);
            widgetID = myAdapter.getID(position);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (DOLOG.value) {
                Log.d(TAG, "BaseAboutFragment.onCreateDialog");
            }
            // After recreation the bundle restores the name and ID, but myAdapter stays null until
            // saveData looks it up.
            if (savedInstanceState != null) {
                oldName = savedInstanceState.getCharSequence("old_name");
                widgetID = savedInstanceState.getInt("widget_id");
            }
            LayoutInflater li = this.getActivity().getLayoutInflater();
            @SuppressLint("InflateParams")
            View content = li.inflate(R.layout.edit_dialog, null, false);
            final EditText edit = (EditText) content.findViewById(R.id.edit);
            edit.setText(oldName);
            // Selects the whole old name so typing replaces it.
            edit.setSelection(0, oldName.length());
            edit.requestFocus();

            AlertDialog.Builder b = new ThemedMaterialDialog.Builder(getActivity());

            b.setTitle(R.string.edit_name_title)
                    .setView(content)
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            saveData(edit);
                        }
                    });
            final Dialog dialog = b.create();
            // Opens the soft keyboard together with the dialog, so the user can type at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean result = false;
                    // Done saves and closes the dialog, returning true to consume the action;
                    // other actions return false and get default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                       saveData(edit);
                       dialog.dismiss();
                        result = true;
                    }
                    return result;
                }
            });
            return dialog;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Keys must match the ones read back in onCreateDialog.
            outState.putCharSequence("old_name", oldName);
            outState.putInt("widget_id", widgetID);
        }

        private void saveData(EditText edit) {
            String name = edit.getText().toString().trim();
            // A name that is empty or only whitespace is ignored and the old label stays.
            if (!TextUtils.isEmpty(name)) {
                BaseApp.getSharedPrefs(getActivity())
                        .edit()
                        .putString(getLabelKey(widgetID), name)
                        .apply();
                // Covers the recreated fragment, whose adapter is found through the activity's
                // R.id.viewpager.
                if (myAdapter == null)
                    myAdapter = (SlidingTabsWidgetFragment.WidgetPagerAdapter) ((ViewPager) getActivity().findViewById(R.id.viewpager)).getAdapter();
                myAdapter.notifyDataSetChanged();
                myAdapter.updateLabels();
            }
        }
    }
}
