/*
 * Runs a collaborative annotation screen: the user draws freehand curves, rectangles, ellipses,
 * arrows and text over a picture, shares the picture with invited participants through a server,
 * and exchanges messages with them. onCreate picks a layout from the display rotation and wires
 * the toolbars, then posts a runnable that either loads the picture and syncs its existing markup
 * or, without a network, shows the picture read-only. Touches pass through onTouch, which maps
 * them into image coordinates and dispatches to onActionDown, onActionMove and onActionUp
 * according to the top of the surfaceMode and brushType stacks. A finished shape goes through
 * addMarkup into the shared paths collection and is uploaded. A Timer task repeatedly starts a
 * sync whose callback reads new rows from the local database and merges them into paths and
 * messages through resolveLatestUpdate, while the nested DrawPanel paints paths over the picture
 * using the picture view's matrix.
 */
package dk.brivelia.app.desktop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import dk.brivelia.app.desktop.ImageView_Activity.ScaleCorner;
import dk.brivelia.app.desktop.adapters.ScribbleColorAdapter;
import dk.brivelia.app.desktop.adapters.ScribbleMessageBoardAdapter;
import dk.brivelia.app.desktop.adapters.ScribbleMoreDialogAdapter;
import dk.brivelia.app.desktop.adapters.ScribbleSnapshotListAdapter;
import dk.brivelia.app.desktop.adapters.ScribbleUserListAdapter;
import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.database.TB_ScribbleData;
import dk.brivelia.app.desktop.database.TB_ScribblePicture;
import dk.brivelia.app.desktop.database.TB_ScribbleSnapshot;
import dk.brivelia.app.desktop.database.TB_ScribbleUser;
import dk.brivelia.app.desktop.database.TB_User;
import dk.brivelia.app.desktop.entity.PolygonData;
import dk.brivelia.app.desktop.entity.PolygonDataCollection;
import dk.brivelia.app.desktop.entity.ScribblePicture;
import dk.brivelia.app.desktop.entity.ScribbleSnapshot;
import dk.brivelia.app.desktop.entity.ScribbleUser;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.fragments.ContactChooseFragment;
import dk.brivelia.app.desktop.general.BO_Scribble;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.general.BriveliaConstants;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.app.desktop.service.ScribbleNetworkConnectionService;
import dk.brivelia.general.BitmapOrientationDecorator;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.SerializablePaint;
import dk.brivelia.general.SerializablePath;
import dk.brivelia.general.SerializablePointF;
import dk.brivelia.general.SerializableRectF;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.async.OnTaskCompleteListener;
import dk.brivelia.general.async.Task;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;
import dk.brivelia.general.gallery.TouchMediator;
import dk.brivelia.general.gallery.TouchView;
import dk.brivelia.general.gallery.Touchable;
import dk.brivelia.general.view.BrushColorPreview;
import dk.brivelia.general.view.DateTimeEdit;
import dk.brivelia.general.view.DrawingPath;
import dk.brivelia.general.view.DrawingPath.DrawingPathType;
import dk.brivelia.general.view.ExpandableGridView;
import dk.brivelia.general.view.ExpandableListView;
import dk.brivelia.general.view.Popup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class Scribble_Activity extends BaseActivity implements Touchable, View.OnClickListener, OnTaskCompleteListener{

	/**
	 * Layout variants chosen in onCreate from the display rotation; getPointerLocation reads them
	 * to decide which side a popup's pointer sits on.
	 */
	private static final int LAYOUT_LANDSCAPE = 0;
	private static final int LAYOUT_PORTRAIT = 1;
	private static final int LAYOUT_LANDSCAPE_CV = 2;
	
	/**
	 * Button groups that onToggle clears as a unit before the caller selects one member again.
	 */
	private static final int TOGGLE_GROUP_TOP_BUTTON_BAR = 0;
	private static final int TOGGLE_GROUP_BOTTOM_BUTTON_BAR = 1;
	private static final int TOGGLE_GROUP_BRUSH_DIALOG = 2;
	
	private static final int COLOR_BUTTON_STROKE_WIDTH = 4;
	/**
	 * The stroke width is this offset plus the seek bar progress, so progress 0 gives 10 and
	 * progress 7 gives 17.
	 */
	private static final short BRUSH_WIDTH_OFFSET = 10;
	private static final int BRUSH_STROKE_WIDTH = 10;
	/**
	 * Seek bar maximum: 10 + 10 = 20, which caps the stroke width at 10 + 20 = 30.
	 */
	private static final short MAX_BRUSH_WIDTH = BRUSH_STROKE_WIDTH + BRUSH_WIDTH_OFFSET;
	/**
	 * Shadow offset of an active element, also reused as the dash and gap length of the dashed
	 * bounding box.
	 */
	private static final short SHADOW_OFFSET = 10;
	private static final short SHADOW_RADIUS = 15;
	/**
	 * Handle width is drawn divided by the current zoom so handles keep a roughly constant
	 * on-screen size, while the touchable half-width is in image units and is not divided.
	 */
	private static final short RESIZE_HANDLER_WIDTH = 25;
	private static final short RESIZE_HANDLER_TOUCHABLE_WIDTH = 40;

	
	/**
	 * Milliseconds after a popup dismissal during which a click on the same button is ignored, so
	 * the tap that closed a popup does not reopen it at once.
	 */
	private static final int POPUP_DISMISSION_INTERVAL = 200;
	
	/**
	 * Dialog ids passed to createUserDialog.
	 */
	private static final int DIALOG_INVITE_DESTINATION = 0;
	private static final int DIALOG_INVITE_EMAIL = 1;
	private static final int DIALOG_MORE = 2;
	private static final String DIALOG_SEND_TO_CONTACT_TAG = "DialogSendToContact";
	
	/**
	 * Modes of createTextInputDialog: a text element on the picture or a message-board post.
	 */
	private static final int TEXT_DIALOG_NEW_TEXT_DATA = 0;
	private static final int TEXT_DIALOG_NEW_MESSAGE = 1;
	
	/**
	 * Request code for the snapshot viewer; onActivityResult refreshes the snapshot grid for it
	 * whatever the result code is.
	 */
	private static final int SNAPSHOT_DELETE_REQUEST_CODE = 0;
	
	/**
	 * activePopupType is reset to the literal 0 after a dismissal, so these constants must keep
	 * their numbers.
	 */
	private static final int POPUP_COLOR_DIALOG = 0;
	private static final int POPUP_BRUSH_DIALOG = 1;
	private static final int POPUP_INVITE_DIALOG = 2;
	private static final int POPUP_SNAPSHOT_DIALOG = 3;
	private static final int POPUP_MESSAGE_BOARD = 4;
	
	/**
	 * Flags for onToggle; only FLAG_DISABLE_ACTIVE_OBJECT makes the top-bar toggle deselect the
	 * currently active element.
	 */
	private static final int FLAG_NONE = 0 << 0;
	private static final int FLAG_DISABLE_ACTIVE_OBJECT = 1 << 0;
	
	/**
	 * Maximum zoom factor handed to the touch view each time a picture is set.
	 */
	private static final float MAX_ZOOM = 5.0f;
	/**
	 * Size of the empty canvas created when the photo uri is the word "blank".
	 */
	private static final int IMAGE_WIDTH = 1600;
	private static final int IMAGE_HEIGHT = 1200;
	/**
	 * Token in fetched text elements that resolveLatestUpdate turns back into a line break.
	 */
	private static final String TEXT_NEWLINE_CHAR = "-!n!-";
	/**
	 * Row ids of the invite-destination list; each row stores its id as a string and the click
	 * handler parses it back.
	 */
	private static final int INVITE_CONTACTS = 0;
	private static final int INVITE_EMAIL = 1;
	private static final int INVITE_PREVIOUS = 2;
	
	private static final String TAG = "Scribble_Activity";
	/**
	 * Period in milliseconds of the markup-sync timer task.
	 */
	private static final long UPDATE_INTERVAL = 2000;
	/**
	 * Stroke width of the black outline drawn under every arrow.
	 */
	private static final int ARROW_CONTOUR_WIDTH = 5;
	
	/**
	 * Export folder resolved in onCreate; DrawPanel.save writes composite JPEGs here and creates
	 * the folder when it is missing.
	 */
	private static File APP_FILE_PATH;
	
	/**
	 * Stays at its default 0, which is LAYOUT_LANDSCAPE, when the rotation matches none of the
	 * cases in onCreate.
	 */
	private int layoutFormat;
	
	/**
	 * Reference to the application object
	 */
	private DesktopApp app;
	
	/**
	 * Reference to this activity server
	 */
	private String server;
	
	/**
	 * Reference to the background surface
	 * on which the picture to be marked will appear
	 */
	private TouchView touchView;

	/**
	 * Used by the TouchMediator in order to determine
	 * the step of this activity, which controls the touch
	 * surface on which the main resource of this activity
	 * appears
	 */
	private TouchMediator touchMediator;
	
	/**
	 * Used for painting the other element to be added to this 
	 * activity main resource surface appearing by the touch surface.
	 */
	private DrawPanel drawPanel;
	
	/**
	 * Rotation constant of the display, also passed to every Popup.
	 */
	private int orientation;
	
	/**
	 * The color button displaying the current selected brush stroke color
	 */
	private BrushColorPreview colorButton;
	
	/**
	 * References to the different buttons available to user
	 * for interaction with this activity controlling buttons
	 * and views.
	 */
	private ImageButton 
		brushButton,
		textButton,
		moveButton,
		messageBoardButton,
		userListButton,
		trashcanButton,
		snapshotButton,
		moreButton;
	
	/**
	 * References to the possible brush forms available to 
	 * user
	 */
	private ImageButton 
		rectButton,
		circleButton,
		curveButton,
		arrowButton;
	
	/**
	 * The paint used by this activity to draw the
	 * different elements to this activity surface.	
	 */
	private Paint paint = new Paint();
	
	/**
	 * The paint object used in order to display the 
	 * bounding box of selected DrawPanel element
	 * in regards to DrawPanel
	 */
	private Paint boundingBoxPaint;
	
	/**
	 * The paint used when drawing the resize corners of
	 * user selected DrawPanel object
	 */
	private Paint boundingCornerPaint;
	
	/**
	 * The paint used when drawing the edged border around
	 * the resize handlers
	 */
	private Paint borderPaint;
	
	/**
	 * The paint object used in order to display the 
	 * DrawPanel element of TYPE.Arrow
	 */
	private Paint arrowPaint;
	
	/**
	 * Stack of interaction modes whose top drives every touch handler. Mode changes push rather
	 * than replace; MOVE and SCALE are pushed over SELECT on touch-down and popped on touch-up,
	 * and NONE entries left by multi-touch are popped at the next touch-down.
	 */
	private Stack<SurfaceMode> surfaceMode = new Stack<SurfaceMode>();
	/**
	 * Stack of drawing tools; handlers only peek at it, and every choice in the brush popup pushes
	 * a new entry.
	 */
	private Stack<BrushType> brushType = new Stack<BrushType>();
	/**
	 * Which resize handle the current scale drag started on; set in onActionDown and used by
	 * onActionMove to decide which edges follow the finger.
	 */
	private ScaleCorner scaleCorner = ScaleCorner.NONE;
	
	/**
	 * Reference to the main resource of this activity
	 */
	private Bitmap mainResource;
	
	/**
	 * Reference to the DEFAULT color grid view selected index
	 */
	private int colorGridSelectedItem = 0;
	
	/**
	 * Internal collection used to manage the different path,
	 * text and dots drawn to user by the activity from the 
	 * point in time when user begun the activity.
	 */
	private PolygonDataCollection paths = new PolygonDataCollection();
	
	/**
	 * Internal collection used to hold the messages exchanged
	 * between the different use involved in the interaction
	 * with this scribble
	 */
	private PolygonDataCollection messages = new PolygonDataCollection();

	/**
	 * This is a descriptor used to indicate which
	 * polygon object of this scribble that is currently
	 * handled by touch events
	 */
	private int activeItemPosition = -1;
	
	/**
	 * Used in order to read the available display metrics
	 */
	private DisplayMetrics metrics = new DisplayMetrics();
	
	/**
	 * The matrix of background imageView used to transform
	 * this activity main resource in appearance to user
	 */
	private Matrix matrix = new Matrix();
	
	/**
	 * The bitmap decoding options object
	 */
	private BitmapFactory.Options options;
	
	/**
	 * The timer used to fetch latest data from the database
	 * in order to update the UI with new users, messages and
	 * markup from co-creators in this scribble activity
	 */
	private Timer timer = new Timer();
	
	/**
	 * PointerF objects used in order to handle
	 * the different actions performed by user
	 */
	private PointF 
		pathStart = new PointF(), 
		polygonMove = new PointF(0, 0),
		scaleStart = null;
	
	/**
	 * PolygonData used in order to handle the path, 
	 * rect, ellipse, arrow and text path to be drawn
	 * to this activity 
	 */
	private DrawingPath temporaryPath = new DrawingPath();
	
	/**
	 * StringBuilder object used in order to form the 
	 * serverValue of polygon in regards to user drawings
	 */
	private StringBuilder temporaryPathServerValue = new StringBuilder();
	
	/**
	 * PolygonData used in order to handle the text path to be drawn
	 * to this activity 
	 */
	private PolygonData temporaryTextData = new PolygonData();
	
	/**
	 * The input method manager used in order to show and
	 * hide the soft keyboard.
	 */
	private InputMethodManager inputMethodManager;
	
	/**
	 * Reference to the connection service used in order to
	 * monitor when we got a usable network communication
	 * connection.
	 */
	private Intent scribbleNetworkConnectionService;
	
	/**
	 * Text field to which user need to input text in case the user
	 * is currently creating text polygon to this activity main resource
	 */
	private EditText focusedEdit;
	
	/**
	 * onStart only schedules a new timer task while this is true; it is carried through the saved
	 * instance state.
	 */
	private boolean isTimerStopped = false;
	
	/**
	 * Popup object used to display different activity specific dialog boxes
	 */
	private Popup activePopup;
	
	/**
	 * The user which currently has access to this scribble
	 */
	private ScribbleUser user;
	
	/**
	 * Set when a new scribble is created; the initial-markup callback then shows the invite prompt
	 * once and clears it.
	 */
	private boolean showInviteHowTo = false;
	
	/**
	 * Raw seek bar progress, 0 to 20, kept so the color popup can reopen at the same position.
	 */
	private int userBrushSize = 0;
	
	/**
	 * Kept as a field so the snapshot refresh after taking or deleting a snapshot can enable or
	 * disable it.
	 */
	private ImageView takeSnapshotButton;
	
	/**
	 * Reference to the popup type being dismissed latest
	 */
	private int previousPopupType;
	
	/**
	 * Wall-clock time in milliseconds of the last popup dismissal, compared in onClick against
	 * POPUP_DISMISSION_INTERVAL.
	 */
	private long dismissedLastPopup = 0;
	
	private ListView messageBoard;
	
	/**
	 * Type of the popup currently shown; besides onDismiss, resolveLatestUpdate reads it to decide
	 * whether to refresh the open message board or to flag the message-board button instead.
	 */
	private int activePopupType;
	
	private ExpandableGridView snapshotGrid;
	

	// Reference to the master database
	private SQLiteDatabase db;
	
	private AsyncTaskManager atm;
	
	/**
	 * Picture record of this scribble, used for remote file names and its image counter.
	 */
	private ScribblePicture scribblePicture;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Kept so messages fetched while the board is open can refresh it.
	 */
	private ScribbleMessageBoardAdapter messageBoardAdapter;
	
	/**
	 * Date format of the application user, handed to the message-board adapter.
	 */
	private String defaultDateFormat;
	
	PointF multiPanStartFirst = new PointF();
	PointF multiPanStartSecond = new PointF();
	
	Pair<PointF, PointF> zoomCoords = new Pair<PointF, PointF>(new PointF(), new PointF());
	
	/**
	 * Bold typeface used for every text element, whether created here or fetched.
	 */
	Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
	
	/**
	 * Lock state read from the stored constant in resolveLatestUpdate; while true, the brush
	 * button ignores clicks.
	 */
	boolean locked = false;
	
	/**
	 * Turned on only after the initial sync has finished, so messages from the first batch do not
	 * switch the message-board button to its notify icon.
	 */
	private boolean checkMbUpdates = false;
	
	/**
	 * Whether the message-board button shows its notify icon; saved across recreation and cleared
	 * when the board is opened.
	 */
	private boolean isMbActive = false;
	/**
	 * Reference to the user chosen pictureID which enforced
	 * the current instance of this activity
	 */
	private Integer scribblePictureID;
	
	/**
	 * Device id plus creation time in milliseconds, stored under a database constant so later
	 * launches reuse it, and carried in the saved instance state.
	 */
	private String updaterIdentity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Running the activity in fullscreen without action bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// With the window flagged fullscreen and the action bar hidden, the picture gets the whole
		// screen.
		getSupportActionBar().hide();
		// Export folder under app storage, used by DrawPanel.save.
		APP_FILE_PATH = Storage.getFile(this, "/Android/data/dk.brivelia.app.desktop/tmp/", "");
		
		WindowManager wm = ((WindowManager)getSystemService(WINDOW_SERVICE));
		// Rotation 0 maps to the portrait layout, 90 and 270 to the two landscape layouts; other
		// values inflate no layout here.
		orientation = HelperFunc.getDisplayOrientation(wm.getDefaultDisplay());
		
		switch (orientation) {
		
			case Surface.ROTATION_0:
				setContentView(R.layout.scribble_portrait);
				layoutFormat = LAYOUT_PORTRAIT;
				break;
				
			case Surface.ROTATION_90:
				setContentView(R.layout.scribble_landscape);
				layoutFormat = LAYOUT_LANDSCAPE;
				break;
				
			case Surface.ROTATION_270:
				setContentView(R.layout.scribble_landscape_cv);
				layoutFormat = LAYOUT_LANDSCAPE_CV;
				break;
				
			default:
				break;
		}
		
		// Server address from the configuration, passed to every server call in this class.
		server = ConfigurationFragment.getServer(this);
		
		//Getting a reference to the database
		app = (DesktopApp)getApplication();
		db = app.getReadableDatabase();
		
		// Starts in freehand drawing mode, so a first drag on the picture draws a curve without
		// any button press.
		surfaceMode.push(SurfaceMode.DRAW);
		brushType.push(BrushType.CURVE);
		
		//Register the async task manager for this task
		atm = new AsyncTaskManager(this, getSupportFragmentManager(), this);
		// Reattaches a task handed over by onRetainCustomNonConfigurationInstance when the
		// activity is recreated after a configuration change.
		atm.handleRetainedTask(getLastCustomNonConfigurationInstance());
		
		/*
		 * Creating a progress dialog object whose handled
		 * by this activity
		 */
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getText(R.string.loading_wait));
		
		//Creating the background imageView by which this activity will be displaying
		//the different elements controlling by user actions into the main resource
		scribblePictureID = getIntent().getIntExtra("scribbleID", 0);
		inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		touchView = (TouchView)findViewById(R.id.scribble_image_view);
		// Every touch on the picture view goes to onTouch of this activity first.
		touchView.setOnTouchListener(this);
		touchView.setFitToScreen(true);
		// The mediator pans and zooms the picture for events that onTouch does not consume.
		touchMediator = new TouchMediator(touchView);
		
		//Initializing the default paint object used by this activity 
		paint.setAntiAlias(true);

		paint.setColor(Color.RED);		
		paint.setStrokeWidth(BRUSH_STROKE_WIDTH);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);

		// Dashed one-pixel black outline drawn around the selected element, with 10-unit dashes
		// and 10-unit gaps.
		boundingBoxPaint = new Paint(paint);
		boundingBoxPaint.setColor(Color.BLACK);
		boundingBoxPaint.setStrokeWidth(1);
		boundingBoxPaint.setPathEffect(new DashPathEffect(new float[]{SHADOW_OFFSET, SHADOW_OFFSET}, 0));
		
		// Filled paint for the resize handles.
		boundingCornerPaint = new Paint(paint);
		boundingCornerPaint.setStyle(Paint.Style.FILL);
		boundingCornerPaint.setColor(getResources().getColor(R.color.scribble_resize_handler_color));
		
		// Black fill drawn slightly larger beneath each handle, so the handle appears outlined.
		borderPaint = new Paint(boundingCornerPaint);
		borderPaint.setColor(Color.BLACK);
		borderPaint.setStrokeWidth(1);
		
		// Black outline paint drawn under every arrow before its colored fill.
		arrowPaint = new Paint(paint);
		arrowPaint.setColor(Color.BLACK);
		arrowPaint.setStrokeWidth(ARROW_CONTOUR_WIDTH);
		
		//Adding some semi transparency to the bottom bar
		ViewGroup bb = (ViewGroup)findViewById(R.id.tl_bottom);
		Drawable drw = getResources().getDrawable(R.drawable.icon_scribble_bottom_toolbar_bg);
		// Alpha 176 out of 255 leaves the bottom bar about 69 percent opaque.
		drw.setAlpha(176);
		HelperFunc.setBackground(bb, drw);
		
		//Setting the initial brush color preview paint stroke
		//width and paint object
		colorButton = (BrushColorPreview) findViewById(R.id.scribble_colordialog);
		colorButton.setOnClickListener(this);
		// The preview gets its own copy with a thinner stroke, so it never changes the drawing
		// paint.
		Paint colorButtonPaint = new Paint(paint);
		colorButtonPaint.setStrokeWidth(COLOR_BUTTON_STROKE_WIDTH);
		colorButton.setPaint(getApplicationContext(), colorButtonPaint);
		
		brushButton = (ImageButton) findViewById(R.id.scribble_brushdialog);
		brushButton.setOnClickListener(this);
		// Selected at start to match the initial DRAW mode.
		brushButton.setSelected(true);
		
		textButton = (ImageButton) findViewById(R.id.scribble_textdialog);
		textButton.setOnClickListener(this);
		
		moveButton = (ImageButton) findViewById(R.id.scribble_move);
		moveButton.setOnClickListener(this);
		
		messageBoardButton = (ImageButton) findViewById(R.id.scribble_message_board);
		messageBoardButton.setOnClickListener(this);
		
		userListButton = (ImageButton) findViewById(R.id.scribble_users_list);
		userListButton.setOnClickListener(this);
		
		trashcanButton = (ImageButton) findViewById(R.id.scribble_trashcan);
		trashcanButton.setOnClickListener(this);
		
		snapshotButton = (ImageButton) findViewById(R.id.scribble_snapshots);
		snapshotButton.setOnClickListener(this);
		
		moreButton = (ImageButton) findViewById(R.id.scribble_more);
		moreButton.setOnClickListener(this);
		
		//Initializing object references to the DB and Scribble support objects (pictures, users and active user)
		scribblePictureID = getIntent().getIntExtra("scribbleID", 0);		
		// Active participant for this picture; may be null, which later code guards against.
		user = TB_ScribbleUser.getActiveUser(db, String.valueOf(scribblePictureID));
		scribblePicture = TB_ScribblePicture.get(db, scribblePictureID);
		defaultDateFormat = (String) app.getApplicationUser().getValue(TB_User.COL_DATEFORMAT);
		
		// A participant without draw permission loses the initial DRAW mode and the top toolbar;
		// resolveLatestUpdate also disables the touch view once it runs with such a user.
		if(user != null){			
			if(!user.isAllowDraw()){
				surfaceMode.pop();
				changeToolbarState(false);
			}
		}
		
		// Drops the locally stored markup rows for this picture before any sync is started.
		TB_ScribbleData.removeData(db, scribblePictureID);

		// The sync callbacks and the timer task read the active picture id back from this
		// constant.
		if(!TB_Constants.setValue(db, "ScribbleActivePictureID", String.valueOf(scribblePictureID))){
			Log.i(TAG, "Failed to store actove scribble picture id");
		}
		
		//Getting a reference to the connectivity manager in order to
		//get the active network capable resource interface
		ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Captured now and read later inside the posted runnable.
		final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		
		//Generating a timestamp based identity for this activity app instance
		if(updaterIdentity == null){
			String preID = TB_Constants.getValue(db, "ScribbleUpdaterIdentity");
			
			if(preID == null || preID.length() == 0){
				// A first launch composes the identity from ANDROID_ID and the current epoch
				// milliseconds and stores it, so every later launch reads the same value back.
				updaterIdentity = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID) + String.valueOf(new Date().getTime());	
				TB_Constants.setValue(db, "ScribbleUpdaterIdentity", updaterIdentity); 
			}
			else
			{
				updaterIdentity = preID;	
			}			
		}
		
		//Checking if the network connection were previously enabled
		//in order to set this activities initial data
		final boolean wasNCEstablished;
		// Any non-empty stored value counts as an earlier connection. Once written below, it is
		// never cleared in this class, so later launches of an existing scribble take the online
		// branch; a new scribble (ID -1 or -2) still needs a live connection.
		String nec = TB_Constants.getValue(db, "ScribbleNetworkConnectionHasBeenEstablished");		
		if(nec != null && nec.length() > 0){			
			wasNCEstablished = true;			
		}
		else{			
			wasNCEstablished = false;
		}
		
		final FrameLayout fl = (FrameLayout)findViewById(R.id.capture_draw_frame);
		// Runs on the UI thread after the current layout pass, so the picture is placed into views
		// that already have their size.
		fl.post(new Runnable() {
			
			@Override
			public void run() {
				
				/*
				 * get active network resource connection in order to 
				 * set the default scribble image to be used 
				 * as reference material by user choice
				 */				
				if((networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) || (wasNCEstablished && scribblePictureID != -1 && scribblePictureID != -2)){
					
					//Storing a reference in the db to the fact that a previous
					//connection state were measured by this activity
					TB_Constants.setValue(db, "ScribbleNetworkConnectionHasBeenEstablished", "true");
							
					// New scribble: the picture is registered locally with -1 and, when connected,
					// uploaded by a task tagged 6, which onTaskComplete matches to hand
					// orientation back to the sensor.
					if(scribblePictureID == -1 || scribblePictureID == -2){
						
						String uri = getIntent().getStringExtra("photoUri");
												
						//Adding the picture to local db storage
						TB_ScribblePicture.addNewScribble(db, uri, -1);
						
						showInviteHowTo =  true;
						
						if(BO_ServerComm.isConnected(getApplicationContext())){
							
							//Synchronizing new scribble activity 
							ServerSynchronizeTask task = BO_Scribble.synchronizeNewScribble(getApplicationContext(), server, db, new Handler(), new ScribbleNewScribbleSynchronizeFinishRunnable(), uri, null, atm);
							atm.setupUploadTask(task, 6, getString(R.string.loading_wait), 2);
						}
											
					}
					else{
						
						//Placing the passed image into the stage of scribble
						placeMainImage(getIntent().getStringExtra("photoUri"), 1);
						
						//Synchronizing new scribble activity
						if(BO_ServerComm.isConnected(getApplicationContext())){
							//Showing progressDialog
							if(!getIntent().getBooleanExtra("skipSync", false))
								progressDialog.show();
							
							BO_Scribble.synchronizeInitialScribbleData(getApplicationContext(), server, db, new Handler(), new ScribbleInitialMarkupSynchronizeFinishRunnable());							
						}						
					}
				}else{					
					// Offline branch: the picture is shown, but toolbars and touch input are
					// disabled.
					String uri = getIntent().getStringExtra("photoUri");
					
					// A new scribble created offline is stored locally with -3 and handed, with
					// its uri, to the connection service unless the service already runs.
					if(scribblePictureID == -1){
						TB_ScribblePicture.addNewScribble(db, uri, -3);
						
						//Starting the connection service
						if(!ScribbleNetworkConnectionService.isRunning()){						
							//Registering context of application in order to service the connections
							//when ready
							scribbleNetworkConnectionService = new Intent(Scribble_Activity.this, ScribbleNetworkConnectionService.class);
							scribbleNetworkConnectionService.putExtra("uri", uri);
							ScribbleNetworkConnectionService.start();
							startService(scribbleNetworkConnectionService);
						}
						
						// Rewrites the intent id, so a recreated activity does not register the
						// same new picture a second time.
						getIntent().putExtra("scribbleID", -3);
					}
					
					Toast.makeText(getApplicationContext(), R.string.scribble_offline_no_connection, Toast.LENGTH_LONG).show();
					
					// Sample size 2 decodes every second pixel in each direction, so a 4000x3000
					// file becomes 2000x1500.
					placeMainImage(uri.toString(), 2);
					
					//Disallowing the user to perform any sort of action to this scribble
					changeToolbarState(false);
					changeBottomToolbarState(false);
					
					touchView.setEnabled(false);
				}
			}
		});

	}

	@Override
	protected void onStart() {
		
		try {
			
			// Only reschedules when the restored flag says the timer was stopped; scheduling on a
			// cancelled java.util.Timer throws IllegalStateException, which is caught here.
			if(timer != null && isTimerStopped){	
				timer.scheduleAtFixedRate(new ScribbleMarkupTimerTask(new Handler()), 0, UPDATE_INTERVAL);
				isTimerStopped = false;				
				Log.i(TAG, "Markup update task has been notified");
			}
			
		} catch (IllegalStateException e) {
			e.printStackTrace();	
		}
		
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		try {
			
			// onStop cancelled the previous Timer and a cancelled Timer cannot take new tasks, so
			// a fresh one is created before the periodic sync resumes.
			timer = new Timer();
			timer.scheduleAtFixedRate(new ScribbleMarkupTimerTask(new Handler()), 0, UPDATE_INTERVAL);		
		
		} catch (IllegalStateException e) {
			e.printStackTrace();	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.i(TAG, "Markup update task has been restarted");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		
		if(timer != null){
			// Stops the periodic sync while the activity is not visible.
			timer.cancel();
			Log.i(TAG, "Markup update task has been paused");
		}
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		
		// Dialogs and popups still showing are dismissed here so their windows do not outlive the
		// activity.
		if(progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		
		if(activePopup != null){
			activePopup.dismiss();
		}
		
		if(focusedEdit != null){
			inputMethodManager.hideSoftInputFromWindow(focusedEdit.getWindowToken(), 0);
		}
		
		if (touchView.getBackground() != null) {
			// Detaching the callback keeps the background drawable from referring back to this
			// view.
			touchView.getBackground().setCallback(null);
		}
		
		if (mainResource != null) {
			// Frees the pixel memory of the decoded picture at once.
			mainResource.recycle();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		try {
			
			// Saves brush, collections, button states and stack tops. Everything runs inside one
			// try block, so if any put throws, the remaining puts and the super call are skipped
			// and only a log entry is written.
			outState.putBoolean("is_timer_stopped", isTimerStopped);			
			outState.putInt("brush_color", paint.getColor());
			outState.putFloat("brush_size", paint.getStrokeWidth());
			outState.putFloat("color_btn_size", colorButton.getPaint().getStrokeWidth());
			outState.putInt("user_brush_size", userBrushSize);
			
			outState.putBoolean("mb_icon_state", isMbActive);
			
			outState.putSerializable("paths", paths);
			outState.putSerializable("messages", messages);
			
			outState.putBoolean("brush_btn", brushButton.isSelected());
			outState.putBoolean("text_btn", textButton.isSelected());
			outState.putBoolean("move_btn", moveButton.isSelected());
			
			// surfaceMode may be empty after the draw-permission pop in onCreate; brushType is
			// pushed in onCreate and never popped here, so peek has a value.
			if(!surfaceMode.isEmpty())
				outState.putSerializable("last_action", surfaceMode.peek());
			outState.putSerializable("brush_action", brushType.peek());
			outState.putInt("active_pos", activeItemPosition);
			outState.putBoolean("invite_how_to", showInviteHowTo);
			outState.putString("updater_identity", updaterIdentity);
			
			super.onSaveInstanceState(outState);
	
		} catch (Exception e) {
			
			e.printStackTrace();
			Log.e(TAG, "Failed to save serializable object to parcel at onSaveInstanceState");
		}		
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
		
		// Runs after onCreate and onStart, so the values below overwrite the defaults those set
		// up.
		int paintColor = savedInstanceState.getInt("brush_color");
		int activeItemPosition_ = savedInstanceState.getInt("active_pos");
		float brushSize = savedInstanceState.getFloat("brush_size");
		float colorBtnSize = savedInstanceState.getFloat("color_btn_size");
		int userBrushSize_ = savedInstanceState.getInt("user_brush_size");
		
		paint.setColor(paintColor);
		paint.setStrokeWidth(brushSize);
		userBrushSize = userBrushSize_;
		
		colorButton.getPaint().setColor(paintColor);
		colorButton.getPaint().setStrokeWidth(colorBtnSize);
				
		paths = (PolygonDataCollection) savedInstanceState.getSerializable("paths");
		messages = (PolygonDataCollection) savedInstanceState.getSerializable("messages");
		
		isTimerStopped = savedInstanceState.getBoolean("is_timer_stopped");
		activeItemPosition = activeItemPosition_;
		showInviteHowTo = savedInstanceState.getBoolean("invite_how_to");
		
		brushButton.setSelected(savedInstanceState.getBoolean("brush_btn"));
		textButton.setSelected(savedInstanceState.getBoolean("text_btn"));
		moveButton.setSelected(savedInstanceState.getBoolean("move_btn"));
		
		// The trashcan deletes the selection in move mode and undoes the newest own element
		// otherwise.
		trashcanButton.setImageResource((moveButton.isSelected())? R.drawable.icon_button_trashcan : R.drawable.icon_button_scribble_undo);
		
		// Restored modes are pushed on top of what onCreate pushed, so the restored mode becomes
		// the current one.
		if(savedInstanceState.getSerializable("last_action") != null)
			surfaceMode.push((SurfaceMode) savedInstanceState.getSerializable("last_action"));
		brushType.push((BrushType) savedInstanceState.getSerializable("brush_action"));
		
		updaterIdentity = savedInstanceState.getString("updater_identity");
		
		// Restores the brush button icon for the restored tool; ARROW falls through into the empty
		// default.
		switch (brushType.peek()) {
			
			case CURVE:
				brushButton.setImageResource(R.drawable.icon_button_pen); 
				break;
			case RECT:
				brushButton.setImageResource(R.drawable.icon_button_rectangle);
				break;
			case ELLIPSE:
				brushButton.setImageResource(R.drawable.icon_button_circle);
				break;
			case ARROW:
				brushButton.setImageResource(R.drawable.icon_button_arrow);
			default:
				break;
		}
		
		/**
		 * Switching image of messageboard icon to notify
		 * state in case the is_mb switch is turned on
		 */
		isMbActive = savedInstanceState.getBoolean("mb_icon_state");		
		if(isMbActive){
			messageBoardButton.setImageResource(R.drawable.icon_button_messageboard_notify_off);
		}
		else{
			messageBoardButton.setImageResource(R.drawable.scribble_message_board_selector);
		}		
		
		/*
		 * Ensuring that upon device screen rotation this
		 * view is put into a non editable mode during transition
		 */
		if(ScribbleNetworkConnectionService.isRunning()){
			changeToolbarState(false);
			changeBottomToolbarState(false);
			if(drawPanel != null)
				drawPanel.setEnabled(false);
			touchView.setEnabled(false);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Hands the running async task to the next instance, which picks it up in onCreate through
		// handleRetainedTask.
		return atm.retainTask();
	}
	
	@Override
	public void onClick(View v) {		
		
		int id = v.getId();
		// Current time in milliseconds, compared with the last dismissal to debounce popup
		// buttons.
		Date now = new Date();
		long timeInMillis = now.getTime();
		
		if(id == R.id.scribble_colordialog){
			
			// Example: the color popup closed at t=1000 and the button is tapped at t=1150; 150 <
			// 200 and the type matches, so the tap is ignored.
			if(timeInMillis - dismissedLastPopup < POPUP_DISMISSION_INTERVAL && previousPopupType == POPUP_COLOR_DIALOG)
				return;
			
			// Toggles the button; popup creation happens only on the transition to selected.
			colorButton.setSelected(!colorButton.isSelected());
			
			if(colorButton.isSelected()){
				// The popup must be created and shown before delegateTouchEventToUnderlyingView,
				// which reads activePopup and its attached window.
				onCreatePopup(v, POPUP_COLOR_DIALOG).showDropDown();
				delegateTouchEventToUnderlyingView();
				activePopupType = POPUP_COLOR_DIALOG;
			}
			
		}else if(id == R.id.scribble_brushdialog){
			
			if (locked) {
				return;
			}
			
			if(timeInMillis - dismissedLastPopup < POPUP_DISMISSION_INTERVAL && previousPopupType == POPUP_BRUSH_DIALOG)
				return;
								
			// onToggle clears the whole top bar, so the brush state is saved and restored around
			// it. A first tap therefore only selects the brush and a second tap opens the shape
			// popup.
			boolean isSelected = brushButton.isSelected();
			onToggle(TOGGLE_GROUP_TOP_BUTTON_BAR, FLAG_DISABLE_ACTIVE_OBJECT);
			brushButton.setSelected(isSelected);				
						
			if(brushButton.isSelected()){
				onCreatePopup(v, POPUP_BRUSH_DIALOG).showDropDown();
				delegateTouchEventToUnderlyingView();
				activePopupType = POPUP_BRUSH_DIALOG;
				
				// Disabled while its popup is open; the dismiss listener enables it again.
				brushButton.setEnabled(false);
			}else{				
				brushButton.setSelected(true);
			}
			
			surfaceMode.push(SurfaceMode.DRAW);
			
		}else if(id == R.id.scribble_textdialog){
			
			// onToggle has just cleared the text button, so the toggle on the next line always
			// selects it.
			onToggle(TOGGLE_GROUP_TOP_BUTTON_BAR, FLAG_DISABLE_ACTIVE_OBJECT);			
			textButton.setSelected(!textButton.isSelected());
			
			surfaceMode.push(SurfaceMode.DRAW_TEXT);
									
		}else if(id == R.id.scribble_move){
			
			// FLAG_NONE keeps the current selection, so toggling move mode leaves the active
			// element marked.
			boolean wasMoveSelected = moveButton.isSelected();
			onToggle(TOGGLE_GROUP_TOP_BUTTON_BAR, FLAG_NONE);
			
			// Leaving move mode returns to drawing; entering it pushes SELECT and shows the delete
			// icon, which replaces the undo icon onToggle just set.
			if(wasMoveSelected){
				moveButton.setSelected(false);
				surfaceMode.push(SurfaceMode.DRAW);
			}else{
				moveButton.setSelected(true);
				surfaceMode.push(SurfaceMode.SELECT);
				trashcanButton.setImageResource(R.drawable.icon_button_trashcan);
			}
						
		}else if(id == R.id.scribble_message_board){
			
			if(timeInMillis - dismissedLastPopup < POPUP_DISMISSION_INTERVAL && previousPopupType == POPUP_MESSAGE_BOARD)
				return;
			
			onToggle(TOGGLE_GROUP_BOTTOM_BUTTON_BAR, FLAG_NONE);			
			onCreatePopup(v, POPUP_MESSAGE_BOARD).showDropDown();
			delegateTouchEventToUnderlyingView();
			// onToggle has just cleared the bottom bar, so this toggle selects the button that
			// opened the popup.
			v.setSelected(!v.isSelected());
			
			/**
			 * Switching image of messageboard icon back to normal
			 * state as the messages are now being read
			 */
			messageBoardButton.setImageResource(R.drawable.scribble_message_board_selector);
			isMbActive = false;
			
			activePopupType = POPUP_MESSAGE_BOARD;
			
		}else if(id == R.id.scribble_users_list){
			
			if(timeInMillis - dismissedLastPopup < POPUP_DISMISSION_INTERVAL && previousPopupType == POPUP_INVITE_DIALOG)
				return;
			
			onToggle(TOGGLE_GROUP_BOTTOM_BUTTON_BAR, FLAG_NONE);
			onCreatePopup(v, POPUP_INVITE_DIALOG).showDropDown();
			delegateTouchEventToUnderlyingView();
			v.setSelected(!v.isSelected());
			
			activePopupType = POPUP_INVITE_DIALOG;
			
		}else if(id == R.id.scribble_trashcan){
			
			// Debounced against any popup type, so a tap that closes a popup cannot also delete an
			// element.
			if(timeInMillis - dismissedLastPopup < POPUP_DISMISSION_INTERVAL)
				return;
			
			performTrashcanAction();
			
		}else if(id == R.id.scribble_snapshots){
			
			if(timeInMillis - dismissedLastPopup < POPUP_DISMISSION_INTERVAL && previousPopupType == POPUP_SNAPSHOT_DIALOG)
				return;
			
			onToggle(TOGGLE_GROUP_BOTTOM_BUTTON_BAR, FLAG_NONE);
			// The popup is only shown after the old snapshots are cleared and a new set is
			// fetched, which needs a connection; offline the tap only toggles the button.
			v.setSelected(!v.isSelected());
			
			if(BO_ServerComm.isConnected(getApplicationContext())){
								
				progressDialog.show();
				
				//Clearing snapshots previously retrieved and requesting new set from server
				BO_Scribble.snapshotsClear(getApplicationContext(), db, new SynchronizeFinishRunnable() {

					@Override
					public void run() {
						
						BO_Scribble.snapshotsGet(getApplicationContext(), server, db, new Handler(), new SynchronizeFinishRunnable() {

							@Override
							public void run() {
								
								progressDialog.dismiss();	
								
								activePopupType = POPUP_SNAPSHOT_DIALOG;				
								onCreatePopup(v, POPUP_SNAPSHOT_DIALOG).showDropDown();
								delegateTouchEventToUnderlyingView();
							}
						}, String.valueOf(scribblePictureID));
					}
				});				
			}
			
		}else if(id == R.id.scribble_more){
			
			createMoreDialog().show();
			
		}else if(id == R.id.scribble_brush_dialog_brush){
			// Each shape button pushes its tool, updates the selection inside the brush popup,
			// which also dismisses it, and changes the brush icon.
			brushType.push(BrushType.CURVE);
			onToggle(TOGGLE_GROUP_BRUSH_DIALOG, FLAG_NONE);
			brushButton.setImageResource(R.drawable.icon_button_pen);
			
		}else if(id == R.id.scribble_brush_dialog_circle){
			brushType.push(BrushType.ELLIPSE);
			onToggle(TOGGLE_GROUP_BRUSH_DIALOG, FLAG_NONE);
			brushButton.setImageResource(R.drawable.icon_button_circle);
			
		}else if(id == R.id.scribble_brush_dialog_rectangle){
			brushType.push(BrushType.RECT);
			onToggle(TOGGLE_GROUP_BRUSH_DIALOG, FLAG_NONE);
			brushButton.setImageResource(R.drawable.icon_button_rectangle);
			
		}else if(id == R.id.scribble_brush_dialog_arrow){
			brushType.push(BrushType.ARROW);
			onToggle(TOGGLE_GROUP_BRUSH_DIALOG, FLAG_NONE);
			brushButton.setImageResource(R.drawable.icon_button_arrow);
		}
	}
	
	/**
	 * This method is intended to delegate the touch events pressed
	 * within the view that Popup is created for to the underlying 
	 * view in activity.
	 */
	public void delegateTouchEventToUnderlyingView(){
		
		// Adds FLAG_NOT_TOUCH_MODAL to the popup window, so touches outside it reach the activity
		// instead of being swallowed. It needs an attached popup window; when the root's layout
		// params are not WindowManager.LayoutParams, the cast fails and only a warning is logged.
		try {
			
			ViewGroup viewRoot = (ViewGroup) activePopup.getWindow().getContentView().getParent();
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) viewRoot.getLayoutParams();
			params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);        
			windowManager.updateViewLayout(viewRoot, params);
			
		} catch (ClassCastException e) {
			
			Log.w(TAG, "Did not update WindowManager with FLAG_NOT_TOUCH_MODAL flag");			
		}			
	}
	
	public Popup onCreatePopup(View view, int popupType){
		
		// Builds a popup anchored to the pressed view, fills it by type and stores it as
		// activePopup before returning it; the caller shows it.
		final Popup popup = new Popup(this, view, getLayoutInflater(), orientation);		
		popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_background));
		
		LayoutInflater inflater = getLayoutInflater();
		
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				
				
				// Clears the selected or disabled state of the button that opened the dismissed
				// popup.
				switch (activePopupType) {
		        case POPUP_COLOR_DIALOG:
		        	colorButton.setSelected(false);
		        	break;
		        case POPUP_BRUSH_DIALOG:
		        	brushButton.setEnabled(true);
		        	break;
		        case POPUP_INVITE_DIALOG:
		        	userListButton.setSelected(false);
		        	break;
		        case POPUP_SNAPSHOT_DIALOG:
		        	snapshotButton.setSelected(false);
		        	break;
		        case POPUP_MESSAGE_BOARD:
		        	messageBoardButton.setSelected(false);
		        	break;
		        }
				
				/*
				 * Storing the time of dismissal, which is used to ignore
				 * a click on the same button right after the popup is dismissed
				 */		
				dismissedLastPopup = new Date().getTime();
				previousPopupType = activePopupType;
				activePopupType = 0;
			}
		});
		
		switch(popupType){
			case POPUP_COLOR_DIALOG:
					
				View colorDialogView = inflater.inflate(R.layout.scribble_color_dialog, null);
				GridView colorGrid = (GridView)colorDialogView.findViewById(R.id.scribble_color_grid);
				colorGrid.setAdapter(new ScribbleColorAdapter(getApplicationContext(), colorGridSelectedItem));
				colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The grid position indexes the shared color table for both the drawing
						// paint and the preview.
						colorGridSelectedItem = position;
						paint.setColor(BriveliaConstants.CAPTURE_COLOR_SAMPLES[colorGridSelectedItem]);
						colorButton.getPaint().setColor(BriveliaConstants.CAPTURE_COLOR_SAMPLES[colorGridSelectedItem]);
						colorButton.invalidate();
						
						// toHexString of an ARGB int drops the alpha byte with substring(2); for
						// example 0xFFFF0000 gives "ffff0000" and then "ff0000".
						final String hexColor = Integer.toHexString(paint.getColor()).substring(2);
						if (BO_ServerComm.isConnected(getApplicationContext())) {
							BO_Scribble.setColor(getApplicationContext(), server, db, new Handler(), new SynchronizeFinishRunnable() {
								
								@Override
								public void run() {
									Log.i(TAG, "Color has changed to " + hexColor);									
								}
							}, hexColor, String.valueOf(scribblePictureID));
						}
						
					}
				});
				
				SeekBar colorSeekBar = (SeekBar)colorDialogView.findViewById(R.id.scribble_color_seekbar);
				colorSeekBar.setMax(MAX_BRUSH_WIDTH);
				colorSeekBar.setProgress(userBrushSize);
				colorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						userBrushSize = progress;
						// Example: progress 6 gives a stroke width of 10 + 6 = 16.
						paint.setStrokeWidth(BRUSH_WIDTH_OFFSET + userBrushSize);
						
						Paint brushColorPaint = new Paint(paint);
						
						/*
						 * Setting the brush size of colorPreview based on
						 * the brush size of paint with offset in brush size
						 */
						brushColorPaint.setStrokeWidth((BRUSH_WIDTH_OFFSET + userBrushSize) * 2 / 3 - 1);
						colorButton.setPaint(getApplicationContext(), brushColorPaint);
						colorButton.invalidate();
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBarx) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}					
				});

				// Top-bar popups pass false to getPointerLocation, bottom-bar popups pass true.
				popup.setContentView(colorDialogView, getPointerLocation(false));
				break;
			
			case POPUP_BRUSH_DIALOG:
				
				View brushDialog = inflater.inflate(R.layout.scribble_brush_dialog, null);
				// Stored in fields because onToggle marks the current tool through these buttons;
				// their clicks go to onClick.
				curveButton = (ImageButton) brushDialog.findViewById(R.id.scribble_brush_dialog_brush);
				rectButton = (ImageButton) brushDialog.findViewById(R.id.scribble_brush_dialog_rectangle);
				circleButton = (ImageButton) brushDialog.findViewById(R.id.scribble_brush_dialog_circle);
				arrowButton = (ImageButton) brushDialog.findViewById(R.id.scribble_brush_dialog_arrow);
				
				//Setting click listeners for each button in this dialog type
				ImageButton[] brushDialogButtons = {curveButton, rectButton, circleButton, arrowButton};
				for(ImageButton b:brushDialogButtons)
					b.setOnClickListener(this);
				
				//Updating the different brushType buttons in this group
				onToggle(TOGGLE_GROUP_BRUSH_DIALOG, FLAG_NONE);
				
				popup.setContentView(brushDialog, getPointerLocation(false));
				break;
				
			case POPUP_INVITE_DIALOG:	
				
					View userListDialog = inflater.inflate(R.layout.scribble_user_list, null);
					final LinkedList<ScribbleUser> userList = TB_ScribbleUser.getUsers(db, String.valueOf(scribblePictureID));
					
					ImageView userListDialogButton = (ImageView)userListDialog.findViewById(R.id.scribble_user_invite);
					userListDialogButton.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							popup.dismiss();
							createUserDialog(DIALOG_INVITE_DESTINATION).show();
						}
					});					
					
					// Refreshes the participant; the invite button is hidden only for a known
					// participant without invite permission and stays visible when no participant
					// is found.
					user = TB_ScribbleUser.getActiveUser(db, String.valueOf(scribblePictureID));
					
					if(user != null && !user.isAllowInvite()){
						userListDialogButton.setVisibility(View.GONE);
					}
					else{
						userListDialogButton.setVisibility(View.VISIBLE);
					}				
					
					final ExpandableListView userListGrid = (ExpandableListView)userListDialog.findViewById(R.id.scribble_user_listview);
					userListGrid.setExpanded(true);
					
					ScribbleUser activeUser = TB_ScribbleUser.getActiveUser(db, String.valueOf(scribblePictureID));
					ScribbleUserListAdapter adapter = new ScribbleUserListAdapter(Scribble_Activity.this, server, db, userList, activeUser);					
					userListGrid.setAdapter(adapter);
					// The same adapter handles row clicks.
					userListGrid.setOnItemClickListener(adapter);
					
					popup.setContentView(userListDialog, getPointerLocation(true));
					break;
					
			case POPUP_SNAPSHOT_DIALOG:
				
					View snapshotPopup = inflater.inflate(R.layout.scribble_snapshots_list, null);
					LinkedList<ScribbleSnapshot> snapshots = TB_ScribbleSnapshot.getSnapshots(db, null, 4);
					// The take button is enabled only when addBlankSnapshots returns a nonzero
					// count.
					int snapshotCounter = ScribbleSnapshot.addBlankSnapshots(snapshots);
					takeSnapshotButton = (ImageView) snapshotPopup.findViewById(R.id.scribble_snapshot_take);
					takeSnapshotButton.setEnabled((snapshotCounter == 0)? false : true);
					takeSnapshotButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (BO_ServerComm.isConnected(getApplicationContext())) {
								progressDialog.show();
								// After a snapshot is taken, the open grid and the take button are
								// refreshed from the database.
								BO_Scribble.snapshotsTake(getApplicationContext(), server, db, new Handler(), new SynchronizeFinishRunnable() {
									
									@Override
									public void run() {
										progressDialog.dismiss();
										ScribbleSnapshot.updateSnapshotsUI(db, getApplicationContext(), snapshotGrid, scribblePictureID, takeSnapshotButton);
									}									
								}, String.valueOf(scribblePictureID));
							}							
						}
					});
					
					snapshotGrid = ((ExpandableGridView)snapshotPopup.findViewById(R.id.scribble_snapshots_grid));
					snapshotGrid.setExpanded(true);
					snapshotGrid.setAdapter(new ScribbleSnapshotListAdapter(getApplicationContext(), snapshots, TB_ScribblePicture.get(db, scribblePictureID)));
					snapshotGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
							
							final ScribbleSnapshot s = (ScribbleSnapshot) parent.getItemAtPosition(pos);
							final PictureStorageManager manager = PictureStorageManager.getInstance(Scribble_Activity.this);	
							// The remote name and the local cache path both derive from the
							// snapshot id, so the downloaded file lands where the viewer intent
							// points.
							final String remoteFileName = "scribble/" + scribblePicture.getUrl() + "/" + s.getId() + ".snapshot.large.jpg";
							final Uri scribbleSnapshotUri = Uri.parse(Storage.getRootFolder(Scribble_Activity.this).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/Scribble/" + s.getId() + ".snapshot.large.jpg");
							
							// Entries with an id of 0 or less are not opened.
							if(s.getId() > 0){
								progressDialog.show();
								
								manager.downloadPicture(remoteFileName, scribbleSnapshotUri, getApplicationContext(), new Handler(), new SynchronizeFinishRunnable() {
									@Override
									public void run() {
										progressDialog.dismiss();

										Intent in = new Intent(getApplicationContext(), ImageView_Activity.class);
										in.putExtra("toolbar_mode", 5);
										in.putExtra("photoUri", scribbleSnapshotUri.toString());
										in.putExtra("snapshotID", s.getId());
										in.putExtra("server", server);
										in.putExtra("title", getString(R.string.text_snapshot_details_title));
										// The viewer is started for a result, so returning from it
										// refreshes the grid through onActivityResult.
										startActivityForResult(in, SNAPSHOT_DELETE_REQUEST_CODE);
									}
								});
							}
						}
					});
					
					popup.setContentView(snapshotPopup, getPointerLocation(true));
					break;
					
			case POPUP_MESSAGE_BOARD:
					
					View messageBoardView = inflater.inflate(R.layout.scribble_message_board, null);
					messageBoard = (ListView) messageBoardView.findViewById(R.id.scribble_message_board);
					messageBoard.setDivider(null);
					messageBoard.setDividerHeight(0);					
					
					//Creating a sparsearray to store key/value pair users and use it to speed up the operation
					SparseArray<String> user_names = new SparseArray<String>();
					for (ScribbleUser u: TB_ScribbleUser.getUsers(db, String.valueOf(scribblePictureID))) {
						user_names.put(u.getId(), u.getName());
					}
					
					if(user == null){
						user = TB_ScribbleUser.getActiveUser(db, String.valueOf(scribblePictureID));
					}
					
					messageBoardAdapter = new ScribbleMessageBoardAdapter(Scribble_Activity.this, messages, user_names, user, defaultDateFormat);					
					messageBoard.setAdapter(messageBoardAdapter);
					try {
						// Scrolls to the newest message; with no messages the position is -1, and
						// any exception is only logged.
						messageBoard.setSelection(messageBoardAdapter.getCount() - 1);
					} catch (IndexOutOfBoundsException e2) {
						e2.printStackTrace();
					} catch (Exception e2) {						
						e2.printStackTrace();
					}
					
					((ImageView)messageBoardView.findViewById(R.id.scribble_message_post)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							createTextInputDialog(TEXT_DIALOG_NEW_MESSAGE, messageBoardAdapter).show();
						}
					});					

					popup.setContentView(messageBoardView, getPointerLocation(true));
					
					break;
		}

		// Set last, so delegateTouchEventToUnderlyingView and onToggle reach this popup once it is
		// shown.
		activePopup = popup;
		return popup;
	}
	
	public Popup.PointerLocation getPointerLocation(boolean isBottom){
		
		Popup.PointerLocation loc = null;
		
		// Bottom-bar popups point right in landscape, left in the mirrored landscape and down in
		// portrait; top-bar popups take the opposite side, and an unmatched layout gives null.
		if(isBottom){
			switch(layoutFormat){
				case LAYOUT_LANDSCAPE:
					loc = Popup.PointerLocation.RIGHT;
					break;
				case LAYOUT_LANDSCAPE_CV:
					loc = Popup.PointerLocation.LEFT;
					break;
				case LAYOUT_PORTRAIT:
					loc = Popup.PointerLocation.BOTTOM;
					break;
			}
			
		}else{
			switch(layoutFormat){
				case LAYOUT_LANDSCAPE:
					loc = Popup.PointerLocation.LEFT;
					break;
				case LAYOUT_LANDSCAPE_CV:
					loc = Popup.PointerLocation.RIGHT;
					break;
				case LAYOUT_PORTRAIT:
					loc = Popup.PointerLocation.TOP;
					break;
			}
		}
		
		return loc;
	}
	
	/**
	 * Clears the selection of every button in a group; the caller then selects the one it wants.
	 * The brush-dialog group needs onCreatePopup with POPUP_BRUSH_DIALOG to have run once, since
	 * it dereferences the four shape buttons.
	 */
	public void onToggle(int mode, int flag){
		
		switch (mode) {
		
		case TOGGLE_GROUP_TOP_BUTTON_BAR: // Top button bar
			
			brushButton.setSelected(false);
			textButton.setSelected(false);
			moveButton.setSelected(false);
			
				// Resets the trashcan to undo; the move branch of onClick switches it back to
				// delete when entering select mode.
				trashcanButton.setImageResource(R.drawable.icon_button_scribble_undo);
				try{
					// Locked on paths like the other readers and writers, including the sync
					// callbacks, while the active element is deactivated.
					synchronized (paths) {
						
						if(activeItemPosition >= 0 && flag == FLAG_DISABLE_ACTIVE_OBJECT){
							paths.get(activeItemPosition).getPath().setActive(false);
							activeItemPosition = -1;
							drawPanel.invalidate();
						}						
					}
				}catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			
			break;
			
		case TOGGLE_GROUP_BOTTOM_BUTTON_BAR: // Bottom button bar
			
			messageBoardButton.setSelected(false);
			userListButton.setSelected(false);
			snapshotButton.setSelected(false);
			
			break;
			
		case TOGGLE_GROUP_BRUSH_DIALOG: // Brush type button in brush dialog toggle group

			curveButton.setSelected(false);
			rectButton.setSelected(false);
			circleButton.setSelected(false);
			arrowButton.setSelected(false);
			
			// Marks the button of the tool on top of the brush stack.
			switch (brushType.peek()) {
			
				case CURVE:
					curveButton.setSelected(true);
					break;
				case RECT:
					rectButton.setSelected(true);
					break;
				case ELLIPSE:
					circleButton.setSelected(true);
					break;
				case ARROW:
					arrowButton.setSelected(true);
					break;
				default:
					break;
			}
			
			if(activePopup != null)
				activePopup.dismiss();
			
			break;
		}	
	}
	
	/**
	 * Enables or disables the top toolbar; switchUiState covers a different set that includes the
	 * trashcan and the touch view.
	 */
	public void changeToolbarState(boolean value){
		colorButton.setEnabled(value);
		brushButton.setEnabled(value);
		textButton.setEnabled(value);
		moveButton.setEnabled(value);
	}
	
	public void changeBottomToolbarState(boolean value){
		messageBoardButton.setEnabled(value);
		userListButton.setEnabled(value);
		trashcanButton.setEnabled(value);
		snapshotButton.setEnabled(value);
		moreButton.setEnabled(value);
	}
	
	/**
	 * Euclidean distance; a null point makes the arithmetic throw and yields 0. Example: (0,0) to
	 * (60,80) gives 100.
	 */
	private float spacing(PointF point_a, PointF point_b){
		
		double result = 0;
		
		try {
			result = Math.sqrt(
					(point_a.x - point_b.x) * 
					(point_a.x - point_b.x) + 
					(point_a.y - point_b.y) *
					(point_a.y - point_b.y));			
			
			
			
		} catch (NullPointerException e) {
			return 0.0f;
		}
		
		return (float) result;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
		try {
			
	    	float _x = event.getX(); //The appointed x in respect to touch surface
	    	float _y = event.getY();
			
	    	// Reads the image matrix so view coordinates can be mapped into picture coordinates,
	    	// where all markup is stored.
	    	float[] m = new float[9];
	    	matrix.getValues(m);
	    	
	    	float scale = m[Matrix.MSCALE_X];
	    	
	    	float transX = m[Matrix.MTRANS_X];
	    	float transY = m[Matrix.MTRANS_Y];
	    	
	    	//Trying to compensate the translation taking scale effect into consideration
	    	transX = scale * (transX / scale);
	    	transY = scale * (transY / m[Matrix.MSCALE_Y]);
	    	
	    	// Inverse of scale plus translate: with scale 2, translation (100,50) and a touch at
	    	// (300,250), the point is ((300-100)/2, (250-50)/2) = (100,100).
	    	float x = (_x - transX) / scale;
	    	float y = (_y - transY) / scale;
			
			// An emptied mode stack, for example after the draw-permission pop in onCreate, falls
			// back to drawing.
			if(surfaceMode.size() == 0)
				surfaceMode.push(SurfaceMode.DRAW);
						
			//Dismissing any active popup window active at time being
			if(activePopup != null && activePopup.getWindow().isShowing()){
				activePopup.getWindow().dismiss();
			}
			
			boolean usedEvent = false;
			
			// ACTION_MASK strips the pointer index, so a second finger arrives as
			// ACTION_POINTER_DOWN.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			
				case MotionEvent.ACTION_DOWN: 
					usedEvent = onActionDown(x, y, event);
					break;
					
				case MotionEvent.ACTION_POINTER_DOWN:
					// A second finger pushes NONE so later moves are not consumed and reach the
					// mediator for pinch and pan; a curve in progress is committed first and the
					// temporary path emptied.
					surfaceMode.push(SurfaceMode.NONE);
					
					if(temporaryPathServerValue.length() > 0){
						addMarkup();
						temporaryPathServerValue = new StringBuilder();
						temporaryPath.getPath().reset();
						temporaryPath.getPointCollection().clear();
					}
					break;
					
				case MotionEvent.ACTION_MOVE:
					usedEvent = onActionMove(x, y, event);
					break;
					
				case MotionEvent.ACTION_UP:
					usedEvent = onActionUp(x, y, event);
					break;
			}
			
			//Updating the touch view in case an action
			//were performed upon this Scribble
			if(!usedEvent){
				touchMediator.onTouch(view, event);
			}else{
				touchView.setImageMatrix(matrix);
			}
			
			return true;
			
		} catch (NullPointerException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean onActionDown(float x, float y, MotionEvent event){
		
		boolean usedEvent = false;
		
		/*
		 * Empty surface actions to make sure we do not reuse last 
		 * value kept in surface mode stack
		 */
		while (surfaceMode.peek() == SurfaceMode.NONE) {
			surfaceMode.pop();
		}
		
		if(surfaceMode.peek() == SurfaceMode.DRAW){
			
			switch (brushType.peek()) {
				
				// Starts a curve. The server value begins with "M" and integer coordinates, so a
				// touch at (120.7,45.2) appends "M120,45 ".
				case CURVE:
					temporaryPath.setType(DrawingPathType.POLYGON);
					temporaryPath.getPath().reset();
					temporaryPath.getPath().moveTo(x, y);
					pathStart.set(x, y);
					
					temporaryPath.setLineStart(new SerializablePointF(x, y));
					temporaryPathServerValue.append("M" + String.valueOf((int)x) + "," + String.valueOf((int)y) + " ");
					temporaryPath.getPointCollection().add(new SerializablePointF(x, y));
					
					break;
				case ELLIPSE:
					temporaryPath.setType(DrawingPathType.ELLIPSE);
					// Rectangles and ellipses start degenerate at the touch point; onActionMove
					// moves their right and bottom edges.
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
				default:
					break;
			}
						
			usedEvent = true;			
		}else if(surfaceMode.peek() == SurfaceMode.DRAW_TEXT){
			
			// Records the anchor and the current paint; the text itself is asked for on touch-up.
			temporaryTextData.setPath(new DrawingPath());
			temporaryTextData.getPath().setText("");
			temporaryTextData.getPath().setPaint(new SerializablePaint(paint));
			temporaryTextData.getPath().setXY(x, y);
			
			usedEvent = true;
		}

		else if(surfaceMode.peek() == SurfaceMode.SELECT){						
			
			//Iterating through the regions of existing polygon in order
			//to determine if it have been hit
			SurfaceMode hitMode = null;
			// Tests every element without stopping, so when several are hit, the last one in the
			// list, which is drawn on top, wins. Handles count only on the element that is already
			// active; moving needs local creation (-1), authorship by this participant or
			// ownership.
			for(PolygonData p:paths.getList()){
				
				//Checking if user is hitting upon the resize handlers
				ScaleCorner corner = p.getPath().getActiveScaleArea(x, y);

				if(p.getPath().isActive() && corner != null){
					hitMode = SurfaceMode.SCALE;
					activeItemPosition = paths.indexOf(p);
					scaleCorner = corner;
				}
				else if(((p.isTouched(x, y) &&
						(p.getCreatedBy() == -1 || (user != null && (user.getId() == p.getCreatedBy() || user.isOwner()))))) ){
					
					hitMode = SurfaceMode.MOVE;
					activeItemPosition = paths.indexOf(p);
				}
			}
			
			// MOVE or SCALE goes on top of SELECT and is popped again on touch-up.
			if(hitMode != null)
				surfaceMode.push(hitMode);
			
			if(surfaceMode.peek() == SurfaceMode.SCALE){
				
				//Setting the scale start equal touch point in case we have not performed scale
				if(scaleStart == null)
					scaleStart = new PointF(x, y);
				
			}
			else if(surfaceMode.peek() == SurfaceMode.MOVE){
				
				//Setting the move offset tracking params
				polygonMove.set(x, y);
				
				//Toggling the active state/marking of the detected polygon data point
				if(paths.get(activeItemPosition).getPath().isActive()){
				
					paths.get(activeItemPosition).getPath().setEditable(true);
				}
				else{
					
					//Setting all elements of Scribble to passive, which is an action
					//used in order to ensure that we only have on element active 
					//at most at all time
					for(PolygonData path:paths.getList()){
						path.getPath().setActive(false);
						path.getPath().setEditable(false);
					}
					
					paths.get(activeItemPosition).getPath().setActive(true);
				}
				
				drawPanel.invalidate();
			}
		}

		// Every mode except NONE consumes the event, so a SELECT touch that hits nothing does not
		// pan the picture.
		if(surfaceMode.peek() != SurfaceMode.NONE)
			usedEvent = true;
		
		return usedEvent;
	}
	
	public boolean onActionMove(float x, float y, MotionEvent event){
		
		boolean usedEvent = false;
		
		switch(surfaceMode.peek()){
		
			case SCALE:				
				
				//Handling the scaling of the stage elements in respect to the 
				//appointed corner on which the controller is located			
				int actIndex = activeItemPosition;
				
				PolygonData polygon = paths.get(actIndex);
				RectF rect = polygon.getMarkupRectangle();
				
				//Making sure we handle horizontal scale
				float dx;
				// Left-side handles grow the width when dragged left, right-side handles when
				// dragged right. Example: width 100 with the right handle moved from x=200 to 220
				// gives dx=20, new width 120, scaleX 1.2.
				dx = (scaleCorner == ScaleCorner.BOTTOM_LEFT || scaleCorner == ScaleCorner.TOP_LEFT)? scaleStart.x - x : x - scaleStart.x;
				float newWidth = rect.width() + dx;					
				float scaleX = newWidth / rect.width();				
				
				//Making sure we handle vertical scale
				float dy;
				// Same rule vertically: top handles grow the height when dragged up.
				dy = (scaleCorner == ScaleCorner.TOP_LEFT || scaleCorner == ScaleCorner.TOP_RIGHT)? scaleStart.y - y : y - scaleStart.y;
				float newHeight = rect.height() + dy;					
				float scaleY = newHeight / rect.height();			
				
				Matrix scaleMatrix = new Matrix();
				scaleMatrix.setScale(scaleX, scaleY);
				
				LinkedList<SerializablePointF> sps = polygon.getPath().getPointCollection();
				
				switch (polygon.getPath().getType()) {
					
					case POLYGON:
						
						// A polygon narrower or shorter than 80 units does not shrink any further.
						if((rect.width() <= 80 && scaleX < 1) || (rect.height() <= 80 && scaleY < 1))	
							break;
						
						//Translating the points of the polygon to the start of coordinate system
						polygon.getPath().getPath().offset(-rect.left, -rect.top);
						for(SerializablePointF sp:sps)
							sp.offset(-rect.left, -rect.top);
						
						//Scaling the points and draw points to scale equivalent value
						polygon.getPath().getPath().transform(scaleMatrix);
						for(SerializablePointF sp:sps)
							sp.set(sp.x * scaleX, sp.y * scaleY);
						
						//Translating the points back to the original 
						polygon.getPath().getPath().offset(rect.left, rect.top);
						for(SerializablePointF sp:polygon.getPath().getPointCollection())
							sp.offset(rect.left, rect.top);
						
						float offsetX;
						float offsetY;
						
						//Re offsetting the polygon to the new location used for resize handlers
						RectF p = new RectF();
						polygon.getPath().getPath().computeBounds(p, true);
						
						// Size change of the bounds. The corner-specific shifts below move the
						// polygon by it, so the edge opposite the dragged handle stays put;
						// BOTTOM_RIGHT needs no shift.
						offsetX = rect.width() - p.width();
						offsetY = rect.height() - p.height();
						
						// Moves only the stored points by the gap between the scaled path's bounds
						// and the old rectangle's top-left.
						for(PointF np:polygon.getPath().getPointCollection())
							np.offset(p.left - rect.left, p.top - rect.top);
						
						//Performing the offset action based on active corner
						if(scaleCorner == ScaleCorner.BOTTOM_LEFT){
							// Example: growing from 100 to 120 wide with the left handle gives
							// offsetX = -20, so the path moves 20 to the left and its right edge
							// stays.
							polygon.getPath().getPath().offset(offsetX, 0);
							
							for(PointF np:polygon.getPath().getPointCollection())
								np.offset(offsetX, 0);
						}
						
						if(scaleCorner == ScaleCorner.TOP_LEFT){
							polygon.getPath().getPath().offset(offsetX, offsetY);
							
							for(PointF np:polygon.getPath().getPointCollection())
								np.offset(offsetX, offsetY);
						}
						
						if(scaleCorner == ScaleCorner.TOP_RIGHT){
							polygon.getPath().getPath().offset(0, offsetY);
							
							for(PointF np:polygon.getPath().getPointCollection())
								np.offset(0, offsetY);
						}
						
						break;
						
					case ELLIPSE:
					case RECT:
						
						//Moving the edges of the rectangle belonging to the active corner
						RectF r = polygon.getPath().getRectangle();
						
						// The handle's two edges follow the finger directly, which may leave left
						// > right or top > bottom until onActionUp normalises the rectangle.
						switch (scaleCorner) {
							
							case BOTTOM_RIGHT:
								r.right = x;
								r.bottom = y;
								break;
							case BOTTOM_LEFT:
								r.left = x;
								r.bottom = y;
								break;
							case TOP_LEFT:
								r.left = x;
								r.top = y;
								break;
							case TOP_RIGHT:
								r.right = x;
								r.top = y;
								break;
							default:
								break;
						}
						
						break;
						
					case TEXT:
						
						//Setting the new size value of text
						float nTextSize = polygon.getPath().getPaint().getTextSize() * ((scaleY + scaleX) / 2);
						
						// Text size is multiplied by the mean of both scales. Example: size 40 with
						// scales 1.15 and 1.15 becomes 46. The weight holds the size as an int
						// because fetched text uses its weight as the text size.
						polygon.getPath().getPaint().setTextSize(nTextSize);
						polygon.setWeight((int) nTextSize);
									
						// Recomputes the text bounds that DrawPanel uses for the outline and the
						// handle.
						polygon.getPath().computeTextBounds();
						
						break;
						
					case ARROW:
						// Arrows have a single handle at their finish point, so any scale drag
						// moves that end.
						polygon.getPath().getLineFinish().set(x, y);
						break;
					default:
						break;
				}
				
				// Each move scales relative to the previous touch point, so the factors compound
				// over the drag.
				scaleStart.set(x, y);
				
				usedEvent = true;
				drawPanel.invalidate();
				
				break;
				
			case MOVE:
				
				// Moves by the delta since the last event; polygons, shapes and arrows also add it
				// to an offset that onActionUp folds into their stored value.
				float offsetX = x - polygonMove.x;
				float offsetY = y - polygonMove.y;
								
				PolygonData active = paths.get(activeItemPosition);
				
				switch (active.getPath().getType()) {
					
					case POLYGON:
						active.getPath().getPath().offset(offsetX,offsetY);
						active.addOffsetXY(x - polygonMove.x, y - polygonMove.y);
						polygonMove.set(x, y);
						paths.set(activeItemPosition, active);
						break;
					case ELLIPSE:
					case RECT:
						active.getPath().getRectangle().offset(offsetX,offsetY);
						active.addOffsetXY(x - polygonMove.x, y - polygonMove.y);
						polygonMove.set(x, y);
						paths.set(activeItemPosition, active);
						break;
					case TEXT:
						// Text moves its anchor directly and accumulates no offset.
						float deltaX = x - polygonMove.x;
						float deltaY = y - polygonMove.y;
						
						active.getPath().setXY(active.getPath().getX() + deltaX, active.getPath().getY() + deltaY);
						
						polygonMove.set(x, y);
						
						break;
					case ARROW:
						active.getPath().getLineStart().offset(offsetX,offsetY);
						active.getPath().getLineFinish().offset(offsetX,offsetY);
						active.addOffsetXY(x - polygonMove.x, y - polygonMove.y);
						polygonMove.set(x, y);
						paths.set(activeItemPosition, active);
						break;
					default:
						break;
				}
												
				drawPanel.invalidate();
				usedEvent = true;
				
				break;
				
			case DRAW:
				
				float dX = Math.abs(x - pathStart.x); 
				float dY = Math.abs(y - pathStart.y);

				// A drag with no shape started does nothing; touch-up resets the temporary path to
				// NONE.
				if (temporaryPath.getType() == DrawingPathType.NONE) {
					break;
				}
				
				// Movements under 4 units on both axes since pathStart add no point, but the panel
				// still redraws and the event is still consumed.
				if (dX >= 4 || dY >= 4) {
					
					switch (brushType.peek()) {
						case CURVE:
														
							// Smooths the curve: the previous point is the control point and the
							// midpoint to the finger is the end. Example: pathStart (100,100) and
							// finger (110,104) give an end of (105,102) and append "L105,102 ".
							temporaryPath.getPath().quadTo(pathStart.x, pathStart.y, (pathStart.x + x) / 2, (pathStart.y + y) / 2);
							temporaryPathServerValue.append("L" + String.valueOf(((int)(pathStart.x + x) / 2)) + "," + String.valueOf(((int)(pathStart.y + y) / 2)) + " ");
							
							temporaryPath.getPointCollection().add(new SerializablePointF((pathStart.x + x) / 2, (pathStart.y + y) / 2));							
							
							pathStart.set(x, y);
														
							break;
							
						case ELLIPSE:
						case RECT:
							
							temporaryPath.getRectangle().right = (int) x;
							temporaryPath.getRectangle().bottom = (int) y;
							// The "x;y" text only makes the buffer non-empty, which onActionUp
							// requires before calling addMarkup; addMarkup replaces it with the
							// real value.
							temporaryPathServerValue.append(String.valueOf(x) + ";" + String.valueOf(y) + " ");
							
							break;
							
						case ARROW:
							
							temporaryPath.getLineFinish().set(x, y);
							temporaryPathServerValue.append(String.valueOf(x) + ";" + String.valueOf(y) + " ");
							
							break;
						default:
							break;
					}														
					
				}							
				
				//Initiating redraw of DrawPanel
				drawPanel.invalidate();
				usedEvent = true;
				
				break;
				
			case DRAW_TEXT:
				temporaryTextData.getPath().setXY(x, y);
				usedEvent = true;
				break;
			default:
				break;
		}
		
		if(surfaceMode.peek() != SurfaceMode.NONE)
			usedEvent = true;
		
		return usedEvent;
	}	 
	
	public boolean onActionUp(float x, float y, MotionEvent event){
		
		boolean usedEvent = false;
		
		switch(surfaceMode.peek()){
			
		case DRAW:
			
			usedEvent = true;
			
			// Closes the curve at the last stored point; the finish point set next feeds the
			// short-curve check in addMarkup.
			temporaryPath.getPath().lineTo(pathStart.x, pathStart.y);
			temporaryPath.setLineFinish(new SerializablePointF(x, y));
			
			// An empty buffer means no qualifying movement, so a tap adds nothing.
			if (temporaryPathServerValue.length() > 0) {
				addMarkup();
			}
			
			// Resets the temporary shape, so the next touch-down and the DrawPanel preview start
			// from nothing.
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
			
			//Taking user input and storing it to prev. created text data object
			createTextInputDialog(TEXT_DIALOG_NEW_TEXT_DATA, null).show();
			
			usedEvent = true;
			break;
			
		case MOVE:
			
			final int actIndex = activeItemPosition;
			
			// Applies the drag's accumulated offset to the element's stored value and its points,
			// then zeroes the offset so the next drag starts clean.
			if(actIndex >= 0){
				final PolygonData activeData = paths.get(actIndex);
				drawPanel.invalidate();
							
				//Updating the active data coordinates in regard to the offset of the move
				activeData.offsetValue(activeData.getPath().getOffsetX(), activeData.getPath().getOffsetY());
				
				for(PointF p:activeData.getPath().getPointCollection()){
					p.offset(activeData.getPath().getOffsetX(), activeData.getPath().getOffsetY());
				}
				
				activeData.getPath().clearOffsetXY();
				
				// Text elements store their anchor as "x,y", so the value is rebuilt from the new
				// position.
				if(activeData.getCommand().equalsIgnoreCase("text")){
					activeData.setValue(String.valueOf(activeData.getPath().getX()) + "," + String.valueOf(activeData.getPath().getY()));
				}
																
				//Only in case there is a connection service avaialble by which we can store the revision data
				if(BO_ServerComm.isConnected(getApplicationContext())){
					
					BO_Scribble.updateMarkup(
							getApplicationContext(), 
							server, db, 
							new Handler(), 
							new SynchronizeFinishRunnable() {
								
								@Override
								public void run() {
									Log.w(TAG, "Updated: " + activeData.getValue());									
								}
							},							
							String.valueOf(scribblePictureID), 
							activeData
					);
				}				
			}	
			
			// Pops MOVE, returning to SELECT.
			surfaceMode.pop();
			
			break;
			
		case SCALE:
			
			int actIndx = activeItemPosition;
			
			if(actIndx >= 0){
			
				final PolygonData activeData = paths.get(activeItemPosition);
				
				// Normalises the dragged rectangle, then rewrites the value as center plus radii
				// for ellipses or left, top, width and height for rectangles. Example:
				// (10,20)-(110,70) gives "60,45,50,25" or "10,20,100,50".
				if(activeData.getPath().getType() == DrawingPathType.ELLIPSE || activeData.getPath().getType() == DrawingPathType.RECT){
					activeData.getPath().setRectangle(unscrewRectangle(activeData.getPath().getRectangle()));
					RectF rect = activeData.getPath().getRectangle();
					
					if(activeData.getPath().getType() == DrawingPathType.ELLIPSE){					
						activeData.setValue(String.valueOf((int)rect.centerX()) + "," + String.valueOf((int)rect.centerY()) + "," + String.valueOf((int)(rect.width() / 2)) + "," + String.valueOf((int)(rect.height() / 2)));
						
					}else{
						activeData.setValue(String.valueOf((int)rect.left) + "," + String.valueOf((int)rect.top) + "," + String.valueOf((int)rect.width()) + "," + String.valueOf((int)rect.height()));
					}
				}
				else if(activeData.getPath().getType() == DrawingPathType.POLYGON){
					activeData.setValue(activeData.buildPathString());
				}
				else if(activeData.getPath().getType() == DrawingPathType.ARROW){		
					// Arrows store "x1,y1,x2,y2" with float text; the interpolated point set is
					// cleared after the value change.
					PointF[] arrowPoints = new PointF[]{activeData.getPath().getLineStart(), activeData.getPath().getLineFinish()};
					activeData.setValue(String.valueOf(arrowPoints[0].x) + "," + String.valueOf(arrowPoints[0].y) + "," + String.valueOf(arrowPoints[1].x) + "," + String.valueOf(arrowPoints[1].y));
					activeData.getInterpolatedPoints().getSet().clear();
				}
													
				drawPanel.invalidate();
				
				if(BO_ServerComm.isConnected(getApplicationContext())){
					
					BO_Scribble.updateMarkup(
							getApplicationContext(), 
							server, db, 
							new Handler(), 
							new SynchronizeFinishRunnable() {
								
								@Override
								public void run() {
									Log.w(TAG, "Updated: " + activeData.getValue());
								}
							},							
							String.valueOf(scribblePictureID), 
							activeData
					);
				}
			
			}			
			
			// Pops SCALE and forgets the drag origin, so the next scale starts at its own touch
			// point.
			surfaceMode.pop();
			scaleStart = null;
			
			usedEvent = true;
			
			break;
			
		case NONE:
			
			// After a multi-touch gesture, the selected element is marked active again; the NONE
			// entry itself is popped at the next touch-down.
			int indx = activeItemPosition;
			
			if(indx >= 0){
				paths.get(indx).getPath().setActive(true);				
			}
			
			break;
		default:
			break;
		}
		
		if(surfaceMode.peek() != SurfaceMode.NONE)
			usedEvent = true;
		
		return usedEvent;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode == SNAPSHOT_DELETE_REQUEST_CODE){
			
			ScribbleSnapshot.updateSnapshotsUI(db, getApplicationContext(), snapshotGrid, scribblePictureID, takeSnapshotButton);
		}
	}	

	/**
	 * Maps a dialog id to its builder; an unknown id returns an empty plain Dialog.
	 */
	protected Dialog createUserDialog(int dialogID){		
		Dialog dialog = new Dialog(this);
		
		switch (dialogID) {
			case DIALOG_INVITE_DESTINATION:
				dialog = createInviteDialog();
				break;
			case DIALOG_INVITE_EMAIL:
				dialog = createEmailDialog(null, null, null, null);
				break;
			case DIALOG_MORE:
				dialog = createMoreDialog();
				break;
		}
		
		return dialog;
	}
	
	/**
	 * Adds the drawn path to the object pool based on the tool
	 * currently occupying the brush type stack, in that way allowing
	 * for drawn path to go into a rectangle, ellipse, arrow
	 * and polygon. 
	 */
	@SuppressWarnings("unchecked")
	private void addMarkup(){
				
		// Locked on paths because the sync callbacks change the same collection.
		synchronized (paths) {
			
			PolygonData addedPath = null;
			
			switch (brushType.peek()) {
			
				case CURVE:
					
					//Indicating differently formed polygon data
					addedPath = new PolygonData(0, -1, 0, 0, "", "", "", "", 0, "", "", new DrawingPath(DrawingPathType.POLYGON, new SerializablePath(temporaryPath.getPath()), new SerializablePaint(paint), 0), "");
					
					// A curve with fewer than 10 points whose start and finish lie less than 75
					// apart is dropped. Example: 5 points from (0,0) to (30,40) is 50 apart and is
					// dropped. At a multi-touch commit the finish is null, so spacing returns 0
					// and such short curves are dropped too.
					if(temporaryPath.getPointCollection().size() < 10){
						if(spacing(temporaryPath.getLineStart(), temporaryPath.getLineFinish()) < 75.0f){
							return;
						}
					}
					
					addedPath.setCommand("path");
					
					//Making sure we copy passed contents of points in collection to destination prevent undesired changes in value
					try {						
						// Cloned because the caller clears the temporary point list right after
						// this returns.
						LinkedList<SerializablePointF> copy = (LinkedList<SerializablePointF>) temporaryPath.getPointCollection().clone();
						addedPath.getPath().setPointCollection(copy);
					} catch (ClassCastException e) {
						e.printStackTrace();
					}
					
					break;
 
				case ELLIPSE:
					
					addedPath = new PolygonData();
					addedPath.getPath().setType(DrawingPathType.ELLIPSE);
					addedPath.setCreatedBy(-1);
					
					// Discards the marker text from onActionMove and rebuilds the value from the
					// normalised rectangle.
					temporaryPathServerValue = new StringBuilder();		
					SerializableRectF ellipsisR = unscrewRectangle(temporaryPath.getRectangle());

					//Checking that the rectangle has the requested size
					if(spacing(new PointF(ellipsisR.left, ellipsisR.top), new PointF(ellipsisR.right, ellipsisR.bottom)) < 75.0f){
						return;
					}
					
					float halfWidth = Math.abs((ellipsisR.right - ellipsisR.left) / 2);
					float halfHeight = Math.abs((ellipsisR.top - ellipsisR.bottom) / 2);
					temporaryPathServerValue.append(String.valueOf(((int) (ellipsisR.left + halfWidth))) + "," + String.valueOf(((int) (ellipsisR.top + halfHeight))) + "," + (int) halfWidth + "," + (int) halfHeight);
						
					addedPath.getPath().setRectangle(ellipsisR);
					addedPath.getPath().setPaint(new SerializablePaint(paint));
					addedPath.setCommand("ellipse");
					
					break;
					
				case RECT:
					addedPath = new PolygonData();
					addedPath.getPath().setType(DrawingPathType.RECT);
					addedPath.setCreatedBy(-1);
					
					temporaryPathServerValue = new StringBuilder();	
					SerializableRectF rectR = unscrewRectangle(temporaryPath.getRectangle());
					
					//Checking that the rectangle has the requested size
					if(spacing(new PointF(rectR.left, rectR.top), new PointF(rectR.right, rectR.bottom)) < 75.0f){
						return;
					}
										
					temporaryPathServerValue.append(String.valueOf((int) rectR.left) + "," + String.valueOf((int) rectR.top) + "," + String.valueOf((int) Math.abs(rectR.right - rectR.left)) + "," + String.valueOf((int) Math.abs(rectR.top - rectR.bottom)));
										
					addedPath.getPath().setRectangle(rectR);
					addedPath.getPath().setPaint(new SerializablePaint(paint));
					addedPath.setCommand("rectangle");
					
					break;
					
				case ARROW:
					addedPath = new PolygonData();
					addedPath.getPath().setType(DrawingPathType.ARROW);
					addedPath.setCreatedBy(-1);
					
					temporaryPathServerValue = new StringBuilder();	
					
					PointF[] arrowPoints = new PointF[]{temporaryPath.getLineStart(), temporaryPath.getLineFinish()};
					
					//Checking that the arrow has the requested length
					if(spacing(arrowPoints[0], arrowPoints[1]) < 100.0f){
						return;
					}
										
					temporaryPathServerValue.append(String.valueOf((int)arrowPoints[0].x) + "," + String.valueOf((int)arrowPoints[0].y) + "," + String.valueOf((int)arrowPoints[1].x) + "," + String.valueOf((int)arrowPoints[1].y));
										
					addedPath.getPath().setLineStart(new SerializablePointF(arrowPoints[0].x, arrowPoints[0].y));
					addedPath.getPath().setLineFinish(new SerializablePointF(arrowPoints[1].x, arrowPoints[1].y));
					
					SerializablePaint arrowPaint = new SerializablePaint(paint);
					// Arrow heads are filled shapes, so the copied paint switches to FILL.
					arrowPaint.setStyle(Paint.Style.FILL);
					
					addedPath.getPath().setPaint(arrowPaint);
					addedPath.setCommand("arrow");
					
					break;
				default:
					addedPath = null;
					break;
			}
			
			//Checking that a valid path were created based on user draw command
			if(addedPath != null){
				// Color without alpha and width as an int; fetched elements rebuild their paint
				// from these two fields.
				addedPath.setColor(Integer.toHexString(paint.getColor()).substring(2));
				addedPath.setWeight((int) paint.getStrokeWidth());
				addedPath.setValue(temporaryPathServerValue.toString());
				paths.add(addedPath);
				
				if(BO_ServerComm.isConnected(this)){
					
					// Uploads the element under its command name; offline it stays only in the
					// local collection.
					BO_Scribble.synchronizeNewScribbleData(getApplicationContext(), server, db, new Handler(), new SynchronizeFinishRunnable() {
										
						@Override
						public void run() {
							Log.i(TAG, "Added path: " + temporaryPathServerValue.toString());
						}
					}, addedPath.getCommand(), addedPath);
				}
			}		
		}
	}
	
	private void placeMainImage(String path, int sampleSize) {

		Uri uri = Uri.parse(path);

		Log.i(TAG, "Place Scribble image called: " + path + "sampleSize = " + sampleSize);

		try {

			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			options = new BitmapFactory.Options();
			// No density scaling, so markup coordinates match the file's own pixel grid, divided
			// by the sample size.
			options.inScaled = false;
			options.inDither = true; // attempt to mitigate pixel loss
			options.inSampleSize = sampleSize;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			if (mainResource != null) {
				mainResource = null;
			}
			
			if (path != null && path.equalsIgnoreCase("blank")) {
				
				// Empty canvas of fixed size instead of a decoded file.
				mainResource = Bitmap.createBitmap(IMAGE_WIDTH, IMAGE_HEIGHT, Bitmap.Config.RGB_565);
			}
			else {
			
				mainResource = BitmapFactory.decodeFile(uri.getPath(), options);				
			}
			
			/**
			 * Creating a BitmapDecorator object that were
			 * asked to examine the pointed resource in order 
			 * to determine the final rotation of resource
			 */
			try {
				
				// The decorator reads the picture's rotation and a positive angle rotates the
				// bitmap to match. A null decode result makes this step throw, which the outer
				// handlers only log.
				BitmapOrientationDecorator decorator = new BitmapOrientationDecorator(this, uri);			
				int angle = decorator.getRotationAngle();
					
				if(angle > 0){
					
					Matrix m = new Matrix();
					m.preRotate(angle);					
					
					mainResource = Bitmap.createBitmap(mainResource, 0, 0, mainResource.getWidth(), mainResource.getHeight(), m, true);
				}					
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "Failed to rotate image");
			}

			if(mainResource != null)
				touchView.setImageBitmap(mainResource, true, null, MAX_ZOOM);
			else
				Toast.makeText(getApplicationContext(), R.string.commstatus_expectationfailed, Toast.LENGTH_LONG).show();
			
		} catch (NullPointerException e) {

			e.printStackTrace();
			
		}catch(Exception e){
			
			e.printStackTrace();
		}
		
		//Initializing the drawing of image surface matrix values
		drawPanel = new DrawPanel(this);
		final FrameLayout fl = (FrameLayout)findViewById(R.id.scribble_draw_panel);		
		matrix = touchView.getImageMatrix();
		Log.i(TAG, "Main matrix after image setting :" + matrix.toString());
		touchView.invalidate();
		fl.addView(drawPanel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Row map for the SimpleAdapter; the id is stored as a string and parsed back by the click
	 * handler.
	 */
	private Map<String, String> createRow(int rowid, int icon, String title, String data1, String data2){
		Map<String, String> map = new HashMap<String, String>();
		map.put("rowid", String.valueOf(rowid));
		map.put("icon", String.valueOf(icon));
		map.put("title", title);
		map.put("data1", data1);
		map.put("data2", data2);
		
		return map;
	}
	
	private Dialog createInviteDialog(){
		
		final List<Map<String, String>> destinationListData = new ArrayList<Map<String, String>>();
		destinationListData.add(createRow(INVITE_CONTACTS, R.drawable.desktop_contacts, getString(R.string.text_docia_contacts), "", ""));
		destinationListData.add(createRow(INVITE_EMAIL, R.drawable.desktop_user_files, getString(R.string.scribble_invite_email), "", ""));
		destinationListData.add(createRow(INVITE_PREVIOUS, R.drawable.desktop_user_files, getString(R.string.scribble_invite_prev), "", ""));
		
		// Binds id, icon, title and first data field to the list item's views.
		SimpleAdapter adapter = new SimpleAdapter(
			this, 
			destinationListData, 
			R.layout.contact_main_list_item,
			new String[]{"rowid", "icon","title", "data1"},
			new int[]{R.id.GeneralListItem_Id, R.id.GeneralListItem_Image, R.id.GeneralListItem_Title, R.id.GeneralListItem_Data1});
		
		

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.scribble_invite).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				
			}
		});
		
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reads the clicked row's stored id, so the switch does not depend on list order.
				int rowid = Integer.parseInt(destinationListData.get(which).get("rowid"));
				
				switch (rowid) {
					case INVITE_CONTACTS:
						selectUser();
						break;
					case INVITE_EMAIL:					
						createEmailDialog(null, null, null, null).show();
						break;
					case INVITE_PREVIOUS:
						if (BO_ServerComm.isConnected(getApplicationContext())) {
							progressDialog.show();
							// The same list object goes to the callback, which reads the
							// participants from it after the request finishes.
							LinkedList<Integer> ids = new LinkedList<Integer>();
							BO_Scribble.getParticipationList(getApplicationContext(), server, db, new Handler(), new ScribbleUserParticipationListSynchronizeFinishRunnable(ids), scribblePictureID);
						}
						break;
				}
			}
		});
		
		return builder.create();
	}
	
	private void selectUser(){		
		// A ResultReceiver built with a null handler runs onReceiveResult on the thread that sends
		// the result.
		ContactChooseFragment.newSingleChoiceInstance(1, new ResultReceiver(null) {
			
			@Override
			protected void onReceiveResult(int resultCode, Bundle b) {
				
				if(resultCode == RESULT_OK){
															
					String name = b.getString("name");
					String email = b.getString("email");
					String uid = b.getString("id");

					// A chosen contact opens the invite dialog with its uid, which hides the free
					// email field.
					createEmailDialog(name, email, uid, null).show();
				}
			}
		}).show(getSupportFragmentManager(), DIALOG_SEND_TO_CONTACT_TAG);
	}
	
	/**
	 * Three modes: a contact (uid set) shows name and email as labels, an earlier participant
	 * (existingID set) prefills the email field, and otherwise the email field is focused and the
	 * keyboard forced open.
	 */
	private Dialog createEmailDialog(String peerName, String peerEmail, String peerUid, String existingID){
		
		View messageView = getLayoutInflater().inflate(R.layout.scribble_invite_dialog, (ViewGroup)findViewById(R.id.invite_dialog_layout));
		final EditText emailEdit = (EditText)messageView.findViewById(R.id.scribble_invite_email);
		final EditText messageEdit = (EditText)messageView.findViewById(R.id.scribble_invite_message);
		final CheckBox allowDrawCB = (CheckBox)messageView.findViewById(R.id.scribble_invite_allow_draw);
		final CheckBox allowInviteCB = (CheckBox)messageView.findViewById(R.id.scribble_invite_allow_invite);
		
		TextView userName = (TextView)messageView.findViewById(R.id.scribble_invite_username);
		TextView userEmail = (TextView)messageView.findViewById(R.id.scribble_invite_user_email);
		
		if(peerUid != null){
			
			emailEdit.setVisibility(View.GONE);
			
			if(peerName != null){
				userName.setVisibility(View.VISIBLE);
				userName.setText(peerName);
			}
			
			if(peerEmail != null){
				userEmail.setVisibility(View.VISIBLE);
				userEmail.setText(peerEmail);
			}
		}		
		
		if(existingID != null){
			
			userEmail.setText(peerName);
			emailEdit.setText(peerEmail);
		}
		else if(peerUid == null){
			emailEdit.setSelected(true);
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			focusedEdit = emailEdit;
		}		
		
		//showing the dialog to user and allowing her to enter
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.scribble_invite_email_enter)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					try {
						// focusedEdit may still be null here; the resulting NullPointerException
						// is swallowed on purpose.
						inputMethodManager.hideSoftInputFromWindow(focusedEdit.getWindowToken(), 0);
					} catch (NullPointerException e) {
						//Exception reached from trying to close window not available
					}								
					// A contact's email comes from the chooser; otherwise the edited field's text
					// is used.
					final String email = (peerUid == null)? emailEdit.getText().toString() : peerEmail;					
					
					if(BO_ServerComm.isConnected(getApplicationContext())){						
						
						// Sends the invite with both permission flags, the message and any
						// existing participant id, then confirms with the address used.
						BO_Scribble.invite(getApplicationContext(), server, db, new Handler(), new SynchronizeFinishRunnable() {
							
							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(Scribble_Activity.this);
								builder.setTitle(R.string.dialog_title_email_been_send).setMessage(getString(R.string.scribble_invite_confirm) + email).setCancelable(false).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
								builder.create().show();
							}
						}, email, String.valueOf(scribblePictureID), allowDrawCB.isChecked(), allowInviteCB.isChecked(), messageEdit.getText().toString(), existingID);
					}					
				}
			})
		
			.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {					
				public void onClick(DialogInterface dialog, int id) {
					
					try {
						inputMethodManager.hideSoftInputFromWindow(focusedEdit.getWindowToken(), 0);
					} catch (NullPointerException e) {
						//Exception reached from trying to close window not available
					}finally{
						dialog.cancel();
					}
				}
			});
				
		builder.setView(messageView);
		
		return builder.create();
	}
	
	private Dialog createTextInputDialog(final int messageType, final ScribbleMessageBoardAdapter adapter){
		
		View textInputDialogView = getLayoutInflater().inflate(R.layout.scribble_text_input_dialog, null);
		final EditText textField = (EditText)textInputDialogView.findViewById(R.id.edittext);
		
		if(messageType == TEXT_DIALOG_NEW_MESSAGE){
			// Messages use plain single-line text input, unlike text elements.
			textField.setInputType(InputType.TYPE_CLASS_TEXT);
		}		
		
		textField.setSelected(true);
		// Forces the keyboard open; both buttons hide it again through focusedEdit.
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);		
		focusedEdit = textField;
								
		//showing the dialog to user and allowing her to enter
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.text_dialog_input)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					//Hiding the keyboard entry type view in activity
					inputMethodManager.hideSoftInputFromWindow(focusedEdit.getWindowToken(), 0);
					
					String value = textField.getText().toString();
					
					switch (messageType) {
                	case TEXT_DIALOG_NEW_TEXT_DATA:
                		
                		// Text elements get a copy of the brush with size 46, a horizontal scale
                		// of 0.9, left alignment, fill and the bold typeface.
                		SerializablePaint textPaint =  new SerializablePaint(paint);
                		
                		textPaint.setTextSize(getDpiBasedTextSize());
                		textPaint.setTextScaleX(1.0f * 0.9f);
                		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                		textPaint.setTextAlign(Paint.Align.LEFT);
                		textPaint.setTypeface(defaultTypeface);               		
                		
                		//Making sure we dont add a border (outline) to test - nullifying white borders seen during indexed zoom				
						textPaint.setStrokeWidth(0);
						
						PolygonData d = new PolygonData();
						d.setCreatedBy(-1);
						d.setPath(new DrawingPath(DrawingPathType.TEXT, textPaint, value, 0));
						d.getPath().setXY(temporaryTextData.getPath().getX(), temporaryTextData.getPath().getY());
						d.setCommand("text");
						// The value carries only the "x,y" anchor; the weight carries the text
						// size, which resolveLatestUpdate uses as the text size of fetched text.
						d.setValue(String.valueOf(d.getPath().getX()) + "," + String.valueOf(d.getPath().getY()));
						d.setColor(Integer.toHexString(paint.getColor()).substring(2));
						d.setWeight((int) getDpiBasedTextSize());
						paths.add(d);
						
						if(BO_ServerComm.isConnected(Scribble_Activity.this)){
							
							BO_Scribble.synchronizeNewScribbleData(getApplicationContext(), server, db, new Handler(), new SynchronizeFinishRunnable() {
								
								@Override
								public void run() {
								} 
							}, d.getCommand(), d);
						}						
						
						drawPanel.invalidate();
						
						break;
					case TEXT_DIALOG_NEW_MESSAGE:
						
						// Only messages reject empty input; an empty message just closes the
						// dialog.
						if(value == null || value.length() == 0){
							dialog.dismiss();
							break;
						}
						
						PolygonData msg = new PolygonData();
						msg.setCreatedBy(-1);
						// Stored with a formatted local timestamp and shown at once through the
						// adapter, which must be the one passed for this mode.
						msg.setCreationDate(DateTimeEdit.getDateTimeString(new Date().getTime(), Scribble_Activity.this));
						msg.setCommand("message");
						msg.setText(value);
						msg.setValue(value);
						messages.add(msg);
						
						adapter.notifyDataSetChanged();
						if(BO_ServerComm.isConnected(Scribble_Activity.this)){
							
							BO_Scribble.synchronizeNewScribbleData(getApplicationContext(), server, db, new Handler(), new SynchronizeFinishRunnable() {
								
								@Override
								public void run() {
									
								}
							}, msg.getCommand(), msg);
						}
						
						break;
                	}                	
				}
			})
		
			.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {					
				public void onClick(DialogInterface dialog, int id) {
					
					inputMethodManager.hideSoftInputFromWindow(focusedEdit.getWindowToken(), 0);
					dialog.cancel();
				}
			});
				
		builder.setView(textInputDialogView);
		
		return builder.create();
	}
	
	private Dialog createMoreDialog(){
		
		View view = getLayoutInflater().inflate(R.layout.scribble_more_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.scribble_more).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				
			}
		});
		
		builder.setView(view);
		final Dialog dialog = builder.create();
		
		// Loads the participant once if it is still unknown.
		if(user == null)
			user = TB_ScribbleUser.getActiveUser(db, String.valueOf(scribblePictureID));
		
		String scribbleIsLocked = TB_Constants.getValue(db, "ScribbleActivePictureLocked");
		// A local that shadows the locked field; parseBoolean yields true only for "true" ignoring
		// case, so a missing constant counts as unlocked for the menu.
		boolean locked = Boolean.parseBoolean(scribbleIsLocked);
		boolean isOwner = false;		
		
		if(user != null)
			isOwner = user.isOwner();
		
		final ListView moreListView = (ListView)view.findViewById(R.id.scribble_more_list_view);
		// The adapter decides the offered items from ownership and lock state; each item's id is
		// the string resource of its label, which the click handler compares against.
		moreListView.setAdapter(new ScribbleMoreDialogAdapter(getApplicationContext(), dialog, isOwner, locked));
		moreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View arg1, int arg2, long id) {
				
				if(id == R.string.scribble_options_help){
					try {
						
						// Opens the dialer with an empty number; devices without a dialer show a
						// toast instead.
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
                        startActivity(intent);
						
					} catch (ActivityNotFoundException e) {
						Toast.makeText(Scribble_Activity.this, R.string.scribble_no_gsm_module_found_message, Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
				else if(id == R.string.scribble_options_remove_access){
					AlertDialog.Builder builder = new AlertDialog.Builder(Scribble_Activity.this);
					builder.setTitle(R.string.dialog_title_remove_access).setMessage(getString(R.string.scribble_remove_access_confirm)).setCancelable(false).setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
								
							if (BO_ServerComm.isConnected(getApplicationContext())) {
								// After access is removed on the server, the screen closes.
								BO_Scribble.removeAccess(getApplicationContext(), server, db, new SynchronizeFinishRunnable() {
									
									@Override
									public void run() {
										Scribble_Activity.this.finish();
									}
								}, scribblePictureID);	
							}
						}
					}).setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
				else if(id == R.string.scribble_options_leave_activity || id == R.string.scribble_options_lock){
					if (BO_ServerComm.isConnected(getApplicationContext())) {
						
						BO_Scribble.lockScribble(getApplicationContext(), server, db, new Handler(), new SynchronizeFinishRunnable() {
							@Override
							public void run() {
								
							}
						}, scribblePicture);
					}
				}
				else if(id == R.string.scribble_options_clear){
					
					// Unlike the menu, clearing treats a missing constant as locked, so only a
					// stored "false" permits it. Example: null keeps it locked and nothing is
					// cleared; "false" clears the server and the local collection.
					boolean scribbleLocked = true;
					String scribbleLockedValue = TB_Constants.getValue(db, "ScribbleActivePictureLocked");
					
					if(scribbleLockedValue != null){
						scribbleLocked = Boolean.parseBoolean(scribbleLockedValue);							
					}
					
					/**
					 * Allowing the cleaning process to only be run in case the current
					 * scribble is unlocked as to be notified by the locked flag
					 */
					if(BO_ServerComm.isConnected(getApplicationContext()) && !scribbleLocked){
						BO_Scribble.clearMarkup(getApplicationContext(), server, db, new Handler(), new SynchronizeFinishRunnable() {
							@Override
							public void run() {								
							}
						}, String.valueOf(scribblePictureID));
						
						paths.clear();
						drawPanel.invalidate();
					}										
				}
				else if(id == R.string.scribble_options_share){	
					
					// File name from the current day, month, year, hour, minute and second plus
					// the remainder of the millisecond clock divided by 1000.
					String imageName = DateFormat.format("dd_MM_yyyy_kk_mm_ss", new Date()) + "_" + System.currentTimeMillis() % 1000 + ".jpg";
					// Renders the picture with all markup into a JPEG; a null uri means saving
					// failed and nothing is shared.
					Uri imageUri = drawPanel.save(imageName);
					
					if(imageUri != null)
                    ContactChooseFragment.newMultiChoiceInstance(1)
                            .setFilepath(imageUri.getPath())
                            .show(getSupportFragmentManager(), DIALOG_SEND_TO_CONTACT_TAG);
					
				}
				else if(id == R.string.scribble_options_export){	
					
					String imageName = DateFormat.format("dd_MM_yyyy_kk_mm_ss", new Date()) + "_" + System.currentTimeMillis() % 1000 + ".jpg";
					Uri imageUri = drawPanel.save(imageName);
					
					if (imageUri != null) {
					// From Android 7 on, a file uri passed to another app throws
					// FileUriExposedException, so the file is wrapped in a content uri through
					// FileProvider.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						File newFile = new File(imageUri.getPath());
						imageUri = FileProvider.getUriForFile(
						     getApplicationContext(),
						     "dk.brivelia.fileprovider",
						     newFile);
					}
					
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("image/*");
					sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
					startActivity(Intent.createChooser(sendIntent, getString(R.string.text_export_image)));
					}
				}
				
				// Every item closes the menu, whatever it did.
				dialog.dismiss();
			}
		});

		return dialog;
	}
	
	public void performTrashcanAction(){
		
		int itemPosition = -1;
		int itemID = -1;
		String identity = "";
			
		synchronized (paths) {
		
			try{					
				if(surfaceMode.peek() != SurfaceMode.SELECT){
					if(user == null)
						user = TB_ScribbleUser.getActiveUser(db, String.valueOf(scribblePictureID));
					
					// Undo: outside select mode the newest element created by this participant or
					// created locally (-1) is chosen, scanning from the end of the list. If the
					// participant is still null, the resulting exception is caught and nothing is
					// removed.
					for(int i = paths.size() - 1; i >= 0; i--){
						if(paths.get(i).getCreatedBy() == user.getId() || paths.get(i).getCreatedBy() == -1){
							itemPosition = i;	
							itemID = paths.get(i).getId();
							identity = paths.get(i).getClientElementIdentity();
							break;
						}
					}
				}
				else{
					// In select mode the active element is chosen.
					if(activeItemPosition >= 0){						
						itemID = paths.get(activeItemPosition).getId();	
						itemPosition = activeItemPosition;		
						identity = paths.get(activeItemPosition).getClientElementIdentity();
					}
				}				
				
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		//Checking if we got a valid pool item to delete
		if (itemID >= 0 && BO_ServerComm.isConnected(getApplicationContext())) {
			BO_Scribble.removeMarkup(getApplicationContext(), server, db, new Handler(), new SynchronizeFinishRunnable() {
				@Override
				public void run() {	
				}
			}, identity, String.valueOf(scribblePictureID));
			
			/**
			 * Removing the desired object from internal collection
			 */
			paths.remove(itemPosition);
			activeItemPosition = -1;
			drawPanel.invalidate();
		}
	}	
	
	/**
	 * Transparent overlay above the picture view that paints all markup, the selection outline
	 * with its handles, and the shape in progress.
	 */
	private class DrawPanel extends ImageView{
		
		//The base canvas used to draw the different elements
		//belonging to this class scribble activity to
		private Canvas canvas;
		private Matrix matrix;
		
		public DrawPanel(Context context){
			super(context);
			
			this.setBackgroundColor(Color.TRANSPARENT);
			matrix = new Matrix();
		}
		
		private Uri save(final String fileName){
			
			// Works on a full-size copy so drawing never alters the picture shown on screen; the
			// check below copies explicitly when no new bitmap came back.
			Bitmap bitmap = Bitmap.createScaledBitmap(mainResource, mainResource.getWidth(), mainResource.getHeight(), true);
			
			if (bitmap == mainResource) { // Previous call did not create a new copy of the source image; fallback will be used.
				bitmap = mainResource.copy(Bitmap.Config.ARGB_8888, true);
			}
				
			// This canvas has no view matrix, so the markup lands at its stored image coordinates.
			Canvas canvas = new Canvas(bitmap);
			Uri uri = null;
			
			try {
				
				synchronized(paths){
					
					for(PolygonData pd:paths.getList()){
						
						switch (pd.getPath().getType()) {
						
							case POLYGON:
								canvas.drawPath(pd.getPath().getPath(), pd.getPath().getPaint());
								break;
								
							case ELLIPSE:
								canvas.drawOval(pd.getPath().getRectangle(), pd.getPath().getPaint());
								break;
								
							case RECT:
								canvas.drawRect(pd.getPath().getRectangle(), pd.getPath().getPaint());
								break;
								
							case TEXT:
								
								// Line i is placed at y + (text height / line count) * i + 4; with
								// height 120 and 3 lines the offsets are 4, 44 and 84.
								String[] textLines = pd.getPath().getText().split("\n");
								
								for(int i = 0; i < textLines.length; i++){
									
									float dy = pd.getPath().getY() + (pd.getPath().getTextRect().height() / textLines.length) * i + 4f;
									canvas.drawText(textLines[i], pd.getPath().getX(), dy, pd.getPath().getPaint());
								}
								
								break;
								
							case ARROW:
								
								PointF[] a = new PointF[]{pd.getPath().getLineStart(), pd.getPath().getLineFinish()};
								
								if(a[0] == null || a[1] == null)
									break;
								
								// Arrows are drawn twice: a black outline of width 5, then the
								// fill in the element's own paint.
								arrowPaint.setColor(Color.BLACK);
								arrowPaint.setStrokeWidth(ARROW_CONTOUR_WIDTH);	
								
								canvas.drawPath(pd.getPath().buildArrowPath(a[0], a[1], true), arrowPaint);
								arrowPaint.setColor(pd.getPath().getPaint().getColor());
								canvas.drawPath(pd.getPath().buildArrowPath(a[0], a[1], false), pd.getPath().getPaint());
								
								break;
							default:
								break;
						}									
					}
				}
				
				//Checking that a filepath folder exist and creating it if not
				if(!APP_FILE_PATH.exists()){
					APP_FILE_PATH.mkdirs();
				}
				
				File file = new File(APP_FILE_PATH + "/" + fileName);
				
				FileOutputStream out = new FileOutputStream(file);		
				try {
					// JPEG at quality 90; the stream is closed in finally even when compressing or
					// flushing fails.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					uri = Uri.fromFile(file);
					
					out.flush();
				} finally {
					out.close();
				}
				
				// Frees the copy but never the picture itself.
				if(bitmap != mainResource)
					bitmap.recycle();
				
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return uri;
		}
		
		/**
		 * Square of side 2 * halfSize centered on the point, used for handles and their touch
		 * areas.
		 */
		private SerializableRectF getEpsRectangle(PointF point, short halfSize){
			return new SerializableRectF(point.x - halfSize, point.y - halfSize, point.x + halfSize, point.y + halfSize);
		}
		

		
		@Override
		protected void onDraw(Canvas canvas) {			
			this.canvas = canvas;	
			
			// Uses the picture view's current matrix, so markup pans and zooms together with the
			// picture.
			matrix = touchView.getImageMatrix();
			this.canvas.setMatrix(matrix);
			
			try {
				
				synchronized(paths){
					for(PolygonData pd:paths.getList()){
						
						// Clears any previous shadow. Active elements with a stroke of 10 or more
						// get a 15-radius black shadow offset by 10; the others get radius 0,
						// which removes the shadow layer.
						pd.getPath().getPaint().setShadowLayer(0, 0, 0, 0);
						
						if(pd.getPath().isActive()){
												
							if(pd.getPath().getPaint().getStrokeWidth() >= BRUSH_STROKE_WIDTH) //Ensuring that we only configure with shadow for drawpanel elements with that width or above
								pd.getPath().getPaint().setShadowLayer(SHADOW_RADIUS, SHADOW_OFFSET, SHADOW_OFFSET, 0xFF000000);
						}
						else{
							pd.getPath().getPaint().setShadowLayer(0, SHADOW_OFFSET , SHADOW_OFFSET, 0xFF000000);
						}					
						
						switch (pd.getPath().getType()) {
						
							case POLYGON:
								this.canvas.drawPath(pd.getPath().getPath(), pd.getPath().getPaint());
								break;
								
							case ELLIPSE:												
								this.canvas.drawOval(pd.getPath().getRectangle(), pd.getPath().getPaint());
								break;
								
							case RECT:
								this.canvas.drawRect(pd.getPath().getRectangle(), pd.getPath().getPaint());
								break;
								
							case TEXT:
								
								String[] textLines = pd.getPath().getText().split("\n");
								
								for(int i = 0; i < textLines.length; i++){
									// Same line layout as in save, but the extra 4 units are added
									// only when there is more than one line.
									float dy = pd.getPath().getY() + (pd.getPath().getTextRect().height() / textLines.length) * i + (textLines.length == 1? 0 : 4);
									this.canvas.drawText(textLines[i], pd.getPath().getX(), dy, pd.getPath().getPaint());
								}
								
								break;
								
							case ARROW:
								
								PointF[] a = new PointF[]{pd.getPath().getLineStart(), pd.getPath().getLineFinish()};
								
								if(a[0] == null || a[1] == null)
									break;
								
								arrowPaint.setColor(Color.BLACK);
								arrowPaint.setStrokeWidth(ARROW_CONTOUR_WIDTH);	
								
								canvas.drawPath(pd.getPath().buildArrowPath(a[0], a[1], true), arrowPaint);
								arrowPaint.setColor(pd.getPath().getPaint().getColor());
								canvas.drawPath(pd.getPath().buildArrowPath(a[0], a[1], false), pd.getPath().getPaint());
								
								break;
							default:
								break;
						}
						
						//Drawing a rectangle to the edge of current element according to the perimeter set by drawn element
						if(pd.getPath().isActive()){
							
							// Handles are rebuilt on every frame; onActionDown hit-tests them
							// through getActiveScaleArea, so clearing first keeps stale areas from
							// earlier frames out.
							pd.getPath().clearScaleRects();
							RectF bounds = null;
							List<PointF> handlePoints = new LinkedList<PointF>();
							
							// Text gets one handle at its bottom-right, arrows one at their finish
							// point, and all other types one at each corner of their bounds.
							switch(pd.getPath().getType()){
								
							case TEXT:
								bounds = pd.getPath().getTextRect();
								handlePoints.add(new PointF(bounds.right, bounds.bottom));
								break;
								
							case ARROW:
								bounds = pd.getMarkupRectangle(pd.getPath().getPaint().getStrokeWidth());
								handlePoints.add(pd.getPath().getLineFinish());
								break;
								
							default:
								bounds = pd.getMarkupRectangle(pd.getPath().getPaint().getStrokeWidth());
								handlePoints = Arrays.asList(
										new PointF(bounds.left, bounds.top),
										new PointF(bounds.right, bounds.top),
										new PointF(bounds.right, bounds.bottom),
										new PointF(bounds.left, bounds.bottom));
								break;
							}
							
							//Drawing a rectangle around the selected item
							canvas.drawRect(bounds, boundingBoxPaint);
							
							for(PointF p:handlePoints){
								
								// Handle size is divided by the zoom, in integer steps: at zoom
								// 2.5, 25 / 2 = 12 and 12 / 2.5 = 4.8, truncated to 4, giving a
								// 9-unit square; the border uses 13 / 2.5 truncated to 5. The
								// touch area keeps a fixed half-width of 40.
								SerializableRectF r = getEpsRectangle(p, (short) (RESIZE_HANDLER_WIDTH / 2 / touchView.getScale()));
								SerializableRectF b = getEpsRectangle(p, (short) ((RESIZE_HANDLER_WIDTH / 2 + 1) / touchView.getScale()));
								SerializableRectF t = getEpsRectangle(p, RESIZE_HANDLER_TOUCHABLE_WIDTH);
								
								canvas.drawRect(b, borderPaint);
								canvas.drawRect(r, boundingCornerPaint);
								pd.getPath().addScaleRect(t);
							}
						}
					}
				}
				
				//Drawing the element of DrawingPath object into the freshly created bitmap
				SerializableRectF temp = temporaryPath.getRectangle();
				
				// Preview of the shape being drawn in the live brush paint; each case returns
				// early when nothing is in progress.
				switch (brushType.peek()) {
					
					case CURVE:
						
						if(temporaryPath.getPath() == null){
							return;
						}
						
						canvas.drawPath(temporaryPath.getPath(), paint);
						
						break;
					
					case ELLIPSE:
						
						if(temp == null)
							return;
						
						canvas.drawOval(temporaryPath.getRectangle(), paint);
						break;
						
					case RECT:
						
						if(temp == null)
							return;
						
						canvas.drawRect(temporaryPath.getRectangle(), paint);	
						break;
						
					case ARROW:
						
						PointF[] a = new PointF[]{temporaryPath.getLineStart(), temporaryPath.getLineFinish()};
						
						if(a[0] == null || a[1] == null)
							return;
						
						// An arrow whose start equals its finish has no direction, so no preview
						// is drawn.
						if(a[0].equals(a[1]))
							return;
						
						arrowPaint.setColor(Color.BLACK);
						arrowPaint.setStrokeWidth(ARROW_CONTOUR_WIDTH);					
						
						this.canvas.drawPath(temporaryPath.buildArrowPath(a[0], a[1], true), arrowPaint);
						
						arrowPaint.setColor(paint.getColor());
						arrowPaint.setStyle(Paint.Style.FILL);
						this.canvas.drawPath(temporaryPath.buildArrowPath(a[0], a[1], false), arrowPaint);
						
						break;
					default:
						break;
				}				
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Interaction modes: NONE during multi-touch, DRAW for shapes, SELECT for picking, SCALE and
	 * MOVE during a handle or body drag, and DRAW_TEXT for placing text.
	 */
	private enum SurfaceMode {
		NONE,
		DRAW,
		SELECT,
		SCALE,
		MOVE,
		DRAW_TEXT
	}
	
	/**
	 * Drawing tools kept on the brushType stack.
	 */
	private enum BrushType {
		CURVE,
		RECT,
		ELLIPSE,
		ARROW,
		TEXT,
		MESSAGE
	}
	
	/**
	 * Callback of the new-scribble upload. It hands orientation back to the sensor and reports any
	 * failing status; on success it loads the picture the server created and starts the markup
	 * sync.
	 */
	private class ScribbleNewScribbleSynchronizeFinishRunnable extends SynchronizeFinishRunnable{
		
		@Override
		public void run() {
			
			AlertDialog.Builder builder = null;
								
			runOnUiThread(new Runnable() {			
				@Override
				public void run() {
					// Handing the orientation back to the device sensor
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			});	
			
			// Any status other than 2 is shown as an error with the text mapped from that status.
			if(status != 2){
				progressDialog.dismiss();
				builder = new AlertDialog.Builder(Scribble_Activity.this);
				builder.setTitle(R.string.error).setMessage(getResources().getText(BO_ServerComm.getServerCommStatusTextID(status))).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
				
			}else{
				
				try {
					
					//Fetching the new scribble data from internal TB
					scribblePictureID = Integer.valueOf(TB_Constants.getValue(db, "ScribbleActivePictureID"));				
					
					if(user == null)
						user = TB_ScribbleUser.getActiveUser(db, String.valueOf(scribblePictureID));	
					
					//Setting this resource scribbleID into scribbleIntent in order to enforce possible activity restart as the ID valud changes
					getIntent().putExtra("scribbleID", scribblePictureID);
					
					//Getting a reference to the newly created scribble
					scribblePicture = TB_ScribblePicture.get(db, scribblePictureID);	
					
					//Fetching the picture from webserver and displaying it to the user
					PictureStorageManager m = PictureStorageManager.getInstance(Scribble_Activity.this);
					Uri uri = Uri.parse(Storage.getRootFolder(Scribble_Activity.this).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/Scribble/" + scribblePicture.getId() + "." + scribblePicture.getImageCounter() + ".scribble.mobile.jpg");			
					final File pictureFile = new File(uri.getPath());
					
					// The picture is downloaded, then the markup is synced and the image placed;
					// when the file is already cached, nothing further happens here.
					if(!pictureFile.exists()){
						
						//Fetching the picture from server and updating the UI upon finish
						m.downloadPicture("scribble/" + scribblePicture.getUrl() + "/" + scribblePicture.getId() + "." + scribblePicture.getImageCounter() + ".scribble.mobile.jpg", uri, getApplicationContext(), new Handler(), new SynchronizeFinishRunnable() {
							
							@Override
							public void run() {
								
								getIntent().putExtra("photoUri", pictureFile.getAbsolutePath());
								
								/**
								 * Fetching initial scribble data and updating the UI
								 */
								BO_Scribble.synchronizeInitialScribbleData(getApplicationContext(), server, db, new Handler(), new ScribbleInitialMarkupSynchronizeFinishRunnable());
								
								placeMainImage(pictureFile.getAbsolutePath(), 1);
							}
						});					
							
					}		
					
				} catch (NumberFormatException e1) {
					
					e1.printStackTrace();
					
					if(progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					
				} catch (Exception e2) {
					e2.printStackTrace();
					
					if(progressDialog.isShowing()){
						progressDialog.dismiss();
					}
				}
			}			
		}
	}
	
	
	/**
	 * Callback of the first markup sync: applies all stored rows, then on success starts the
	 * periodic timer and takes over the participant's color.
	 */
	private class ScribbleInitialMarkupSynchronizeFinishRunnable extends SynchronizeFinishRunnable {
	
		@Override
		public void run() {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(Scribble_Activity.this);
			
			
			String activeScribbleID = TB_Constants.getValue(db, "ScribbleActivePictureID");		
			// Timestamp "0" asks for every stored row of the active picture.
			LinkedList<PolygonData> dataList = TB_ScribbleData.getLatestData(db, "0", activeScribbleID);		
			
			// Runs before the status check, so stored rows are applied even when the sync failed.
			resolveLatestUpdate(dataList);
			
			Log.i(TAG, "Added " + dataList.size());
			
			//Dismissing progressDialog if active
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			
			if(status != 2){
				builder.setTitle(R.string.error).setMessage(getResources().getText(BO_ServerComm.getServerCommStatusTextID(status))).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});	
				
				builder.show();
				
			}else{
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							//Scheduling the fetch updates task as repeatable job
							
							timer.scheduleAtFixedRate(new ScribbleMarkupTimerTask(new Handler()), 0, UPDATE_INTERVAL);
								
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}
				});				
				
				//Selecting the fetched color item from the colorGrid at build of UI
				ScribbleUser activeUser = TB_ScribbleUser.getActiveUser(db, String.valueOf(scribblePictureID));		
				
				if(activeUser != null){
					
					// Restores the participant's color index for the color grid and applies its
					// hex color to both the brush and the preview.
					colorGridSelectedItem = activeUser.getActiveColorIndex();
					int paintColor = Color.parseColor("#" + activeUser.getColor());
					paint.setColor(paintColor);
					
					if(colorButton.getPaint() != null){
						colorButton.getPaint().setColor(paint.getColor());
					}
					
					colorButton.invalidate();
				}
				
				// From now on, newly fetched messages may switch the message-board button to its
				// notify icon.
				checkMbUpdates = true;							
				getIntent().putExtra("skipSync", true);				
				
				// Shown once after a new scribble is created, offering to open the invite dialog
				// at once.
				if(showInviteHowTo){
					
					//Resetting the triggering flag
					showInviteHowTo = false;
					
					builder.setTitle(R.string.scribble_invite_email_enter);
					builder.setMessage(R.string.scribble_invite_message);
					builder.setPositiveButton(R.string.scribble_invite_now, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							createUserDialog(DIALOG_INVITE_DESTINATION).show();
						}
					});
					builder.setNegativeButton(R.string.scribble_invite_later, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					
					builder.show();
				}
			}				
		}
	}
	
	/**
	 * Callback object used in order to let the user pick one of the
	 * users previously participating in a scribble as invitation target
	 */
	public class ScribbleUserParticipationListSynchronizeFinishRunnable extends SynchronizeFinishRunnable {
		
		private Collection<Integer> participationIDs;
		
		public ScribbleUserParticipationListSynchronizeFinishRunnable(Collection<Integer> participationIDs){
			this.participationIDs = participationIDs;
		}
		
		public Collection<Integer> getParticipationIDs() {
			return participationIDs;
		}
		
		public void setParticipationIDs(Collection<Integer> participationIDs) {
			this.participationIDs = participationIDs;
		}
		
		@Override
		public void run() {
			
			progressDialog.dismiss();
			
			// Resolves the participant ids gathered by the request into users; with none found, a
			// blank email invite opens instead.
			final LinkedList<ScribbleUser> users = TB_ScribbleUser.getParticipatedUsers(db, participationIDs);
			
			if(users.size() == 0){
				createEmailDialog(null, null, null, null).show();
			}
			else{
				
				//Listing the e-mail addresses of the participated users
				final LinkedList<String> uiItems = new LinkedList<String>();
				for(ScribbleUser u:users){
					uiItems.add(u.getEmail());
				}
				
				final CharSequence[] items = uiItems.toArray(new CharSequence[uiItems.size()]);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(Scribble_Activity.this);
				builder.setTitle(R.string.scribble_invite_prev);
				builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String invitedUserID = String.valueOf(users.get(which).getId());
						// The email is passed as both name and address, with the user id as the
						// existing id, so the invite dialog prefills its email field.
						createEmailDialog(uiItems.get(which), items[which].toString(), null, invitedUserID).show();
					}
				});
				builder.create().show();
			}
		}
	}
	
	/**
	 * Callback object used in order to render the different
	 * scribble elements, chat text, monitored user and user
	 * data ready for viewing and manipulation
	 * @param dataList
	 */
	private void resolveLatestUpdate(LinkedList<PolygonData> dataList){
		
		try {
			

			synchronized (paths) {				
				
				// Each row is handled in its own try block, so one unparsable row does not stop
				// the rest.
				for (PolygonData pd : dataList) {
					
					try{
						
						if(pd.getCommand().equalsIgnoreCase("path")){					
	
							// The path command parses into a path and its point list; the paint is
							// rebuilt from the row's color and weight.
							Pair pair = pd.parsePathCommand(pd.getValue());
							
							SerializablePaint p = new SerializablePaint(paint);
							p.setColor(Color.parseColor("#" + pd.getColor()));
							p.setStrokeWidth(pd.getWeight());
							
							pd.setPath(new DrawingPath(DrawingPathType.POLYGON, (SerializablePath) pair.first, p, 0));
							pd.getPath().setPointCollection((LinkedList) pair.second);
							
							addFetchedMarkup(pd, paths);
							
						} else if (pd.getCommand().equalsIgnoreCase("rectangle") || pd.getCommand().equalsIgnoreCase("ellipse")) {
							
							// Rectangles and ellipses parse into one rectangle; the command text
							// picks the drawing type.
							SerializableRectF rectF = pd.parseRectBasedCommand(pd.getValue(), pd.getCommand());
							
							SerializablePaint p = new SerializablePaint(paint);
							p.setColor(Color.parseColor("#" + pd.getColor()));
							p.setStrokeWidth(pd.getWeight());
							
							pd.setPath(new DrawingPath());
							pd.getPath().setRectangle(rectF);
							pd.getPath().setPaint(p);
							pd.getPath().setType(((pd.getCommand().equalsIgnoreCase("rectangle"))? DrawingPathType.RECT : DrawingPathType.ELLIPSE));
							
							addFetchedMarkup(pd, paths);
							
						} else if (pd.getCommand().equalsIgnoreCase("arrow")){
							
							//Parsing out the polygon data for x and y components
							SerializableRectF rectF = pd.parseRectBasedCommand(pd.getValue(), pd.getCommand());
							
							SerializablePaint p = new SerializablePaint(paint);
							int paintColor = Color.parseColor("#" + pd.getColor());
							p.setStyle(Paint.Style.FILL);
							p.setColor(paintColor);
							
							pd.setPath(new DrawingPath());
							pd.getPath().setLineStart(new SerializablePointF(rectF.left, rectF.top));
							pd.getPath().setLineFinish(new SerializablePointF(rectF.right, rectF.bottom));
							pd.getPath().setPaint(p);
							pd.getPath().setType(DrawingPathType.ARROW);
							
							addFetchedMarkup(pd, paths);
							
						}
						else if(pd.getCommand().equalsIgnoreCase("text")){
							
							SerializablePaint p = new SerializablePaint(paint);
							p.setColor(Color.parseColor("#" + pd.getColor()));
							
							Log.i(TAG, "text size for " + pd.getText() + " = " + pd.getWeight());
							// The row's weight is the text size, matching what
							// createTextInputDialog stores.
							p.setTextSize(pd.getWeight());
							p.setTextScaleX(1.0f * 0.9f);							
							p.setTextAlign(Paint.Align.LEFT);	
							p.setStyle(Paint.Style.FILL_AND_STROKE);
							p.setTypeface(defaultTypeface);
							
							//Making sure we dont add a border (outline) to test - nullifying white borders seen during indexed zoom				
							p.setStrokeWidth(0);
							
							// The value holds the "x,y" anchor; fewer than two parts throws and
							// the row is skipped.
							String[] values = pd.getValue().split(",");
							
							pd.setPath(new DrawingPath());
							pd.getPath().setText(pd.getText().replace(TEXT_NEWLINE_CHAR, "\n"));
							pd.getPath().setPaint(p);
							pd.getPath().setXY(Float.valueOf(values[0]), Float.valueOf(values[1]));
							pd.getPath().setType(DrawingPathType.TEXT);
							
							addFetchedMarkup(pd, paths);							
						}else if(pd.getCommand().equalsIgnoreCase("remove")){
							
							// Deletes the local row whose ID equals the value, then removes the
							// first element whose client identity matches.
							db.delete("ScribbleData", "ID = ?", new String[]{pd.getValue()});
							
							for(PolygonData pd2:paths.getList()){
								if(pd2.getClientElementIdentity().equalsIgnoreCase(pd.getValue())){
									paths.remove(pd2);
									break;
								}
							}
						}else if(pd.getCommand().equalsIgnoreCase("clear")){
							synchronized (paths) {
								paths.clear();
							}
						}else if (pd.getCommand().equalsIgnoreCase("imageupdated")) {					
							//Checking that the current image counter on ScribblePicture and the counter passed in the ImageUpdated command do not equal (ensuring that we only fetch data once
							if(!pd.getValue().equalsIgnoreCase(String.valueOf(scribblePicture.getImageCounter()))){
	
								//Checking that the connected picture is updated in here
								final Uri uri = Uri.parse(Storage.getRootFolder(Scribble_Activity.this).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/Scribble/" + scribblePicture.getId() + "." + pd.getValue() + ".scribble.mobile.jpg");									
								final String remoteName = "scribble/" + scribblePicture.getUrl() + "/" + scribblePicture.getId() + "." + pd.getValue() + ".scribble.mobile.jpg";
								
								PictureStorageManager m = PictureStorageManager.getInstance(Scribble_Activity.this);					
								
								if(!new File(uri.getPath()).exists()){
									
									progressDialog.show();
										
									//Fetching the picture from server and updating the UI upon finish
									m.downloadPicture(remoteName, uri, getApplicationContext(), new Handler(), new SynchronizeFinishRunnable() {
										
										@Override
										public void run() {	
											progressDialog.dismiss();
		
									    	Uri pictureUri = Uri.parse(uri.getPath());
									    	// Decodes with the options left by placeMainImage,
									    	// then sets the new picture on the touch view.
									    	mainResource = BitmapFactory.decodeFile(pictureUri.getPath(), options);
									    	
									    	touchView.setImageBitmap(mainResource, true, null, MAX_ZOOM);
										}
									});		
								}
							}
																		
						}else if (pd.getCommand().equalsIgnoreCase("message")){
							
							try {
								
								//Transforming the text information stored to this message in to 
								//clear text and decimal seconds referencie of creation date		
								long creationMillis;
								
								try {
									// Creation dates arrive as millisecond text; unparsable text
									// becomes 0 before formatting.
									creationMillis = Long.valueOf(pd.getCreationDate());
								} catch (NumberFormatException e) {
									e.printStackTrace();
									creationMillis = 0;	
								}						
								
								pd.setCreationDate(DateTimeEdit.getDateTimeString(creationMillis, this));
								
								//Setting the value of polygonData into the text field of this message
								if(pd.getValue() == null){
									pd.setValue("");
								}
								
								//Adding the message information to the current set that are displayed
								//in messageboard list
								addFetchedMarkup(pd, messages); 
								
								//Calling the data updating handle of this messageBoardAdapter
								if(messageBoardAdapter != null && activePopupType == POPUP_MESSAGE_BOARD){
									messageBoardAdapter.notifyDataSetChanged();
								}						
								
								/**
								 * Switching image of messageboard icon to notify
								 * state in case a newer message arrived
								 */
								if(checkMbUpdates && activePopupType != POPUP_MESSAGE_BOARD){						
									
									// Compares the two values as strings, ignoring case; digit
									// strings of equal length order like numbers, so "1700"
									// against "1800" is negative and sets the notify icon.
									if(scribblePicture.getLastRequestedDate().compareToIgnoreCase(pd.getCreationDateMillisecs()) < 0){
										messageBoardButton.setImageResource(R.drawable.icon_button_messageboard_notify_off);	
										isMbActive = true;		
									}							
								}
								
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}				
						}else{
							Log.e(TAG, "Unknow command for ScribbleData found");
						}							
						
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
			Log.e(TAG, "modification of scribble data throwed ConcurrentModificationException");
		} catch(Exception e){
			e.printStackTrace();
		}
		
		//Switching the UI positioning elements based locked property of activity
		String isScribbleLockedValue = TB_Constants.getValue(db, "ScribbleActivePictureLocked");		
			
		try {
			// Boolean.parseBoolean yields true only for "true", ignoring case; null or any other
			// text counts as unlocked.
			locked = Boolean.parseBoolean(isScribbleLockedValue);
		} catch (ParseException e1) {
			e1.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}
		
		user = TB_ScribbleUser.getActiveUser(db, String.valueOf(scribblePictureID));
		
		try {			
			// Editing is enabled only when unlocked and the participant may draw; a null
			// participant throws here, and the UI keeps its state.
			if(!locked && user.isAllowDraw()){
				switchUiState(true);
			}else{
				switchUiState(false);
			}
		} catch (NullPointerException e3) {
			e3.printStackTrace();
		}	
		
		if(drawPanel != null)
			drawPanel.invalidate();
	}
	
	/**
	 * Enables or disables the editing controls and touch input together; the brush button is not
	 * part of this set, but its click handler checks the locked field.
	 */
	private void switchUiState(boolean state){
		colorButton.setEnabled(state);
		textButton.setEnabled(state);
		moveButton.setEnabled(state);
		trashcanButton.setEnabled(state);
		touchView.setEnabled(state);
	}
	
	/**
	 * Merges by id: an element with the same id is replaced in place, otherwise the data is
	 * appended. Each call is linear in the collection size.
	 */
	private void addFetchedMarkup(PolygonData data, PolygonDataCollection collection){
		
		//Iterating through the items of passed collection
		//to check if the passed polygon data already exists there
		for(PolygonData p:collection.getList()){
			
			if(p.getId() == data.getId()){
				
				//Replacing the object at index already in the collection
				int index = collection.indexOf(p);
				collection.set(index, data);
				return;
			}
		}

		//Adding the polygon data to the provided list
		collection.add(data);
	}
	
	/**
	 * Periodic sync task running on the Timer thread; the Handler it holds is created on the
	 * thread that schedules it.
	 */
	private class ScribbleMarkupTimerTask extends TimerTask{

		private Handler handler;
		
		public ScribbleMarkupTimerTask(Handler handler){
			this.handler = handler;
		}
		
		@Override
		public void run() {
			//Setting the latest data timestamp used during the query from internal TB			
			final String timestamp = TB_Constants.getScribbleTimestamp(db, "ScribbleTimestampTC");
			
			if (BO_ServerComm.isConnected(getApplicationContext())) {
				
				//Synchronizing new scribble activity
				BO_Scribble.synchronizeInitialScribbleData(getApplicationContext(), server, db, handler, new SynchronizeFinishRunnable() {
					
					@Override
					public void run() {
						Log.i(TAG, "Fetch finished " + timestamp);
						String activeScribbleID = TB_Constants.getValue(db, "ScribbleActivePictureID");
						LinkedList<PolygonData> dataList = TB_ScribbleData.getLatestData(db, timestamp, activeScribbleID);
						Log.i(TAG, "New data count: " + dataList.size());
						resolveLatestUpdate(dataList);
						Log.i(TAG, "Added " + dataList.size());							
					}
				});
			}
		}
		
	}

	@Override
	public void onTaskComplete(Object o) {
		Task task = (Task) o;
		
		// Handing the orientation back to the device sensor once the new scribble upload task is finished
		if (task.getTaskTag() == 6) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}		
	}
	
	/**
	 * Fixed at 46 whatever the screen density; also stored as the weight of new text.
	 */
	public float getDpiBasedTextSize() {
		return 46;
	}
	
	/**
	 * Finds and returns the corner of a RectF object
	 * closest to the center of the main resource
	 * @param r
	 * @param previousCornerIndex
	 * @param corner
	 * @return
	 */
	public Object[] findCorner(RectF r, int previousCornerIndex, ScaleCorner corner){
		
		// Returns the rectangle corner nearest the picture center on both axes, with its index and
		// ScaleCorner, or the previous corner unchanged while a scale drag runs. Example: center
		// (800,600) and rectangle (100,100)-(500,400) pick (500,400), index 2, BOTTOM_RIGHT.
		PointF center = new PointF(mainResource.getWidth()/2, mainResource.getHeight()/2);
		
		List<PointF> corners = Arrays.asList(
				new PointF(r.left, r.top),
				new PointF(r.right, r.top),
				new PointF(r.right, r.bottom),
				new PointF(r.left, r.bottom));
		
		if(surfaceMode.peek() == SurfaceMode.SCALE)
			return new Object[]{corners.get(previousCornerIndex), previousCornerIndex, corner};
		
		PointF selectedCorner = corners.get(0);
		
		int index = 0;
		int selectedIndex = 0;
		for(PointF p:corners){
			
			// A corner replaces the current choice only if it is no farther on both axes, so a
			// corner closer on just one axis keeps the earlier pick.
			if(Math.abs(p.x - center.x) <= Math.abs(selectedCorner.x - center.x)
					&& Math.abs(p.y - center.y) <= Math.abs(selectedCorner.y - center.y)){
				selectedCorner = p;
				selectedIndex = index;
			}
			
			index++;
		}
		
		if(selectedIndex == 0){
			corner = ScaleCorner.TOP_LEFT;
		}else if(selectedIndex == 1){
			corner = ScaleCorner.TOP_RIGHT;
		}else if(selectedIndex == 2){
			corner = ScaleCorner.BOTTOM_RIGHT;
		}else if(selectedIndex == 3){
			corner = ScaleCorner.BOTTOM_LEFT;
		}		
		
		return new Object[]{selectedCorner, selectedIndex, corner};
	}
	
	/**
	 * Orders the edges so left <= right and top <= bottom. Example: (200,160,100,100) becomes
	 * (100,100,200,160).
	 */
	public SerializableRectF unscrewRectangle(RectF rect){
		
		float left = ((rect.left <= rect.right)? rect.left : rect.right);
		float top = ((rect.top <= rect.bottom)? rect.top : rect.bottom);
		float right = ((rect.left > rect.right)? rect.left : rect.right);
		float bottom = ((rect.top > rect.bottom)? rect.top : rect.bottom);
		
		return new SerializableRectF(left, top, right, bottom);
	}
}
