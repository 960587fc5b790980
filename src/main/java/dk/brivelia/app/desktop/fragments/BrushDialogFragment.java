/*
 * Lets the user choose a brush color, size and opacity, and shows a live circle preview. The
 * arguments Bundle holds the current values. initialize fills it from defaults or saved
 * preferences, and the seek bars and color grid write each change back to it and to one shared
 * Paint that Preview draws. OK saves the values to SharedPreferences unless the action is 1, then
 * sends the whole arguments Bundle to the receiver with BUTTON_POSITIVE, while Cancel sends 0.
 * Opacity is kept as 0 to 100 and multiplied by 2.55 to give a 0 to 255 Paint alpha.
 */
package dk.brivelia.app.desktop.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import androidx.fragment.app.DialogFragment;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.adapters.ColorAdapter;
import dk.brivelia.app.desktop.general.BriveliaConstants;
import dk.brivelia.general.builders.PaintBuilder;

public class BrushDialogFragment extends DialogFragment implements OnSeekBarChangeListener, OnItemClickListener {

	/**
	 * Draws with the same Paint object the listeners change, so calling invalidate is enough to
	 * show a new size, color or opacity.
	 */
	public class Preview extends View {
		
		private Paint brush;
		
		public Preview(Context context, Paint brush) {
			super(context);
			
			this.brush = brush;
			this.setBackgroundResource(R.drawable.preview_background);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			
			// The circle's radius is half the stroke width minus 1 (size 15 gives 6.5), and the
			// FILL_AND_STROKE style also paints a stroke around that edge.
			canvas.drawCircle(this.getLeft() + this.getWidth()/2 - 1, this.getTop() + this.getHeight()/2, brush.getStrokeWidth()/2f - 1,
					brush);
			
			super.onDraw(canvas);
		}
	}
	
	private static final String TAG = "BrushDialogFragment";
	
	private static final String ACTION_TAG = "action";
	private static final String RECEIVER_TAG = "receiver";
	/**
	 * Key in both the arguments and the result Bundle for the index into CAPTURE_COLOR_SAMPLES; it
	 * is public so callers can read the result.
	 */
	public static final String COLOR_INDEX_TAG = "colorIndex";
	/**
	 * Opacity from 0 to 100, not the Paint alpha.
	 */
	public static final String ALPHA_TAG = "alpha";
	public static final String SIZE_TAG = "size";
	
	public static final String PREFERENCE_COLOR_INDEX = "brush_color_index"; 
	public static final String PREFERENCE_ALPHA = "brush_opacity"; 
	public static final String PREFERENCE_SIZE = "brush_size";
	/**
	 * Read with default true, so the built-in defaults apply until OK first saves values and sets
	 * this to false.
	 */
	public static final String PREFERENCE_USE_DEAULT = "use_default_brush";
	
	public static final int defaultSize = 15;
	public static final int defaultAlpha = 100;
	public static final int defaultColorIndex = 0;

	/**
	 * Converts opacity to Paint alpha: 100 × 2.55 = 255 and 40 × 2.55 = 102.
	 */
	public static final float ALPHA_SEEK_BAR_RATIO = 2.55f;
	public static final int opacityBarMax = 100;
	
    private SeekBar sizeBar;
    private SeekBar opacityBar;
    private GridView colorGrid;	
    
    private Preview preview;
    
    private Paint brush;
    
    private LinearLayout visibleBorder;
    
    private SharedPreferences settings;
    
    public BrushDialogFragment setColorIndex(int color) {
    	getArguments().putInt(COLOR_INDEX_TAG, color);
    	return this;  	
    }

    public BrushDialogFragment setAlpha(int alpha) {
    	getArguments().putInt(ALPHA_TAG, alpha);
    	return this;    	
    }
    
    public BrushDialogFragment setSize(int size) {
    	getArguments().putInt(SIZE_TAG, size);
    	return this;    	
    }
    
    public BrushDialogFragment setReceiver(ResultReceiver receiver) {
    	getArguments().putParcelable(RECEIVER_TAG, receiver);
    	return this;    	
    }
    
