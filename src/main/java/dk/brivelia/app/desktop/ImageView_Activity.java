/*
 * Shows a picture given by URI in a zoomable TouchView and lets the user draw freehand strokes and
 * place text on it, then burns those items into the bitmap and writes a JPEG. Each touch is mapped
 * through the view's image matrix into image coordinates and run through a SurfaceMode state
 * machine: down picks an item to drag or resize, move changes it, and up finishes a stroke or
 * opens an edit dialog. Events it does not handle go to a TouchMediator for panning and zooming.
 * The paths list is shared by these handlers, by the DrawPanel overlay that paints it and by the
 * brush and text dialog callbacks. The toolbar_mode extra decides which menu items show and what
 * save and delete do.
 */
package dk.brivelia.app.desktop;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.BrushDialogFragment;
import dk.brivelia.app.desktop.fragments.TextDialogFragment;
import dk.brivelia.app.desktop.general.BO_Scribble;
import dk.brivelia.app.desktop.general.BriveliaConstants;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.BitmapOrientationDecorator;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.LocationMarker;
import dk.brivelia.general.SerializablePaint;
import dk.brivelia.general.SerializablePath;
import dk.brivelia.general.SerializableRectF;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;
import dk.brivelia.general.builders.PaintBuilder;
import dk.brivelia.general.gallery.TouchMediator;
import dk.brivelia.general.gallery.TouchView;
import dk.brivelia.general.gallery.Touchable;
import dk.brivelia.general.view.DrawingPath;
import dk.brivelia.general.view.DrawingPath.DrawingPathType;
import dk.brivelia.general.view.DrawingPathHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ImageView_Activity extends BaseActivity implements Touchable {
    public static final String PREFERENCE_MARKERS_CONTAINER = "DeficiencyMarkersContainer";
    public static final String PREFERENCE_MARKERS_DEF_IDS = "DeficiencyMarkerDefIDs";
    public static final int imageScale = 2;

    /**
     * Codes passed to the dialog factories to choose between creating a new item and editing an
     * existing one; the brush and text pairs reuse the values 0 and 1.
     */
    public static final int TEXT_DIALOG_NEW_TEXT = 0;
    public static final int TEXT_DIALOG_EDIT_TEXT = 1;
    public static final int BRUSH_DIALOG_NEW_POLYGON = 0;
    public static final int BRUSH_DIALOG_EDIT_POLYGON = 1;
    public static final int DIALOG_RETAIN_STATE = 2;

    private SharedPreferences genericSettings;
    private SharedPreferences.Editor genericEditor;

    private DesktopApp app;
    private File appFilePath;
    private Bitmap resource;
    private Uri resourceUri;
    /**
     * Taken from the "toolbar_mode" extra. 2 hides every menu item and loads the picture through
     * the viewer branch, 5 hides all items but delete and turns delete into a server snapshot
     * delete, 4 makes save finish without writing, and 1 loads the picture through
     * BitmapOrientationDecorator.
     */
    private Integer toolbarMode = 0;
    /**
     * Current gesture state. NONE leaves touches to the touch mediator, DRAW is entered only from
     * a brush dialog result, and each finished gesture sets it back to NONE.
     */
    private ImageView_Activity.SurfaceMode mode = SurfaceMode.NONE;
    /**
     * Synchronized list of strokes and text items in image coordinates, built in onCreate and
     * replaced from DrawingPathHolder on restore; DrawPanel and the delete option lock on it.
     */
    private List<DrawingPath> paths;
    private DisplayMetrics metrics = new DisplayMetrics();
    private Paint paint, outlinePaint;
    private Path tempPath = new Path();
    /**
     * Image matrix of the touch view, taken once the bitmap is set; onTouch uses it to map touches
     * into image space and DrawPanel uses it as the canvas matrix.
     */
    private Matrix matrix = new Matrix();
    /**
     * Last point added to the stroke being drawn; it is the control point of the next curve
     * segment.
     */
    private PointF start = new PointF();
    /**
     * Last finger position during a drag, so each move offsets the item by the change since the
     * previous event; set back to 0,0 when a drag ends.
     */
    private PointF polygonMove = new PointF(0, 0);
    /**
     * Null whenever no resize is running; set on the first down of a resize, moved forward on
     * every move, and cleared on up or when a second finger lands.
     */
    private PointF scaleStart = null;
    /**
     * Index into paths of the item being dragged, resized or edited; -1 until a touch hits an
     * item.
     */
    private int activeItem = -1;
    /**
     * Text edges saved at touch-down so the wanted width during a text resize is measured from the
     * fixed edge opposite the dragged corner.
     */
    private float textRightPos;
    private float textLeftPos;
    /**
     * Corner of the active item that carries the resize handle; DrawPanel.findCorner picks it and
     * keeps it while the mode is SCALE.
     */
    private ScaleCorner scaleCorner = ScaleCorner.NONE;
    private int scaleCornerIndex = 0;
    private DrawPanel drawPanel;
    private TouchView touchView;
    private TouchMediator touchMediator;
    private int polygonColorIndex;
    /**
     * Wall-clock times in milliseconds of the down and up of a drag, compared in onActionUp to
     * spot a short tap.
     */
    private Long touchDownTime;
    private Long touchUpTime;
    private boolean neverZoomed = true;
    /**
     * Top of the window's visible frame, added with the action bar height to shift the overlay's
     * drawing down.
     */
    private int statusBarHeight = 0;
    private LocationMarker activeMarker;
    private Integer listId;
    private TextDialogFragment textFragment;
    private BrushDialogFragment brushFragment;
    private static final float MAX_ZOOM = 5;
    private static final float DEFAULT_TEXT_SIZE = 60;
    private static final String DIALOG_TEXT_TAG = "TextDialog";
    private static final String DIALOG_BRUSH_TAG = "BrushDialog";
    private static final String DIALOG_EDIT = "EditDialog";
    private static final String DIALOG_DELETE_CONFIRM = "DeleteConfirmDialog";
    private static final String IMAGE_FILE_EXTENSION = ".jpg";
    private static final String TAG = "Capture_Activity";

    public enum ScaleCorner { NONE, TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT}

    /**
     * Reads the toolbar mode, sets the title, paints, preferences and output folder, and hooks the
     * touch view to this activity; loading the picture is posted so it happens after the layout
     * pass.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (DesktopApp)getApplication();
        Bundle mBundle;
        mBundle = getIntent().getExtras();
        toolbarMode = mBundle.getInt("toolbar_mode", 0);

        setContentView(R.layout.imageview_activity);
        String title = getIntent().getStringExtra("title");
            if (title == null) title = getString(R.string.text_photo_details_title);
        getSupportActionBar().setTitle(title);
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Only onKeyDown reads and writes these preferences, to keep the "update_drawings_list"
        // flag.
        genericSettings = getSharedPreferences("DeficiencyListGenericPreferences", Context.MODE_APPEND);
        genericEditor = genericSettings.edit();

        drawPanel = new DrawPanel(this);
        touchView = (TouchView) findViewById(R.id.capture_image_view);

        touchView.setOnTouchListener(this);
        touchView.setFitToScreen(true);
        touchMediator = new TouchMediator(touchView);

        // Synchronized because DrawPanel iterates it under its lock while dialog callbacks add to
        // it and remove from it.
        paths = Collections.synchronizedList(new ArrayList<DrawingPath>());

        // Folder where DrawPanel.save writes the annotated JPEG.
        appFilePath = Storage.getFile(this, "/Android/data/dk.brivelia.app.desktop/tmp/", "");

        // Base paint for new strokes and the template for new text; the outline paint copies it as
        // a 3 px black stroke used behind outlined text.
        PaintBuilder mPaint = new PaintBuilder();
        mPaint.setAntiAlias(true)
                .setStrokeCap(Paint.Cap.ROUND)
                .setTypeface(Typeface.DEFAULT_BOLD)
                .setColor(getResources().getColor(R.color.light_blue));
        paint = mPaint.build();

        mPaint = new PaintBuilder(paint);
        mPaint.setStyle(Paint.Style.STROKE)
                .setStrokeWidth(3)
                .setColor(Color.BLACK)
                .setTypeface(Typeface.DEFAULT_BOLD);
        outlinePaint = mPaint.build();

        final RelativeLayout drawingFrame = (RelativeLayout)findViewById(R.id.capture_draw_frame);
        // Posting defers the work until onCreate has returned and the frame has been laid out, so
        // the touch view can fit the bitmap to its size and the window frame gives a real status
        // bar height.
        drawingFrame.post(new Runnable() {

            @Override
            public void run() {
                final RelativeLayout drawingLayout = (RelativeLayout)findViewById(R.id.capture_draw_panel);
                setCapturedResource();
                Rect rectangle = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
                statusBarHeight = rectangle.top;

                touchView.setImageBitmap(resource, true, null, MAX_ZOOM);
                // The matrix is read only after setImageBitmap has fitted the picture, so touch
                // mapping and overlay drawing start from the fitted scale and offset.
                matrix = touchView.getImageMatrix();
                Log.i(TAG, "Matrix onCreate: "+matrix.toString());
                touchView.invalidate();


                // Added last so the transparent overlay fills the panel and sits above the
                // picture.
                drawingLayout.addView(drawPanel, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            }

        });

    }

    /**
     * Frees the picture's pixels; if loading failed resource is null and the NullPointerException
     * is caught and logged, and super.onDestroy runs in every case.
     */
    @Override
    public void onDestroy() {
    	try {
            resource.recycle();
            resource = null;
            drawPanel = null;

            System.gc();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e(TAG, "Unable to destroy activity. Something wrong happen with downloaded picture. Possibly the " +
                    "signal was to low.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    	super.onDestroy();
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.capture_menu, menu);
        return true;
    }

    /**
     * Reads toolbar_mode again on each call. Mode 2 hides all five items, mode 5 hides everything
     * except delete, and every other mode shows them all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        final MenuItem brush = menu.findItem(R.id.brush);
        final MenuItem text = menu.findItem(R.id.text);
        final MenuItem save = menu.findItem(R.id.save);
        final MenuItem cancel = menu.findItem(R.id.cancel);
        final MenuItem delete = menu.findItem(R.id.delete);
        Bundle mBundle;
        mBundle = getIntent().getExtras();
        toolbarMode = mBundle.getInt("toolbar_mode", 0);
        switch (toolbarMode) {
            case 2:
                delete.setVisible(false);
                // falls through: the remaining items are hidden as well
            case 5:
                brush.setVisible(false);
                text.setVisible(false);
                save.setVisible(false);
                cancel.setVisible(false);
                break;
            default:
                break;
        }

        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Logs the chosen item to analytics under its title, or its id when there is no title, before
	 * acting on it.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CharSequence title = item.getTitle();
        String label = title != null ? title.toString() : String.valueOf(item.getItemId());
        HelperFunc.logFirebaseAnalyticsEvent(this, TAG, label);
        switch (item.getItemId()) {
            case R.id.brush:
                // The brush dialog's result stores the chosen colour, alpha and width in the
                // shared paint and enters DRAW mode, so the next touch-down starts a stroke.
                brushFragment = BrushDialogFragment.newInstance(BRUSH_DIALOG_NEW_POLYGON);
                brushFragment.setReceiver(getBrushDialogResultReceiver()).show(getSupportFragmentManager(), DIALOG_BRUSH_TAG);
                return true;
            case R.id.text:
                textFragment = TextDialogFragment.newInstance(TEXT_DIALOG_NEW_TEXT);
                textFragment.setReceiver(getTextDialogResultReceiver()).show(getSupportFragmentManager(), DIALOG_TEXT_TAG);
                return true;
            case R.id.save:
                if (toolbarMode != 4) {
                    // The name is the current date and time plus the milliseconds modulo 1000,
                    // which lowers the chance that two saves in the same second get the same file.
                    String fileSuffix = DateFormat.format("dd_MM_yyyy_kk_mm_ss", new java.util.Date()) + "_" + System.currentTimeMillis() % 1000 + IMAGE_FILE_EXTENSION;
                    drawPanel.save(fileSuffix);
                    // getSavedImage stays null when save failed before the URI was set, so the
                    // caller gets a cancelled result instead of a missing file.
                    if (drawPanel.getSavedImage() == null) {
                        Toast.makeText(this, "Failed to save picture", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        finish();
                        return true;
                    }
                    String newImageUri = drawPanel.getSavedImage().toString();
                    // The caller learns of the change through "GenericListPreferences": the old
                    // URI, the new file and updated set to true.
                    SharedPreferences cameraSettings = getSharedPreferences("GenericListPreferences", 0);
                    SharedPreferences.Editor cameraEditor = cameraSettings.edit();
                    cameraEditor.putString("oldUri", resourceUri.toString());
                    cameraEditor.putString("imageUri", newImageUri);
                    cameraEditor.putBoolean("deleted", false);
                    cameraEditor.putBoolean("updated", true);
                    cameraEditor.commit();

                    setResult(RESULT_OK);
                }
                // In mode 4 save neither writes a file nor sets a result before finishing.
                finish();
                return true;
            case R.id.cancel:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            case R.id.delete:
                if (toolbarMode != 5) {
                    // After confirmation the same preference keys mark the original URI as
                    // deleted, and the activity finishes with RESULT_OK.
                    AlertDialogFragment dialogFragment = AlertDialogFragment.newConfirmInstance(getString(R.string.photo_reg_delete_confirm_text), new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            SharedPreferences cameraSettings = getSharedPreferences("GenericListPreferences", 0);
                            SharedPreferences.Editor cameraEditor = cameraSettings.edit();
                            cameraEditor.putString("imageUri", resourceUri.toString());
                            cameraEditor.putBoolean("deleted", true);
                            cameraEditor.putBoolean("updated", false);
                            cameraEditor.commit();
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                    dialogFragment.show(getSupportFragmentManager(), DIALOG_DELETE_CONFIRM);
                } else {
                    // Mode 5 deletes the snapshot with this id on the given server through
                    // BO_Scribble and finishes when that sync calls back; an id of 0 or below does
                    // nothing.
                    final int snapshotId = getIntent().getExtras().getInt("snapshotID", -1);
                    final String server = getIntent().getExtras().getString("server");
                    SQLiteDatabase database = app.getReadableDatabase();

                    if (snapshotId > 0) {
                        BO_Scribble.snapshotsDelete(getApplicationContext(), server, database, new Handler(), new SynchronizeFinishRunnable() {

                            @Override
                            public void run() {
                                finish();
                            }
                        }, String.valueOf(snapshotId));
                    }
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The drawn items are not written to the bundle but parked in DrawingPathHolder's static
     * container, which onRestoreInstanceState reads back. Only one open dialog is stored, and the
     * brush dialog wins when both references are set.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            DrawingPathHolder.setContainer(paths);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Failed to save serializable object to parcel at onSaveInstanceState");
        }
        if (brushFragment!=null) getSupportFragmentManager().putFragment(outState, DIALOG_BRUSH_TAG, brushFragment);
        else if (textFragment!=null) getSupportFragmentManager().putFragment(outState, DIALOG_TEXT_TAG, textFragment);
        super.onSaveInstanceState(outState);
    }

    /**
     * Takes the items back from DrawingPathHolder and gives a restored dialog a new receiver bound
     * to this activity, so its result reaches the current paths and paint. Any exception is
     * printed and restoring carries on.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        paths = DrawingPathHolder.getContainer();
        try {
            try {
            brushFragment = (BrushDialogFragment)getSupportFragmentManager().getFragment(savedInstanceState, DIALOG_BRUSH_TAG);
            textFragment = (TextDialogFragment)getSupportFragmentManager().getFragment(savedInstanceState, DIALOG_TEXT_TAG);
            if (brushFragment!=null) brushFragment.setReceiver(getBrushDialogResultReceiver());
            else if (textFragment!=null) textFragment.setReceiver(getTextDialogResultReceiver());
            toolbarMode = getIntent().getExtras().getInt("toolbar_mode", 0);
            }
            catch (NullPointerException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "onRestoreState...");
    }

    /**
     * Runs for every key, not only back. If the orientation extra equals the current orientation
     * the stored flag is written back unchanged (default false); otherwise "update_drawings_list"
     * is forced to true.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Boolean updateList;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(this.getClass().getName(), "Back button pressed");
        }

        if (getIntent().getIntExtra("orientation", 0) == getResources().getConfiguration().orientation) {
            updateList = genericSettings.getBoolean("update_drawings_list", false);
            genericEditor.putBoolean("update_drawings_list", updateList);
            genericEditor.commit();

        } else {
            updateList = true;
            genericEditor.putBoolean("update_drawings_list", updateList);
            genericEditor.commit();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Receives image coordinates from onTouch. Each item is tested in list order and a later hit
     * replaces an earlier one, so the last added item under the finger wins. An active item whose
     * resize handle is touched starts SCALE, and an item whose bounds hold the point starts DRAG
     * and records the down time. A hit overrides DRAW; with no hit a pending DRAW starts a stroke.
     * It returns false only when the mode is still NONE, so the mediator can pan or zoom.
     */
    public boolean onActionDown(float x, float y, MotionEvent event) {

        Log.i(TAG, "Never zoomed " + neverZoomed);
        boolean handled = false;
        RectF temp;
        ScaleCorner tempCorner;

        for (int item = 0; item < paths.size(); item++) {
            temp = new RectF();
            if (paths.get(item).getType() == DrawingPathType.POLYGON) {
                paths.get(item).getPath().computeBounds(temp, true);
            } else {
                temp = paths.get(item).getTextRect();
            }
            tempCorner = paths.get(item).getActiveScaleArea(x, y);

            if (paths.get(item).isActive() && tempCorner != null) {
                mode = SurfaceMode.SCALE;
                activeItem = item;
            } else if(temp.contains(x, y)) {
                mode = SurfaceMode.DRAG;
                activeItem = item;
                touchDownTime = new Date().getTime();
            }
        }
        switch (mode) {
            case DRAW:
                tempPath.reset();
                tempPath.moveTo(x, y);
                start.set(x, y);
                break;
            // A first tap on an inactive item makes it the only active one. A tap on an item that
            // is already active marks it editable, which onActionUp needs before it opens the edit
            // dialog.
            case DRAG:
                polygonMove.set(x, y);

                if (polygonMove.x == 0 && polygonMove.y == 0) {
                    polygonMove.set(x, y);
                }

                if (paths.get(activeItem).isActive()) {
                   paths.get(activeItem).setEditable(true);
                } else {
                    for (DrawingPath path : paths) {
                        path.setActive(false);
                        path.setEditable(false);
                    }
                    paths.get(activeItem).setActive(true);

                }
                drawPanel.invalidate();
                break;
            case SCALE:
                // An existing start point is kept; otherwise resizing measures from this touch.
                if (scaleStart == null) scaleStart = new PointF(x, y);
                // Text edges are saved here so onActionMove can measure the wanted width from the
                // edge that does not move.
                if (paths.get(activeItem).getType() == DrawingPathType.TEXT) {
                    textRightPos = paths.get(activeItem).getTextRect().right;
                    textLeftPos = paths.get(activeItem).getTextRect().left;
                }
                break;
            default:
                break;
        }

        if (mode != SurfaceMode.NONE) {
            handled = true;
        }

        return handled;

    }

    /**
     * Extends the stroke, moves the dragged item or resizes it, depending on the mode set by
     * onActionDown, and redraws the overlay each time.
     */
    public boolean onActionMove(float x, float y, MotionEvent event) {
    	DrawingPath currentPath;
    	RectF rect;
    	
        boolean handled = false;

        switch(mode) {
            case DRAW:
                // Moves under 4 pixels on both axes are ignored. Each accepted point adds a
                // quadratic curve with the previous point as control and the midpoint as end,
                // which smooths the line. Example: start (10,10), finger at (20,10): dx is 10, so
                // quadTo(10,10,15,10) is added and start becomes (20,10).
                float dx = Math.abs(x - start.x);
                float dy = Math.abs(y - start.y);

                if(dx >= 4 || dy >= 4) {
                    if (isOnPicture(x, y)) {
                        tempPath.quadTo(start.x, start.y, (start.x + x) / 2, (start.y + y) / 2);
                        start.x = x;
                        start.y = y;
                    }
                }
                drawPanel.invalidate();
                break;
            case DRAG:

                // The item is made inactive while it moves so its resize handle is hidden;
                // onActionUp makes it active again.
                currentPath = paths.get(activeItem);
                currentPath.setActive(false);
            	switch (currentPath.getType()) {
            		case POLYGON:
						rect = new RectF();
                    	currentPath.getPath().computeBounds(rect, true);
                        // The offset is the change since the last event. Example: last (100,100),
                        // now (110,95) moves the stroke by (10,-5).
                        currentPath.getPath().offset(x - polygonMove.x, y - polygonMove.y);
                        polygonMove.set(x, y);

                        paths.set(activeItem, currentPath);
                        break;
                    case TEXT:
                        float xMove = x - polygonMove.x;
                        float yMove = y - polygonMove.y;
                        currentPath.setXY(currentPath.getX() + xMove, currentPath.getY() + yMove);
                        polygonMove.set(x, y);

                        break;
                }
                drawPanel.invalidate();

                break;
            // Scale factors come from the finger movement since the last event compared with the
            // item's current bounds. On left and top corners a move left or up grows the item.
            // Example: width 200 on BOTTOM_RIGHT, finger 20 px to the right: xChange 20, newWidth
            // 220, xScale 1.1.
            case SCALE:
                currentPath = paths.get(activeItem);
                Matrix transform = new Matrix();
                rect = new RectF();
                if (currentPath.getType() == DrawingPathType.POLYGON) {
                    currentPath.getPath().computeBounds(rect, true);
                } else {
                    rect = currentPath.getTextRect();
                }
                float xScale;
                float width = rect.width();
                float xChange = scaleCorner != ScaleCorner.BOTTOM_LEFT && scaleCorner != ScaleCorner.TOP_LEFT ? x - scaleStart.x : scaleStart.x - x;
                float newWidth = width + xChange;
                xScale = newWidth / width;

                float yScale;
                float height = rect.height();
                float yChange = scaleCorner != ScaleCorner.TOP_LEFT && scaleCorner != ScaleCorner.TOP_RIGHT ? y - scaleStart.y : scaleStart.y - y;
                float newHeight = height + yChange;
                yScale = newHeight / height;

                transform.setScale(xScale, yScale);
                switch (currentPath.getType()) {
                    case POLYGON:
                        // Moving the bounds' top-left to the origin before scaling and back
                        // afterwards keeps the top-left corner in place.
                        currentPath.getPath().offset(-rect.left, -rect.top);
                        currentPath.getPath().transform(transform);
                        currentPath.getPath().offset(rect.left, rect.top);

                        RectF newRect = new RectF();
                        currentPath.getPath().computeBounds(newRect, true);

                        // The size change is then added back so the corner opposite the dragged
                        // one stays put. Example: BOTTOM_LEFT, width 200 to 220: xMovement is -20,
                        // so the stroke shifts 20 left and its right edge does not move.
                        Float xMovement = rect.width() - newRect.width();
                        Float yMovement = rect.height() - newRect.height();
                        if (scaleCorner == ScaleCorner.BOTTOM_LEFT) currentPath.getPath().offset(xMovement, 0);
                        if (scaleCorner == ScaleCorner.TOP_LEFT) currentPath.getPath().offset(xMovement, yMovement);
                        if (scaleCorner == ScaleCorner.TOP_RIGHT) currentPath.getPath().offset(0, yMovement);

                        break;
                    // The height change drives the font size and the width is matched by the
                    // horizontal text scale. Example: size 60 with yScale 1.1 becomes 66.
                    case TEXT:
                        float currentWidth = currentPath.getTextRect().width();
                        float textSize = currentPath.getPaint().getTextSize();
                        float newSize = textSize * yScale;
                        currentPath.getPaint().setTextSize(newSize);
                        currentPath.computeTextBounds();
                        float scale;

                        // A first scale from the ratio of the new text width to the dragged width;
                        // the search below then steps the scale by 0.01, down from 1 toward 0 when
                        // the text is too wide, or up from 0.1 toward 3 when it is too narrow.
                        float textScale = currentPath.getTextRect().width() / newWidth;
                        currentPath.getPaint().setTextScaleX(textScale);
                        currentPath.computeTextBounds();
                        currentWidth = currentPath.getTextRect().width();

                        // Adjust the horizontal text scale until the text fits the dragged width
                        float desiredSize;
                        // Right corners measure the wanted width from the saved left edge to the
                        // finger, left corners from the finger to the saved right edge.
                        if (scaleCorner == ScaleCorner.TOP_RIGHT || scaleCorner == ScaleCorner.BOTTOM_RIGHT) desiredSize = x - textLeftPos;
                        else desiredSize = textRightPos - x;
                        if (currentWidth > desiredSize) {
                            scale = 1;
                            while (currentWidth > desiredSize && scale > 0) {
                                scale -= 0.01f;
                                currentPath.getPaint().setTextScaleX(scale);
                                currentPath.computeTextBounds();
                                currentWidth = currentPath.getTextRect().width();
                            }
                        } else {
                            scale = 0.1f;
                            while (currentWidth < desiredSize && scale < 3) {
                                scale += 0.01f;
                                currentPath.getPaint().setTextScaleX(scale);
                                currentPath.computeTextBounds();
                                currentWidth = currentPath.getTextRect().width();
                            }
                        }
                        // Text is drawn at x,y. Bottom corners move y by the height change, and
                        // left corners move x by the width gained so the right edge stays.
                        // Example: BOTTOM_LEFT, width 200 to 230: x decreases by 30.
                        if (scaleCorner == ScaleCorner.BOTTOM_RIGHT) {
                            currentPath.setXY(currentPath.getX(), currentPath.getY() + yChange);
                        } else if (scaleCorner == ScaleCorner.BOTTOM_LEFT) {
                            currentPath.setXY(currentPath.getX() - (currentWidth - width), currentPath.getY() + yChange);
                        } else if (scaleCorner == ScaleCorner.TOP_LEFT) {
                            currentPath.setXY(currentPath.getX() - (currentWidth - width), currentPath.getY());
                        }
                        // The outline paint gets the same size and horizontal scale so the outline
                        // stays under the filled text.
                        currentPath.getOutlinePaint().setTextSize(newSize);
                        currentPath.getOutlinePaint().setTextScaleX(scale);
                        break;
                }

                // Moving the start point forward makes each move apply only its own small change
                // instead of the whole change since touch-down.
                scaleStart.set(x, y);

                drawPanel.invalidate();

                break;
            default:
                break;
        }
        if (mode != SurfaceMode.NONE) {
            handled = true;
        }

        return handled;

    }

    /**
     * Ends the current gesture. A stroke is closed with a line to its last point and stored with
     * the current paint and colour index, so each stroke needs a new brush dialog.
     */
    public boolean onActionUp(float x, float y, MotionEvent event) {
        DrawingPath currentPath;

        boolean handled = false;

        switch(mode) {
            case DRAW:
                tempPath.lineTo(start.x, start.y);
                paths.add(new DrawingPath(DrawingPathType.POLYGON, new SerializablePath(tempPath), new SerializablePaint(paint), polygonColorIndex));
                tempPath.reset();
                drawPanel.invalidate();
                mode = SurfaceMode.NONE;
                break;
            case DRAG:
                currentPath = paths.get(activeItem);
                touchUpTime = new Date().getTime();
                // An up within 150 ms on an item that was already active, and so marked editable
                // at touch-down, opens the edit dialog. Example: down at 0 ms, up at 100 ms opens
                // it. Otherwise the drag ends and the item is active again so its handle shows.
                if ((touchUpTime - touchDownTime) < 150 && currentPath.isEditable()) {
                    showEditDialog();
                } else {
                    polygonMove.set(0F, 0F);
                    currentPath.setActive(true);
                    drawPanel.invalidate();
                }
                mode = SurfaceMode.NONE;
                break;
            case SCALE:
                scaleStart = null;
                mode = SurfaceMode.NONE;
                break;
            default:
                break;
        }
        getSupportActionBar().show();

        // DRAW, DRAG and SCALE set the mode to NONE above, so this is true only when the mode was
        // EDIT or TEXT; otherwise the up also reaches the touch mediator.
        if (mode != SurfaceMode.NONE) {
            handled = true;
        }

        return handled;

    }

	/**
	 * Maps a touch into image coordinates with the matrix values. With equal x and y scale this is
	 * (x - transX)/scale and (y - transY)/scale. Example: scale 2, translation (100,50), touch
	 * (300,250) gives (100,100). The event is then sent to the matching onAction method, and it
	 * returns true for every event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        float[] m = new float[9];
        matrix.getValues(m);
        boolean handled = false;

        // Map the touch point into image coordinates
        float scale = m[Matrix.MSCALE_X];
        float mdx = (x - m[Matrix.MTRANS_X]/scale * scale)/scale;
        float mdy = (y - m[Matrix.MTRANS_Y]/m[Matrix.MSCALE_Y] * scale)/scale;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                handled = onActionDown(mdx, mdy, event);
                break;
            // A second finger cancels any gesture and resize so the pinch goes to the touch
            // mediator.
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = SurfaceMode.NONE;
                scaleStart = null;
                break;
            case MotionEvent.ACTION_MOVE:
                handled = onActionMove(mdx, mdy, event);
                break;
            // Lifting one of several fingers ends the gesture the same way a full up does.
            case MotionEvent.ACTION_POINTER_UP:
                handled = onActionUp(mdx, mdy, event);
                break;
            case MotionEvent.ACTION_UP:
                handled = onActionUp(mdx, mdy, event);
                break;
        }
        // Unhandled events go to the mediator for panning and zooming; after a handled one the
        // stored matrix is set on the view again.
        if (!handled) {
            touchMediator.onTouch(v, event);
            Log.i(TAG, "Touch mediator.handleEvent("+event.toString()+")");
        } else {
            touchView.setImageMatrix(matrix);
            Log.i(TAG, "TouchView set matrix "+matrix.toString());
        }

		return true;
	}

    public boolean isOnPicture(float x, float y) {
        return true;
    }

    /**
     * Reads the MediaStore DATA column for the URI and returns an empty string when the query
     * gives no row.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);

        String result = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)) : "";
        cursor.close();

        return result;
    }

    /**
     * The answer depends only on the toolbarMode field being 2.
     */
    private boolean isActivityUsedAsAViewer(int mode) {
        return toolbarMode == 2;
    }

    /**
     * Viewer mode decodes a sampled bitmap, limited by 1600 and 1200, straight from the URI path.
     * Other modes first resolve the real file path and keep the URI path if that throws. Mode 1
     * decodes through BitmapOrientationDecorator; the rest decode the resolved path and retry with
     * the URI path when that gives null. Any exception shows a toast and leaves resource as it
     * was.
     */
    private void setCapturedResource() {
        try {
            resourceUri = Uri.parse(getIntent().getStringExtra("photoUri"));

            if (isActivityUsedAsAViewer(toolbarMode)) {
                resource = PictureStorageManager.decodeSampledBitmapFromResource(resourceUri.getPath(), 1600, 1200);
            } else {
                String resourcePath = resourceUri.getPath();
                try {
                    resourcePath = Storage.getRealPathFromURI(this, resourceUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (toolbarMode == 1) {
                    BitmapOrientationDecorator decorator = new BitmapOrientationDecorator(this, Uri.parse(resourcePath));
                    resource = decorator.getBitmap();
                } else {
                    resource = PictureStorageManager.decodeSampledBitmapFromResource(resourcePath, 1600, 1200);
                    if (resource==null) resource = PictureStorageManager.decodeSampledBitmapFromResource(resourceUri.getPath(), 1600, 1200);
                }
            }

            Log.i(TAG, "Resource to show " + resourceUri.getPath());

        } catch (Exception e) {
            Toast.makeText(this, "Failed to load picture",  Toast.LENGTH_SHORT).show();
            Log.e("Camera", e.toString());
        }
    }

    /**
     * Distance between the first two pointers, so the event must carry at least two. Example:
     * (0,0) and (3,4) give 5.
     */
    public float spacing(MotionEvent event) {
        PointF first = new PointF(event.getX(0), event.getY(0));
        PointF second = new PointF(event.getX(1), event.getY(1));
        PointF difference = new PointF(first.x - second.x, first.y - second.y);
        return (float) Math.sqrt(difference.x * difference.x + difference.y * difference.y);
    }

    public float spacing(PointF first, PointF second) {
        PointF difference = new PointF(first.x - second.x, first.y - second.y);
        return (float) Math.sqrt(difference.x * difference.x + difference.y * difference.y);
    }

    /**
     * Stores the midpoint of the first two pointers in the given point.
     */
    public void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x/2, y/2);
    }

    /**
     * Works on a copy so the caller's paint keeps its alpha. With alpha cleared the colour holds
     * only its RGB part as a non-negative int; above the fixed threshold the outline turns black,
     * otherwise white.
     */
    private void checkOutlineColor(Paint paint, Paint outlinePaint) {
        Paint testColor = new Paint(paint);
        testColor.setAlpha(0);
        if (testColor.getColor() > 8388608) {
            outlinePaint.setColor(Color.BLACK);
        } else {
            outlinePaint.setColor(Color.WHITE);
        }
    }

	/**
	 * Transparent ImageView laid over the picture. onDraw paints every item through the picture's
	 * matrix, plus the active item's resize handle and the stroke in progress; save draws the same
	 * items straight into the full-size bitmap.
	 */
	protected class DrawPanel extends ImageView {
		private Paint mBitmapPaint;
	    private Canvas mCanvas;
	    private Bitmap mBitmap;
		private RectF itemRect = new RectF();
        private SerializableRectF serialRect = new SerializableRectF();
        /**
         * Scale of the last drawn frame, read from the matrix in onDraw.
         */
        private float scaling;
        /**
         * URI of the last written JPEG; null until a save gets past compressing and closing the
         * file.
         */
        private Uri savedResource;

		public DrawPanel(Context context) {
			super(context);

            setBackgroundColor(0x00000000);	    	
	    	mBitmapPaint = new Paint();
	    }

        public float getScaling() {
            return  scaling;
        }

	    public Uri getSavedImage() {
	    	return savedResource;
	    }

	    /**
	     * Copies the picture's pixels through a memory-mapped temporary file into a new bitmap of
	     * the same size and config. A bitmap from createBitmap(width, height, config) is mutable,
	     * which the Canvas below needs. The mapping is sized for four bytes per pixel: 1600 x 1200
	     * needs 7,680,000 bytes. Errors are printed and leave savedResource as it was.
	     */
	    public void save(String name) {
            String bufferName = "/bitmap_temp.txt";
	    	try {
	    		File bufferFile = new File(Storage.getRootFolder(getContext()).getPath() + "/Android/data/dk.brivelia.app.desktop/tmp/" + bufferName);
                bufferFile.getParentFile().mkdirs();
                bufferFile.createNewFile();
                RandomAccessFile file = new RandomAccessFile(bufferFile, "rw");
                try {
                    int bmpWidth = resource.getWidth();
                    int bmpHeight = resource.getHeight();
                    int bmpSize = bmpWidth*bmpHeight*4;
                    // Copy the pixels through a file-backed buffer into a bitmap of the same config
                    FileChannel channel = file.getChannel();
                    MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, bmpSize);
                    Bitmap.Config config = resource.getConfig();
                    resource.copyPixelsToBuffer(buffer);
                    // The old bitmap is recycled once its pixels are in the buffer, and the buffer
                    // is rewound because copying to it moved its position to the end.
                    resource.recycle();
                    resource = Bitmap.createBitmap(bmpWidth, bmpHeight, config);
                    ((Buffer) buffer).position(0);
                    resource.copyPixelsFromBuffer(buffer);
                    channel.close();
                } finally {
                    file.close();
                }

                bufferFile.delete();

                // Items are stored in image coordinates, so they are drawn with no matrix;
                // outlined text is drawn before its fill so the fill lies on top.
                Canvas externalCanvas = new Canvas(resource);
                for (DrawingPath path : paths) {

					if (path.getType() == DrawingPathType.POLYGON) {
						RectF temp = new RectF();
						path.getPath().computeBounds(temp, true);
						path.getPaint().setStrokeWidth(path.getPaint().getStrokeWidth());
						externalCanvas.drawPath(path.getPath(), path.getPaint());
						path.getPaint().setStrokeWidth(path.getPaint().getStrokeWidth());
					} else if (path.getType() == DrawingPathType.TEXT) {
                        path.getOutlinePaint().setTextSize(path.getOutlinePaint().getTextSize());
						if (path.isOutlined()) externalCanvas.drawText(path.getText(), path.getX(), path.getY(), path.getOutlinePaint());
						path.getPaint().setTextSize(path.getPaint().getTextSize());
						externalCanvas.drawText(path.getText(), path.getX(), path.getY(), path.getPaint());
                        path.getPaint().setTextSize(path.getPaint().getTextSize());
                        path.getOutlinePaint().setTextSize(path.getOutlinePaint().getTextSize());
					}

				}
	    		try {
		            if(!appFilePath.exists()) {
		                appFilePath.mkdirs();
		            }

		            // savedResource is set only after the JPEG at quality 90 has been written and
		            // closed, and the file URI is also stored under "result" in
		            // "CapturePreferences".
		            File saveFile = new File(appFilePath + "/" + name);
		            FileOutputStream fOut = new FileOutputStream(saveFile);
		            resource.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
		            fOut.flush();
		            fOut.close();
		            savedResource = Uri.parse(appFilePath + "/" + name);
		            Uri saveFileUri = Uri.fromFile(saveFile);
	
		            SharedPreferences cameraSettings = getSharedPreferences("CapturePreferences", 0);
		            SharedPreferences.Editor cameraEditor;
		            cameraEditor = cameraSettings.edit();
		            cameraEditor.putString("result", saveFileUri.toString());
		            cameraEditor.commit();

		        } catch(FileNotFoundException e) {
		            e.printStackTrace();
		
		        } catch(IOException e) {
		            e.printStackTrace();
		
		        }
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }

	    @Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
            // The resize handle bitmap is decoded again whenever the view's size changes; onDraw
            // scales it for each frame.
            mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.capture_handler_resize);
		}

	    /**
	     * The canvas gets the image matrix shifted down by the status bar and action bar heights.
	     * The handle bitmap is shrunk by the zoom scale so the canvas scaling brings it back to
	     * its own size on screen. Example: scale 2 and a 40 px handle give a 20 px bitmap drawn at
	     * 40 px.
	     */
	    @Override
	    public void onDraw(Canvas canvas) {
	    	mCanvas = canvas;
            float[] m = new float[9];
            matrix.getValues(m);
            float scale = m[Matrix.MSCALE_X];
            scaling = scale;
            Matrix drawMatrix = new Matrix(matrix);
            drawMatrix.postTranslate(0, statusBarHeight+getSupportActionBar().getHeight());
            mCanvas.setMatrix(drawMatrix);
		    try {
                Bitmap bitmap = Bitmap.createScaledBitmap(mBitmap, (int)(mBitmap.getWidth()/scale), (int)(mBitmap.getHeight()/scale), true);
                // Drawing under the list's lock means the delete option, which removes under the
                // same lock, cannot change the list during the loop.
                synchronized (paths) {
                    for(DrawingPath path : paths) {
                        if (path.getType() == DrawingPathType.POLYGON) {
                            mCanvas.drawPath(path.getPath(), path.getPaint());
                        } else if (path.getType() == DrawingPathType.TEXT) {
                            if (path.isOutlined()) mCanvas.drawText(path.getText(), path.getX(), path.getY(), path.getOutlinePaint());
                            mCanvas.drawText(path.getText(), path.getX(), path.getY(), path.getPaint());
                        }
                        // Only the active item gets a handle. Its resize areas are cleared and
                        // rebuilt each frame at the chosen corner, and getActiveScaleArea tests
                        // touches against them.
                        if (path.isActive()) {
                            if (path.getType() == DrawingPathType.POLYGON) {
                                path.getPath().computeBounds(itemRect, true);
                            } else {
                                itemRect = path.getTextRect();
                            }
                            path.clearScaleRects();
                            Object[] foundCorner = findCorner(itemRect, scaleCornerIndex, scaleCorner);
                            PointF corner = (PointF) foundCorner[0];
                            scaleCornerIndex = Integer.valueOf(foundCorner[1].toString());
                            scaleCorner = (ScaleCorner) foundCorner[2];
                            // On left and top corners the handle is moved by its own size so it
                            // sits outside the item's bounds.
                            float xOffset = scaleCorner == ScaleCorner.BOTTOM_LEFT || scaleCorner == ScaleCorner.TOP_LEFT ? (mBitmap.getWidth()/scale) * -1 : 0;
                            float yOffset = scaleCorner == ScaleCorner.TOP_LEFT || scaleCorner == ScaleCorner.TOP_RIGHT ? (mBitmap.getHeight()/scale) * -1 : 0;
                            mCanvas.drawBitmap(bitmap, corner.x + xOffset, corner.y + yOffset, mBitmapPaint);
                            // The touch area is twice the handle size and reaches outward from the
                            // corner. Example: scale 1, 40 px handle, TOP_LEFT at (100,100) gives
                            // the rectangle (20,20)-(100,100).
                            float scaleRectxOffset = scaleCorner == ScaleCorner.BOTTOM_LEFT || scaleCorner == ScaleCorner.TOP_LEFT ? (mBitmap.getWidth()*2/scale) * -1 : 0;
                            float scaleRectyOffset = scaleCorner == ScaleCorner.TOP_LEFT || scaleCorner == ScaleCorner.TOP_RIGHT ? (mBitmap.getHeight()*2/scale) * -1 : 0;
                            serialRect.set(corner.x + scaleRectxOffset,
                                    corner.y + scaleRectyOffset,
                                    corner.x + scaleRectxOffset + (mBitmap.getWidth()*2/scale),
                                    corner.y + scaleRectyOffset + (mBitmap.getHeight()*2/scale));
                            path.addScaleRect(serialRect);
                        }
                    }
                    // The stroke still being drawn is painted last with the current brush paint.
                    mCanvas.drawPath(tempPath, paint);
                }

            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.v(TAG, "Failed to draw on canvas");
            }
		}

        /**
         * Returns the corner point, its index and its ScaleCorner, with indices 0 to 3 being
         * top-left, top-right, bottom-right and bottom-left. While resizing, the previous corner
         * is returned so the handle does not jump.
         */
        public Object[] findCorner(RectF rect, int previousCornerIndex, ScaleCorner scaleCorner) {
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            PointF displayCenter = new PointF(metrics.widthPixels/2, metrics.heightPixels/2);

            List<PointF> corners = new ArrayList<PointF>();
            corners.add(new PointF(rect.left, rect.top));
            corners.add(new PointF(rect.right, rect.top));
            corners.add(new PointF(rect.right, rect.bottom));
            corners.add(new PointF(rect.left, rect.bottom));

            if (mode == SurfaceMode.SCALE) return new Object[]{corners.get(previousCornerIndex), previousCornerIndex, scaleCorner};

            // Pick the corner closest to the display centre
            PointF closest = corners.get(0);
            int index = 0;
            int nearestCornerIndex = 0;
            for (PointF corner : corners) {
                if (Math.abs(corner.x - displayCenter.x) <= Math.abs(closest.x - displayCenter.x) &&
                        Math.abs(corner.y - displayCenter.y) <= Math.abs(closest.y - displayCenter.y)) {
                    nearestCornerIndex = index;
                    closest = corner;
                }
                index++;
            }
            if (nearestCornerIndex == 0) scaleCorner = ScaleCorner.TOP_LEFT;
            else if (nearestCornerIndex == 1) scaleCorner = ScaleCorner.TOP_RIGHT;
            else if (nearestCornerIndex == 2) scaleCorner = ScaleCorner.BOTTOM_RIGHT;
            else if (nearestCornerIndex == 3) scaleCorner = ScaleCorner.BOTTOM_LEFT;

            return new Object[]{closest, nearestCornerIndex, scaleCorner};
        }

    }

    /**
     * Gesture states. EDIT is set while an edit dialog is open so brush and text results change
     * the active item instead of adding a new one.
     */
    private enum SurfaceMode {
    	NONE, DRAW, DRAG, TEXT, EDIT, SCALE
    }

    /**
     * With a null handler the result is delivered on the thread that sends it and passed straight
     * to onBrushDialogResult.
     */
    private ResultReceiver getBrushDialogResultReceiver() {
        return new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                onBrushDialogResult(resultCode, resultData);
            }
        };
    }

    private ResultReceiver getTextDialogResultReceiver() {
        return new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                onTextDialogResult(resultCode, resultData);
            }
        };
    }

    /**
     * Clearing the fragment reference keeps onSaveInstanceState from storing a closed dialog.
     * Alpha is scaled to the paint's 0–255 range: 100 gives 255, 50 gives 127. The shared paint is
     * changed in both cases, so an edit also sets the brush for later strokes. Cancel only shows
     * the action bar and leaves the mode as it is.
     */
    private void onBrushDialogResult(int resultCode, Bundle data) {
        brushFragment = null;
        if(resultCode == RESULT_OK) {
            int colorIndex = data.getInt("colorIndex");
            int alpha = (int)(data.getInt("alpha") * 2.55F);
            int polySize = data.getInt("size");
            paint.setColor(BriveliaConstants.CAPTURE_COLOR_SAMPLES[colorIndex]);
            paint.setAlpha(alpha);
            paint.setStrokeWidth(polySize);
            paint.setStyle(Paint.Style.STROKE);
            polygonColorIndex = colorIndex;


            // In edit mode the active item gets a new SerializablePaint made from the updated
            // paint; otherwise DRAW is entered so the next touch-down starts a stroke.
            if (mode == SurfaceMode.EDIT) {
                paths.get(activeItem).setPaint(new SerializablePaint(paint));
                paths.get(activeItem).setColorIndex(colorIndex);
                mode = SurfaceMode.NONE;
                getSupportActionBar().show();
            } else {
                mode = SurfaceMode.DRAW;
            }
            drawPanel.invalidate();
        } else if (resultCode == RESULT_CANCELED) {
            getSupportActionBar().show();
        }
    }

    /**
     * An empty text adds or changes nothing but still sets the mode back to NONE. In edit mode the
     * active item takes the new colour, alpha, text and outline flag, and its outline colour is
     * chosen again from the new fill.
     */
    private void onTextDialogResult(int resultCode, Bundle data) {
        textFragment = null;
        if(resultCode == RESULT_OK) {
            int colorIndex = data.getInt("colorIndex");
            int alpha = (int)(data.getInt("alpha") * 2.55F);
            boolean outline = data.getBoolean("outline");
            String text = data.getString("text");
            if (text.length() > 0) {
                if (mode == SurfaceMode.EDIT) {
                    DrawingPath path = paths.get(activeItem);
                    path.getPaint().setColor(BriveliaConstants.CAPTURE_COLOR_SAMPLES[colorIndex]);
                    path.getPaint().setAlpha(alpha);
                    path.getOutlinePaint().setAlpha(alpha);
                    path.setText(text);
                    path.setOutlined(outline);
                    path.setColorIndex(colorIndex);
                    checkOutlineColor(path.getPaint(), path.getOutlinePaint());
                } else {
                    // New text starts at size 60 with a stroke width of 0, built from the base and
                    // outline paints, and the outline colour is picked from the fill.
                    SerializablePaint textPaint = new SerializablePaint(paint);
                    textPaint.setTextSize(DEFAULT_TEXT_SIZE);
                    textPaint.setColor(BriveliaConstants.CAPTURE_COLOR_SAMPLES[colorIndex]);
                    textPaint.setAlpha(alpha);
                    textPaint.setStrokeWidth(0f);
                    SerializablePaint textOutlinePaint = new SerializablePaint(outlinePaint);
                    textOutlinePaint.setTextSize(DEFAULT_TEXT_SIZE);
                    checkOutlineColor(textPaint, textOutlinePaint);
                    DrawingPath textPath = new DrawingPath(DrawingPathType.TEXT, textPaint, 0, 0, text, outline, textOutlinePaint, colorIndex);
                    float halfWidth = textPath.getTextRect().width() / 2;
                    float halfHeight = textPath.getTextRect().height() / 2;
                    // Centres the text box on the screen's pixel centre. Example: 1080 px wide
                    // screen and 200 px wide text give x = 440.
                    textPath.setXY(metrics.widthPixels / 2 - halfWidth, metrics.heightPixels / 2 - halfHeight);
                    paths.add(textPath);
                }
            }

            mode = SurfaceMode.NONE;
            getSupportActionBar().show();
            drawPanel.invalidate();
        } else if (resultCode == RESULT_CANCELED) {
            getSupportActionBar().show();
        }
    }

    /**
     * Offers delete (option 0) and edit (option 1) for the item at activeItem. The item type is
     * read before the dialog opens, but activeItem is read again when the choice arrives. Edit
     * enters EDIT and opens a brush or text dialog filled in from the item, with alpha turned back
     * to the 0–100 range (255 gives 100).
     */
    private void showEditDialog() {
        final DrawingPathType pathType = paths.get(activeItem).getType();
        String[] options = { getString(R.string.capture_edit_dialog_delete), getString(R.string.capture_edit_dialog_edit) };
        AlertDialogFragment optionsDialogFragment = AlertDialogFragment.newOptionsDialogInstance(getString(R.string.capture_edit_drawing_dialog_title), options, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                int which = resultData.getInt("which");
                switch (which) {
                    case 0:
                        try {
                            synchronized (paths) {
                                paths.remove(activeItem);
                            }
                            drawPanel.invalidate();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        mode = SurfaceMode.EDIT;
                        final DrawingPath path = paths.get(activeItem);

                        switch (pathType) {
                            case POLYGON:
                                BrushDialogFragment brushFragment = BrushDialogFragment.newInstance(BRUSH_DIALOG_EDIT_POLYGON);

                                brushFragment.setColorIndex(path.getColorIndex())
                                        .setAlpha((int) (path.getPaint().getAlpha() / 2.55F))
                                        .setSize((int) path.getPaint().getStrokeWidth())
                                        .setReceiver(new ResultReceiver(null) {
                                            @Override
                                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                                onBrushDialogResult(resultCode, resultData);
                                            }
                                        });
                                brushFragment.show(getSupportFragmentManager(), DIALOG_BRUSH_TAG);
                                break;
                            case TEXT:
                                TextDialogFragment textFragment = TextDialogFragment.newInstance(TEXT_DIALOG_EDIT_TEXT);
                                textFragment.setColorIndex(path.getColorIndex())
                                        .setAlpha((int) (path.getPaint().getAlpha() / 2.55F))
                                        .setOutline(path.isOutlined())
                                        .setText(path.getText())
                                        .setReceiver(new ResultReceiver(null) {
                                            @Override
                                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                                onTextDialogResult(resultCode, resultData);
                                            }
                                        });
                                textFragment.show(getSupportFragmentManager(), DIALOG_TEXT_TAG);

                                break;
                        }
                }
            }
        });
        optionsDialogFragment.show(getSupportFragmentManager(), DIALOG_EDIT);
    }
}
