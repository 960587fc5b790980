/*
 * Shows a text field with autocomplete suggestions in an AlertDialog and returns the entered text
 * to the caller through a ResultReceiver. newInstance attaches an empty arguments Bundle, and the
 * chained setters fill it with labels, hint, starting text, input type, suggestions and the
 * receiver. onCreateDialog passes the host activity to buildDialog, which reads those entries
 * back, configures the AutoCompleteTextView and wires both buttons. Either button sends the
 * current text under TEXT_TAG, with result code BUTTON_POSITIVE for OK and 0 for cancel.
 */
package dk.brivelia.app.desktop.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.fragment.app.DialogFragment;

import dk.brivelia.app.desktop.R;

import java.util.ArrayList;

/**
 * Builds a dialog containing an AutoCompleteTextView.
 * Designed to receive a list of suggestions and an initial text value before shown.
 * Uses ResultReceiver to pass data to its caller after user hits ok or cancel.
 *  
 */
public class AutocompleteTextDialogFragment extends DialogFragment {

	private static final String TITLE_TAG = "title";
	private static final String POSITIVE_TEXT_TAG = "positive_text";
	private static final String NEGATIVE_TEXT_TAG = "negative_text";
	
	private static final String RECEIVER_TAG = "receiver";
		
	private static final String MESSAGE_TAG = "message";
	private static final String HINT_TAG = "hint";
	/**
	 * Public because callers read the entered text from the result Bundle under this key.
	 */
	public static final String TEXT_TAG = "text";	
	
	private static final String INPUT_TYPE_TAG = "inputType";
	private static final String CANCELABLE_TAG = "cancelable";
	
	/**
	 * Key for the suggestion list that is fed into the field's ArrayAdapter.
	 */
	private static final String DATA_TAG = "data";
	
	/**
	 * Each setter writes into getArguments() and returns this for chaining, so the fragment must
	 * come from newInstance.
	 */
	public AutocompleteTextDialogFragment setTitle(String title) {
		getArguments().putString(TITLE_TAG, title);
		return this;
	}
	
	public AutocompleteTextDialogFragment setMessage(String message) {
		getArguments().putString(MESSAGE_TAG, message);
		return this;
	}
	
	public AutocompleteTextDialogFragment setPositiveButtonTitle(String positiveText) {
		getArguments().putString(POSITIVE_TEXT_TAG, positiveText);
		return this;
	}

	public AutocompleteTextDialogFragment setNegativeButtonTitle(String negativeText) {
		getArguments().putString(NEGATIVE_TEXT_TAG, negativeText);
		return this;
	}

	public AutocompleteTextDialogFragment setHint(String hint) {
		getArguments().putString(HINT_TAG, hint);
		return this;
	}
	
	public AutocompleteTextDialogFragment setText(String text) {
		getArguments().putString(TEXT_TAG, text);
		return this;
	}

	public AutocompleteTextDialogFragment setReceiver(ResultReceiver parentReceiver) {
		getArguments().putParcelable(RECEIVER_TAG, parentReceiver);
		return this;
	}
	
	public AutocompleteTextDialogFragment setInputType(int inputType) {
		getArguments().putInt(INPUT_TYPE_TAG, inputType);
		return this;
	}

	public AutocompleteTextDialogFragment setAutoCompleteData(ArrayList<String> strings) {
		getArguments().putStringArrayList(DATA_TAG, strings);

		return this;
	}
	
	
	public AutocompleteTextDialogFragment setFragmentCancelable(boolean cancelable) {
		getArguments().putBoolean(CANCELABLE_TAG, cancelable);
		return this;
	}
	
	/**
	 * Attaches an empty arguments Bundle, which every setter and buildDialog depend on.
	 */
	public static AutocompleteTextDialogFragment newInstance()
	{
		AutocompleteTextDialogFragment dialogFragment = new AutocompleteTextDialogFragment();
		Bundle bundle = new Bundle();
		dialogFragment.setArguments(bundle);
		
		return dialogFragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		return buildDialog(this.getActivity());
	}
	
	/**
	 * Reads the current arguments, so any setter called before the dialog is created affects it;
	 * the suggestion adapter is built with getActivity() rather than the context argument.
	 */
	public Dialog buildDialog(Context context) {
		
		String title = getArguments().getString(TITLE_TAG, null);
		String message = getArguments().getString(MESSAGE_TAG, null);
		String positiveText = getArguments().getString(POSITIVE_TEXT_TAG, null);
		String negativeText = getArguments().getString(NEGATIVE_TEXT_TAG, null);
		String hint = getArguments().getString(HINT_TAG, null);
		String text = getArguments().getString(TEXT_TAG, null);
		ArrayList<String> data = getArguments().getStringArrayList(DATA_TAG);
		// getBoolean returns false when the key is missing, so the dialog is not cancelable unless
		// setFragmentCancelable(true) was called.
		Boolean cancelable = getArguments().getBoolean(CANCELABLE_TAG);
		
		// -1 marks that no input type was given.
		int inputType = getArguments().getInt(INPUT_TYPE_TAG, -1);
		
		final ResultReceiver receiver = getArguments().getParcelable(RECEIVER_TAG);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View formElementsView = inflater.inflate(R.layout.fragment_autocomplete_text_dialog, null);
		
		final AutoCompleteTextView editText = (AutoCompleteTextView) formElementsView.findViewById(R.id.fragment_edit);
		
		// Only positive values are applied, so both the -1 marker and 0 leave the input type from
		// the layout.
		if (inputType > 0) editText.setInputType(inputType);
		if (hint != null) editText.setHint(hint);
		if (text != null) editText.setText(text);
		
		// Missing button labels fall back to the ok and cancel string resources.
		positiveText = positiveText != null ? positiveText : context.getString(R.string.alert_dialog_ok);
		negativeText = negativeText != null ? negativeText : context.getString(R.string.alert_dialog_cancel);		

		if (message != null) builder.setMessage(message);
		
		// Without suggestion data the field gets no adapter and behaves as a plain text field.
		if (data != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, data);
			editText.setAdapter(adapter);
		}
		
		if (cancelable != null) {
			// The builder and the fragment both get the flag, because DialogFragment applies its
			// own cancelable setting to the dialog.
			builder.setCancelable(cancelable);
			this.setCancelable(cancelable);
		}
		
		builder
			.setTitle(title == null ? "" : title)
			.setView(formElementsView)
			.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Bundle bundle = new Bundle();
					// The text is read when the button is clicked, so the receiver gets what is in
					// the field at that moment.
					bundle.putString(TEXT_TAG, editText.getText().toString());
					receiver.send(DialogInterface.BUTTON_POSITIVE, bundle);
				}
			})
			.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Bundle bundle = new Bundle();
					// Cancel also sends the current text, so the caller can reuse it even though
					// the result code is 0.
					bundle.putString(TEXT_TAG, editText.getText().toString());
					receiver.send(0, bundle);
				}
			});
		
		final Dialog dialog = builder.create();
		
		// The keyboard shows a Done action instead of moving to another field.
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		// Once the field takes focus, the dialog window is asked to show the soft keyboard; the
		// listener uses the dialog created just above.
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {

				if (hasFocus) {
				     dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );
				}
			}
		});
		
		return dialog;
	}	
}
