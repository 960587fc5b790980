/*
 * An Android activity that shows a safety-round floor plan as zoomable JPEG tiles and lets the
 * user view or edit location markers on it. onCreate looks up the drawing, safety round and
 * measure by intent IDs, takes the marker collection from the intent or the database, then
 * configures the detail levels and the smallest allowed scale. One listener resizes the view and
 * clamps the scale; the other turns touches into marker selection, dragging and long-press
 * placement. In toolbar mode 4 the options menu saves the edited collection back to the caller;
 * mode 3 hides every editing item.
 */
package dk.brivelia.app.desktop;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalralio.tileview.TileView;

import dk.brivelia.app.desktop.database.TB_SafetyRoundMarker;
import dk.brivelia.app.desktop.database.entity.SafetyRound;
import dk.brivelia.app.desktop.database.entity.SafetyRoundDrawing;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMarker;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasure;
import dk.brivelia.app.desktop.general.Display;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.LocationMarker;
import dk.brivelia.general.LocationMarkersCollection;
import dk.brivelia.general.view.DociaTileDecoder;
import dk.brivelia.general.view.DociaTileView;

import java.util.Date;
import java.util.List;

public class TileViewSafetyRoundActivity extends BaseActivity {

    public static final String PREFERENCE_MARKERS_CONTAINER = "DeficiencyMarkersContainer";
    public static final String PREFERENCE_MARKERS_DEF_IDS = "DeficiencyMarkerDefIDs";

    /**
     * Compared against the request code in onActivityResult, where a match only redraws the tile
     * view.
     */
    public static final int NEW_REGISTRATION_RESULT_CODE = 0;

    public static final String EXTRA_TOOLBAR_MODE = "ToolbarMode";
    public static final String EXTRA_PROJECT_ID = "ProjectID";
    public static final String EXTRA_DRAWING_ID = "DrawingID";
    public static final String EXTRA_SR_ID = "SafetyRoundID";
    public static final String EXTRA_MEASURE_ID = "MeasureID";
    public static final String EXTRA_TITLE = "Title";
    /**
     * Equal to the literal "markers" used when reading the intent and saving instance state, so
     * all three refer to the same entry.
     */
    public static final String EXTRA_MARKERS = "markers";

    public static final String LOCATION_PICTURE_FILES_ID_PARAM = "locationPictureFilesIDParameter";

    private final String TAG = "TileViewSafetyRoundActivity";

    /**
     * Each tile's width and height at every detail level; twice this (1024 px) is also used as
     * viewport padding.
     */
    private static final int TILE_SIZE = 512;
    /**
     * Upper scale limit passed to setScaleLimits; the lower limit comes from getTileViewMinScale.
     */
    private static final int TILE_VIEW_MAX_ZOOM_LEVEL = 10;

    private DesktopApp app;

    /**
     * Finger-down position with the scroll offset removed, so onDrag can measure real finger
     * movement against the touch slop.
     */
    private Point touchDownPoint;
    private LocationMarkersCollection markerCollection;

    /**
     * Setting this to Long.MAX_VALUE cancels a pending long press: touchUpTime minus it is then
     * hugely negative and never exceeds the 750 ms threshold.
     */
    private long touchDownTime;
    private long touchUpTime;

    private DociaTileView tileView;
    /**
     * 24 dp converted to pixels; used both as the marker touch-area size and as the drag offset.
     */
    private float markerSize;

    /**
     * Selects the tile folder in configure and is passed when building the marker collection from
     * the database.
     */
    private Integer safetyRoundProjectID;
    private SafetyRoundDrawing drawing;
    private SafetyRound safetyRound;
    private List<SafetyRoundMarker> markers;
    private SafetyRoundMeasure measure;

    private RelativeLayout relativeLayout;

    private SQLiteDatabase db;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (DesktopApp) getApplication();
        db = app.getReadableDatabase();

        relativeLayout = new RelativeLayout(this);
        // getExtras() must not be null here; a missing mode extra gives 0, which falls into the
        // default branch everywhere and leaves all menu items visible.
        toolbarMode = getIntent().getExtras().getInt(EXTRA_TOOLBAR_MODE, 0);
        setContentView(relativeLayout);

