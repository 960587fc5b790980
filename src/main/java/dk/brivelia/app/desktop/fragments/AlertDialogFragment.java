/*
 * Shows one of several AlertDialog layouts and reports the user's choice back to the caller
 * through a ResultReceiver. A static factory creates the fragment and puts the dialog type and
 * content into its arguments Bundle. The chained setters then add more entries to that same
 * Bundle, so they work only after a factory has set the arguments. onCreateDialog reads every
 * entry back from the arguments, builds buttons or a list according to the type, and maps each
 * click to result code BUTTON_POSITIVE (-1) or 0, with an index Bundle for the list types. For the
 * custom type, the dialog is shown at once and its message is replaced with the HTML license text
 * from Storage.
 */
package dk.brivelia.app.desktop.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.io.Storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds various AlertDialogs based on type.
 * Recognises several types of dialogs.
 *
 */
public class AlertDialogFragment extends DialogFragment {

	/**
	 * Each value selects one branch of the switch in onCreateDialog, which decides the buttons,
	 * the list and the click results.
	 */
	public enum DialogFragmentType { DIALOG_FRAGMENT_DEFAULT, DIALOG_FRAGMENT_INFO, DIALOG_FRAGMENT_CONTEXT_ACTION, DIALOG_FRAGMENT_CONTEXT_OPTIONS, DIALOG_FRAGMENT_OPTIONS, DIALOG_FRAGMENT_CUSTOM };
	
	/**
	 * Every factory stores the type under this key, and onCreateDialog switches on it, so it must
	 * be present before the dialog is built.
	 */
	private static final String TYPE_TAG = "type"; 
	
	private static final String TITLE_TAG = "title"; 
	private static final String MESSAGE_TAG = "message"; 
	private static final String CANCELABLE_TAG = "cancelable";	 
	private static final String POSITIVE_TITLE_TAG = "positiveTitle"; 
	private static final String NEGATIVE_TITLE_TAG = "negativeTitle";
	private static final String RECEIVER_TAG = "receiver";
	
	/**
	 * Holds a String[] of option labels for the two options types.
	 */
	private static final String ITEMS_TAG = "items";
	/**
	 * Despite its name, this key holds an int array resource id, which only the context action
	 * type passes to setItems.
	 */
	private static final String TITLES_TAG = "titles";	
	
	/**
	 * Stores only the type, so the title, message, receiver and button labels must come from the
	 * chained setters.
	 */
	public static AlertDialogFragment newInstance(DialogFragmentType type)
	{
		AlertDialogFragment instance = new AlertDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(TYPE_TAG, type);
		instance.setArguments(bundle);
		
		return instance;
	}	
	
	/**
	 * Builds a single-button dialog with no receiver, so OK only cancels it unless setReceiver is
	 * called later.
	 */
	public static AlertDialogFragment newInfoInstance(String title, String message) {
		AlertDialogFragment instance = new AlertDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(TYPE_TAG, DialogFragmentType.DIALOG_FRAGMENT_INFO);
		bundle.putString(TITLE_TAG, title);
		bundle.putString(MESSAGE_TAG, message);
		instance.setArguments(bundle);

		return instance;
	}
	
	/**
	 * OK reports BUTTON_POSITIVE and Cancel reports 0 to the receiver, with no data Bundle.
	 */
	public static AlertDialogFragment newConfirmInstance(String message, ResultReceiver receiver)
	{
		AlertDialogFragment instance = new AlertDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(TYPE_TAG, DialogFragmentType.DIALOG_FRAGMENT_DEFAULT);
		bundle.putString(MESSAGE_TAG, message);
		bundle.putParcelable(RECEIVER_TAG, receiver);
		instance.setArguments(bundle);
		
		return instance;
	}

	/**
	 * Has the same buttons and result codes as the confirm type, but onCreateDialog replaces the
	 * message with license HTML after showing.
	 */
	public static AlertDialogFragment newConfirmCustomInstance(String message, ResultReceiver receiver) {
		AlertDialogFragment instance = new AlertDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(TYPE_TAG, DialogFragmentType.DIALOG_FRAGMENT_CUSTOM);
		bundle.putString(MESSAGE_TAG, message);
		bundle.putParcelable(RECEIVER_TAG, receiver);
		instance.setArguments(bundle);
		
		return instance;
	}

	
	/**
	 * itemsArrayID must be a string-array resource; a tapped row is reported with its position
	 * under "index".
	 */
	public static AlertDialogFragment newContextDialogInstance(int itemsArrayID, ResultReceiver receiver) {
		AlertDialogFragment instance = new AlertDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(TYPE_TAG, DialogFragmentType.DIALOG_FRAGMENT_CONTEXT_ACTION);
		bundle.putParcelable(RECEIVER_TAG, receiver);
		bundle.putInt(TITLES_TAG, itemsArrayID);
		instance.setArguments(bundle);
		
		return instance;
	}

