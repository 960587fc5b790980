/*
 * Shows a photo passed in the intent and lets the user draw freehand curves, rectangles, ellipses,
 * arrows and text over it, then select, move, rescale or delete those markups and save the result
 * as a new JPEG. onTouch converts each touch on the TouchView into image coordinates and passes it
 * to onActionDown, onActionMove or onActionUp, chosen by the top of the surfaceMode stack; events
 * those handlers decline go to TouchMediator for panning and zooming. A finished shape is turned
 * by addMarkup into a PolygonData in paths, carrying a command name and a value string of
 * coordinates. The DrawPanel overlay redraws paths and the shape in progress with the TouchView's
 * image matrix, and on OK it renders them onto a copy of the bitmap. The saved file's URI goes
 * back to the caller through shared preferences rather than the result intent.
 */
package dk.brivelia.app.desktop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Toast;

import dk.brivelia.app.desktop.ImageView_Activity.ScaleCorner;
import dk.brivelia.app.desktop.adapters.ScribbleColorAdapter;
import dk.brivelia.app.desktop.adapters.ScribbleMessageBoardAdapter;
import dk.brivelia.app.desktop.entity.PolygonData;
import dk.brivelia.app.desktop.entity.PolygonDataCollection;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.general.BriveliaConstants;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.BitmapOrientationDecorator;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.SerializablePaint;
import dk.brivelia.general.SerializablePath;
import dk.brivelia.general.SerializablePointF;
import dk.brivelia.general.SerializableRectF;
import dk.brivelia.general.gallery.TouchMediator;
import dk.brivelia.general.gallery.TouchView;
import dk.brivelia.general.gallery.Touchable;
import dk.brivelia.general.view.BrushColorPreview;
import dk.brivelia.general.view.DateTimeEdit;
import dk.brivelia.general.view.DrawingPath;
import dk.brivelia.general.view.DrawingPath.DrawingPathType;
import dk.brivelia.general.view.Popup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/**
 * This class handles drawing markup and text on a captured image.
 *
 */
