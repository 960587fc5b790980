package dk.brivelia.app.desktop.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.adapters.ColorAdapter;
import dk.brivelia.app.desktop.general.BriveliaConstants;
import dk.brivelia.general.builders.PaintBuilder;

/**
 * Dialog for text input and customization (color, opacity, outline) for a text that is to be drawn on an image.
 */
public class TextDialogFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener{

	private static final String TAG = "TextDialogFragment";
	private static final String RECEIVER_TAG = "receiver";
	
	/**
	 * Converts the 0..100 opacity value to the 0..255 Paint alpha. For example 100 gives 255, and
	 * 50 gives 127 (127.5 truncated).
	 */
	public static final float ALPHA_SEEK_BAR_RATIO = 2.55f; 
	public static final int opacityBarMax = 100;
	
	//Action of the text dialog, deciding where the brush values are loaded from.
	private static final String ACTION_TAG = "action";
	
	//Constants for loading and saving default text brush values.
	public static final String PREFERENCE_USE_DEAULT = "use_default_text_brush";
	public static final String PREFERENCE_COLOR_INDEX = "text_brush_color_index";
	public static final String PREFERENCE_ALPHA = "text_brush_alpha";
	public static final String PREFERENCE_OUTLINE = "text_outline";

	public static final int defaultAlpha = 100; 
	public static final int defaultColorIndex = 8;
	
	
	public static final String COLOR_INDEX_TAG = "colorIndex";
	public static final String ALPHA_TAG = "alpha";
	public static final String OUTLINE_TAG = "outline";
    public static final String TEXT_TAG = "text";

    //Views
    private EditText editText;
    private SeekBar opacityBar;
    private GridView colorGrid;
    private CheckBox outlineBox;
    private Preview preview;
    private LinearLayout visibleBorder;
    private SharedPreferences settings;

    //Brushes
    private Paint brush;
    private Paint outlineBrush;


    public TextDialogFragment setColorIndex(int colorIndex){
        getArguments().putInt(COLOR_INDEX_TAG, colorIndex);
        return this;
    }

    public TextDialogFragment setAlpha(int alpha){
        getArguments().putInt(ALPHA_TAG, alpha);
        return this;
    }

    public TextDialogFragment setOutline(boolean outline){
        getArguments().putBoolean(OUTLINE_TAG, outline);
        return this;
    }

    public TextDialogFragment setText(String text){
        getArguments().putString(TEXT_TAG, text);
        return this;
    }

    public TextDialogFragment setReceiver(ResultReceiver rr){
        getArguments().putParcelable(RECEIVER_TAG, rr);
        return this;
    }


    /**
     * Factory method to create a new instance.
     * The desired action is taken as a parameter, as this determines whether the values for the brush are
	 * loaded from the default, or from this instance.
     */
    public static TextDialogFragment newInstance(int action) {
    	TextDialogFragment f = new TextDialogFragment();
    	Bundle args = new Bundle();

    	args.putSerializable(ACTION_TAG, action);    
   	 	f.setArguments(args);
    	f.setCancelable(false);
    	return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.i(TAG,"Creating...");
    }


