/*
 * Shows a dialog that asks for one line of text and returns it through a ResultReceiver.
 * newInstance() creates an empty arguments bundle, and chained setters fill it with title,
 * message, button labels, hint, initial text, input type and receiver. When the dialog is created,
 * buildDialog reads those values back, falling back to OK/Cancel labels and an empty title. Both
 * buttons send the current text back, with RESULT_OK for the positive button and RESULT_CANCELED
 * for the negative one.
 */
package dk.brivelia.app.desktop.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import dk.brivelia.app.desktop.R;

public class EditTextDialogFragment extends DialogFragment {

    private static final String TITLE_TAG = "title";
    private static final String MESSAGE_TAG = "message";
    private static final String POSITIVE_TEXT_TAG = "positive_text";
    private static final String NEGATIVE_TEXT_TAG = "negative_text";
    private static final String HINT_TAG = "hint";
    /**
     * Public so the receiver can read the entered text from the result bundle under this key.
     */
    public static final String TEXT_TAG = "text";
    private static final String INPUT_TYPE_TAG = "inputType";
    private static final String RECEIVER_TAG = "receiver";

    /**
     * Like every setter here, writes into the arguments bundle and returns this for chaining; the
     * bundle exists only when the fragment came from newInstance().
     */
    public EditTextDialogFragment setTitle(String title){
        Bundle args = getArguments();
        args.putString(TITLE_TAG, title);
        return this;
    }

    public EditTextDialogFragment setMessage(String message) {
        Bundle args = getArguments();
        args.putString(MESSAGE_TAG, message);
        return this;
    }

    public EditTextDialogFragment setPositiveButtonTitle(String positiveButtonTitle) {
        Bundle args = getArguments();
        args.putString(POSITIVE_TEXT_TAG, positiveButtonTitle);
        return this;
    }

    public EditTextDialogFragment setNegativeButtonTitle(String negativeButtonTitle) {
        Bundle args = getArguments();
        args.putString(NEGATIVE_TEXT_TAG, negativeButtonTitle);
        return this;
    }

    public EditTextDialogFragment setHint(String hint) {
        Bundle args = getArguments();
        args.putString(HINT_TAG, hint);
        return this;
    }

    public EditTextDialogFragment setText(String text) {
        Bundle args = getArguments();
        args.putString(TEXT_TAG, text);
        return this;
    }

    public EditTextDialogFragment setReceiver(ResultReceiver receiver) {
        Bundle args = getArguments();
        args.putParcelable(RECEIVER_TAG, receiver);
        return this;
    }

    public EditTextDialogFragment setInputType(int inputType) {
        Bundle args = getArguments();
        args.putInt(INPUT_TYPE_TAG, inputType);
        return this;
    }

    /**
     * Setting an empty bundle up front lets the setters write into getArguments() before the
     * dialog is shown.
     */
    public static EditTextDialogFragment newInstance(){
        EditTextDialogFragment frag = new EditTextDialogFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return  frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        Activity activity = getActivity();
        return buildDialog(activity);
    }


    /**
     * Reads every option back from the arguments, so the options must be set before the dialog is
     * created.
     */
    public Dialog buildDialog(Context context) {
        final String title = getArguments().getString(TITLE_TAG);
        final String message = getArguments().getString(MESSAGE_TAG);
        final String positiveButtonTitle = getArguments().getString(POSITIVE_TEXT_TAG);
        final String negativeButtonTitle = getArguments().getString(NEGATIVE_TEXT_TAG);
        final String hint = getArguments().getString(HINT_TAG);
        final String text = getArguments().getString(TEXT_TAG);
        // The default -1 together with the check below means an unset value, or 0, keeps the
        // layout's own input type.
        final int inputType = getArguments().getInt(INPUT_TYPE_TAG, -1);
        
        // Both button handlers call send on this receiver, so setReceiver must have been called.
        final ResultReceiver receiver = getArguments().getParcelable(RECEIVER_TAG);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // No parent is given because the view is handed to the AlertDialog with setView.
        View layout = inflater.inflate(R.layout.fragment_edit_text_dialog, null);

        final EditText editText = (EditText)layout.findViewById(R.id.fragment_edit);

        if(inputType > 0) {
            editText.setInputType(inputType);
        }

        if(hint != null) {
            editText.setHint(hint);
        }

        if(text != null) {
            editText.setText(text);
        }

        String positive_button;

        // A null label falls back to the app's OK and Cancel strings.
        if(positiveButtonTitle != null) {
            positive_button = positiveButtonTitle;
        }else{
            positive_button = context.getString(R.string.alert_dialog_ok);
        }

        String negative_button;

        if(negativeButtonTitle != null) {
            negative_button = negativeButtonTitle;
        }else{
            negative_button = context.getString(R.string.alert_dialog_cancel);
        }

        if(message != null) {
            builder.setMessage(message);
        }

        // A null title becomes the empty string.
        builder.setTitle(title == null? "" : title)
                .setView(layout)
                .setPositiveButton(
                        positive_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The entered text goes under TEXT_TAG with RESULT_OK.
                                Bundle extras = new Bundle();
                                extras.putString(TEXT_TAG, editText.getText().toString());
                                receiver.send(Activity.RESULT_OK, extras);
                            }
                        }
                )
                .setNegativeButton(
                        negative_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel also returns whatever text was typed, marked with
                                // RESULT_CANCELED.
                                Bundle extras = new Bundle();
                                extras.putString(TEXT_TAG, editText.getText().toString());
                                receiver.send(Activity.RESULT_CANCELED, extras);
                            }
                        });

        final Dialog d = builder.create();

        // When the field gains focus, the dialog window is set to always show the soft keyboard,
        // so typing can start at once.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        return d;

    }

}