	/**
	 * A tapped option is reported under the key "which"; this type has no cancel button.
	 */
	public static AlertDialogFragment newOptionsDialogInstance(String title, String[] options, ResultReceiver receiver) {
		AlertDialogFragment instance = new AlertDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(TYPE_TAG,  DialogFragmentType.DIALOG_FRAGMENT_OPTIONS);
		bundle.putParcelable(RECEIVER_TAG, receiver);
		bundle.putString(TITLE_TAG, title);
		bundle.putStringArray(ITEMS_TAG, options);
		instance.setArguments(bundle);
		
		return instance;
	}
	
	/**
	 * Like the options dialog, except the position is sent under "index" and a neutral cancel
	 * button is added.
	 */
	public static AlertDialogFragment newContextOptionsDialogInstance(String title, String[] options, ResultReceiver receiver) {
		AlertDialogFragment instance = new AlertDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(TYPE_TAG,  DialogFragmentType.DIALOG_FRAGMENT_CONTEXT_OPTIONS);
		bundle.putParcelable(RECEIVER_TAG, receiver);
		bundle.putString(TITLE_TAG, title);
		bundle.putStringArray(ITEMS_TAG, options);
		instance.setArguments(bundle);
		
		return instance;
	}
	
	/**
	 * Writes into getArguments() and returns this so calls can be chained, so a factory method
	 * must have run first.
	 */
	public AlertDialogFragment setReceiver(ResultReceiver receiver)
	{
		getArguments().putParcelable(RECEIVER_TAG, receiver);

		return this;
	}
	
	public AlertDialogFragment setDialogCancelable(boolean cancelable)
	{
		getArguments().putBoolean(CANCELABLE_TAG, cancelable);
		return this;
	}
	
	public  AlertDialogFragment setTitle(String title)
	{
		getArguments().putString(TITLE_TAG, title);
		return this;
	}

	public  AlertDialogFragment setMessage(String message)
	{
		getArguments().putString(MESSAGE_TAG, message);
		return this;
	}
	
	/**
	 * Takes a string resource id; when unset, onCreateDialog uses alert_dialog_ok.
	 */
	public AlertDialogFragment setPositiveButtonTitle(int positiveTitle) {
		getArguments().putInt(POSITIVE_TITLE_TAG, positiveTitle);
		return this;
	}
	