    /**
     * Initializes SharedPreferences and Brushes.
     */
    private void initialize(){
        settings = getActivity().getSharedPreferences("CapturePreferences", 0);

        //Load default arguments if new brush is needed.
        Bundle defaultArguments = getArguments();
        // Only action 0 resets color, alpha and outline. Any other action keeps the values already
        // in the arguments.
        if (getArguments().getInt(ACTION_TAG) == 0) {
            defaultArguments.putInt(COLOR_INDEX_TAG, defaultColorIndex);
            defaultArguments.putInt(ALPHA_TAG, defaultAlpha);
            defaultArguments.putBoolean(OUTLINE_TAG, true);

            // The preference is absent or true until the first OK with an action other than 1.
            // After that, the saved values are used.
            if (!settings.getBoolean(PREFERENCE_USE_DEAULT, true)) {
                defaultArguments.putInt(COLOR_INDEX_TAG, settings.getInt(PREFERENCE_COLOR_INDEX, defaultColorIndex));
                defaultArguments.putInt(ALPHA_TAG, settings.getInt(PREFERENCE_ALPHA, defaultAlpha));
                defaultArguments.putBoolean(OUTLINE_TAG, settings.getBoolean(PREFERENCE_OUTLINE, true));
            }

        }

        //Create brushes with the desired values.

        PaintBuilder pb = new PaintBuilder();
        pb.setAntiAlias(true).setTextSize(50);
        // The stored color index must be a valid position in CAPTURE_COLOR_SAMPLES.
        pb.setColor(BriveliaConstants.CAPTURE_COLOR_SAMPLES[defaultArguments.getInt(COLOR_INDEX_TAG)])
                 .setAlpha((int)(defaultArguments.getInt(ALPHA_TAG) * ALPHA_SEEK_BAR_RATIO));

        brush = pb.build();

        PaintBuilder pb2 = new PaintBuilder(brush);
        // Width 0 still draws a hairline in STROKE style, so Preview also checks the outline flag
        // and skips the outline pass.
        pb2.setStyle(Paint.Style.STROKE).setStrokeWidth(defaultArguments.getBoolean(OUTLINE_TAG) ? 2 : 0)
                .setColor(getOutlineColor());

        outlineBrush = pb2.build();
    }
    
    
    @Override
    public void onSaveInstanceState (Bundle outState) {
    	// Action 0 becomes 2, which stops initialize from resetting the values on recreation, and it
    	// still lets OK save them as defaults, since only action 1 skips that.
    	if (getArguments().getInt(ACTION_TAG) == 0) {
    		getArguments().putInt(ACTION_TAG, 2);
    	}
    	super.onSaveInstanceState(outState);
    }
    
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	//Inflate the Layout
    	LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View inflated = inflater.inflate(R.layout.capture_text_dialog, null);


        // Must run before alpha and outline are read below, because for action 0 it overwrites
        // them in the arguments.
        initialize();

        //Load dialog. Get configuration values from arguments.
    	final int alpha = getArguments().getInt(ALPHA_TAG);
        final boolean outline = getArguments().getBoolean(OUTLINE_TAG);
    	
        //Get Views from the inflated Layout.
        colorGrid = (GridView) inflated.findViewById(R.id.text_dialog_color_grid);
        editText = (EditText) inflated.findViewById(R.id.text_dialog_input);
        opacityBar = (SeekBar) inflated.findViewById(R.id.text_dialog_opacity_bar);
        outlineBox = (CheckBox) inflated.findViewById(R.id.text_dialog_outline);
        preview = new Preview(getActivity(), brush, outlineBrush, outline);

        //Set up views.
        colorGrid.setAdapter(new ColorAdapter(getActivity(), getArguments().getInt(COLOR_INDEX_TAG)));
        colorGrid.setOnItemClickListener(this);
        editText.setText(getArguments().getString(TEXT_TAG));
        opacityBar.setOnSeekBarChangeListener(this);
        // The bar is inverted: progress is 100 minus alpha, so alpha 70 shows as progress 30. The
        // listener is already set, so this can call onProgressChanged, which needs the preview
        // created above.
        opacityBar.setProgress(opacityBarMax - alpha);        
        opacityBar.setMax(opacityBarMax);
        outlineBox.setChecked(outline);
        outlineBox.setOnCheckedChangeListener(this);
        LinearLayout container = (LinearLayout) inflated.findViewById(R.id.text_dialog_preview);
        container.addView(preview);

        //Create the dialog.
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(R.string.text_dialog_title)
    	.setView(inflated)
    	.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   // Action 1 applies the values to this text only, without saving them as the
	            	   // new default.
	            	   if (getArguments().getInt(ACTION_TAG) != 1){ 
		            	   //Store the brush values as the new default.
		            	   SharedPreferences.Editor editor = settings.edit();
		            	   editor.putInt(PREFERENCE_COLOR_INDEX, getArguments().getInt(COLOR_INDEX_TAG));
		            	   editor.putInt(PREFERENCE_ALPHA, getArguments().getInt(ALPHA_TAG));
		            	   editor.putBoolean(PREFERENCE_OUTLINE, getArguments().getBoolean(OUTLINE_TAG));
		            	   editor.putBoolean(PREFERENCE_USE_DEAULT, false);
		            	   editor.commit();	
	            	   }
	            
	            	   //Set the text argument in case the dialog is recreated.
	            	   setText(editText.getText().toString());
	            	   
