/*
 * Shows a modal confirmation dialog with OK and Cancel buttons. The title is kept on the builder
 * and only read when the dialog is shown.
 */
package dk.brivelia.general.builders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import dk.brivelia.app.desktop.R;

public class ConfirmationBuilder {

    private Context context;
    private String title;

    /**
     * Returns the builder for chaining. It must be called before showConfirmationDialog, because
     * the title is read only at that point.
     */
    public ConfirmationBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ConfirmationBuilder(Context context) {
        this.context = context;
        this.title = "";
    }

    /**
     * aMessage is a string resource id, and only OK reaches the listener. Because the dialog is
     * not cancelable, back and outside touches do nothing, so the buttons are the only way to
     * close it.
     */
    public void showConfirmationDialog(int aMessage, DialogInterface.OnClickListener listener) {

        // Create dialog
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // Set message
        alertDialogBuilder
                .setTitle(title)
                .setMessage(aMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_dialog_ok, listener)
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling dismisses the dialog without calling the caller's listener.
                        dialog.cancel();
                    }
                });

        // Create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // Show it
        alertDialog.show();

    }
}
