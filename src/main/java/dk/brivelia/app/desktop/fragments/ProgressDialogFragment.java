/*
 * Shows a modal progress dialog whose settings live in the fragment's argument bundle. It comes in
 * two styles: a spinner that shows only a title, or a horizontal bar with progress and a message.
 * newInstance fills the bundle with defaults, the chained setters write into it, and
 * onCreateDialog reads it back to build the dialog. In the horizontal style onCreateDialog also
 * keeps the bar and message views, so later setProgress and setMessage calls update the visible
 * dialog as well as the bundle.
 */
package dk.brivelia.app.desktop.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dk.brivelia.app.desktop.R;

public class ProgressDialogFragment extends DialogFragment
{
    public enum ProgressDialogFragmentStyle 
    {
    	PROGRESS_FRAGMENT_STYLE_SPINNER,
    	PROGRESS_FRAGMENT_STYLE_HORIZONTAL
    }
    
    private static final String TYPE_TAG = "type";
    private static final String PROGRESS_TAG ="progress";
    private static final String MESSAGE_TAG = "message";
    private static final String TITLE_TAG = "title";
    
    private ProgressBar progressBar;
    private TextView messageView;
    
    /**
     * Only stored in the bundle that newInstance creates. The style takes effect the next time
     * onCreateDialog runs.
     */
    public ProgressDialogFragment setType(ProgressDialogFragmentStyle type) {
    	Bundle b = getArguments();
    	b.putSerializable(TYPE_TAG, type);
    	return this;
    }
    
    /**
     * The maximum goes to a live bar only and is not saved in the arguments. A dialog rebuilt from
     * the bundle therefore restores the progress but not this maximum.
     */
    public ProgressDialogFragment setProgress(int progress, int max) 
    {
    	setProgress(progress);
    	if (progressBar != null) {
    		progressBar.setMax(max);
    	}
    	
    	return this;
    }
    
    /**
     * The value is saved first so that a rebuilt dialog restores it. The bar is non-null only
     * after a horizontal-style dialog has been created.
     */
    public ProgressDialogFragment setProgress(int progress) 
    {
    	Bundle b = getArguments();
    	b.putInt(PROGRESS_TAG , progress);
    	
    	if (progressBar != null) {
    		progressBar.setProgress(progress);
    	}
    	
    	return this;
    }
    
    /**
     * There is no live view for the title, so it only appears on dialogs created after this call.
     */
    public ProgressDialogFragment setTitle(String title) {
    	Bundle b = getArguments();
    	b.putString(TITLE_TAG, title);
    	return this;
    }
    
    public ProgressDialogFragment setMessage(String message) {
    	Bundle b = getArguments();
    	b.putString(MESSAGE_TAG , message);
    	
    	if (messageView != null) {
    		messageView.setText(message);
    	}
    	
    	return this;
    }
    
    public int getProgress() {
    	Bundle b = getArguments();
    	return b.getInt(PROGRESS_TAG , 0);
    }
    
    /**
     * Defaults are spinner style, progress 0, an empty message and no title, so onCreateDialog
     * falls back to a string resource for the title. The dialog is not cancellable.
     */
    public static ProgressDialogFragment newInstance()
    {
    	ProgressDialogFragment f = new ProgressDialogFragment();
    	Bundle b = new Bundle();
    	b.putSerializable(TYPE_TAG, ProgressDialogFragmentStyle.PROGRESS_FRAGMENT_STYLE_SPINNER);
    	b.putInt(PROGRESS_TAG , 0);
    	b.putString(MESSAGE_TAG, "");
    	
    	f.setArguments(b);
    	
    	f.setCancelable(false);
    	    	
    	return f;
    }
    
    public static ProgressDialogFragment newInstance(ProgressDialogFragmentStyle style)
    {
    	ProgressDialogFragment f = newInstance();
    	f.setType(style);
    	return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Keeps this instance across configuration changes, so the stored views and the argument
        // state stay with the same object.
        setRetainInstance(true);
       
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
    	ProgressDialogFragmentStyle style = (ProgressDialogFragmentStyle) getArguments().getSerializable(TYPE_TAG);
    	CharSequence title = getArguments().getString(TITLE_TAG);
    	String message = getArguments().getString(MESSAGE_TAG);
    	
    	switch(style) {
    	case PROGRESS_FRAGMENT_STYLE_SPINNER:
    		ProgressDialog dlg = new ProgressDialog(getActivity());
            // The spinner style has no separate title. The title, or the default loading text when
            // none is set, becomes the message, and the stored progress and message are ignored.
            dlg.setMessage(title == null ? getResources().getText(R.string.loading_wait) : title);
            dlg.setCanceledOnTouchOutside(false);
            return dlg;
    	case PROGRESS_FRAGMENT_STYLE_HORIZONTAL:
    		AlertDialog.Builder progressDialogBuilder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int progress = getArguments().getInt(PROGRESS_TAG , 0);
			
			View custom = inflater.inflate(R.layout.custom_progress_dialog, null);
			
			// Kept in fields so that the setters can update this dialog while it is showing.
			progressBar = (ProgressBar) custom.findViewById(R.id.def_sync_progress_bar);	
			messageView = (TextView) custom.findViewById(R.id.def_sync_progress_message);
			progressBar.setProgress(progress);
			messageView.setText(message == null ? "" : message);
			
			progressDialogBuilder.setTitle( (title ==null) ? getResources().getString(R.string.deficiency_value_sync_progress_title) : title).setView(custom);
			
			AlertDialog progressDialog = progressDialogBuilder.create();
			progressDialog.setCanceledOnTouchOutside(false);
	        
	        return progressDialog;
    	}

        return null;        
    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
    	
    }

}