	            	   //Send the arguments to the activity so it can update the image.
	                   ResultReceiver rr = getArguments().getParcelable(RECEIVER_TAG);
	                   // setReceiver must have been called before OK. The receiver gets the whole
	                   // arguments Bundle: color index, alpha, outline, text and action.
	                   rr.send(Activity.RESULT_OK, getArguments());
	               }
	           })
	    .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
		               ResultReceiver rr = getArguments().getParcelable(RECEIVER_TAG);
		               // Cancel sends a null Bundle, so the receiver gets no values.
		               rr.send(Activity.RESULT_CANCELED, null);
	            	   dialog.dismiss();
	               }
	           });
    	
    	return builder.create();
    }
    
    
    /**
     * Returns an outline color based on the text color.
     */
    private int getOutlineColor() {
    	// The copy with alpha 0 leaves only 0x00RRGGBB, so the comparison is decided by the red
    	// channel. Pure red 0xFF0000 gets a black outline, and pure green 0x00FF00 gets a white
    	// one.
    	Paint p = new Paint(brush);
    	p.setAlpha(0);
		return (p.getColor() > 0x00800000) ? Color.BLACK : Color.WHITE;
    }

    
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (seekBar.getId() == R.id.text_dialog_opacity_bar){
			// Turns the inverted bar back into alpha: progress 0 means fully opaque, 100.
			int alpha = opacityBarMax - progress;
			brush.setAlpha((int)(alpha * ALPHA_SEEK_BAR_RATIO));
			// The outline fades together with the text.
			outlineBrush.setAlpha(brush.getAlpha());
			getArguments().putInt(ALPHA_TAG, alpha);
		}	
		preview.invalidate();
	}

	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		int alpha = getArguments().getInt(ALPHA_TAG);
		int previousColorIndex = getArguments().getInt(COLOR_INDEX_TAG);
		
		//Color the text brush with the new color
		brush.setColor(BriveliaConstants.CAPTURE_COLOR_SAMPLES[position]);
		brush.setAlpha((int)(alpha * ALPHA_SEEK_BAR_RATIO));
		outlineBrush.setColor(getOutlineColor());
		outlineBrush.setAlpha(brush.getAlpha());

		//Show the new color as selected (highlight). Hide previous selection.
		if (visibleBorder == null){
			View previousChild = colorGrid.getChildAt(previousColorIndex - colorGrid.getFirstVisiblePosition());
			if (previousChild != null) {
				LinearLayout layout = (LinearLayout) previousChild.findViewById(R.id.image_border);
				layout.setVisibility(View.GONE);
				visibleBorder = layout;
			}
		}
		else visibleBorder.setVisibility(View.GONE);
		
		visibleBorder = (LinearLayout) v.findViewById(R.id.image_border);
		visibleBorder.setVisibility(View.VISIBLE);
		
		//Update the preview.
		preview.invalidate();
		
		//Store the color in arguments in case the dialog is recreated.
		getArguments().putInt(COLOR_INDEX_TAG, position);
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		//Add/Remove outline and update the preview.
		getArguments().putBoolean(OUTLINE_TAG, isChecked);
		outlineBrush.setStrokeWidth(((isChecked) ? 2 : 0));
		preview.setChecked(isChecked);
		preview.invalidate();
	}

	
	/**
	 * The preview shown with the text and applied brush values.
	 */
	public class Preview extends View{
		private static final String PREVIEW_CHAR = "T";
		
		private boolean isChecked;
		private Paint brush;
		private Paint outlineBrush;
		
		public void setChecked(boolean isChecked){
			this.isChecked = isChecked;
		}
		
		public Preview(Context context, Paint brush, Paint outlineBrush, boolean isChecked) {
			super(context);
			this.brush = brush;
			this.outlineBrush = outlineBrush;
			this.isChecked = isChecked;
			
			setBackgroundResource(R.drawable.preview_background);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// The outline is drawn first so the filled text is painted over it.
			if (isChecked) {
				// Moves the start 15 px left and the baseline 15 px down, so the 50 px glyph sits
				// near the centre.
				canvas.drawText(PREVIEW_CHAR, getWidth() / 2 - 15, getHeight() / 2 + 15, outlineBrush);
			}

			canvas.drawText(PREVIEW_CHAR, getWidth() / 2 - 15, getHeight() / 2 + 15, brush);
			super.onDraw(canvas);
		}
	}
}