	/**
	 * Takes a string resource id; when unset, onCreateDialog uses alert_dialog_cancel.
	 */
	public AlertDialogFragment setNegativeButtonTitle(int negativeTitle) {
		getArguments().putInt(NEGATIVE_TITLE_TAG, negativeTitle);
		return this;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		
		DialogFragmentType type =(DialogFragmentType )getArguments().getSerializable(TYPE_TAG);
		String title = getArguments().getString(TITLE_TAG);
		String message = getArguments().getString(MESSAGE_TAG);
		// When the flag is missing it defaults to false, so the dialog cannot be dismissed by back
		// or an outside touch unless setDialogCancelable(true) was called.
		boolean isCancelable = getArguments().getBoolean(CANCELABLE_TAG, false);
		int positiveTitle = getArguments().getInt(POSITIVE_TITLE_TAG, R.string.alert_dialog_ok);
		int negativeTitle = getArguments().getInt(NEGATIVE_TITLE_TAG, R.string.alert_dialog_cancel);
		
		// Reads 0 when the key is missing; only the context action branch uses it.
		int itemsArrayID = getArguments().getInt(TITLES_TAG);
		String[] options = getArguments().getStringArray(ITEMS_TAG);
		
		final ResultReceiver receiver = (ResultReceiver) getArguments().getParcelable(RECEIVER_TAG);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// A null title becomes an empty string before it reaches the builder.
		title = title == null ? "" : title;
		builder.setTitle(title).setCancelable(isCancelable);
		// DialogFragment applies its own cancelable flag to the dialog, so the fragment flag is
		// set to match the builder flag.
		setCancelable(isCancelable);
		
		switch(type)
		{
		
			case DIALOG_FRAGMENT_INFO: {
				
				message = message == null ? "" : message;
				builder
				.setMessage(message)
				.setPositiveButton(positiveTitle, new DialogInterface.OnClickListener() {
					
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								// With a receiver, OK sends BUTTON_POSITIVE with null data and
								// leaves closing to the normal button handling.
								if (receiver == null) dialog.cancel();
								else receiver.send(DialogInterface.BUTTON_POSITIVE, null);
							}
						});
				
				break;				
			}
				
			case DIALOG_FRAGMENT_DEFAULT: {
				
				message = message == null ? "" : message;
				
				builder
				.setMessage(message)
				.setPositiveButton(positiveTitle, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								receiver.send(DialogInterface.BUTTON_POSITIVE, null);
							}
						})
				.setNegativeButton(negativeTitle, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel sends result code 0 rather than BUTTON_NEGATIVE, so
								// callers tell the buttons apart by -1 versus 0.
								receiver.send(0, null);
							}
						});
				break;
			}

			case DIALOG_FRAGMENT_CUSTOM: {
				message = message == null ? "" : message;
				builder
				.setMessage(message)
				.setPositiveButton(positiveTitle, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						receiver.send(DialogInterface.BUTTON_POSITIVE, null);
					}
				})
				.setNegativeButton(negativeTitle, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						receiver.send(0, null);
					}
				});

				break;
			}
			case DIALOG_FRAGMENT_CONTEXT_ACTION: {
				
				builder
				.setItems(
						itemsArrayID,
						new DialogInterface.OnClickListener() {
						    // which is the zero-based row position; for example, the third row
						    // sends index 2 with code BUTTON_POSITIVE.
						    public void onClick(DialogInterface dialog, int which) {
						    	Bundle data = new Bundle();
						    	data.putInt("index", which);
						        receiver.send(DialogInterface.BUTTON_POSITIVE, data);
						    }
						}
					)
				.setNeutralButton(
						R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancelling sends nothing to the receiver.
								dialog.cancel();
							}
						}
					);
				break;
			}

			case DIALOG_FRAGMENT_OPTIONS: {
				
				// The array is copied into a list and back into an array, so the rows keep the
				// order of options.
				final List<String> options_list = new ArrayList<String>(Arrays.asList(options));
				
				builder.setItems(
						options_list.toArray(new String[options_list.size()]),
						new DialogInterface.OnClickListener() {						
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Bundle data = new Bundle();
								// This branch uses the key "which", while both context branches
								// use "index", so callers must read the key that matches the type.
								data.putInt("which", which);
								receiver.send(DialogInterface.BUTTON_POSITIVE, data);
							}
						});				
				break;
			}

			case DIALOG_FRAGMENT_CONTEXT_OPTIONS: {
				
				final List<String> optionsList = new ArrayList<String>(Arrays.asList(options));
				
				builder
				.setItems(
						optionsList.toArray(new String[optionsList.size()]),
						new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						    	Bundle data = new Bundle();
						    	data.putInt("index", which);
						        receiver.send(DialogInterface.BUTTON_POSITIVE, data);
						    }
						}
					)
				.setNeutralButton(
						R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}
					);
				break;
			}

		
		}
		
		// Every type is created here, and the custom branch below then replaces this dialog with
		// the one returned by show().
		Dialog dialog = builder.create();
		
		switch(type)
		{
			case DIALOG_FRAGMENT_CUSTOM: {
				// The license agreement text is loaded before showing so it can replace the plain
				// message.
				String input = Storage.getLicenseAgreement(getActivity());
				// The dialog is shown first because the message TextView can be found only once
				// the dialog's content view exists; the setMessage call above ensures that view is
				// present.
				dialog = builder.show();
				 
				TextView textView = (TextView) dialog.findViewById(android.R.id.message);
				// The movement method makes links in the HTML text respond to taps.
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				// the license agreement is HTML and may contain links
				textView.setText(Html.fromHtml(input));
				break;
			}
			default:
				break;
				
		}
		
		// For the custom type this dialog is already showing when it is returned.
		return dialog;
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
	}

}
