/*
 * Alert dialog type whose Builder wraps the given context in the DialogWrapper style, so every
 * dialog made through the Builder takes its look from that style. The dialog constructors only
 * pass their arguments to AlertDialog.
 */
package name.raltelio.common.compat9;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;

public class ThemedMaterialDialog extends AlertDialog {

    protected ThemedMaterialDialog(Context context) {
        super(context);
    }

    protected ThemedMaterialDialog(Context context, int theme) {
        super(context, theme);
    }

    protected ThemedMaterialDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(new ContextThemeWrapper(context, R.style.DialogWrapper));
        }
    }
}
