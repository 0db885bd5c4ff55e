package name.raltelio.common;

/**
 * Title for an activity decorated as a dialog: the same as {@link name.raltelio.common.ui.CustomDialog},
 * under the name the older classes of this package use.
 */
public class CustomDialog extends name.raltelio.common.ui.CustomDialog {
}
