/*
 * When the dialog is shown, forces right-to-left layout on its window's decor view and restyles
 * every text view in that tree with the app font. It then sets the bold app typeface on each
 * dialog button that exists. It has to be registered before show() is called, as
 * FontUtils.showFontDialog does.
 */
package app.backup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

public final class DialogFontListener implements DialogInterface.OnShowListener {

    public final AlertDialog dialog;

    public DialogFontListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog alertDialog = dialog;
        View decorView = alertDialog.getWindow() == null ? null
            : alertDialog.getWindow().getDecorView();
        if (decorView != null) {
            decorView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            FontUtils.applyFontRecursive(decorView);
            // The buttons are made bold whatever their earlier weight, overriding the weight the
            // recursive pass chose for them.
            int[] whichButtons = {
                DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL
            };
            for (int which : whichButtons) {
                View button = alertDialog.getButton(which);
                // getButton returns null for any button the dialog was built without, so those are
                // skipped.
                if (button != null) {
                    ((TextView) button).setTypeface(
                        FontUtils.getTypeface(alertDialog.getContext(), true)
                    );
                }
            }
        }
    }
}