        tileView = new DociaTileView(this);
        tileView.addTileViewEventListener(scaleChangeListener);
        tileView.addTileViewEventListener(deficiencyMarkersListener);
        tileView.disableMarkerValue();

        // Must follow the tileView creation because it ends by calling updatePathManager, and must
        // precede configure, which reads drawing and safetyRoundProjectID.
        getSafetyRoundData(getIntent());

        // A NullPointerException while configuring or attaching the view closes the activity;
        // exceptions from getSafetyRoundData are outside this try and are not caught.
        try {
            configure();

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            tileView.setLayoutParams(lp);
            relativeLayout.addView(tileView, lp);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            this.finish();
        }

    }

    private void getSafetyRoundData(Intent intent) {
        SQLiteDatabase db = app.getReadableDatabase();

        // Missing ID extras default to 0 and are passed to get as-is.
        Integer drawingID = intent.getIntExtra(EXTRA_DRAWING_ID, 0);
        this.drawing = (SafetyRoundDrawing) new SafetyRoundDrawing(db).get(drawingID);

        Integer srID = intent.getIntExtra(EXTRA_SR_ID, 0);
        safetyRound = (SafetyRound) new SafetyRound(db).get(srID);

        Integer measureID = intent.getIntExtra(EXTRA_MEASURE_ID, 0);
        measure = (SafetyRoundMeasure) new SafetyRoundMeasure(db).get(measureID);

        // Project ID comes from the safety round if set, otherwise from the measure, and only if
        // both are null from the intent extra.
        this.safetyRoundProjectID = safetyRound.getSafetyRoundProjectID() != null ? safetyRound.getSafetyRoundProjectID() : measure.getSrProjectID();
        if (this.safetyRoundProjectID == null && intent.hasExtra(EXTRA_PROJECT_ID))
            this.safetyRoundProjectID = intent.getIntExtra(EXTRA_PROJECT_ID, 0);

        // Markers passed in the intent win; otherwise they are loaded for the measure ID, and only
        // then is the markers list field filled.
        if (getIntent().hasExtra("markers")) {
            this.markerCollection = (LocationMarkersCollection) getIntent().getParcelableExtra("markers");
        } else {
            this.markers = TB_SafetyRoundMarker.getMarkers(db, measureID);
            this.markerCollection = TB_SafetyRoundMarker.getMarkersCollection(safetyRoundProjectID, markers);
        }
        this.markerSize = Display.convertDpToPixel(24f, this);
        tileView.updatePathManager(markerCollection);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, which resumes the view again.
        tileView.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        Handler h = new Handler();
        // Resuming is posted with a 1 ms delay rather than done inline; a NullPointerException
        // there is printed and ignored.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    tileView.resume();
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            }
        }, 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        tileView.destroy();
        // Nulled after destroy; frameTo's posted runnable checks for null because it may run after
        // this.
        tileView = null;
    }

    public TileView getTileView() {
        return tileView;
    }

    /**
     * Posted to the view so centring happens once the view has been laid out; configure uses it
     * with 0.5, 0.5.
     */
    public void frameTo(final double x, final double y) {
        getTileView().post(new Runnable() {
            public void run() {
                if (tileView != null) {
                    tileView.moveToAndCenter(x, y);
                    // Re-runs the scale listener with the minimum scale so the layout params match
                    // the newly centred view.
                    scaleChangeListener.onScaleChanged(tileViewScale);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.safety_round_tileview, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem saveItem = menu.findItem(R.id.save);
        MenuItem cancelItem = menu.findItem(R.id.cancel);
        MenuItem placeMarkerItem = menu.findItem(R.id.add_marker);
        MenuItem deleteMarkerItem = menu.findItem(R.id.delete_marker);

        // Mode 3 hides save, cancel, add and delete; mode 4 reads the "activeMarker" parcel into
        // activeCollection; any other mode leaves the menu as inflated.
        toolbarMode = getIntent().getExtras().getInt(EXTRA_TOOLBAR_MODE, 0);
        switch (toolbarMode) {
            default:
                break;
            case 3:
                saveItem.setVisible(false);
                cancelItem.setVisible(false);
                placeMarkerItem.setVisible(false);
                deleteMarkerItem.setVisible(false);
                tileView.invalidate();
                break;
            case 4: {
                activeCollection = (LocationMarkersCollection) getIntent().getParcelableExtra("activeMarker");
                tileView.invalidate();
            }
            break;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Logs the item title, or its numeric ID when the title is null.
        HelperFunc.logFirebaseAnalyticsEvent(this, TAG, item.getTitle() != null ? item.getTitle().toString() :
                String.valueOf(item.getItemId()));
        int itemId = item.getItemId();
        if (itemId == R.id.save) {
            // Outside mode 4, save returns RESULT_OK with no data.
            if (toolbarMode != 4) {
                setResult(Activity.RESULT_OK);
            } else {
                boolean containsMarkers = markerCollection != null && markerCollection.size() > 0;
                Intent markers = new Intent();
                // The collection is attached under this long key even when empty; only the result
                // code tells the caller whether markers exist.
                markers.putParcelableArrayListExtra("dk.brivelia.app.desktop.DeficiencyListNewDeficiency_Activity.activeMarker", markerCollection);

                int resultCode;
                //With markers on the floorplan the result is OK,
                //else the activity acts as if it was cancelled.
                if (containsMarkers) {
                    resultCode = Activity.RESULT_OK;
                } else {
                    resultCode = Activity.RESULT_CANCELED;
                }

                // When hosted inside a parent activity, the result is set on the parent instead of
                // on this activity.
                if (this.getParent() == null) {
                    this.setResult(resultCode, markers);
                } else {
                    this.getParent().setResult(resultCode, markers);
                }
            }
            this.finish();
            return true;
        } else if (itemId == R.id.cancel) {
            setResult(Activity.RESULT_CANCELED);
            this.finish();
            return true;
        } else if (itemId == R.id.add_marker) {
            Toast.makeText(this, getResources().getString(R.string.deficiency_place_new_marker_text), Toast.LENGTH_SHORT).show();
            // The next finger down then adds a marker at that point; every finger up resets the
            // mode, so PLACE lasts one touch.
            mode = SurfaceMode.PLACE;
            return true;
        } else if (itemId == R.id.delete_marker) {
            // Deleting only flags the marker as deleted and modified; it stays in the collection
            // so the caller receives the flags on save.
            if (selectedMarker != null) {
                int index = markerCollection.indexOf(selectedMarker);
                LocationMarker deletedMarker = markerCollection.get(index);
                deletedMarker.setDeleted(true);
                deletedMarker.setModified(true);
                tileView.updatePathManager(markerCollection);
                tileView.invalidate();
                selectedMarker = null;
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored under "markers", the same key onRestoreInstanceState checks via EXTRA_MARKERS.
        if (markerCollection != null)
            savedInstanceState.putParcelableArrayList("markers", markerCollection);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        try {
            toolbarMode = getIntent().getExtras().getInt(EXTRA_TOOLBAR_MODE, 0);
            // The collection is replaced only if the key exists; the path manager is rebuilt
            // either way, and any exception is printed and ignored.
            if (savedInstanceState.containsKey(EXTRA_MARKERS))
                markerCollection = (LocationMarkersCollection) savedInstanceState.getParcelable(EXTRA_MARKERS);
            tileView.updatePathManager(markerCollection);
            tileView.invalidate();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.i(TAG, "onRestoreState...");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the request code is examined; resultCode and the returned intent are not read.
        switch (requestCode) {
            case NEW_REGISTRATION_RESULT_CODE:
                tileView.invalidate();
                break;
        }
    }

    /**
     * Converts view coordinates to drawing coordinates by dividing by the current scale, e.g. a
     * touch at (200, 100) at scale 0.5 becomes (400, 200). Callers must rebuild the path manager
     * afterwards for the marker to show; a null collection only logs an error.
     */
    private void addNewMarker(int x, int y) {
        try {
            float scale = (float) tileView.getDetailManager().getScale();
            LocationMarker dm = new LocationMarker(null, 0, 0, true, new Point((int) (x / scale), (int) (y / scale)), 2, -1);
            dm.setModified(true);
            markerCollection.add(dm);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            Log.e(TAG, "Failed to add new marker");
        }
    }

    private void configure() {
        // Tiles are read from the project's SafetyRound folder, in a subfolder named after the
        // drawing's files ID plus "_zip".
        final String path = Storage.getRootFolder(this).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/SafetyRound/" + this.safetyRoundProjectID + "/" + this.drawing.getFilesID() + "_zip";

        tileView.setDecoder(new DociaTileDecoder());
        tileView.setSize(this.drawing.getWidth(), this.drawing.getHeight());
        tileView.setCacheEnabled(false);
        tileView.setViewportPadding(TILE_SIZE * 2);

        // One detail level per zoom level: level i has scale 1/2^i and file prefix x_2^i, so a
        // count of 3 gives scales 1, 0.5 and 0.25 reading x_1, x_2 and x_4 tiles; %row% and %col%
        // stand for each tile's row and column.
        for (int zoomLevelIncrement = 0; zoomLevelIncrement < this.drawing.getZoomLevelCount(); zoomLevelIncrement++) {
            final double div = Math.pow(2, zoomLevelIncrement);
            final double d = 1d / div;
            tileView.addDetailLevel((float) d, path + "/x_" + (int) div + "_%row%_%col%.jpg", "", TILE_SIZE, TILE_SIZE);
        }

        // Stored as the floor that scaleChangeListener enforces on every scale change.
        tileViewScale = getTileViewMinScale();
        tileView.setScaleLimits(tileViewScale, TILE_VIEW_MAX_ZOOM_LEVEL);
        tileView.setScaleToFit(false);
        tileView.setMarkerAnchorPoints(-0.5f, -0.5f);
        tileView.setScale(tileViewScale);

        frameTo(0.5f, 0.5f);
    }

    private double getTileViewMinScale() {
        final DisplayMetrics screenDimensions = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(screenDimensions);
        final Configuration config = getResources().getConfiguration();
        double scale;

        // Landscape fits the drawing's height to the screen height minus the action bar; portrait
        // fits width to screen width.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            double actionBarHeight = getSupportActionBar().getHeight();
            double screenHeight = (double) screenDimensions.heightPixels - actionBarHeight;
            double drawingHeight = (double) this.drawing.getHeight();

            // The ratio is always smaller over larger, so the result never exceeds 1: a 4000 px
            // drawing on 1000 px of screen gives 0.25, and an 800 px drawing on 1000 px gives 0.8
            // too.
            scale = drawingHeight > screenHeight ? screenHeight / drawingHeight : drawingHeight / screenHeight;
        } else {
            int screenWidth = screenDimensions.widthPixels;
            int drawingWidth = this.drawing.getWidth();

            scale = drawingWidth > screenWidth ? (double) screenWidth / drawingWidth : (double) drawingWidth / screenWidth;
        }

        return scale;
    }

    /**
     * PLACE is set from the add-marker menu item and DRAG_DEF_MARKER when a finger lands on a
     * marker; onFingerUp resets to NONE.
     */
    private enum SurfaceMode {
        NONE, PLACE, DRAG, DRAG_DEF_MARKER
    }

    /**
     * Finds the marker at the given x,y coordinates.
     *
     * @param locationMarkers            The markers to check.
     * @param x                          The x-coordinate of the touch.
     * @param y                          The y-coordinate of the touch.
     * @param tileViewDetailManagerScale The current scale of the tile view.
     * @param markerScale                Factor applied to the marker's touch area.
     * @return The touched marker, or null if no marker has been touched.
     */
    public LocationMarker isDeficiencyMarkerTouched(LocationMarkersCollection locationMarkers, float x, float y, float tileViewDetailManagerScale, float markerScale) {
        if (locationMarkers == null)
            return null;

        // Returns the first marker in iteration order whose area contains the point, so
        // overlapping markers resolve to the earlier one.
        for (LocationMarker locationMarker : locationMarkers) {
            Point location = locationMarker.getLocation();
            // The box starts at the marker's location scaled to view pixels and extends markerSize
            // × markerScale pixels right and down, because the divide and multiply by scale
            // cancel; with markerSize 48 and markerScale 1.25 it is about 60 px square, and each
            // edge is truncated to int.
            RectF r = new RectF((int) (location.x * tileViewDetailManagerScale), (int) (location.y * tileViewDetailManagerScale), (int) ((location.x + (markerSize / tileViewDetailManagerScale * markerScale)) * tileViewDetailManagerScale), (int) ((location.y + (markerSize / tileViewDetailManagerScale) * markerScale) * tileViewDetailManagerScale));

            if (r.contains(x, y)) {
                return locationMarker;
            }
        }
        return null;
    }

    private SurfaceMode mode = SurfaceMode.NONE;
    private LocationMarker selectedMarker;
    /**
     * Mode 4 enables selecting, dragging, placing and deleting markers; mode 3 hides the menu
     * actions and only locks panning when a marker with a deficiency ID is touched.
     */
    private Integer toolbarMode = 0;
    private LocationMarkersCollection activeCollection;

    /**
     * Holds 1 until configure replaces it with the computed minimum scale.
     */
    private double tileViewScale = 1;
    /**
     * Invoked by the tile view on scale changes and directly from frameTo.
     */
    private com.jalralio.tileview.TileView.TileViewEventListenerImplementation scaleChangeListener = new TileView.TileViewEventListenerImplementation() {
        @Override
        public void onScaleChanged(double scale) {
            // first, we get the container's dimensions:
            int w = relativeLayout.getWidth();
            int h = relativeLayout.getHeight();

            // next, we find the scaled size of the image:
            int sw = tileView.getScaledWidth();
            int sh = tileView.getScaledHeight();

            // finally, we need to set up some layout parameters:
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)tileView.getLayoutParams();
            // With no params yet, a zero-sized set is created and then filled in below.
            if (lp == null)
                lp = new RelativeLayout.LayoutParams(0, 0);

            // a dimension that fills the container becomes MATCH_PARENT,
            // otherwise it keeps the scaled size:
            lp.width = sw >= w ? RelativeLayout.LayoutParams.MATCH_PARENT : sw;
            lp.height = sh >= h ? RelativeLayout.LayoutParams.MATCH_PARENT : sh;

            // finally, we set the update view to these new params:
            tileView.setLayoutParams(lp);

            // keep the scale from dropping below the minimum scale:
            if (scale < tileViewScale) {
                tileView.setScale(tileViewScale);
            }
        }
    };

    private TileView.TileViewEventListenerImplementation deficiencyMarkersListener = new TileView.TileViewEventListenerImplementation() {
        @Override
        public void onPinchStart(int x, int y) {
            super.onPinchStart(x, y);
            // Starting a pinch cancels any pending long press.
            touchDownTime = Long.MAX_VALUE;
        }

        @Override
        public void onZoomStart(double scale) {
            super.onZoomStart(scale);
            // Starting a zoom likewise cancels the pending long press.
            touchDownTime = Long.MAX_VALUE;
        }

        @Override
        public void onFling(int velocityX, int velocityY, int startX, int startY) {
            super.onFling(velocityX, velocityY, startX, startY);

            // Any velocity or start coordinate above 10 either way cancels a pending long press.
            if (Math.abs(velocityX) > 10 || Math.abs(velocityY) > 10 || Math.abs(startX) > 10 || Math.abs(startY) > 10)
                touchDownTime = Long.MAX_VALUE;
        }

        @Override
        public void onFingerDown(int x, int y) {
            switch (toolbarMode) {
                case 4: {
                    // Start time for the long-press check in onFingerUp, taken in mode 4 whether
                    // or not a marker is hit.
                    touchDownTime = new Date().getTime();
                    if ((mode == SurfaceMode.PLACE)) {
                        addNewMarker(x, y);
                    } else {
                        // The touch area is 1.25 times the marker size to make markers easier to
                        // hit.
                        LocationMarker marker = isDeficiencyMarkerTouched(markerCollection, x, y, (float) tileView.getDetailManager().getScale(), 1.25f);
                        Integer markerID = marker == null ? null : marker.getDeficiencyIDFieldValue();
                        // All markers are set inactive before the touched one is marked active, so
                        // a tap on empty space clears the selection.
                        markerCollection.updateMarkersActiveStatus(false);
                        if (markerID != null) {
                            mode = SurfaceMode.DRAG_DEF_MARKER;
                            // While set, the tile view ignores touch events itself so the marker
                            // follows the finger; onFingerUp clears it.
                            tileView.setIgnoreTouchEvents(true);
                            marker.setActiveUIMode(true);
                            selectedMarker = marker;
                        } else {
                            selectedMarker = null;
                        }
                    }
                    tileView.updatePathManager(markerCollection);
                    tileView.invalidate();
                    break;
                }
                case 3: {
                    LocationMarker marker = isDeficiencyMarkerTouched(markerCollection, x, y, (float) tileView.getDetailManager().getScale(), 1.25f);
                    Integer deficiencyID = marker == null ? null : marker.getDeficiencyID();
                    if ((deficiencyID != null)) {
                        // In mode 3 onDrag does nothing, so this only stops panning until the
                        // finger lifts.
                        mode = SurfaceMode.DRAG_DEF_MARKER;
                        tileView.setIgnoreTouchEvents(true);
                    }
                    break;
                }
            }
            // kept in screen pixels: x and y include the scroll, so they stay put while the view pans
            touchDownPoint = new Point(x - tileView.getScrollX(), y - tileView.getScrollY());
        }

        @Override
        public void onDrag(int x, int y) {
            if (toolbarMode == 4) {
                if ((mode == SurfaceMode.DRAG_DEF_MARKER)) {
                    float scale = (float) tileView.getDetailManager().getScale();
                    int index = markerCollection.indexOf(selectedMarker);
                    // New location is the finger position in drawing coordinates minus an offset
                    // of twice the marker size; at scale 0.5 with markerSize 48, a finger at (600,
                    // 400) puts the marker at (1008, 608).
                    selectedMarker.setLocation(new Point((int) ((x / scale) - (markerSize * 2 / scale)), (int) ((y / scale) - (markerSize * 2 / scale))));
                    selectedMarker.setModified(true);
                    markerCollection.set(index, selectedMarker);
                    tileView.updatePathManager(markerCollection);
                    tileView.invalidate();
                } else if (touchDownPoint != null) {
                    // Movement beyond the system touch slop since finger down cancels the long
                    // press.
                    int slop = ViewConfiguration.get(TileViewSafetyRoundActivity.this).getScaledTouchSlop();
                    if (Math.abs(x - tileView.getScrollX() - touchDownPoint.x) > slop || Math.abs(y - tileView.getScrollY() - touchDownPoint.y) > slop)
                        touchDownTime = Long.MAX_VALUE;
                }
            }
        }

        @Override
        public void onFingerUp(int x, int y) {
            // Used only in mode 4 for the long-press check.
            touchUpTime = new Date().getTime();
            if (toolbarMode == 4) {
                // Long-press placement applies only when no marker was being dragged and no menu
                // placement was active, since PLACE already added a marker on finger down.
                if (mode != SurfaceMode.DRAG_DEF_MARKER && mode != SurfaceMode.PLACE) {
                    // a long press places a new marker
                    if (touchUpTime - touchDownTime > 750) {
                        addNewMarker(x, y);
                        tileView.updatePathManager(markerCollection);
                        tileView.invalidate();
                    }
                }
            }
            // Every finger up restores normal touch handling and ends any drag or placement mode.
            tileView.setIgnoreTouchEvents(false);
            mode = SurfaceMode.NONE;
        }
    };

}
