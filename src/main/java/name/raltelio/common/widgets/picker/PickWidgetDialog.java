package name.raltelio.common.widgets.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.List;

/**
 * The picker's list: first the apps that hold widgets, then, for an app with several, its widgets.
 * A pick returns the widget through the activity; cancelling finishes it with the incoming intent,
 * so the caller can free the widget id it allocated.
 */
public class PickWidgetDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private final AppWidgetPickerActivity activity;
    private List<SubItem> shown;

    public PickWidgetDialog(AppWidgetPickerActivity activity) {
        this.activity = activity;
    }

    /** Shows the apps when item is null, else the widgets of the app item. */
    public void showDialog(Item item) {
        shown = (item == null) ? activity.getItems() : item.getItems();
        CharSequence[] names = new CharSequence[shown.size()];
        for (int i = 0; i < names.length; i++) names[i] = shown.get(i).getName();
        new AlertDialog.Builder(activity)
                .setTitle(item == null ? null : item.getName())
                .setItems(names, this)
                .setOnCancelListener(this)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SubItem picked = shown.get(which);
        if (picked instanceof Item) {
            Item app = (Item) picked;
            if (app.getItems().size() == 1) activity.finishOk(app.getItems().get(0));
            else showDialog(app);
        } else {
            activity.finishOk(picked);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.setResult(Activity.RESULT_CANCELED, activity.getIntent());
        activity.finish();
    }
}