	/**
	 * action decides where starting values come from. 0 loads defaults or saved preferences. 1
	 * keeps values given through the setters, and OK then does not save them. 0 becomes 2 on state
	 * save.
	 */
	public static BrushDialogFragment newInstance(int action)
	{
		BrushDialogFragment dialogFragment = new BrushDialogFragment();
		Bundle bundle = new Bundle();
		// The boxed int is read back with getInt in initialize, onSaveInstanceState and the OK
		// handler.
		bundle.putSerializable(ACTION_TAG, action);
		dialogFragment.setArguments(bundle);
		// Back and outside touches do not close the dialog, so it ends only through OK or Cancel.
		dialogFragment.setCancelable(false);
		
		return dialogFragment;    	
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	
    	Log.i(TAG, "Creating...");
    }
    
    /**
     * Runs each time onCreateDialog builds the dialog and builds a new shared Paint from the
     * values in the arguments.
     */
    private void initialize() {
    	
    	SharedPreferences settings = getActivity().getSharedPreferences("CapturePreferences", Context.MODE_PRIVATE);
    	
		this.settings = settings;
    	
    	Bundle brushData = getArguments();
    	
    	int action = getArguments().getInt(ACTION_TAG);
    	
    	// Action 0 resets the values; actions 1 and 2 keep what is already in the arguments.
    	if (action == 0) {
    	
    		brushData.putInt(COLOR_INDEX_TAG, defaultColorIndex);
	    	brushData.putInt(ALPHA_TAG, defaultAlpha);
	    	brushData.putInt(SIZE_TAG, defaultSize);
	    	
	    	// Saved preferences override the defaults only after an OK has stored them.
	    	if (!settings.getBoolean(PREFERENCE_USE_DEAULT, true)) {
	    	
		    	brushData.putInt(COLOR_INDEX_TAG, settings.getInt(PREFERENCE_COLOR_INDEX, defaultColorIndex));
		    	brushData.putInt(ALPHA_TAG, settings.getInt(PREFERENCE_ALPHA, defaultAlpha));
		    	brushData.putInt(SIZE_TAG, settings.getInt(PREFERENCE_SIZE, defaultSize));
	    	}
    	}
    	
    	PaintBuilder paintBuilder = new PaintBuilder();
    	
    	paintBuilder
    		.setAntiAlias(true)
    		.setDither(true)
    		.setStyle(Paint.Style.FILL_AND_STROKE)
    		.setStrokeJoin(Paint.Join.ROUND)
    		.setStrokeCap(Paint.Cap.ROUND)
    		.setStrokeWidth(brushData.getInt(SIZE_TAG))
    		.setColor(BriveliaConstants.CAPTURE_COLOR_SAMPLES[brushData.getInt(COLOR_INDEX_TAG)])
    		.setAlpha((int) (brushData.getInt(ALPHA_TAG) * ALPHA_SEEK_BAR_RATIO));
    	
    	brush = paintBuilder.build();
    }
    