public class Capture_Activity extends BaseActivity implements
		Touchable, View.OnClickListener {

	/**
	 * Appended to the timestamp-based name built when OK is pressed.
	 */
	private static final String IMAGE_FILE_EXTENSION = ".jpg";
	/**
	 * Interaction states kept on the surfaceMode stack; only the top is read. SCALE and MOVE are
	 * pushed on a press over a selected markup and popped on release, and NONE is pushed when a
	 * second finger lands.
	 */
	private enum SurfaceMode {

		NONE, DRAW, SELECT, SCALE, MOVE, DRAW_TEXT
	};

	/**
	 * Shape kinds kept on the brushType stack, whose top picks what a drag draws; the click
	 * handlers push only CURVE, ELLIPSE, RECT and ARROW.
	 */
	private enum BrushType {

		CURVE, RECT, ELLIPSE, ARROW, TEXT, MESSAGE
	}

	private static final String TAG = "Capture_Activity";

	private ImageButton brushButton;

	private ImageButton textButton;

	private ImageButton moveButton;

	private ImageButton okButton;

	private ImageButton cancelButton;

	private ImageButton undoButton;

	private ImageButton deleteButton;

	private ProgressDialog progressDialog;

	/**
	 * Starting stroke width of the brush, and also the minimum stroke width at which onDraw gives
	 * an active markup a shadow.
	 */
	private static final int BRUSH_STROKE_WIDTH = 10;

	/**
	 * Seek bar maximum; with BRUSH_WIDTH_OFFSET added, the brush stroke ranges from 10 to 30.
	 */
	private static final short MAX_BRUSH_WIDTH = 20;

	/**
	 * Stroke of the color button's preview line before the user has moved the seek bar.
	 */
	private static final int COLOR_BUTTON_STROKE_WIDTH = 4;

	/**
	 * Added to the seek bar progress to get the brush stroke width, so progress 0 still draws 10
	 * wide.
	 */
	private static final short BRUSH_WIDTH_OFFSET = 10;

	/**
	 * Width of the black outline drawn under every arrow.
	 */
	private static final int ARROW_CONTOUR_WIDTH = 5;

	/**
	 * Zoom limit handed to the TouchView along with the bitmap.
	 */
	private static final float MAX_ZOOM = 5.0F;

	/**
	 * Blur radius of the shadow that marks a selected markup.
	 */
	private static final short SHADOW_RADIUS = 15;

	/**
	 * Horizontal and vertical shift of that shadow.
	 */
	private static final short SHADOW_OFFSET = 10;

	private static final short RESIZE_HANDLER_WIDTH = 25;

	/**
	 * Half side of the square around each resize handle that is registered as a scale area, giving
	 * an 80 by 80 square in image coordinates.
	 */
	private static final short RESIZE_HANDLER_TOUCHABLE_WIDTH = 40;

	/**
	 * Zero flag, also used as a plain zero index in findCorner and as the reset value of popup
	 * type and brush size.
	 */
	private static final int FLAG_NONE = 0;

	/**
	 * Tells onToggle to clear the current selection as well as the tool buttons.
	 */
	private static final int FLAG_DISABLE_ACTIVE_OBJECT = 1;

	/**
	 * Milliseconds after a popup closes during which a tap on the button that opened it, or on
	 * undo, is ignored, so the same tap cannot reopen it.
	 */
	private static final int POPUP_DISMISSION_INTERVAL = 200;

	/**
	 * Popup holding the color grid and brush size seek bar.
	 */
	private static final int POPUP_COLOR_DIALOG = 0;

	/**
	 * Popup holding the four brush shape buttons.
	 */
	private static final int POPUP_BRUSH_DIALOG = 1;

	/**
	 * Text dialog mode that places a text markup on the image.
	 */
	private static final int TEXT_DIALOG_NEW_TEXT_DATA = 0;

	/**
	 * Text dialog mode that adds an entry to messages and refreshes the given adapter.
	 */
	private static final int TEXT_DIALOG_NEW_MESSAGE = 1;

	/**
	 * onToggle group made of the brush, text and move buttons.
	 */
	private static final int TOGGLE_GROUP_TOP_BUTTON_BAR = 0;

	/**
	 * onToggle group made of the four shape buttons inside the brush popup.
	 */
	private static final int TOGGLE_GROUP_BRUSH_DIALOG = 2;

	/**
	 * Layout choices made from the display rotation in onCreate; getPointerLocation turns them
	 * into the side the popup pointer faces.
	 */
	private static final int LAYOUT_LANDSCAPE = 0;

	private static final int LAYOUT_PORTRAIT = 1;

	private static final int LAYOUT_LANDSCAPE_CV = 2;

	private static final String DIALOG_DELETE_CONFIRM = "DeleteConfirmDialog";

	/**
	 * Display rotation as a Surface.ROTATION_* value; picks the layout and is passed to each
	 * Popup.
	 */
	private int orientation;

	private String server;

	// Drawing variables
	private DrawPanel drawPanel;

	/**
	 * Stays at portrait when the rotation matches none of the cases in onCreate that set it.
	 */
	private int layoutFormat = LAYOUT_PORTRAIT;

	/**
	 * Index into BriveliaConstants.CAPTURE_COLOR_SAMPLES of the color last picked; passed to the
	 * color adapter so the grid shows it as chosen.
	 */
	private int colorGridSelectedItem = 0;

	/**
	 * Index in paths of the selected markup, or -1 when nothing is selected.
	 */
	private int activeItemPosition = -1;

	/**
	 * Mode history; handlers push on each tool change and look only at the top, so the entries
	 * below matter only after SCALE, MOVE or NONE are popped.
	 */
	private Stack<SurfaceMode> surfaceMode = new Stack<SurfaceMode>();

	/**
	 * Only the top entry is read; earlier brush choices stay underneath.
	 */
	private Stack<BrushType> brushType = new Stack<BrushType>();

	/**
	 * Handle grabbed by the current scale drag, set in onActionDown from the active markup's hit
	 * area.
	 */
	private ScaleCorner scaleCorner = ScaleCorner.NONE;

	/**
	 * Finished markups in drawing order; the later an item was added, the later it is drawn and
	 * the higher its hit test priority in SELECT mode. It also serves as the lock for the
	 * synchronized blocks, and onRestoreInstanceState replaces the object.
	 */
	private PolygonDataCollection paths = new PolygonDataCollection();

	/**
	 * Text messages added from the message dialog; saved and restored with the instance state but
	 * never drawn here.
	 */
	private PolygonDataCollection messages = new PolygonDataCollection();

	private DisplayMetrics metrics = new DisplayMetrics();

	/**
	 * Current seek bar progress, 0 to MAX_BRUSH_WIDTH.
	 */
	private int userBrushSize = FLAG_NONE;

	/**
	 * Image matrix of the TouchView, read in placeMainImage; onTouch uses its scale and
	 * translation to map screen touches into bitmap coordinates.
	 */
	private Matrix matrix = new Matrix();

	/**
	 * Last sampled point of a curve stroke, used as the quad control point and as the origin of
	 * the 4 pixel movement threshold.
	 */
	private PointF pathStart = new PointF();

	/**
	 * Finger position at the previous move event during a MOVE drag; each event offsets the markup
	 * by the difference.
	 */
	private PointF polygonMove = new PointF(0, 0);

	/**
	 * Finger position at the previous event of a scale drag; null outside a drag, set on press and
	 * cleared on release.
	 */
	private PointF scaleStart = null;

	/**
	 * Shape being drawn by the current stroke; it is reset after each release and its type returns
	 * to NONE, which makes onActionMove ignore moves until the next press.
	 */
	private DrawingPath temporaryPath = new DrawingPath();

	/**
	 * Holds only the position where new text will be placed, tracked from press to release in
	 * DRAW_TEXT mode.
	 */
	private PolygonData temporaryTextData = new PolygonData();

	/**
	 * Live brush; each new markup gets its own SerializablePaint built from it, and onDraw uses it
	 * directly for the shape in progress.
	 */
	private Paint paint = new Paint();

	/**
	 * Dashed black one pixel outline drawn around the selected markup.
	 */
	private Paint boundingBoxPaint;

	/**
	 * Fill color of the resize handles.
	 */
	private Paint boundingCornerPaint;

	/**
	 * Black edge drawn one pixel larger behind each handle.
	 */
	private Paint borderPaint;

	/**
	 * Paint for arrows; onDraw and save recolor it for the black outline pass and then for the
	 * arrow body.
	 */
	private Paint arrowPaint;
	
	private boolean isTimerStopped = false;

	/**
	 * The brush popup buttons are assigned only when that popup is built, so onToggle for the
	 * brush group relies on it having been created.
	 */
	private ImageButton curveButton;

	private ImageButton rectButton;

	private ImageButton circleButton;

	private ImageButton arrowButton;

	/**
	 * Most recently built popup, dismissed by onTouch, onToggle and onDestroy.
	 */
	private Popup activePopup;

	/**
	 * Type of the popup currently shown; the dismiss listener copies it into previousPopupType and
	 * resets it.
	 */
	private int activePopupType;

	private int previousPopupType;

	/**
	 * Time in milliseconds when the last popup was dismissed, compared with
	 * POPUP_DISMISSION_INTERVAL.
	 */
	private long dismissedLastPopup = FLAG_NONE;

	private BrushColorPreview colorButton;

	private SQLiteDatabase db;

	private DesktopApp app;
	
	/**
	 * Coordinate text built while a shape is drawn: a curve becomes "M x,y " followed by one "L
	 * x,y " per sample, while the other shapes collect raw points that addMarkup replaces with
	 * their final form. Being non-empty is what makes a release or second finger commit the
	 * stroke, so a tap that never moves far enough leaves no markup.
	 */
	private StringBuilder temporaryPathServerValue = new StringBuilder();

	// Image manipulation variables
	private Bitmap mainResource;

	/**
	 * Source photo, parsed from the "photoUri" intent extra.
	 */
	private Uri pictureUri;

	private BitmapFactory.Options options;

	/**
	 * Shows the bitmap and receives the touches; its image matrix is shared by the drawing
	 * overlay.
	 */
	private TouchView touchView;

	/**
	 * Handles pan and zoom for every touch the markup handlers do not claim.
	 */
	private TouchMediator touchMediator;

	PointF multiPanStartFirst = new PointF(), multiPanStartSecond = new PointF();

	Pair<PointF, PointF> zoomCoords = new Pair<PointF, PointF>(
			new PointF(), new PointF());

	// Text manipulation variables
	private InputMethodManager inputMethodManager;

	/**
	 * Text field of the newest text dialog, used to hide the soft keyboard.
	 */
	private EditText focusedEdit;

	/**
	 * Bold face given to every text markup.
	 */
	Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT_BOLD,
			Typeface.BOLD);
	private boolean showInviteHowTo = false;
	/**
	 * Folder where save writes its JPEG, set again in each onCreate.
	 */
	private static File APP_FILE_PATH;
	/**
	 * When true, taps on the brush button are ignored.
	 */
	boolean locked = false;
	/**
	 * From the "editable" extra, true when absent; disables the OK and delete buttons when false.
	 */
	boolean allowToEdit = true;

	/**
	 * Picks the layout for the current rotation, sets up the brush and handle paints and the
	 * toolbar, and defers loading the photo until the frame layout has been laid out. Drawing with
	 * the curve brush is the starting mode.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs fullscreen with the action bar hidden so the image gets the whole screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().hide();
		APP_FILE_PATH = Storage.getFile(this,
				"/Android/data/dk.brivelia.app.desktop/tmp/", "");
		orientation = HelperFunc
				.getDisplayOrientation(((WindowManager) getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay());
		switch (orientation) {
		case Surface.ROTATION_0:
			setContentView(R.layout.capture);
			layoutFormat = LAYOUT_PORTRAIT;
			break;
		case Surface.ROTATION_90:
			setContentView(R.layout.capture_landscape);
			layoutFormat = LAYOUT_LANDSCAPE;
			break;
		case Surface.ROTATION_180:
			break;
		case Surface.ROTATION_270:
			setContentView(R.layout.capture_landscape_cv);
			layoutFormat = LAYOUT_LANDSCAPE_CV;
			break;
		}

		server = ConfigurationFragment.getServer(this);

		app = (DesktopApp) getApplication();
		db = app.getReadableDatabase();

	
		// Starting stack tops: a first touch draws a freehand curve.
		surfaceMode.push(SurfaceMode.DRAW);
		brushType.push(BrushType.CURVE);

		progressDialog = new ProgressDialog(Capture_Activity.this);
		progressDialog.setMessage(getResources().getText(R.string.loading_wait));

		pictureUri = Uri.parse(getIntent().getStringExtra("photoUri"));
		inputMethodManager = (InputMethodManager) getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		touchView = (TouchView) findViewById(R.id.capture_image_view);
		// Without the image view there is nothing to draw on, so the rest of the setup is skipped.
		if (null == touchView)
			return;
		touchView.setOnTouchListener(this);
		touchView.setFitToScreen(true);
		touchMediator = new TouchMediator(touchView);

		// Round caps keep freehand strokes smooth at their ends.
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(BRUSH_STROKE_WIDTH);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);

		// Copies the brush so the dashed outline keeps stroke style and anti-aliasing; dashes are
		// 10 on, 10 off.
		boundingBoxPaint = new Paint(paint);
		boundingBoxPaint.setColor(Color.BLACK);
		boundingBoxPaint.setStrokeWidth(1);
		boundingBoxPaint
				.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));

		boundingCornerPaint = new Paint(paint);
		boundingCornerPaint.setStyle(Paint.Style.FILL);
		boundingCornerPaint.setColor(getResources().getColor(
				R.color.scribble_resize_handler_color));

		borderPaint = new Paint(boundingCornerPaint);
		borderPaint.setColor(Color.BLACK);
		borderPaint.setStrokeWidth(1);

		arrowPaint = new Paint(paint);
		arrowPaint.setColor(Color.BLACK);
		arrowPaint.setStrokeWidth(ARROW_CONTOUR_WIDTH);
		

		allowToEdit = getIntent().getBooleanExtra("editable", true);

		final ViewGroup bs = (ViewGroup) findViewById(R.id.tl_bottom);
		
		// Alpha 176 of 255 leaves the bottom toolbar about 69 percent opaque over the photo.
		Drawable trannsparentBackground = getResources().getDrawable(R.drawable.icon_scribble_bottom_toolbar_bg);
		trannsparentBackground.setAlpha(176);
		
		HelperFunc.setBackground(bs, trannsparentBackground);
		colorButton = (BrushColorPreview) findViewById(R.id.scribble_colordialog);
		colorButton.setOnClickListener(this);

		Paint seekPaint = new Paint(paint);
		seekPaint.setStrokeWidth(COLOR_BUTTON_STROKE_WIDTH);
		colorButton.setPaint(getApplicationContext(), seekPaint);

		brushButton = (ImageButton) findViewById(R.id.scribble_brushdialog);
		brushButton.setOnClickListener(this);
		// The brush button starts selected to match the DRAW mode pushed above.
		brushButton.setSelected(true);

		textButton = (ImageButton) findViewById(R.id.scribble_textdialog);
		textButton.setOnClickListener(this);

		moveButton = (ImageButton) findViewById(R.id.capture_move);
		moveButton.setOnClickListener(this);

		okButton = (ImageButton) findViewById(R.id.capture_ok);
		okButton.setOnClickListener(this);
		okButton.setEnabled(allowToEdit);
		cancelButton = (ImageButton) findViewById(R.id.capture_cancel);
		cancelButton.setOnClickListener(this);
		undoButton = (ImageButton) findViewById(R.id.capture_undo);
		undoButton.setOnClickListener(this);

		deleteButton = (ImageButton) findViewById(R.id.capture_delete);
		deleteButton.setOnClickListener(this);
		deleteButton.setEnabled(allowToEdit);

		FrameLayout drawLayout = (FrameLayout) findViewById(R.id.capture_draw_frame);
		// Posted so the image is placed after the frame has been laid out; placeMainImage also
		// builds and attaches the DrawPanel.
		drawLayout.post(new Runnable() {

			public void run() {
				placeMainImage(pictureUri, 1);
			}

		});
	}

	/**
	 * Dismisses the progress dialog and popup, hides the keyboard, detaches the view background
	 * callback and recycles the main bitmap before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
	
		try {
			// Dismissing a dialog whose window is no longer attached throws
			// IllegalArgumentException, which is only logged here.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		if (activePopup != null) {
			activePopup.dismiss();
		}

		if (focusedEdit != null) {
			inputMethodManager.hideSoftInputFromWindow(
					focusedEdit.getWindowToken(), 0);
		}

		if (touchView != null && touchView.getBackground() != null) {
			touchView.getBackground().setCallback(null);
		}

		if (mainResource != null)
			mainResource.recycle();

		super.onDestroy();
	}

	/**
	 * Saves the brush, both markup collections, tool button states and the top of each mode stack;
	 * the stacks below their tops are not kept. If any put fails, the error is logged and super is
	 * not called.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		try {
			savedInstanceState.putBoolean("is_timer_stopped", isTimerStopped);
			savedInstanceState.putInt("brush_color", paint.getColor());
			savedInstanceState.putFloat("brush_size", paint.getStrokeWidth());
			savedInstanceState.putFloat("color_btn_size", colorButton.getPaint()
					.getStrokeWidth());
			savedInstanceState.putInt("user_brush_size", userBrushSize);
			savedInstanceState.putSerializable("paths", paths);
			savedInstanceState.putSerializable("messages", messages);
			savedInstanceState.putBoolean("brush_btn", brushButton.isSelected());
			savedInstanceState.putBoolean("text_btn", textButton.isSelected());
			savedInstanceState.putBoolean("move_btn", moveButton.isSelected());
			savedInstanceState.putSerializable("last_action", surfaceMode.peek());
			savedInstanceState.putSerializable("brush_action", brushType.peek());
			savedInstanceState.putInt("active_pos", activeItemPosition);
			savedInstanceState.putBoolean("invite_how_to", showInviteHowTo);
			super.onSaveInstanceState(savedInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG,
					"Failed to save serializable object to parcel at onSaveInstanceState");
		}
	}

	/**
	 * Rebuilds brush, markups, button states and mode from the saved bundle, pushing the saved
	 * tops onto the stacks and choosing the brush button icon that matches.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		int brush_color = savedInstanceState.getInt("brush_color");
		float brush_size = savedInstanceState.getFloat("brush_size");
		float color_btn_size = savedInstanceState.getFloat("color_btn_size");
		int user_brush_size = savedInstanceState.getInt("user_brush_size");
		int active_pos = savedInstanceState.getInt("active_pos");

		paint.setColor(brush_color);
		paint.setStrokeWidth(brush_size);
		userBrushSize = user_brush_size;
		this.colorButton.getPaint().setColor(brush_color);
		this.colorButton.getPaint().setStrokeWidth(color_btn_size);
		paths = (PolygonDataCollection) savedInstanceState
				.getSerializable("paths");
		messages = (PolygonDataCollection) savedInstanceState
				.getSerializable("messages");
		isTimerStopped = savedInstanceState.getBoolean("is_timer_stopped");
		activeItemPosition = active_pos;
		showInviteHowTo = savedInstanceState.getBoolean("invite_how_to");
		brushButton.setSelected(savedInstanceState.getBoolean("brush_btn"));
		textButton.setSelected(savedInstanceState.getBoolean("text_btn"));
		moveButton.setSelected(savedInstanceState.getBoolean("move_btn"));
		surfaceMode.push((SurfaceMode) savedInstanceState
				.getSerializable("last_action"));
		brushType.push((BrushType) savedInstanceState
				.getSerializable("brush_action"));

		// A missing saved brush reads back as null, so CURVE is used instead.
		if (brushType.peek() == null)
			brushType.push(BrushType.CURVE);

		switch (brushType.peek()) {
		case CURVE:
			brushButton.setImageResource(R.drawable.icon_button_pen);
			break;
		case ELLIPSE:
			brushButton.setImageResource(R.drawable.icon_button_circle);
			break;
		case RECT:
			brushButton.setImageResource(R.drawable.icon_button_rectangle);
			break;
		case ARROW:
			brushButton.setImageResource(R.drawable.icon_button_arrow);
			break;
		default:
			break;
		}
	}

	/**
	 * Dispatches every toolbar and brush popup button by view id.
	 */
	@Override
	public void onClick(View view) {
		int toolButtonId = view.getId();
		long nowMillis = new Date().getTime();

		if (toolButtonId == R.id.scribble_colordialog) {

			// Ignores a tap that comes within POPUP_DISMISSION_INTERVAL of the color popup
			// closing, so the tap that closed it does not reopen it.
			if (nowMillis - dismissedLastPopup < POPUP_DISMISSION_INTERVAL
					&& previousPopupType == POPUP_COLOR_DIALOG)
				return;

			// The popup opens only when the button becomes selected; its dismiss listener clears
			// the selection again.
			colorButton.setSelected(!colorButton.isSelected());

			if (colorButton.isSelected()) {
				onCreatePopup(view, POPUP_COLOR_DIALOG).showDropDown();
				// Lets touches outside the popup reach the drawing surface, where onTouch closes
				// the popup.
				delegateTouchEventToUnderlyingView();
				activePopupType = POPUP_COLOR_DIALOG;
			}
		}

		else if (toolButtonId == R.id.scribble_brushdialog) {
			if(locked)
				return;
			if (nowMillis - dismissedLastPopup < POPUP_DISMISSION_INTERVAL
					&& previousPopupType == POPUP_BRUSH_DIALOG)
				return;

			// onToggle deselects all three tools, so the prior state is put back. If another tool
			// was active, the first tap only reselects the brush; a tap while already selected
			// opens the shape popup and disables the button until the popup is dismissed.
			boolean selected = brushButton.isSelected();
			onToggle(TOGGLE_GROUP_TOP_BUTTON_BAR, FLAG_DISABLE_ACTIVE_OBJECT);
			brushButton.setSelected(selected);
			if (!brushButton.isSelected()) {
				brushButton.setSelected(true);
			} else {
				onCreatePopup(view, POPUP_BRUSH_DIALOG).showDropDown();
				delegateTouchEventToUnderlyingView();
				activePopupType = POPUP_BRUSH_DIALOG;
				brushButton.setEnabled(false);
			}
			// Any brush tap returns the surface to drawing.
			surfaceMode.push(SurfaceMode.DRAW);
		}

		else if (toolButtonId == R.id.scribble_textdialog) {
			// Switching to text clears any selected markup; DRAW_TEXT is pushed whether the toggle
			// leaves the button selected or not.
			onToggle(TOGGLE_GROUP_TOP_BUTTON_BAR, FLAG_DISABLE_ACTIVE_OBJECT);

			textButton.setSelected(!textButton.isSelected());
			surfaceMode.push(SurfaceMode.DRAW_TEXT);

		}

		else if (toolButtonId == R.id.capture_move) {
			// Toggles between SELECT and DRAW; FLAG_NONE keeps the selected markup highlighted.
			boolean moveSelected = moveButton.isSelected();
			onToggle(TOGGLE_GROUP_TOP_BUTTON_BAR, FLAG_NONE);

			if (moveSelected) {
				moveButton.setSelected(false);
				surfaceMode.push(SurfaceMode.DRAW);
			} else {
				moveButton.setSelected(true);
				surfaceMode.push(SurfaceMode.SELECT);
			}
		}

		else if (toolButtonId == R.id.scribble_brush_dialog_brush) {
			// Each shape button pushes its brush, marks itself in the popup, closes it through
			// onToggle and updates the toolbar icon.
			brushType.push(BrushType.CURVE);
			onToggle(TOGGLE_GROUP_BRUSH_DIALOG, FLAG_NONE);
			brushButton.setImageResource(R.drawable.icon_button_pen);

		}

		else if (toolButtonId == R.id.scribble_brush_dialog_circle) {
			brushType.push(BrushType.ELLIPSE);
			onToggle(TOGGLE_GROUP_BRUSH_DIALOG, FLAG_NONE);
			brushButton.setImageResource(R.drawable.icon_button_circle);
		}

		else if (toolButtonId == R.id.scribble_brush_dialog_rectangle) {
			brushType.push(BrushType.RECT);
			onToggle(TOGGLE_GROUP_BRUSH_DIALOG, FLAG_NONE);
			brushButton.setImageResource(R.drawable.icon_button_rectangle);
		}

		else if (toolButtonId == R.id.scribble_brush_dialog_arrow) {
			brushType.push(BrushType.ARROW);
			onToggle(TOGGLE_GROUP_BRUSH_DIALOG, FLAG_NONE);
			brushButton.setImageResource(R.drawable.icon_button_arrow);
		}

		else if (toolButtonId == R.id.capture_undo) {
			// Undo is ignored shortly after any popup closes; with -1 and no SELECT mode it
			// removes the newest markup.
			if (nowMillis - dismissedLastPopup < POPUP_DISMISSION_INTERVAL)
				return;
			performTrashcanAction(-1);
		}

		else if (toolButtonId == R.id.capture_ok) {
			// Builds a name of the form day_month_year_hour_minute_second_NNN.jpg, where NNN is
			// the current millisecond count modulo 1000, 0 to 999.
			String fileName = DateFormat.format("dd_MM_yyyy_kk_mm_ss", new Date()) + "_" + System.currentTimeMillis() % 1000 + IMAGE_FILE_EXTENSION;
			// A null URI means no file was written, so the activity stays open and shows an error.
			Uri savedUri = drawPanel.save(fileName);
			if (savedUri == null) {
				Toast.makeText(getApplicationContext(),
						R.string.commstatus_expectationfailed, Toast.LENGTH_LONG)
						.show();
				return;
			}
			String imageUri = savedUri.toString();
			// The caller reads the result from these preferences: oldUri is the edited photo,
			// imageUri the new file, and the flags mark it updated rather than deleted. commit
			// writes synchronously before finish.
			SharedPreferences prefs = getSharedPreferences("GenericListPreferences",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("oldUri", pictureUri.toString());
			editor.putString("imageUri", imageUri);
			editor.putBoolean("deleted", false);
			editor.putBoolean("updated", true);
			editor.commit();
			setResult(RESULT_OK);
			finish();
		} else if (toolButtonId == R.id.capture_cancel) {
			setResult(RESULT_CANCELED);
			finish();

		} else if (toolButtonId == R.id.capture_delete) {
			// In SELECT mode delete removes the selected markup; otherwise it asks to delete the
			// whole photo and, on answer, records the original URI as deleted in the same
			// preferences.
			if (surfaceMode.peek() == SurfaceMode.SELECT) {
				performTrashcanAction(activeItemPosition);

			} else {
				AlertDialogFragment
						.newConfirmInstance(
								getString(R.string.photo_reg_delete_confirm_text),
								new ResultReceiver(null) {

									@Override
									protected void onReceiveResult(int resultCode,
											Bundle resultData) {
										SharedPreferences prefs = getSharedPreferences(
												"GenericListPreferences", Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = prefs.edit();
										editor.putString("imageUri",
												pictureUri.toString());
										editor.putBoolean("deleted", true);
										editor.putBoolean("updated", false);
										editor.commit();
										setResult(RESULT_OK);
										finish();
									}

								}).show(getSupportFragmentManager(),
								DIALOG_DELETE_CONFIRM);

			}

		}

	}

	/**
	 * Must run after the popup is shown, since it walks from the popup content view to the parent
	 * that carries the window layout parameters. If those are not WindowManager.LayoutParams, a
	 * warning is logged and the popup stays modal.
	 */
	public void delegateTouchEventToUnderlyingView() {
		/*
		 * In order to have touch events outside the popup window transferred
		 * to the underlying view, the window which implements the popup gets
		 * the LayoutParams.FLAG_NOT_TOUCH_MODAL flag on its parent.
		 */

		try {
			WindowManager.LayoutParams topPopupLayoutParams;
			View contentView = activePopup.getWindow().getContentView();
			ViewGroup underlyingView = (ViewGroup) contentView.getParent();
			topPopupLayoutParams = (WindowManager.LayoutParams) underlyingView
					.getLayoutParams();
			topPopupLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			wm.updateViewLayout(underlyingView, topPopupLayoutParams);
		} catch (ClassCastException e) {
			Log.w(TAG,
					"Did not update WindowManager with FLAG_NOT_TOUCH_MODAL flag");
		}
	}

	// ---popup types:
	// -- 0: color and brush size dialog
	// -- 1: brush type dialog
	// ---------------------------------------------------------
	public Popup onCreatePopup(View anchor, int popupType) {

		// Builds the color or brush popup anchored to the tapped button and stores it as
		// activePopup; the caller shows it and records its type.
		final Popup popupBox = new Popup(this, anchor, getLayoutInflater(),
				orientation);

		popupBox.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.popup_background));
																	

		LayoutInflater inflater = getLayoutInflater();
		// Restores the button that opened the popup and records when and which popup closed, for
		// the debounce checks in onClick.
		popupBox.setOnDismissListener(new PopupWindow.OnDismissListener() {

			public void onDismiss() {
				switch (activePopupType) {
				case POPUP_COLOR_DIALOG:
					colorButton.setSelected(false);
					break;
				case POPUP_BRUSH_DIALOG:
					brushButton.setEnabled(true);
					break;
				default:
					break;
				}
				dismissedLastPopup = new Date().getTime();
				previousPopupType = activePopupType;
				activePopupType = FLAG_NONE;
			}
		});
		switch (popupType) {
		case POPUP_COLOR_DIALOG:

			View layoutColorDialog = inflater.inflate(
					R.layout.scribble_color_dialog, null);
			GridView colorGrid = (GridView) layoutColorDialog
					.findViewById(R.id.scribble_color_grid);
			// The adapter receives the previously picked index so the grid shows it as chosen.
			colorGrid.setAdapter(new ScribbleColorAdapter(
					getApplicationContext(), colorGridSelectedItem));
			colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View itemView, int position,
						long id) {

					// A pick recolors both the brush and the preview button immediately; the popup
					// stays open.
					colorGridSelectedItem = position;
					paint.setColor(BriveliaConstants.CAPTURE_COLOR_SAMPLES[colorGridSelectedItem]);
					colorButton.getPaint().setColor(
							BriveliaConstants.CAPTURE_COLOR_SAMPLES[colorGridSelectedItem]);
					colorButton.invalidate();
				}
			});
			SeekBar brushSeekBar = (SeekBar) layoutColorDialog
					.findViewById(R.id.scribble_color_seekbar);
			// The seek bar runs from 0 to 20 and starts at the last chosen size.
			brushSeekBar.setMax(MAX_BRUSH_WIDTH);
			brushSeekBar.setProgress(userBrushSize);
			brushSeekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						public void onStopTrackingTouch(SeekBar seekBar) {

						}

						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// The brush stroke is progress plus 10, and the preview uses (progress
							// + 10) * 2 / 3 - 1 in integer math: progress 0 gives stroke 10 and
							// preview 5, progress 5 gives 15 and 9.
							userBrushSize = progress;
							// Set Path Seekbar width and colorbutton
							paint.setStrokeWidth(userBrushSize
									+ BRUSH_WIDTH_OFFSET);
							Paint seekPaint = new Paint(paint);
							seekPaint
									.setStrokeWidth((userBrushSize + BRUSH_WIDTH_OFFSET) * 2
											/ 3 - 1);
							colorButton.setPaint(getApplicationContext(),
									seekPaint);
							colorButton.invalidate();
						}

					});

			popupBox.setContentView(layoutColorDialog,
					getPointerLocation(false));
			
			break;

		case POPUP_BRUSH_DIALOG:

			View layoutBrushDialog = inflater.inflate(
					R.layout.scribble_brush_dialog, null);
			// These buttons route back to onClick, which handles the shape choice.
			curveButton = (ImageButton) layoutBrushDialog
					.findViewById(R.id.scribble_brush_dialog_brush);
			rectButton = (ImageButton) layoutBrushDialog
					.findViewById(R.id.scribble_brush_dialog_rectangle);
			circleButton = (ImageButton) layoutBrushDialog
					.findViewById(R.id.scribble_brush_dialog_circle);
			arrowButton = (ImageButton) layoutBrushDialog
					.findViewById(R.id.scribble_brush_dialog_arrow);

			ImageButton[] brushButtons = { curveButton, rectButton,
					circleButton, arrowButton };

			for (ImageButton button : brushButtons) {

				button.setOnClickListener(this);
			}
			// Marks the current brush. activePopup still holds the previous popup here, so that
			// popup is the one onToggle dismisses, not the new one.
			onToggle(TOGGLE_GROUP_BRUSH_DIALOG, FLAG_NONE);

			popupBox.setContentView(layoutBrushDialog,
					getPointerLocation(false));


			break;

		default:
			break;
		}

		// Kept so onTouch, onToggle and onDestroy can close it.
		activePopup = popupBox;

		return popupBox;
	}

	/**
	 * 
	 * @param _reverse
	 *            when true, the pointer is directed towards opposite of layout
	 *            direction
	 */
	public Popup.PointerLocation getPointerLocation(boolean _reverse) {
		// Without reverse the pointer faces top in portrait, left in landscape and right in the
		// other landscape; reverse gives bottom, right and left.
		Popup.PointerLocation location = null;
		if (!_reverse) {

			switch (layoutFormat) {
			case LAYOUT_LANDSCAPE:
				location = Popup.PointerLocation.LEFT;
				break;
			case LAYOUT_PORTRAIT:
				location = Popup.PointerLocation.TOP;
				break;
			case LAYOUT_LANDSCAPE_CV:
				location = Popup.PointerLocation.RIGHT;
				break;
			}
		} else {

			switch (layoutFormat) {
			case LAYOUT_LANDSCAPE:
				location = Popup.PointerLocation.RIGHT;
				break;
			case LAYOUT_PORTRAIT:
				location = Popup.PointerLocation.BOTTOM;
				break;
			case LAYOUT_LANDSCAPE_CV:
				location = Popup.PointerLocation.LEFT;
				break;
			}
		}
		return location;
	}

	/**
	 * Resets one group of toggle buttons. For the top bar it deselects brush, text and move and,
	 * with FLAG_DISABLE_ACTIVE_OBJECT, also deactivates the selected markup; for the brush group
	 * it selects the button of the current brush and closes activePopup.
	 */
	public void onToggle(int toggleGroup, int toggleFlags) {
		switch (toggleGroup) {

		case TOGGLE_GROUP_TOP_BUTTON_BAR: {
			brushButton.setSelected(false);
			textButton.setSelected(false);
			moveButton.setSelected(false);

			try {
				// Locks paths so the active index cannot be changed by other synchronized users
				// while it is cleared; any exception is only logged.
				synchronized (paths) {
					if (activeItemPosition >= 0
							&& toggleFlags == FLAG_DISABLE_ACTIVE_OBJECT) {

						paths.get(activeItemPosition).getPath().setActive(false);
						activeItemPosition = -1;
						drawPanel.invalidate();
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

		case TOGGLE_GROUP_BRUSH_DIALOG:

			curveButton.setSelected(false);
			rectButton.setSelected(false);
			circleButton.setSelected(false);
			arrowButton.setSelected(false);

			switch (brushType.peek()) {

			case CURVE:
				curveButton.setSelected(true);
				break;
			case ELLIPSE:
				circleButton.setSelected(true);
				break;
			case RECT:
				rectButton.setSelected(true);
				break;
			case ARROW:
				arrowButton.setSelected(true);
				break;
			}
			if (activePopup != null) {
				activePopup.dismiss();
			}

			break;
		}
	}

	/**
	 * Enables or disables the four top tools together.
	 */
	public void changeToolbarState(boolean enabled) {

		this.colorButton.setEnabled(enabled);
		this.brushButton.setEnabled(enabled);
		this.textButton.setEnabled(enabled);
		this.moveButton.setEnabled(enabled);
	
	}

	/**
	 * OK, cancel and delete are always enabled here; only undo follows the argument.
	 */
	public void changeBottomToolbarState(boolean undoEnabled) {
		this.okButton.setEnabled(true);
		this.cancelButton.setEnabled(true);
		this.undoButton.setEnabled(undoEnabled);
		this.deleteButton.setEnabled(true);
		
	}

	// ----------------------------helper functions------------------

	// spacing returns the distance between two points
	private float spacing(PointF pointA, PointF pointB) {

		// A null point throws inside the subtraction and is reported as distance 0, so addMarkup
		// treats a missing endpoint as a very short stroke.
		try {
			float x = pointA.x - pointB.x;
			float y = pointA.y - pointB.y;
			return (float) Math.sqrt(x * x + y * y);
		} catch (NullPointerException e) {
			return 0.0f;
		}

	}

	/**
	 * Converts the touch into bitmap coordinates, closes any open popup, and hands the event to
	 * the handler for its action. Returns true unless an exception was thrown, which is logged and
	 * reported as false.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		try {
			float x = event.getX();
			float y = event.getY();

			float[] matrixValues = new float[9];
			matrix.getValues(matrixValues);
			float scaleX = matrixValues[Matrix.MSCALE_X];
			// Both lines reduce to (touch - translation) / scale when the scale is uniform: with
			// scale 2 and translation 100, a touch at 300 maps to 100 in the bitmap.
			x = (x - (matrixValues[Matrix.MTRANS_X] / scaleX * scaleX))
					/ scaleX;
			y = (y - (matrixValues[Matrix.MTRANS_Y] / matrixValues[Matrix.MSCALE_Y] * scaleX))
					/ scaleX;

			// Guards the peek calls in the handlers against an empty stack.
			if (surfaceMode.size() == 0) {
				surfaceMode.push(SurfaceMode.DRAW);
			}

			/*
			 * If a pop up is open, it is dismissed manually when the drawing
			 * surface is touched.
			 */
			if (activePopup != null && activePopup.getWindow().isShowing()) {
				activePopup.getWindow().dismiss();
			}

			boolean isHandled = false;

			// ACTION_MASK strips the pointer index so secondary pointer events are recognised.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN:
				isHandled = onActionDown(x, y, event);
				break;

			case MotionEvent.ACTION_POINTER_DOWN:

				// A second finger hands the gesture to zooming by pushing NONE, which makes the
				// move and up handlers decline; a stroke already in progress is committed first
				// and its buffers reset.
				surfaceMode.push(SurfaceMode.NONE);
				Log.e(TAG, "onTouch//ACTION_POINTER_DOWN");
				Log.e(TAG,"temporaryPathServerValue = "+temporaryPathServerValue);
				if(temporaryPathServerValue.length()>0)
				{
					addMarkup();
					temporaryPathServerValue = new StringBuilder();
					temporaryPath.getPath().reset();
				}
			

				break;

			case MotionEvent.ACTION_MOVE:

				isHandled = onActionMove(x, y, event);

				break;

			case MotionEvent.ACTION_UP:

				isHandled = onActionUp(x, y, event);
				break;

			}

			// Unclaimed events go to the mediator for pan and zoom; claimed ones reapply the
			// stored matrix to the view.
			if (!isHandled) {
				touchMediator.onTouch(view, event);
			}
			else
				touchView.setImageMatrix(matrix);

			return true;
		} catch (NullPointerException e) {

			e.printStackTrace();
			return false;
		} catch (Exception e) {

			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Starts whatever the current mode does on a press: a new shape, a text anchor, or in SELECT
	 * mode a hit test that can push SCALE or MOVE. NONE entries left by a multi-touch are removed
	 * first, so the method returns true in every branch.
	 */
	public boolean onActionDown(float x, float y, MotionEvent event) {

		while (surfaceMode.peek() == SurfaceMode.NONE)
			surfaceMode.pop();

		// A curve starts its path, point list and value text at the touch, e.g. (120.7, 45.2) adds
		// "M120,45 "; ellipses and rectangles start as a zero-size box and arrows as a zero-length
		// line.
		if (surfaceMode.peek() == SurfaceMode.DRAW) {

			switch (brushType.peek()) {
			case CURVE:
				temporaryPath.setType(DrawingPathType.POLYGON);
				temporaryPath.getPath().reset();
				temporaryPath.getPath().moveTo(x, y);
				pathStart.set(x, y);
				temporaryPath.setLineStart(new SerializablePointF(x, y));
				temporaryPathServerValue.append("M"+String.valueOf((int)x)+","+String.valueOf((int)y)+" ");
				temporaryPath.getPointCollection().add(
						new SerializablePointF(x, y));
				break;

			case ELLIPSE:
				temporaryPath.setType(DrawingPathType.ELLIPSE);
				temporaryPath.setRectangle(new SerializableRectF(x, y, x, y));
				break;

			case RECT:
				temporaryPath.setType(DrawingPathType.RECT);
				temporaryPath.setRectangle(new SerializableRectF(x, y, x, y));
				break;

			case ARROW:
				temporaryPath.setType(DrawingPathType.ARROW);
				temporaryPath.setLineStart(new SerializablePointF(x, y));
				temporaryPath.setLineFinish(new SerializablePointF(x, y));
				break;
			}

		} else if (surfaceMode.peek() == SurfaceMode.DRAW_TEXT) {

			// Only the position matters here; the text itself comes from the dialog opened on
			// release.
			temporaryTextData.setPath(new DrawingPath());
			temporaryTextData.getPath().setText("");
			temporaryTextData.getPath().setPaint(new SerializablePaint(paint));
			temporaryTextData.getPath().setXY(x, y);
		} else if (surfaceMode.peek() == SurfaceMode.SELECT) {

			// Every markup is tested and later ones overwrite earlier hits, so the newest markup
			// under the finger wins. Scale handles count only on the active markup; with no hit
			// the mode stays SELECT.
			SurfaceMode hitMode = null;
			for (PolygonData itemData : paths.getList()) {
				ScaleCorner corner = itemData.getPath().getActiveScaleArea(x, y);
				if (itemData.getPath().isActive() && corner != null) {
					
					hitMode = SurfaceMode.SCALE;
					activeItemPosition = paths.indexOf(itemData);
					scaleCorner = corner;

				}

				else if (itemData.isTouched(x, y)) {
					hitMode = SurfaceMode.MOVE;
					activeItemPosition = paths.indexOf(itemData);

				}
			}
			if (hitMode != null)
				surfaceMode.push(hitMode);
			if (surfaceMode.peek() == SurfaceMode.SCALE) {
				// A scaleStart left from an earlier drag is kept rather than replaced.
				if(scaleStart==null)
					scaleStart = new PointF(x, y);
			} else if (surfaceMode.peek() == SurfaceMode.MOVE) {
				// A press on the active markup makes it editable; a press on any other deactivates
				// all markups and activates that one, and the drag moves it in both cases.
				polygonMove.set(x, y);
				if (paths.get(activeItemPosition).getPath().isActive()) {
					paths.get(activeItemPosition).getPath().setEditable(true);
				} else {
					for (PolygonData itemData : paths.getList()) {
						itemData.getPath().setActive(false);
						itemData.getPath().setEditable(false);
					}
					paths.get(activeItemPosition).getPath().setActive(true);
				}
				drawPanel.invalidate();

			}

		}

		return surfaceMode.peek() != SurfaceMode.NONE ? true : false;
	}

	/**
	 * Extends the current stroke, moves the text anchor, or rescales or moves the grabbed markup
	 * for one move event. Returns false only when NONE is on top, which passes the event on to pan
	 * and zoom.
	 */
	public boolean onActionMove(float x, float y, MotionEvent event) {

		boolean isHandled = true;

		switch (surfaceMode.peek()) {
		case DRAW:
			isHandled = true;
			float dx = Math.abs(x - pathStart.x);
			float dy = Math.abs(y - pathStart.y);

			// After a release the temporary shape has type NONE, so stray moves draw nothing until
			// the next press.
			if (temporaryPath.getType() == DrawingPathType.NONE) {
				break;
			}
			// Moves under 4 pixels on both axes are skipped to limit points and jitter.
			if (dx >= 4 || dy >= 4) {
				switch (brushType.peek()) {

				case CURVE:
					// Using the previous point as control and the midpoint as end smooths the
					// curve: previous (100,100) and finger (110,104) give end (105,102) and append
					// "L105,102 ".
					temporaryPath.getPath().quadTo(pathStart.x, pathStart.y,
							(x + pathStart.x) / 2, (y + pathStart.y) / 2);
					temporaryPathServerValue.append("L"+String.valueOf((int)(pathStart.x + x) / 2)+","+String.valueOf((int)(pathStart.y + y) / 2)+" ");
					temporaryPath.getPointCollection().add(
							new SerializablePointF((x + pathStart.x) / 2,
									(y + pathStart.y) / 2));
					pathStart.set(x, y);
					break;
				case ELLIPSE:
				case RECT:
					// Only the far corner follows the finger, so the box may be inverted;
					// unscrewRectangle reorders it when the shape is committed.
					temporaryPath.getRectangle().right = (int) x;
					temporaryPath.getRectangle().bottom = (int) y;
				

					temporaryPathServerValue.append(x+";"+y+" ");
				
					break;
				case ARROW:
					temporaryPath.getLineFinish().set(x, y);
					temporaryPathServerValue.append(x+";"+y+" ");
					
					break;

				}
	
			}

			drawPanel.invalidate();

			break;
		case DRAW_TEXT:
			temporaryTextData.getPath().setXY(x, y);

			break;

		case SCALE:
			PolygonData currentPath = paths.get(activeItemPosition);
			RectF rectangle = currentPath.getMarkupRectangle();
			float scaleX = 0;
			float scaleY = 0;
			// Scale factors come from how far the grabbed corner moved against the current bounds:
			// width 200 dragged right by 20 at a right corner gives 220 / 200 = 1.1. For left or
			// top corners, dragging outward (left or up) grows the size.
			float scaledWidth = rectangle.width();
			if (scaleCorner == ScaleCorner.BOTTOM_LEFT
					|| scaleCorner == ScaleCorner.TOP_LEFT) {
				scaledWidth += scaleStart.x - x;
			} else {
				scaledWidth += x - scaleStart.x;
			}

			scaleX = scaledWidth / rectangle.width();

			float scaledHeight = rectangle.height();
			if (scaleCorner == ScaleCorner.TOP_LEFT
					|| scaleCorner == ScaleCorner.TOP_RIGHT) {
				scaledHeight += scaleStart.y - y;
			} else {
				scaledHeight += y - scaleStart.y;
			}

			scaleY = scaledHeight / rectangle.height();

			Matrix matrix = new Matrix();
			matrix.setScale(scaleX, scaleY);

			LinkedList<SerializablePointF> points = currentPath.getPath()
					.getPointCollection();

			switch (currentPath.getPath().getType()) {
			case POLYGON:
				// A curve whose bounds are already 80 or less on an axis is only allowed to grow,
				// which stops it from shrinking to nothing.
				if (rectangle.width() > 80 || scaleX >= 1) {
					if (rectangle.height() > 80 || scaleY >= 1) {
						// Shifts to the origin, scales, then shifts back so scaling runs from the
						// top-left corner, applying each step to both the drawn path and its point
						// list.
						currentPath.getPath().getPath()
								.offset(-rectangle.left, -rectangle.top);
						for (SerializablePointF p : points)
							p.offset(-rectangle.left, -rectangle.top);
						currentPath.getPath().getPath().transform(matrix);
						for (SerializablePointF p : points) {
							p.set(scaleX * p.x, scaleY * p.y);
						}
						currentPath.getPath().getPath()
								.offset(rectangle.left, rectangle.top);
						for (SerializablePointF p : currentPath.getPath()
								.getPointCollection()) {
							p.offset(rectangle.left, rectangle.top);
						}

						RectF area = new RectF();
						currentPath.getPath().getPath().computeBounds(area, true);
						// The offsets are how much the size changed; shifting by them for left or
						// top handles keeps the opposite edge fixed, e.g. a width going from 200
						// to 180 through TOP_LEFT moves the curve 20 right.
						float xOffset = rectangle.width() - area.width();
						float yOffset = rectangle.height() - area.height();
						for (PointF p : currentPath.getPath().getPointCollection()) {
							p.offset(area.left - rectangle.left, area.top
									- rectangle.top);

						}

						if (scaleCorner == ScaleCorner.BOTTOM_LEFT) {
							currentPath.getPath().getPath().offset(xOffset, 0);
							for (PointF p : currentPath.getPath().getPointCollection()) {
								p.offset(xOffset, 0);
							}
						}
						if (scaleCorner == ScaleCorner.TOP_LEFT) {
							currentPath.getPath().getPath().offset(xOffset, yOffset);
							for (PointF p : currentPath.getPath().getPointCollection()) {
								p.offset(xOffset, yOffset);
							}
						}
						if (scaleCorner == ScaleCorner.TOP_RIGHT) {
							currentPath.getPath().getPath().offset(0, yOffset);
							for (PointF p : currentPath.getPath().getPointCollection()) {
								p.offset(0, yOffset);
							}
						}

					}
				}
				break;
			case ELLIPSE:
			case RECT:
				// Boxes follow the finger at the grabbed corner and may invert; they are reordered
				// on release.
				RectF rectCoords = currentPath.getPath().getRectangle();
				switch (scaleCorner) {
				case BOTTOM_RIGHT:
					rectCoords.right = x;
					rectCoords.bottom = y;
					break;
				case BOTTOM_LEFT:
					rectCoords.left = x;
					rectCoords.bottom = y;
					break;
				case TOP_LEFT:
					rectCoords.left = x;
					rectCoords.top = y;
					break;
				case TOP_RIGHT:
					rectCoords.right = x;
					rectCoords.top = y;
					break;
				case NONE:
					break;
				}
				break;
			case TEXT:
				// Text scales by the mean of both factors, and its weight is set to the new size.
				float avg = (scaleY + scaleX) / 2;
				float textSize = currentPath.getPath().getPaint().getTextSize()
						* avg;
				currentPath.getPath().getPaint().setTextSize(textSize);
				currentPath.setWeight((int) textSize);

				currentPath.getPath().computeTextBounds();
				break;
			case ARROW:
				currentPath.getPath().getLineFinish().set(x, y);
				break;
			}

			// Moving the reference each event makes the factors incremental, so successive moves
			// compound instead of measuring from the first press.
			scaleStart.set(x, y);
			drawPanel.invalidate();
			isHandled = true;

			break;
		case MOVE:

			PolygonData currentMoveObject = paths.get(activeItemPosition);
			switch (currentMoveObject.getPath().getType()) {
			case POLYGON:
				// Each move shifts the shape by the step since the last event and adds it to the
				// stored offset, which onActionUp folds into the value string.
				currentMoveObject.getPath().getPath()
						.offset(x - polygonMove.x, y - polygonMove.y);
				currentMoveObject.addOffsetXY(x - polygonMove.x, y - polygonMove.y);
				polygonMove.set(x, y);
				paths.set(activeItemPosition, currentMoveObject);

				break;
			case ELLIPSE:
			case RECT:
				currentMoveObject.getPath().getRectangle()
						.offset(x - polygonMove.x, y - polygonMove.y);
				currentMoveObject.addOffsetXY(x - polygonMove.x, y - polygonMove.y);
				polygonMove.set(x, y);
				paths.set(activeItemPosition, currentMoveObject);
				break;
			case TEXT:
				// Text moves its anchor directly and does not add to the offset; its value is
				// rewritten on release.
				float xDif = x - polygonMove.x;
				float yDif = y - polygonMove.y;
				currentMoveObject.getPath().setXY(
						currentMoveObject.getPath().getX() + xDif,
						currentMoveObject.getPath().getY() + yDif);
				polygonMove.set(x, y);
				break;
			case ARROW:
				currentMoveObject.getPath().getLineStart()
						.offset(x - polygonMove.x, y - polygonMove.y);
				currentMoveObject.getPath().getLineFinish()
						.offset(x - polygonMove.x, y - polygonMove.y);
				currentMoveObject.addOffsetXY(x - polygonMove.x, y - polygonMove.y);
				polygonMove.set(x, y);
				paths.set(activeItemPosition, currentMoveObject);
				break;
			}
			drawPanel.invalidate();
			isHandled = true;
			break;
		}

		return surfaceMode.peek() == SurfaceMode.NONE ? false : isHandled;
	}

	/**
	 * Commits a drawn shape, opens the text dialog, or writes a scaled or moved markup's geometry
	 * back into its value string and pops the SCALE or MOVE mode.
	 */
	public boolean onActionUp(float x, float y, MotionEvent event) {
		boolean isHandled = false;
		switch (surfaceMode.peek()) {
		case DRAW:
			// Closes the curve at its last sampled point; the finish point is the release
			// position, used by addMarkup's length test, and for arrows it becomes the arrow tip.
			temporaryPath.getPath().lineTo(pathStart.x, pathStart.y);
			temporaryPath.setLineFinish(new SerializablePointF(x, y));
			
			Log.e(TAG,"onActionUp");
			Log.e(TAG,"temporaryPathServerValue = "+temporaryPathServerValue);
			if(temporaryPathServerValue.length()>0)
			{
				addMarkup();
				
			}
			// Clears all temporary stroke state so the next press starts fresh and onDraw has no
			// leftover preview.
			temporaryPathServerValue = new StringBuilder();
			temporaryPath.getPath().reset();
			temporaryPath.setRectangle(null);
			temporaryPath.setLineStart(null);
			temporaryPath.setLineFinish(null);
			temporaryPath.setType(DrawingPathType.NONE);
			temporaryPath.getPointCollection().clear();
			drawPanel.invalidate();

			break;
		case DRAW_TEXT:
			createTextInputDialog(TEXT_DIALOG_NEW_TEXT_DATA, null).show();
			break;
		case SCALE:
			if (activeItemPosition >= 0) {
				PolygonData currentScalePath = paths.get(activeItemPosition);
				// Build new values

				if (currentScalePath.getPath().getType() == DrawingPathType.ELLIPSE
						|| currentScalePath.getPath().getType() == DrawingPathType.RECT) {
					// Boxes are reordered after scaling, then encoded the same way as in
					// addMarkup: a rectangle from (10,20) to (110,70) becomes "10,20,100,50", an
					// ellipse its center and radii.
					currentScalePath.getPath().setRectangle(
							unscrewRectangle(currentScalePath.getPath()
									.getRectangle()));
					RectF rectangle = currentScalePath.getPath().getRectangle();
					if (currentScalePath.getPath().getType() == DrawingPathType.ELLIPSE) {

						currentScalePath.setValue((int) rectangle.centerX() + ","
								+ (int) rectangle.centerY() + ","
								+ (int) (rectangle.width() / 2) + ","
								+ (int) (rectangle.height() / 2));
					} else {

						currentScalePath.setValue(""
								+ (int) rectangle.left
								+ ","
								+ (int) rectangle.top
								+ ","
								+ (int) rectangle.width()
								+ ","
								+ (int) rectangle.height());
					}

				} else if (currentScalePath.getPath().getType() == DrawingPathType.POLYGON) {

					currentScalePath.setValue(currentScalePath.buildPathString());
				} else if (currentScalePath.getPath().getType() == DrawingPathType.ARROW) {
					PointF coordinates[] = {
							currentScalePath.getPath().getLineStart(),
							currentScalePath.getPath().getLineFinish() };
					// Arrow endpoints are written as floats here, unlike the integers written when
					// the arrow was first added.
					currentScalePath.setValue("" + coordinates[0].x + ","
							+ coordinates[0].y + "," + coordinates[1].x + ","
							+ coordinates[1].y);
					currentScalePath.getInterpolatedPoints().getSet().clear();

				}

				drawPanel.invalidate();
			}
			surfaceMode.pop();
			scaleStart = null;
			break;
		case MOVE:
			if (activeItemPosition >= 0) {
				PolygonData paintedElement = paths.get(activeItemPosition);
				drawPanel.invalidate();

				// The offset gathered during the drag is added to the value and to the point list,
				// then cleared so the next drag starts from zero.
				paintedElement.offsetValue(
						paintedElement.getPath().getOffsetX(),
						paintedElement.getPath().getOffsetY());
				for (PointF p : paintedElement.getPath().getPointCollection()) {
					p.offset(paintedElement.getPath().getOffsetX(),
							paintedElement.getPath().getOffsetY());
				}
				paintedElement.getPath().clearOffsetXY();

				if (paintedElement.getCommand().equalsIgnoreCase("text")) {
					paintedElement.setValue(paintedElement.getPath().getX() + ","
							+ paintedElement.getPath().getY());
				}

			}
			surfaceMode.pop();
			break;
		case NONE:

			if (activeItemPosition > 0) {
				paths.get(activeItemPosition).getPath().setActive(true);
			}
			break;
		}

		return surfaceMode.peek() != SurfaceMode.NONE ? true : isHandled;
	}


	
	/**
	 * Turns the temporary stroke into a PolygonData and appends it to paths under the paths lock.
	 * Too-short strokes are dropped by an early return, and the value string comes from
	 * temporaryPathServerValue.
	 */
	private void addMarkup() {
		Log.e(TAG,"addMarkup is called");
			PolygonData userPolygon = null;
			synchronized (paths) {
			
			switch (brushType.peek()) {
			case CURVE:
				userPolygon = new PolygonData(0, -1, 0, 0, "", "", "", "", 0, "", "",
						new DrawingPath(DrawingPathType.POLYGON, new SerializablePath(temporaryPath.getPath()),
								new SerializablePaint(paint), 0),"");	
				// A curve is dropped only when it has fewer than 10 points and its ends are under
				// 75 apart: 6 points with ends 40 apart are dropped, 6 points with ends 90 apart
				// are kept.
				if (temporaryPath.getPointCollection().size() < 10
						&& spacing(temporaryPath.getLineStart(),
								temporaryPath.getLineFinish()) < 75.0f) {
				
					return;
				}
				userPolygon.setCommand("path");
				try {
					// The point list is cloned because the temporary list is cleared on release;
					// the clone is a new list holding the same point objects.
					userPolygon.getPath().setPointCollection(
							(LinkedList<SerializablePointF>) temporaryPath
									.getPointCollection().clone());
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
				break;

			case ELLIPSE:
				userPolygon = new PolygonData();
				userPolygon.getPath().setType(DrawingPathType.ELLIPSE);
				userPolygon.setCreatedBy(-1);
				temporaryPathServerValue = new StringBuilder();
				SerializableRectF workRectangle = unscrewRectangle(temporaryPath.getRectangle());
				PointF p1 = new PointF(workRectangle.left, workRectangle.top);
				PointF p2 = new PointF(workRectangle.right,
						workRectangle.bottom);
				// An ellipse whose box diagonal is under 75 is dropped.
				if (spacing(p1, p2) < 75.0f) {
					return;
				}
				// Encoded as center and radii: a box from (100,50) to (300,150) gives
				// "200,100,100,50".
				float rx = Math.abs((workRectangle.right - workRectangle.left) / 2);
				float ry = Math.abs((workRectangle.top - workRectangle.bottom) / 2);
				temporaryPathServerValue.append(String.valueOf((int)(workRectangle.left+rx))+","+String.valueOf((int)(workRectangle.top+ry))
						+","+(int)rx+","+(int)ry);
				
				userPolygon.getPath().setRectangle(workRectangle);
				userPolygon.getPath().setPaint(new SerializablePaint(paint));
				userPolygon.setCommand("ellipse");			
				break;
			case TEXT:

				break;
			case RECT:
				userPolygon = new PolygonData();
				userPolygon.getPath().setType(DrawingPathType.RECT);
				userPolygon.setCreatedBy(-1);
				temporaryPathServerValue = new StringBuilder();
				workRectangle = unscrewRectangle(temporaryPath
						.getRectangle());
				p1 = new PointF(workRectangle.left, workRectangle.top);
				p2 = new PointF(workRectangle.right, workRectangle.bottom);
				// A rectangle whose diagonal is under 75 is dropped; kept ones are encoded as
				// left, top, width, height, e.g. "100,50,200,100".
				if (spacing(p1, p2) < 75.0f) {
					return;
				}
				
				temporaryPathServerValue.append(String.valueOf((int)workRectangle.left)+","+String.valueOf((int)workRectangle.top)
						+","+String.valueOf((int)Math.abs(workRectangle.right-workRectangle.left))+","+
						String.valueOf((int)Math.abs(workRectangle.top-workRectangle.bottom)));
				
				userPolygon.getPath().setRectangle(workRectangle);
				userPolygon.getPath().setPaint(new SerializablePaint(paint));
				userPolygon.setCommand("rectangle");
				break;
			case ARROW:
				userPolygon = new PolygonData();
				userPolygon.getPath().setType(DrawingPathType.ARROW);
				userPolygon.setCreatedBy(-1);
				temporaryPathServerValue = new StringBuilder();
				PointF points[] = { temporaryPath.getLineStart(),
						temporaryPath.getLineFinish() };
				// Arrows need at least 100 between ends, a longer minimum than the other shapes.
				if (spacing(points[0], points[1]) < 100.0f) {
					return;
				}
				temporaryPathServerValue.append(String.valueOf((int)points[0].x)+","+String.valueOf((int)points[0].y)+
						","+String.valueOf((int)points[1].x)+","+String.valueOf((int)points[1].y));
				
				userPolygon.getPath().setLineStart(
						new SerializablePointF(points[0].x, points[0].y));
				userPolygon.getPath().setLineFinish(
						new SerializablePointF(points[1].x, points[1].y));
				SerializablePaint pathPaint = new SerializablePaint(paint);
				// Arrows are filled shapes, so their paint switches from stroke to fill.
				pathPaint.setStyle(Paint.Style.FILL);
				userPolygon.getPath().setPaint(pathPaint);
				userPolygon.setCommand("arrow");
				break;
			}

			if (null != userPolygon) {
				// toHexString of the ARGB color followed by substring(2) drops the alpha byte:
				// opaque red 0xFFFF0000 becomes "ff0000".
				userPolygon.setColor(Integer.toHexString(paint.getColor())
						.substring(2));
				userPolygon.setWeight((int) paint.getStrokeWidth());
				userPolygon.setValue(temporaryPathServerValue.toString());

				paths.add(userPolygon);
			}
	

		}
	}
		
	/**
	 * Decodes the photo, asking for 1600 by 1200, rotates it upright, and hands it to the
	 * TouchView. It then always builds the DrawPanel overlay and reads the view's image matrix,
	 * even when decoding failed.
	 */
	private void placeMainImage(Uri sourceUri, int sampleSize) {
		try {
			String imagePath = sourceUri.getPath();

			try {
				// When resolving the real file path throws, the URI's own path is kept.
				imagePath = Storage.getRealPathFromURI(this, sourceUri);
			} catch (Exception e) {
				e.printStackTrace();
			}

			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inDither = true;
			options.inSampleSize = sampleSize;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			mainResource = PictureStorageManager.decodeSampledBitmapFromResource(
					imagePath, 1600, 1200);
			if (mainResource == null)
				mainResource = PictureStorageManager
						.decodeSampledBitmapFromResource(sourceUri.getPath(),
								1600, 1200);
			try {
				BitmapOrientationDecorator decorator = new BitmapOrientationDecorator(
						this, sourceUri);
				int rotation = decorator.getRotationAngle();
				// The rotation angle from the decorator is applied to a new bitmap with filtering.
				if (rotation > 0) {
					Matrix matrix = new Matrix();
					matrix.preRotate(rotation);
					mainResource = Bitmap.createBitmap(mainResource, 0, 0,
							mainResource.getWidth(), mainResource.getHeight(),
							matrix, true);
				}
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "Failed to rotate image");
			}
			if (mainResource != null) {

				touchView.setImageBitmap(mainResource, true, null,
						MAX_ZOOM);

			} else {
				Toast.makeText(getApplicationContext(),
						R.string.commstatus_expectationfailed, Toast.LENGTH_LONG)
						.show();

			}

		} catch (NullPointerException e) {

			e.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		}
		drawPanel = new DrawPanel(this);
		FrameLayout drawLayout = (FrameLayout) findViewById(R.id.capture_draw_panel);
		// Read after setImageBitmap so the matrix reflects the fitted image, which onTouch then
		// uses for coordinate mapping.
		matrix = touchView.getImageMatrix();
		Log.i(TAG,
				"Main matrix after image setting :" + matrix.toString());
		touchView.invalidate();
		drawLayout.addView(drawPanel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Builds the non-cancelable text entry dialog and forces the soft keyboard open. OK either
	 * places a text markup at the stored anchor or, for messages, adds non-empty text to messages
	 * and refreshes the adapter, which that mode requires to be non-null.
	 */
	private Dialog createTextInputDialog(final int type,
			final ScribbleMessageBoardAdapter _adapter) {
		View view = getLayoutInflater().inflate(R.layout.scribble_text_input_dialog, null);
		final EditText textField = (EditText) view
				.findViewById(R.id.edittext);

		if (type == TEXT_DIALOG_NEW_MESSAGE)
			textField.setInputType(InputType.TYPE_CLASS_TEXT);

		textField.setSelected(true);

		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				0);
		focusedEdit = textField;
		AlertDialog.Builder dialogBuilder;
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setCancelable(false);
		dialogBuilder
				.setTitle(R.string.text_dialog_input)

				// Specify the dialog buttons and
				// click-listener for OK button press.
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								inputMethodManager.hideSoftInputFromWindow(
										focusedEdit.getWindowToken(), 0);
								final String charSequence = textField
										.getText().toString();

								switch (type) {
								case TEXT_DIALOG_NEW_TEXT_DATA:

									// Text markups use a fixed size from getDpiBasedTextSize, a
									// 0.9 horizontal squeeze and a bold face, with the brush color
									// and zero stroke.
									SerializablePaint textPaint = new SerializablePaint(paint);
									textPaint
											.setTextSize(getDpiBasedTextSize());
									textPaint.setTextScaleX(0.9f);
									textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

									textPaint.setTextAlign(Paint.Align.LEFT);
									textPaint.setTypeface(defaultTypeface);
									textPaint.setStrokeWidth(0);
									PolygonData userPolygon = new PolygonData();
									userPolygon.setCreatedBy(-1);
									userPolygon.setPath(new DrawingPath(DrawingPathType.TEXT,
											textPaint, charSequence, 0));
									userPolygon.getPath().setXY(
											temporaryTextData.getPath().getX(),
											temporaryTextData.getPath().getY());
									userPolygon.setCommand("text");
									// The value of a text markup is its anchor as "x,y", also
									// rewritten whenever it is moved.
									userPolygon.setValue(""
											+ userPolygon.getPath().getX() + ","
											+ userPolygon.getPath().getY());
									userPolygon.setColor(Integer.toHexString(
											paint.getColor()).substring(2));
									userPolygon.setWeight((int) getDpiBasedTextSize());

									paths.add(userPolygon);

									drawPanel.invalidate();

									break;
								case TEXT_DIALOG_NEW_MESSAGE:
									if (null == charSequence
											|| charSequence.length() == 0) {
										dialog.dismiss();
										break;
									}
									userPolygon = new PolygonData();
									userPolygon.setCreatedBy(-1);
									userPolygon
											.setCreationDate(DateTimeEdit
													.getDateTimeString(
															new Date().getTime(),
															Capture_Activity.this));

									userPolygon.setCommand("message");
									userPolygon.setText(charSequence);
									userPolygon.setValue(charSequence);

									messages.add(userPolygon);
									_adapter.notifyDataSetChanged();

									break;
								}
							}

						})
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								inputMethodManager.hideSoftInputFromWindow(
										focusedEdit.getWindowToken(), 0);
								dialog.cancel();
							}
						});
		dialogBuilder.setView(view);
		return dialogBuilder.create();
	}

	/**
	 * Outside SELECT mode the argument is replaced by the last index, giving undo: with 3 markups,
	 * index 2 is removed. An empty list yields -1, so nothing is removed.
	 */
	public void performTrashcanAction(int itemPosition) {
		try {
			synchronized (paths) {
				if (surfaceMode.peek() != SurfaceMode.SELECT)
					itemPosition = paths.size() - 1;
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (itemPosition >= 0) {
			paths.remove(itemPosition);
			activeItemPosition = -1;
			drawPanel.invalidate();
		}

	}

	/**
	 * Returns the corner point, its index and its ScaleCorner. While scaling it repeats the
	 * previous choice; otherwise it scans from corner 0 and takes a corner that is no farther from
	 * the bitmap center on both axes. For a 1000 by 800 bitmap and box (100,100) to (300,300) this
	 * yields index 2, BOTTOM_RIGHT.
	 */
	public Object[] findCorner(RectF rectangle, int lastSelectedCornerPosition,
			ScaleCorner _corner) {

		PointF imageCenterPoint = new PointF(mainResource.getWidth() / 2, mainResource.getHeight() / 2);
		ScaleCorner detectedCorner = _corner;

		List<PointF> corners = Arrays.asList(new PointF(rectangle.left,
				rectangle.top), new PointF(rectangle.right, rectangle.top),
				new PointF(rectangle.right, rectangle.bottom), new PointF(
						rectangle.left, rectangle.bottom));

		if (surfaceMode.peek() == SurfaceMode.SCALE)
			return new Object[] { corners.get(lastSelectedCornerPosition),
					lastSelectedCornerPosition, _corner };

		PointF selectedCorned = corners.get(FLAG_NONE);

		int index = FLAG_NONE;
		int cornerIndex = FLAG_NONE;
		for (PointF corner : corners) {
			if (Math.abs(corner.x - imageCenterPoint.x) <= Math.abs(selectedCorned.x
					- imageCenterPoint.x)) {
				if (Math.abs(corner.y - imageCenterPoint.y) <= Math.abs(selectedCorned.y
						- imageCenterPoint.y)) {

					selectedCorned = corner;
					cornerIndex = index;
				}
			}
			index++;
		}
		if (cornerIndex == FLAG_NONE)
			detectedCorner = ScaleCorner.TOP_LEFT;

		else if (cornerIndex == 1)
			detectedCorner = ScaleCorner.TOP_RIGHT;

		else if (cornerIndex == 2)
			detectedCorner = ScaleCorner.BOTTOM_RIGHT;

		else if (cornerIndex == 3)
			detectedCorner = ScaleCorner.BOTTOM_LEFT;

		return new Object[] { selectedCorned, cornerIndex, detectedCorner };

	}

	/**
	 * Orders edges so left is not greater than right and top not greater than bottom: left 300 and
	 * right 100 become 100 and 300.
	 */
	public SerializableRectF unscrewRectangle(RectF workRectangle) {
		float left = workRectangle.left <= workRectangle.right ? workRectangle.left
				: workRectangle.right;
		float top = workRectangle.top <= workRectangle.bottom ? workRectangle.top
				: workRectangle.bottom;
		float right = workRectangle.left > workRectangle.right ? workRectangle.left
				: workRectangle.right;
		float bottom = workRectangle.top > workRectangle.bottom ? workRectangle.top
				: workRectangle.bottom;
		return new SerializableRectF(left, top, right, bottom);
	}

	/**
	 * Square of half side sideSize centered on the point: 40 gives an 80 by 80 square.
	 */
	private SerializableRectF getEpsRectangle(PointF corner,
			short sideSize) {
		return new SerializableRectF(corner.x - sideSize, corner.y - sideSize,
				corner.x + sideSize, corner.y + sideSize);
	}

	

	/**
	 * Returns 46 for every screen density.
	 */
	public float getDpiBasedTextSize() {
		return 46;
	}

	/**
	 * Transparent overlay above the TouchView that draws all markups in bitmap coordinates by
	 * adopting the view's image matrix, and renders the same markups onto a bitmap copy when
	 * saving.
	 */
	private class DrawPanel extends ImageView {
		private Canvas canvas;

		private Matrix matrix;

		/**
		 * URI of the last successful save; stays null until one succeeds, so a failed first save
		 * returns null.
		 */
		private Uri savedResource;

		public DrawPanel(Context context) {
			super(context);

			setBackgroundColor(Color.TRANSPARENT);

			matrix = new Matrix();
		}

		/**
		 * Draws every markup onto a copy of the main bitmap, without handles or shadow changes,
		 * and writes it as JPEG at quality 90 into APP_FILE_PATH. Exceptions are logged and the
		 * last stored URI is returned.
		 */
		private Uri save(String fileName) {
		
			Bitmap b = Bitmap.createScaledBitmap(mainResource,
					mainResource.getWidth(), mainResource.getHeight(), true);
			// When scaling to the same size hands back the source itself, a mutable copy is made
			// so drawing never alters mainResource.
			if (b == mainResource)
				b = mainResource.copy(Bitmap.Config.ARGB_8888, true);
			Canvas temp = new Canvas(b);
			try {
				synchronized (paths) {
					for (PolygonData path : paths.getList()) {

						switch (path.getPath().getType()) {
						case POLYGON:
							temp.drawPath(path.getPath().getPath(), path.getPath()
									.getPaint());
							break;
						case ELLIPSE:
							temp.drawOval(path.getPath().getRectangle(), path
									.getPath().getPaint());
							break;
						case RECT:
							temp.drawRect(path.getPath().getRectangle(), path
									.getPath().getPaint());
							break;
						case ARROW:
							PointF coordinates[] = {
									path.getPath().getLineStart(),
									path.getPath().getLineFinish() };
							if (coordinates[0] != null && coordinates[1] != null) {
								arrowPaint.setColor(Color.BLACK);
								arrowPaint
										.setStrokeWidth(ARROW_CONTOUR_WIDTH);
								temp.drawPath(path.getPath().buildArrowPath(
										coordinates[0], coordinates[1], true),
										arrowPaint);
								arrowPaint.setColor(path.getPath().getPaint()
										.getColor());
								temp.drawPath(path.getPath().buildArrowPath(
										coordinates[0], coordinates[1], false),
										path.getPath().getPaint());
							}
							break;
						case TEXT:
							String[] textLines = path.getPath().getText()
									.split("\n");
							for (int i = 0; i < textLines.length; i++) {
								// Each line is placed a share of the text box height lower, plus
								// 4: a box 120 high with 3 lines puts them at y+4, y+44 and y+84.
								float y = path.getPath().getY()
										+ (path.getPath().getTextRect().height() / textLines.length)
										* i + 4;
								temp.drawText(textLines[i], path.getPath().getX(), y,
										path.getPath().getPaint());
							}
							break;

						}
					}
				}

				if (!APP_FILE_PATH.exists())
					APP_FILE_PATH.mkdirs();

				File file = new File(APP_FILE_PATH + "/" + fileName);
				FileOutputStream fStream = new FileOutputStream(file);
				b.compress(Bitmap.CompressFormat.JPEG, 90, fStream);
				savedResource = Uri.fromFile(file);
				fStream.flush();
				fStream.close();
				if (b != mainResource)
					b.recycle();

			} catch (IndexOutOfBoundsException e) {

				e.printStackTrace();
			} catch (FileNotFoundException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			} catch (Exception e) {

				e.printStackTrace();
			}
			return savedResource;
		}

		/**
		 * Draws each markup with its selection shadow and resize handles, then the shape still
		 * being drawn with the live brush. Scale areas are rebuilt every frame for hit testing.
		 */
		@Override
		protected void onDraw(Canvas _canvas) {

			canvas = _canvas;
			Matrix mainMatrix = touchView.getImageMatrix();
			matrix = mainMatrix;

			// Drawing in bitmap coordinates through the view's matrix keeps the markups aligned
			// with the image at every pan and zoom.
			this.canvas.setMatrix(matrix);

			try {
				synchronized (paths) {
					for (PolygonData path : paths.getList()) {

						// Shadow state is reset each frame; only an active markup with a stroke of
						// at least BRUSH_STROKE_WIDTH gets a black shadow, and a radius of 0
						// removes the layer.
						path.getPath().getPaint()
								.setShadowLayer(0.0f, 0f, 0f, 0);
						if (path.getPath().isActive()) {

							if (path.getPath().getPaint().getStrokeWidth() >= BRUSH_STROKE_WIDTH) {
								path.getPath()
										.getPaint()
										.setShadowLayer(SHADOW_RADIUS,
												SHADOW_OFFSET, SHADOW_OFFSET, Color.BLACK);
							}

						} else {
							path.getPath()
									.getPaint()
									.setShadowLayer(0.0f, SHADOW_OFFSET, SHADOW_OFFSET, Color.BLACK);

						}
						switch (path.getPath().getType()) {
						case POLYGON:
							canvas.drawPath(path.getPath().getPath(), path.getPath()
									.getPaint());

							break;
						case ELLIPSE:
							canvas.drawOval(path.getPath().getRectangle(), path
									.getPath().getPaint());
							break;
						case RECT:
							canvas.drawRect(path.getPath().getRectangle(), path
									.getPath().getPaint());
							break;
						case ARROW:
							PointF coordinates[] = {
									path.getPath().getLineStart(),
									path.getPath().getLineFinish() };
							if (coordinates[0] != null && coordinates[1] != null) {
								arrowPaint.setColor(Color.BLACK);
								arrowPaint
										.setStrokeWidth(ARROW_CONTOUR_WIDTH);
								canvas.drawPath(path.getPath().buildArrowPath(
										coordinates[0], coordinates[1], true),
										arrowPaint);
								arrowPaint.setColor(path.getPath().getPaint()
										.getColor());
								canvas.drawPath(path.getPath().buildArrowPath(
										coordinates[0], coordinates[1], false),
										path.getPath().getPaint());

							}

							break;
						case TEXT:
							String[] textLines = path.getPath().getText()
									.split("\n");
							for (int i = 0; i < textLines.length; i++) {
								// A single line gets no extra 4 pixel shift here, unlike in save.
								float y = path.getPath().getY()
										+ (path.getPath().getTextRect().height() / textLines.length)
										* i + (textLines.length == 1 ? 0 : 4);

								canvas.drawText(textLines[i], path.getPath().getX(),
										y, path.getPath().getPaint());
							}

							break;

						}

						if (path.getPath().isActive()) {
							// Old scale areas are cleared first so handles from earlier frames do
							// not pile up.
							path.getPath().clearScaleRects();
							List<PointF> anchor;
							RectF boundaries;
							switch (path.getPath().getType()) {

							// An arrow gets one handle at its tip, text one at the bottom-right of
							// its box, other shapes one per corner.
							case ARROW:
								anchor = new LinkedList<PointF>();
								anchor.add(path.getPath().getLineFinish());
								boundaries = path.getMarkupRectangle(path.getPath()
										.getPaint().getStrokeWidth());
								break;
							case TEXT:
								anchor = new LinkedList<PointF>();
								boundaries = path.getPath().getTextRect();
								anchor.add(new PointF(boundaries.right,
										boundaries.bottom));
								break;

							default:
								boundaries = path
										.getMarkupRectangle(path.getPath()
												.getPaint().getStrokeWidth());
								anchor = Arrays
										.asList(new PointF(boundaries.left,
												boundaries.top), new PointF(
												boundaries.right, boundaries.top),
												new PointF(boundaries.right,
														boundaries.bottom),
												new PointF(boundaries.left,
														boundaries.bottom));

							}
							canvas.drawRect(boundaries, boundingBoxPaint);
							for (PointF p : anchor) {
								// Visible handle size is divided by the view scale so it stays
								// about the same on screen: at scale 2, half sides of 6 and 6. The
								// touchable square stays 40 in bitmap coordinates.
								SerializableRectF borderCover = getEpsRectangle(p,	
										(short) (12.0f / touchView
												.getScale()));

								SerializableRectF border = getEpsRectangle(p,
										(short) (13.0f / touchView
												.getScale()));
								SerializableRectF touchableBorder = getEpsRectangle(p,
										RESIZE_HANDLER_TOUCHABLE_WIDTH);
								canvas.drawRect(border, borderPaint);
								canvas.drawRect(borderCover, boundingCornerPaint);
								path.getPath().addScaleRect(touchableBorder);
							}
						}

					}
				}
				// The preview of the stroke in progress uses the live brush rather than a stored
				// paint.
				switch (brushType.peek()) {

				case CURVE:
					if (temporaryPath.getPath() != null)
						canvas.drawPath(temporaryPath.getPath(), paint);

					break;

				case ELLIPSE:

					if (temporaryPath.getRectangle() != null)

						canvas.drawOval(temporaryPath.getRectangle(), paint);
					break;

				case RECT:

					if (temporaryPath.getRectangle() != null)
						canvas.drawRect(temporaryPath.getRectangle(), paint);
					break;

				case ARROW:

					PointF coordinates[] = {
							temporaryPath.getLineStart(),
							temporaryPath.getLineFinish() };
					if (coordinates[0] != null
							&& coordinates[1] != null) {
						// An arrow whose start equals its finish, as right after a press, is not
						// previewed.
						if (coordinates[0].equals(coordinates[1]))
							break;
						arrowPaint.setColor(Color.BLACK);
						arrowPaint.setStrokeWidth(ARROW_CONTOUR_WIDTH);
						canvas.drawPath(
								temporaryPath.buildArrowPath(coordinates[0],
										coordinates[1], true), arrowPaint);
						arrowPaint.setColor(paint.getColor());
						arrowPaint.setStyle(Paint.Style.FILL);
						canvas.drawPath(
								temporaryPath.buildArrowPath(coordinates[0],
										coordinates[1], false), arrowPaint);
					}
					break;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {

				e.printStackTrace();
			}

		}
	}

}