    @Override
    public void onSaveInstanceState(Bundle data) {
    	
    	// Action 0 becomes 2 so that a recreated dialog keeps the values edited so far instead of
    	// resetting them, while OK still saves them.
    	if (getArguments().getInt(ACTION_TAG) == 0) {
    		getArguments().putInt(ACTION_TAG, 2);
    	}
    	super.onSaveInstanceState(data);
    }
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.capture_brush_dialog, null);

        // Must run before the values are read below and before the Preview is built, because it
        // fills the arguments and creates the Paint.
        initialize();
        
        int alpha = getArguments().getInt(ALPHA_TAG);
    	int size = getArguments().getInt(SIZE_TAG);
    	
        colorGrid = (GridView) view.findViewById(R.id.brush_dialog_color_grid);
        sizeBar = (SeekBar) view.findViewById(R.id.brush_dialog_size_bar);
        opacityBar = (SeekBar) view.findViewById(R.id.brush_dialog_opacity_bar);
        // The Preview is created before the listeners are attached, because setProgress below can
        // call onProgressChanged, which invalidates the Preview.
        preview = new Preview(getActivity(), brush);
        
        colorGrid.setAdapter(new ColorAdapter(getActivity(), getArguments().getInt(COLOR_INDEX_TAG))); 
        colorGrid.setOnItemClickListener(this);
        
        sizeBar.setOnSeekBarChangeListener(this);
        sizeBar.setProgress(size);
        opacityBar.setOnSeekBarChangeListener(this);
        // The opacity bar is inverted: opacity 100 sets progress 0 and opacity 30 sets progress
        // 70; setMax runs afterward, at the value 100 that a SeekBar already has by default.
        opacityBar.setProgress(opacityBarMax-alpha);
        opacityBar.setMax(opacityBarMax);
        
        ( (LinearLayout) view.findViewById(R.id.brush_dialog_preview) ).addView(preview);
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	
    	builder
    	.setTitle(R.string.brush_dialog_title)
    	.setView(view)
    	.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
    	               public void onClick(DialogInterface dialog, int id) {
    	               
    	            	   int action = getArguments().getInt(ACTION_TAG);
    	            	   
    	            	   // Action 1 returns the values without saving them, while actions 0 and
    	            	   // 2 store them and turn off the defaults.
    	            	   if (action != 1) {
	    	            	   SharedPreferences.Editor editor = BrushDialogFragment.this.settings.edit();
	    	            	   editor.putInt(PREFERENCE_COLOR_INDEX, getArguments().getInt(COLOR_INDEX_TAG));
	    	            	   editor.putInt(PREFERENCE_ALPHA, getArguments().getInt(ALPHA_TAG));
	    	            	   editor.putInt(PREFERENCE_SIZE, getArguments().getInt(SIZE_TAG));
	    	            	   editor.putBoolean(PREFERENCE_USE_DEAULT, false);
	    	            	   // commit writes the preferences synchronously before the result is
	    	            	   // sent.
	    	            	   editor.commit();
    	            	   }
    	            	   
    	            	   ( (ResultReceiver) getArguments().getParcelable(RECEIVER_TAG) ).send(DialogInterface.BUTTON_POSITIVE, getArguments());
    	               }
    	           });
    	builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				( (ResultReceiver) getArguments().getParcelable(RECEIVER_TAG) ).send(0, null);
				// The dialog is dismissed explicitly after the receiver gets result code 0.
				dialog.dismiss();
			}
		});
		
		return builder.create();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
		// Both bars share this listener, so the view id decides which value changes.
		switch(seekBar.getId()) {
		
			case R.id.brush_dialog_size_bar:
				// The size value is both the stroke width and the saved size.
				brush.setStrokeWidth(progress);
				getArguments().putInt(SIZE_TAG, progress);
				break;
			case R.id.brush_dialog_opacity_bar:
				// Reverses the inverted bar: progress 30 gives opacity 70 and Paint alpha (int)
				// 178.5 = 178.
				progress = opacityBarMax - progress;
				brush.setAlpha((int) (progress * ALPHA_SEEK_BAR_RATIO));
				getArguments().putInt(ALPHA_TAG, progress);
				break;
		}

		// Every change, including the one setProgress fires during setup, redraws the preview.
		preview.invalidate();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
		
		int alpha = getArguments().getInt(ALPHA_TAG);
		int oldIndex = getArguments().getInt(COLOR_INDEX_TAG);
		
		brush.setColor(BriveliaConstants.CAPTURE_COLOR_SAMPLES[position]);
		// setColor replaces the whole ARGB value, including alpha, so the current opacity is
		// applied again afterward.
		brush.setAlpha((int) (alpha * ALPHA_SEEK_BAR_RATIO));
		
		// On the first tap, the border of the initially selected cell is found among the visible
		// grid children by its position. After that, the remembered border is hidden.
		if (visibleBorder == null) {
			
			// Grid children hold only the visible cells, so the child index is the adapter
			// position minus the first visible position; the result is null when that cell has
			// scrolled off.
			View oldItem = colorGrid.getChildAt(oldIndex - colorGrid.getFirstVisiblePosition());
			if (oldItem != null) {
				LinearLayout border = (LinearLayout) oldItem.findViewById(R.id.image_border);
				border.setVisibility(View.GONE);
				visibleBorder = border;
			}
		}
		else visibleBorder.setVisibility(View.GONE);
		
		// The tapped cell's border becomes the one remembered and hidden on the next tap.
		visibleBorder = (LinearLayout) item.findViewById(R.id.image_border);
		visibleBorder.setVisibility(View.VISIBLE);
		
		preview.invalidate();
		
		// Stores the new index, which the OK handler saves and sends.
		getArguments().putInt(COLOR_INDEX_TAG, position);

	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
