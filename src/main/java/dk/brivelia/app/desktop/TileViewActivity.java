package dk.brivelia.app.desktop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalralio.tileview.TileView;
import com.jalralio.tileview.paths.PathManager;

import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.TB_DeficiencyFile;
import dk.brivelia.app.desktop.database.TB_DeficiencyList;
import dk.brivelia.app.desktop.database.TB_DeficiencyListField;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFilter;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationPicture;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationSection;
import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyEnterprise;
import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilter;
import dk.brivelia.app.desktop.database.entity.DeficiencyListLocationPicture;
import dk.brivelia.app.desktop.database.entity.DeficiencyListLocationSection;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.general.BO_DeficiencyList;
import dk.brivelia.app.desktop.general.Display;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.LocationContainerAdapter;
import dk.brivelia.general.LocationHistory;
import dk.brivelia.general.LocationMarker;
import dk.brivelia.general.LocationMarkersCollection;
import dk.brivelia.general.view.DociaTileDecoder;
import dk.brivelia.general.view.DociaTileView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Shows a location picture as zoomable tiles, with an optional section outline and deficiency
 * markers on top. toolbar_mode 3 browses markers and opens a tapped deficiency. Mode 4 places,
 * drags and deletes markers and returns them on save.
 */
public class TileViewActivity extends BaseActivity
{
	private static final String TAG = "TileViewActivity";

	// UI configuration
	private static final int TILE_VIEW_MAX_ZOOM_LEVEL = 10;
	private static final int TILE_SIZE = 512;
	public static final int NEW_REGISTRATION_RESULT_CODE = 0;
	private static final int ACTION_SELECT_FILTER = 1;
	private static final String DIALOG_DEFICIENCY_COUNT_EXCEED = "CountExceedDialog";

	public static final String PREFERENCE_MARKERS_CONTAINER = "DeficiencyMarkersContainer";
	public static final String PREFERENCE_MARKERS_DEF_IDS = "DeficiencyMarkerDefIDs";

	public static final String LOCATION_PICTURE_FILES_ID_PARAM = "locationPictureFilesIDParameter";
	public static final String LOCATION_SECTION_ID_PARAM = "locationSectionIDParameter";

	private static final int SECTION_STROKE_WIDTH = 3;

	private DesktopApp app;
	private SQLiteDatabase db;

	// Tile images
	private String archivePath;

	// Tile view
	private DociaTileView tileView;

	// Section and paint
	private Paint sectionPaint;

	// Current location pictures and sections
	private DeficiencyListLocationSection locationSection;
	private DeficiencyListLocationPicture locationPicture;

	// Filter pre-selection (covered with previously selected, if exists)
	private ArrayList<DeficiencyListFilter> activeFilters;

	private SurfaceMode mode = SurfaceMode.NONE;

	private enum SurfaceMode
	{
		NONE, PLACE, DRAG, DRAG_DEF_MARKER;
	}

	/**
	 * 3 is browse mode and 4 is marker editing. Both are read from the "toolbar_mode" extra.
	 */
	private Integer toolbarMode = 0;
	private RelativeLayout relativeLayout;

	// Viewing of deficiency in activity
	private Integer deficiencyID = 0;

	// Used for creating new deficiencies, etc.
	private Integer deficiencyListID = 0;
	private DeficiencyList deficiencyList = null;

	// Blueprint menu filter item
	private DeficiencyListFilter activeMarker;

	private Integer newDeficiencyMarkerId = 0;
	private Integer deficiencyStatus = 1; // TODO - Should be a constant
	private ArrayList<DeficiencyListFilter> filters;

	private LocationMarkersCollection markerCollection;

	// Heading for filter
	private TextView filterHeadingView;
	private RelativeLayout filterHeadingViewHolder;

	private boolean allowAddRegistration;

	// Currently marked marker
	private LocationMarker selectedMarker;
	private float deficiencyMarkerSectionSize;
	private float deficiencyMarkerSize;
	private boolean showActiveItem = true;
	private boolean activeItemBeenAdded = false;
	private LocationMarkersCollection activeCollection;
	private SharedPreferences genericSettings;
	private SharedPreferences.Editor genericEditor;
	private long touchDownTime;
	private long touchUpTime;
	private Point touchDownPoint;
	/**
	 * Minimum scale from getTileViewMinScale, used as the zoom floor.
	 */
	private double tileViewScale = 1;

	private TileView.TileViewEventListenerImplementation scaleChangeListener = new TileView.TileViewEventListenerImplementation()
	{
		@Override
		public void onScaleChanged(double scale)
		{
			int width = relativeLayout.getWidth();
			int height = relativeLayout.getHeight();
			int sW = tileView.getScaledWidth();
			int sH = tileView.getScaledHeight();

			RelativeLayout.LayoutParams glp = (RelativeLayout.LayoutParams) tileView.getLayoutParams();
			if(glp == null)
				glp = new RelativeLayout.LayoutParams(0, 0);

			// The view keeps exactly the scaled picture size while it is smaller than the
			// container, so CENTER_IN_PARENT centers it. From the container size upward it fills
			// the parent. Example: container 1080 wide, scaled width 800, so the view is 800 wide.
			glp.width = sW >= width ? RelativeLayout.LayoutParams.MATCH_PARENT : sW;
			glp.height = sH >= height ? RelativeLayout.LayoutParams.MATCH_PARENT : sH;

			tileView.setLayoutParams(glp);

			//Don't allow to zoom smaller than default scale set in the tileview
			if(scale < tileViewScale)
			{
				tileView.setScale(tileViewScale);
			}
		}
	};

	/**
	 * Touch handling for markers. Finger-down records the time and may pick a marker to drag.
	 * Pinch, zoom and fling cancel the pending tap, and finger-up decides between opening a
	 * deficiency and adding a marker.
	 */
	private TileView.TileViewEventListenerImplementation deficiencyMarkersListener = new TileView.TileViewEventListenerImplementation()
			{
		@Override
		public void onFingerDown(int x, int y)
		{
			Integer targetDeficiencyID = null;

			// In mode 3, modified markers can be dragged and are highlighted. Other markers,
			// except the deficiency being viewed, only switch to DRAG_DEF_MARKER so that finger-up
			// can open their details.
			if(toolbarMode == 3)
			{
				touchDownTime = new Date().getTime();

				//Check if any finger tap got touched the deficiency marker
				LocationMarker touched = isDeficiencyMarkerTouched(markerCollection, x, y, (float) tileView.getDetailManager().getScale(), 1.25f);
				targetDeficiencyID =  touched == null ? null : touched.getDeficiencyID();

				if(targetDeficiencyID != null && touched.isModified())
				{
					mode = SurfaceMode.DRAG_DEF_MARKER;

					//Block tile view from catching touch events (we need them for ourselves)
					tileView.setIgnoreTouchEvents(true);

					//Indicate deficiency marker is selected with different color
					touched.setActiveUIMode(true);
					selectedMarker = touched;

					//Redraw surface
					tileView.invalidate();
				}
				else if(targetDeficiencyID != null && !targetDeficiencyID.equals(deficiencyID))
				{
					mode = SurfaceMode.DRAG_DEF_MARKER;

					//Block tile view from catching touch events (we need them for ourselves)
					tileView.setIgnoreTouchEvents(true);
				}
			}

			else if(toolbarMode == 4)
			{
				touchDownTime = new Date().getTime();

				// PLACE adds the marker at once on finger-down. Finger-up resets the mode to NONE,
				// so PLACE lasts for a single touch.
				if(mode == SurfaceMode.PLACE)
				{
					addNewMarker(x, y);
				}
				else
				{
					//Check if any finger tab got touched the deficiency marker
					LocationMarker touched = isDeficiencyMarkerTouched(markerCollection, x, y, (float) tileView.getDetailManager().getScale(), 1.25f);
					// Mode 4 matches on the field value ID rather than on getDeficiencyID as mode
					// 3 does.
					targetDeficiencyID =  touched == null ? null : touched.getDeficiencyIDFieldValue();

					if(markerCollection != null)
					{
						// Every marker is deactivated first, so at most the touched one stays
						// highlighted.
						markerCollection.updateMarkersActiveStatus(false);
					}

					if(targetDeficiencyID != null)
					{
						mode = SurfaceMode.DRAG_DEF_MARKER;

						//Block tile view from catching touch events (we need them for ourselves)
						tileView.setIgnoreTouchEvents(true);

						//Indicate deficiency marker is selected with different color
						touched.setActiveUIMode(true);
						selectedMarker = touched;
					}
					else
					{
						selectedMarker = null;
					}
				}

				tileView.updatePathManager(markerCollection);
				tileView.invalidate();
			}

			// screen pixels: x and y include the scroll, so they stay put while the view pans
			touchDownPoint = new Point(x - tileView.getScrollX(), y - tileView.getScrollY());
		}

		@Override
		public void onPinchStart(int x, int y)
		{
			super.onPinchStart(x, y);

			//If pinching is about to get started, cancel the "hold" on position and prevent action up code branch from executing
			touchDownTime = Long.MAX_VALUE;
		}

		@Override
		public void onZoomStart(double scale)
		{
			super.onZoomStart(scale);

			//If zooming is about to get started, cancel the "hold" on position and prevent action up code branch from executing
			touchDownTime = Long.MAX_VALUE;
		}

		@Override
		public void onFling(int scrollX, int scrollY, int velocityX, int velocityY)
		{
			super.onFling(scrollX, scrollY, velocityX, velocityY);

			//If users interaction was a fling, don't make marker be visible
			if(Math.abs(scrollX) > 10 || Math.abs(scrollY) > 10 || Math.abs(velocityX) > 10 || Math.abs(velocityY) > 10)
			{
				touchDownTime = Long.MAX_VALUE;
			}
		}

		@Override
		public void onDrag(int x, int y)
		{
			if(mode != SurfaceMode.DRAG_DEF_MARKER)
			{
				// a pan is not a long press
				int slop = ViewConfiguration.get(TileViewActivity.this).getScaledTouchSlop();
				if(touchDownPoint != null && (Math.abs(x - tileView.getScrollX() - touchDownPoint.x) > slop || Math.abs(y - tileView.getScrollY() - touchDownPoint.y) > slop))
					touchDownTime = Long.MAX_VALUE;
				return;
			}

			if(selectedMarker != null)
			{
				float s = (float) tileView.getDetailManager().getScale();
				int markerIndex = markerCollection.indexOf(selectedMarker);

				//Set new location, considering marker width/height
				selectedMarker.setLocation(new Point((int) (x / s - deficiencyMarkerSectionSize * 2/s), (int) (y / s - deficiencyMarkerSize * 2/s)));
				selectedMarker.setModified(true);

				try
				{
					// The marker object was already moved above. If it is no longer in the
					// collection, indexOf gives -1 and the exception is only logged.
					markerCollection.set(markerIndex, selectedMarker);
				}
				catch(IndexOutOfBoundsException e)
				{
					e.printStackTrace();
				}
				catch(NullPointerException e)
				{
					e.printStackTrace();
				}

				tileView.updatePathManager(markerCollection);
				tileView.invalidate();
			}
		}

		@Override
		public void onFingerUp(int x, int y)
		{
			float s = (float) tileView.getDetailManager().getScale();

			touchUpTime = new Date().getTime();

			Integer targetDeficiencyID = null;
			boolean isSingleTap = false;

			if(toolbarMode == 3 && mode == SurfaceMode.DRAG_DEF_MARKER)
			{
				// A press of 50 ms or less is not treated as a tap on a marker.
				isSingleTap = touchUpTime-touchDownTime > 50; //Only a press longer than 50ms counts as a tap on the marker

				//Check if any finger tap got touched the deficiency marker
				LocationMarker touched = isDeficiencyMarkerTouched(markerCollection, x, y, s, 1.25f);
				targetDeficiencyID =  touched == null ? null : touched.getDeficiencyID();

				//A modified marker is not opened by a tap
				if(touched != null && touched.isModified())
				{
					isSingleTap = false;
				}

				// Tapping the deficiency already shown opens nothing.
				if(targetDeficiencyID != null && !targetDeficiencyID.equals(deficiencyID) && isSingleTap)
				{
					AlertDialog ad = createDeficiencyDetailsDialog(targetDeficiencyID, deficiencyListID);
					ad.show();
				}
			}
			else if((toolbarMode == 4 || allowAddRegistration) && mode != SurfaceMode.DRAG_DEF_MARKER && mode != SurfaceMode.PLACE && touchUpTime - touchDownTime > 750)
			{
				//A press longer than 750ms means the user wants to add a new marker
				addNewMarker(x, y);

				tileView.updatePathManager(markerCollection);
				tileView.invalidate();
			}


			// Always runs, so the tile view gets touches back and any PLACE or drag state ends
			// with the finger.
			tileView.setIgnoreTouchEvents(false);
			mode = SurfaceMode.NONE;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Save the database
		app = (DesktopApp) getApplication();
		db = app.getReadableDatabase();

		//Created relative layout holding the tile view and field heading if exists
		relativeLayout = new RelativeLayout(this);

		// getExtras() must be non-null, so the launching intent has to carry extras.
		toolbarMode = getIntent().getExtras().getInt("toolbar_mode", 0);

		setContentView(relativeLayout);

		// Get parameters
		int locationPictureFilesID = getIntent().getIntExtra(LOCATION_PICTURE_FILES_ID_PARAM, 0);
		int locationSectionIDParameter = getIntent().getIntExtra(LOCATION_SECTION_ID_PARAM, 0);
		Log.i(TAG, "onCreate, locationPictureFilesID = " + locationPictureFilesID);
		Log.i(TAG, "onCreate, locationSectionID = " + locationSectionIDParameter);

		//Load layout for filter heading
		LayoutInflater inflater = LayoutInflater.from(this);
		 filterHeadingViewHolder= (RelativeLayout) inflater.inflate(R.layout.general_filter_heading, null );
		filterHeadingView = (TextView) filterHeadingViewHolder.findViewById(R.id.filterName);

		// Create the tile view
		tileView = new DociaTileView(this);
		tileView.addTileViewEventListener(scaleChangeListener);
		tileView.addTileViewEventListener(deficiencyMarkersListener);

		// Get the location pictures
		locationPicture = TB_DeficiencyListLocationPicture.getLocationPictureByFilesID(db, locationPictureFilesID);

		// Get the app title, changed from external call
		String appTitle = getIntent().getStringExtra("title");
		if(appTitle != null && appTitle.length() > 0)
			getSupportActionBar().setTitle(appTitle);

		//Predefined blueprint filter corresponding to user filter drop down
		activeMarker = DeficiencyListFilter.newPredefinedFilter(8, getString(R.string.blueprint_dropdown_active));

		try
		{
			// Get archive path
			archivePath = Storage.getRootFolder(this).getPath()+"/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/"+locationPicture.getDeficiencyListID()+"/"+locationPicture.getFilesID()+"_zip";

			// Load filter pre-selection
			activeFilters = getIntent().getParcelableArrayListExtra("filter");
			showActiveItem = getIntent().getBooleanExtra("showActiveItem",  true);

			//Get preferences for filter
			genericSettings = getSharedPreferences("DeficiencyListGenericPreferences", Context.MODE_APPEND);
			genericEditor = genericSettings.edit();

			// A stored filter preference replaces the intent's "filter" extra. Without one the
			// intent's pre-selection is kept, and getDeficiencyData starts an empty list if it is null.
			if(genericSettings.contains("PreferenceActivesFilters"))
			{
				if(activeFilters == null)
					activeFilters = new ArrayList<DeficiencyListFilter>();

				//Load selected filter from last time
				activeFilters = DeficiencyListFilter.fromJsonArray(genericSettings.getString("PreferenceActivesFilters", ""));
			}
			else
			{
				activeFilters = getIntent().getParcelableArrayListExtra("filter");
			}

			// Set up the view
			configure();

			// Set up the layout parameters
			RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParameters.addRule(RelativeLayout.CENTER_IN_PARENT);

			RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			// Show the view
			tileView.setLayoutParams(layoutParameters);
			relativeLayout.addView(tileView, layoutParameters);

			filterHeadingViewHolder.setLayoutParams(containerParams);
			relativeLayout.addView(filterHeadingViewHolder);

			// Set up section painter
			sectionPaint = new Paint();
			sectionPaint.setColor(Color.RED);
			sectionPaint.setStyle(Paint.Style.STROKE);
			sectionPaint.setStrokeWidth(SECTION_STROKE_WIDTH);

			// Get section data
			if(locationSectionIDParameter > 0)
			{
				locationSection = TB_DeficiencyListLocationSection.getSection(db, locationSectionIDParameter);

				// Create the path from single section (PathManager)
				PathManager pathManager = tileView.getPathManager();

				// Get the geometry
				String[] geometryStringArray = locationSection.getGeometry().split(";");

				// Create the path
				Path path = new Path();
				// Geometry is a ";"-separated list of x;y pairs. The loop bound drops an unpaired
				// trailing value, so "10;20;30;40;50" gives two points. The path is closed back to
				// the first point.
				for(int i = 0; i < geometryStringArray.length - 1; i += 2)
				{
					float x = Float.valueOf(geometryStringArray[i]);
					float y = Float.valueOf(geometryStringArray[i + 1]);

					if(i == 0)
						path.moveTo(x, y);
					else
						path.lineTo(x, y);
				}
				path.close();

				pathManager.addPath(path, sectionPaint);

				//Center on the specific section and zoom in from default scale
				double pictureWidth = locationPicture.getWidth();
				double selectionWidth = locationSection.getWidth();


				//Adjust the center position of the section considering size of the section
				int centerPointSectionY = 0;
				// If the space below the section is more than half its height, the framing point
				// moves up by half the section height. Example: picture height 1000, section y 600
				// and height 200 leave 200 below, which is over 100, so the framing point is y
				// 500.
				if(locationPicture.getHeight() - (locationSection.getY() + locationSection.getHeight())  > locationSection.getHeight()/2 )
				{
					centerPointSectionY =  locationSection.getY() - locationSection.getHeight()/2;
				}
				else
				{
					centerPointSectionY =  locationSection.getY();
				}

				tileView.moveToAndCenter(locationSection.getX() + 1, centerPointSectionY +1);


				// The zoom is picture width over section width, on top of the minimum scale. A
				// 4000 px picture and a 500 px section give 8 times tileViewScale.
				double factor = pictureWidth/selectionWidth;
				double scaleFactor = Math.abs(factor);

				tileView.setScaleFromCenter(scaleFactor * tileViewScale);
			}
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();

			if(locationPicture == null)
			{
				String errMsg = "Unable to find location picture with ID = " + locationPictureFilesID;
				Log.e(TAG, errMsg);
				Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
			}

			finish();
		}

	}

	@Override
	public void onPause()
	{
		super.onPause();
		tileView.clear();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		invalidateOptionsMenu();

		Handler h = new Handler();
		// The resume is posted instead of run directly. If the activity was destroyed first,
		// tileView is null and the exception is only logged.
		h.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				try{

					tileView.resume();
				}catch(NullPointerException e)
				{
					e.printStackTrace();
				}

			}
		}, 1);

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		tileView.destroy();
		tileView = null;
	}

	// Set up the view
	public TileView getTileView()
	{
		return tileView;
	}

	/**
	 * Posted so it runs after layout. It is skipped when a section is shown, because onCreate
	 * already framed the section. It also reapplies the layout sizing for the minimum scale.
	 */
	public void frameTo(final double x, final double y)
	{
		getTileView().post(new Runnable()
		{
			@Override
			public void run()
			{
				if(tileView != null && locationSection == null)
				{
					tileView.moveToAndCenter(x, y);
					scaleChangeListener.onScaleChanged(tileViewScale);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// Inflate the menu
		getMenuInflater().inflate(R.menu.tileview_menu, menu);

		return true;
	}

	/**
	 * Runs on every invalidateOptionsMenu, for example after each new marker. Data is loaded from
	 * the intent only while deficiencyListID is still 0.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem saveItem = menu.findItem(R.id.save);
		MenuItem cancelItem = menu.findItem(R.id.cancel);
		MenuItem addItem = menu.findItem(R.id.new_registration);
		MenuItem addMarker = menu.findItem(R.id.add_marker);
		MenuItem deleteMarker = menu.findItem(R.id.delete_marker);
		MenuItem filterItem = menu.findItem(R.id.filter);

		// Get toolbar mode
		toolbarMode = getIntent().getExtras().getInt("toolbar_mode", 0);

		switch(toolbarMode)
		{
		case 3:
			if(deficiencyListID == 0)
				getDeficiencyData(getIntent());

			updateFilterHeading();

			// Hide save option
			saveItem.setVisible(false);

			// Hide cancel option
			cancelItem.setVisible(false);

			// No adding here
			addMarker.setVisible(false);
			deleteMarker.setVisible(false);

			// markerCollection is never null here, because getDeficiencyData always assigns it.
			if(markerCollection.getActiveMarkerCollection().size() == 0)
			{
				deleteMarker.setVisible(false);
			}

			if(!allowAddRegistration)
			{
				addItem.setVisible(false);
			}

			tileView.invalidate();
			break;

		case 4:

			if(deficiencyListID == 0)
				getDeficiencyData(getIntent());

			updateFilterHeading();

			// - Retrieve the active markers
			activeCollection = (LocationMarkersCollection) getIntent().getParcelableExtra("activeMarker");

			// - Remove for add
			addItem.setVisible(false);

			// - Remove filter for now
			filterItem.setVisible(false);

			deficiencyStatus = getIntent().getIntExtra("deficiency_status", 1);
			tileView.invalidate();
			break;
		}

		//If the tag came from an existing deficiency, then set (on click) the defiency ID number to existing one
		if(getIntent().getBooleanExtra("setExistingIDValue", false))
		{
			newDeficiencyMarkerId = TB_DeficiencyListField.getDeficiencyIDFieldValue(app.getReadableDatabase(), deficiencyID);
		}
		else
		{
			//Find the next available ID to use for deficiency
			newDeficiencyMarkerId = TB_DeficiencyListField.getMaxDeficiencyIDFieldValue(app.getReadableDatabase(), deficiencyListID);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		HelperFunc.logFirebaseAnalyticsEvent(this, TAG, item.getTitle() != null ? item.getTitle().toString() : String.valueOf(item.getItemId()));

		int id = item.getItemId();

		if(id == R.id.save)
		{
			if(toolbarMode != 4)
			{
				setResult(RESULT_OK);
			}
			else
			{
				// With no markers the result code is RESULT_CANCELED. Deleted
				// markers stay in the collection, so a save with only deleted markers still
				// returns RESULT_OK.
				int resultCode = (markerCollection != null && markerCollection.size() > 0) ? RESULT_OK : RESULT_CANCELED;
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra("dk.brivelia.app.desktop.DeficiencyListNewDeficiency_Activity.activeMarker", markerCollection);

				// When hosted in a parent activity, the result is set on the parent instead.
				if(getParent() == null)
				{
					setResult(resultCode, intent);
				}
				else
				{
					getParent().setResult(resultCode, intent);
				}
			}

			finish();
			return true;
		}

		else if(id == R.id.cancel)
		{
			setResult(RESULT_CANCELED);

			finish();
			return true;
		}

		else if(id == R.id.new_registration)
		{
			newDeficiency();
			return true;
		}

		else if(id == R.id.add_marker)
		{
			// Need to place a marker - user message
			Toast.makeText(this, getResources().getString(R.string.deficiency_place_new_marker_text), Toast.LENGTH_LONG).show();

			// Go on place mode
			mode = SurfaceMode.PLACE;

			return true;
		}

		else if(id == R.id.delete_marker)
		{
			if(selectedMarker != null)
			{
				//Deactivate the marker, add if it came from an existing deficiency put in delete queue
				LocationMarker deletedMarker = markerCollection.get(markerCollection.indexOf(selectedMarker));
				// The marker stays in the collection, flagged inactive, deleted and modified, so
				// the caller receives the deletion on save.
				deletedMarker.setActive(false);
				deletedMarker.setDeleted(true);
				deletedMarker.setModified(true);

				//update the tile view
				tileView.updatePathManager(markerCollection);
				tileView.invalidate();

				selectedMarker = null;
			}

			invalidateOptionsMenu();
			return true;
		}

		else if(id == R.id.filter)
		{
			//Re-aquire the deficiency list ID
			deficiencyListID = getIntent().getIntExtra("deficiencyListID", 0);
			deficiencyList = (DeficiencyList) new DeficiencyList(db).get(deficiencyListID);

			// Launch selection activity
			Intent deficiencyListFilterIntent = new Intent(this, DeficiencyListFilters_Activity.class);
			deficiencyListFilterIntent.putExtra("deficiencyListID", deficiencyListID);
			deficiencyListFilterIntent.putExtra("userRole", deficiencyList.getUserType());

			//Pass the shall be activated parameter to filter, for showing right selection state on active option
			deficiencyListFilterIntent.putExtra("activeMarker", showActiveItem);
			// Tells the filter screen whether the predefined active filter is currently selected.
			// activeFilters is non-null once getDeficiencyData has run.
			deficiencyListFilterIntent.putExtra("useActiveMarker", activeFilters.contains(activeMarker));

			startActivityForResult(deficiencyListFilterIntent, ACTION_SELECT_FILTER);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle aState)
	{
		//Save current active filter
		if(activeFilters != null)
			aState.putParcelableArrayList("activeFilter", activeFilters);

		//Save current filters
		if(filters != null)
			aState.putParcelableArrayList("filters", filters);

		//Save current markers in blueprint
		if(markerCollection != null)
			aState.putParcelableArrayList("markers", markerCollection);

		super.onSaveInstanceState(aState);
	}

	@Override
	public void onRestoreInstanceState(Bundle aSavedInstanceState)
	{
		super.onRestoreInstanceState(aSavedInstanceState);

		try
		{
			// The intent data is reloaded first so that the saved filters and markers below
			// override it.
			getDeficiencyData(getIntent());

			// Get the toolbar mode
			toolbarMode = getIntent().getExtras().getInt("toolbar_mode", 0);

			//Load current activer filter
			if(aSavedInstanceState.containsKey("activeFilter"))
				activeFilters = aSavedInstanceState.getParcelableArrayList("activeFilter");

			//Load current filters
			if(aSavedInstanceState.containsKey("filters"))
				filters = aSavedInstanceState.getParcelableArrayList("filters");

			//Load current markers in blueprint
			if(aSavedInstanceState.containsKey("markers"))
				markerCollection = aSavedInstanceState.getParcelable("markers");

			//Rest update paint manager and invalidate tile view
			tileView.updatePathManager(markerCollection);
			tileView.invalidate();
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		Log.i(TAG, "onRestoreState...");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		// The request code 0 doubles as NEW_REGISTRATION_RESULT_CODE. Data is reloaded whatever
		// the result.
		case NEW_REGISTRATION_RESULT_CODE:
			getDeficiencyData(getIntent());
			tileView.invalidate();
			break;

		case ACTION_SELECT_FILTER:

			if(resultCode == RESULT_OK)
			{
				processFilter(data);
			}
			break;

		}
	}

	private void processFilter(Intent data)
	{
		// Add filter
		if(data.hasExtra("deficiencyFilter"))
		{
			activeFilters = data.getParcelableArrayListExtra("deficiencyFilter");

			if(activeFilters != null)
			{
				// An empty selection removes the stored preference, so the next onCreate does not
				// restore an old filter. commit() writes synchronously.
				if(activeFilters.size() == 0)
				{
					genericEditor.remove("PreferenceActivesFilters");
				}
				else
				{
					String filterPreference = DeficiencyListFilter.toJsonArray(activeFilters);
					genericEditor.putString("PreferenceActivesFilters", filterPreference);
				}

				genericEditor.commit();

			}
		}

		// Get deficiency data again
		getDeficiencyData(getIntent());
		tileView.invalidate();

		//update the filter heading
		updateFilterHeading();

	}

	private void newDeficiency()
	{
		// Count the registrations
		int count = 0;

		//If the list is just ready, then it means we need to count the list has unsynced registrations as well
		int status = TB_DeficiencyList.getDeficiencyListStatus(db, deficiencyListID);
		// The limit of 20 applies only when the list status is 2. Then original and unsynced
		// registrations are added up, so 15 original plus 5 unsynced already blocks a new one.
		boolean calcCount = status == 2;
		count = deficiencyList.getNumberDeficienciesOriginal(); // Original number of deficiencies

		// If not done yet, count deficiencies locally
		if(calcCount)
			count += TB_DeficiencyList.getUnsyncedDeficienciesCount(db, deficiencyListID, null);

		// Check max deficiencies exceedance
		if(calcCount && count >= 20)
		{
			// Get dialog text
			String text = getResources().getString(R.string.deficiency_max_deficiencies_number_reached);
			// The string resource holds the placeholder -!max_rc!-, which is replaced with the
			// limit.
			text = text.replace("-!max_rc!-", String.valueOf(20));

			// Exceeded max deficiencies
			AlertDialogFragment.newInfoInstance(getString(R.string.error), text).show(getSupportFragmentManager(), DIALOG_DEFICIENCY_COUNT_EXCEED);
		}

		// Launch the new registration activity
		else
		{
			// Get the location history
			LocationHistory locationHistory = getIntent().getParcelableExtra("location");

			// Start activity for new registration
			Intent intent = new Intent(this, DeficiencyListNewDeficiency_Activity.class);
			intent.putExtra("deficiencyListID", deficiencyListID);
			intent.putExtra("mode", 0);
			intent.putParcelableArrayListExtra("history", locationHistory);

			//Also pass the active markes - so user can add new markers there as well
			intent.putParcelableArrayListExtra("dk.brivelia.app.desktop.DeficiencyListNewDeficiency_Activity.activeMarker", markerCollection.getActiveMarkerCollection());
			intent.putExtra("user_role", deficiencyList.getUserType());

			startActivityForResult(intent, NEW_REGISTRATION_RESULT_CODE);
		}
	}

	private void addNewMarker(int x, int y)
	{
		try
		{
			//Create new marker location and calculate the correct postion
			float s = (float)tileView.getDetailManager().getScale();
			// Touch coordinates are in scaled screen pixels, so dividing by the scale gives
			// picture pixels. At scale 0.5, a tap at x 300 lands on picture x 600.
			Point newLocation = new Point((int) (x/s), (int)(y/s));

			//Retrieve the next available number
			int markerNumber = markerCollection.getNextMarkerNumber();

			//Create the new marker per last value ID as clicked marker
			LocationMarker markerNew = new LocationMarker(-1, newDeficiencyMarkerId, newDeficiencyMarkerId, true, newLocation, deficiencyStatus, markerNumber);
			markerNew.setModified(true);
			markerCollection.add(markerNew);

			//Update the menu to show for example saving options
			invalidateOptionsMenu();
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
			Log.e(TAG, "Failed to add new marker");
		}
	}


	private void configure()
	{
		tileView.setDecoder(new DociaTileDecoder());

		//Create tile view
		tileView.setSize(locationPicture.getWidth(), locationPicture.getHeight());

		//Disable cache
		tileView.setCacheEnabled(false);
		// 0x400 is 1024 px of padding around the viewport.
		tileView.setViewportPadding(0x400);

		//Add image tiles to view
		for(int i = 0; i < locationPicture.getZoomLevelCount(); ++i)
		{
			// Level i is registered at scale 1/2^i with files named by that divisor. For i = 2 the
			// factor is 0.25 and the files are x_4_%row%_%col%.jpg under archivePath.
			int scale = (int) Math.pow(2, i);
			double factor = 1F / scale;
			tileView.addDetailLevel((float) factor, "" + archivePath + "/x_" + scale + "_%row%_%col%.jpg", "", TILE_SIZE, TILE_SIZE);
		}

		// tileViewScale doubles as the zoom floor that onScaleChanged enforces and the base for
		// the section zoom in onCreate.
		double minScale = tileViewScale = getTileViewMinScale();
		tileView.setScaleLimits(minScale, TILE_VIEW_MAX_ZOOM_LEVEL);
		tileView.setScaleToFit(false);

		// Anchors of -0.5 center each marker on its point.
		tileView.setMarkerAnchorPoints(-0.5F, -0.5F);
		tileView.setScale(tileViewScale);

		// Frame
		frameTo(0.5, 0.5);
	}

	private double getTileViewMinScale()
	{
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		//Evaluate the minimum zoom from the picture size and the screen size
		double scale = 1.0d, pictureWidth, pictureHeight;

		// In landscape the picture height is fitted to the screen height minus the action bar. A
		// 4000 px picture on 1000 px gives 0.25, and a 500 px picture gives 1000/500 = 2 after the inversion.
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if(isLandscape)
		{
			pictureHeight = locationPicture.getHeight();
			int height = displaymetrics.heightPixels - getSupportActionBar().getHeight();

			if(pictureHeight > height)
			{
				scale = (double) height / pictureHeight;
			}
			else
			{
				scale = pictureHeight / (double) height;
				scale = 1/scale; //invert
			}

			return scale;
		}
		else
		{
			pictureWidth = locationPicture.getWidth();
			int width = displaymetrics.widthPixels;

			// In portrait the picture width is fitted to the screen width. 4320 px on 1080 gives
			// 0.25, and a narrower 540 px picture gives 1080/540 = 2 after the inversion, zooming
			// in to fill the width.
			if(pictureWidth > width)
			{
				scale = (double) width / pictureWidth;
			}
			else
			{
				scale = pictureWidth / (double) width;
				scale = 1/scale; //invert
			}

			return scale;
		}
	}

	private void updateFilterHeading()
	{
		//Update the filter heading with all active filters
		if(activeFilters != null && activeFilters.size()  > 0 && toolbarMode == 3)
		{
			List<String> filterStringArray = new LinkedList<String>();

			for(DeficiencyListFilter filter : activeFilters)
			{
				filterStringArray.add(filter.getName());
			}

			filterHeadingView.setVisibility(View.VISIBLE);
			filterHeadingView.setText(getString(R.string.deficiency_filter)+": " + SQL.collectionToString(filterStringArray, ", "));
		}
		else
		{
			filterHeadingView.setVisibility(View.GONE);
		}

	}

	/**
	 * Rebuilds the IDs, filters and markers from the intent each time it is called, replacing the
	 * marker collection.
	 */
	private void getDeficiencyData(Intent intent)
	{
		// Get the deficiency coordinates depending on toolbar mode
		SQLiteDatabase db = app.getReadableDatabase();

		//Retrieve the deficiency ID and deficiency list ID from intent, latter needed for retrieving the deficiency attributes
		deficiencyID = intent.getIntExtra("deficiencyID", 0);
		deficiencyListID = intent.getIntExtra("deficiencyListID", 0);
		allowAddRegistration = intent.getBooleanExtra("allowAdd", false);

		//Retrieve the current deficiency list from the deficiency list ID
		deficiencyList = (DeficiencyList) new DeficiencyList(db).get(deficiencyListID);

		// Get possible filters
		filters = (ArrayList<DeficiencyListFilter>) TB_DeficiencyListFilter.getFilters(this, app.getReadableDatabase(), deficiencyListID);
		if(activeFilters ==  null)
			activeFilters = new ArrayList<DeficiencyListFilter>();

		// The predefined active filter is added only once per activity, so reloads do not reselect
		// it after the user turned it off.
		if(showActiveItem && !activeItemBeenAdded)
		{
			if(!filters.contains(activeMarker))
				filters.add(activeMarker);

			if(!activeFilters.contains(activeMarker))
				activeFilters.add(activeMarker);

			activeItemBeenAdded = true;
		}

		//Allocate memory for holding deficiency markers, if any loaded
		markerCollection = new LocationMarkersCollection();

		//Get the deficiency marker container, if passed from blueprint launch
		if(intent.hasExtra(PREFERENCE_MARKERS_DEF_IDS))
		{
			ArrayList<Integer> markerDeficiencyIDs = intent.getIntegerArrayListExtra(PREFERENCE_MARKERS_DEF_IDS);

			//If the data came from most recent active blueprint, then retrieve the active list from the intent
			if(activeCollection == null)
			{
				activeCollection = getIntent().getParcelableExtra("activeMarker");
			}

			markerCollection = new LocationMarkersCollection();

			//Use the active markers if any, otherwise load the current markers
			if(activeCollection != null)
				markerCollection.addAll(activeCollection);
			else
				markerCollection.addAll(LocationMarkersCollection.getCurrentMarkerCollection(this, markerDeficiencyIDs,db, deficiencyListID, deficiencyID, activeFilters, activeCollection == null));
		}
		else if(intent.hasExtra(PREFERENCE_MARKERS_CONTAINER))
		{
			//Get the deficiency marker container, if passed from blueprint launch
			LocationContainerAdapter data = (LocationContainerAdapter) intent.getParcelableExtra(PREFERENCE_MARKERS_CONTAINER);
			data.clearData();

			//Create dummy array holding the source
			ArrayList<LocationContainerAdapter> locationContainers = new ArrayList<LocationContainerAdapter>();
			locationContainers.add(data);

			//Repopulate the data
			BO_DeficiencyList.populateLocationContainersByDeficiencies(db, deficiencyListID, locationContainers, activeFilters);

			String deficiencyIDsString = SQL.collectionToString(locationContainers.get(0).getDeficiencyIDs(), ",");
			SparseArray<String> idToDisplayIDLookupCollection = TB_DeficiencyListField.getDeficiencyFieldValues(db, deficiencyListID, deficiencyIDsString, "DisplayID");

			for(LocationMarker marker : locationContainers.get(0).getMarkerData())
			{
				//Remap data for containing the display ID, NOTE in blueprint the deficiency ID value is field value
				markerCollection.add(new LocationMarker(marker, marker.getMarkerID(), Integer.valueOf(idToDisplayIDLookupCollection.get(marker.getDeficiencyID()))));
			}
		}

		//Calculate the deficiency marker size, so taping on the marker can identify the right deficiency
		deficiencyMarkerSize = Display.convertDpToPixel(24.0f, this);
		deficiencyMarkerSectionSize = Display.convertDpToPixel(24.0f, this);

		tileView.updatePathManager(markerCollection);
	}

	public LocationMarker isDeficiencyMarkerTouched(LocationMarkersCollection markerCollection, float x, float y, float currentScale, float tapAreaModifier)
	{
		if(markerCollection == null)
			return null;

		// Markers are tested in collection order and the first hit wins, so when markers overlap
		// the earlier one is picked.
		for(LocationMarker markerIt : markerCollection)
		{
			Pair<Integer, Integer> markerIds = new Pair<Integer, Integer>(markerIt.getDeficiencyID(), markerIt.getDeficiencyIDFieldValue());

			//Resolve the top corner of the shape considering all scaling aspects
			Point anchorPoint = markerIt.getLocation();

			//Generate the RectF representing the shape which gets evaluated (HINT: in point of view of the canvas)
			Integer digitCount = String.valueOf(markerIds.second).length();
			// The hotspot is in screen pixels. Its top-left is the marker location times the
			// scale, and the scale cancels out of its size. Width is the section size times the
			// number of digits in the field value times tapAreaModifier, and height is the marker
			// size times tapAreaModifier. With 48 px sizes, field value 123 and modifier 1.25, the
			// box is 180 by 60 px.
			RectF evaluatedMarkerHotspot = new RectF(((int)(anchorPoint.x * currentScale)), (int)(anchorPoint.y * currentScale), (int) (anchorPoint.x * currentScale + ((deficiencyMarkerSectionSize*digitCount)/currentScale)*tapAreaModifier*currentScale),
						(int)(anchorPoint.y * currentScale + (deficiencyMarkerSize/currentScale)*tapAreaModifier*currentScale));

			//Check if user is tabbing inside the paint manger
			if(evaluatedMarkerHotspot.contains(x, y))
			{
				return markerIt;
			}
		}

		return null;
	}

	/**
	 * Builds a non-cancelable dialog with the deficiency's enterprise, status and oldest picture.
	 * Yes opens the deficiency and closes this view.
	 */
	private AlertDialog createDeficiencyDetailsDialog(final Integer deficiencyID, final Integer deficiencyListID)
	{
		SQLiteDatabase db = ((DesktopApp)getApplication()).getReadableDatabase();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.deficiency_details_dialog_layout, (ViewGroup) findViewById(R.id.def_dialog_layout));

		//Get the view things
		ImageView image = (ImageView) layout.findViewById(R.id.def_dialog_image);
		TextView enterprise = (TextView) layout.findViewById(R.id.def_dialog_enterprise);
		TextView entrepreneur = (TextView) layout.findViewById(R.id.def_dialog_entrepreneur);
		TextView status = (TextView) layout.findViewById(R.id.def_dialog_status);

		//Get the deficiency object
		Deficiency def = (Deficiency) new Deficiency(db).get(deficiencyID);

		//Get the deficiency entreprise
		DeficiencyEnterprise defEnt = (DeficiencyEnterprise) new DeficiencyEnterprise(db).get(def.getDeficiencyEnterpriseID());

		enterprise.setText(defEnt.getEnterprise());
		entrepreneur.setText(defEnt.getEntrepreneur());
		status.setText(getResources().getString(R.string.def_dialog_status)+" "+getResources().getString(TB_Deficiency.getStatusValueByID(def.getStatus())));

		//Get the image corresponding the deficiency, get the oldest
		Integer filesID = TB_DeficiencyFile.getOldestPictureFileID(db, deficiencyID);

		if(filesID != null)
		{
			// Check if picture exists
			PictureStorageManager psm = PictureStorageManager.getInstance(this);
			Drawable blankPicture = getResources().getDrawable(R.drawable.thumbnail_large_blank);

			Uri tempUri = psm.getPictureUri(String.valueOf(deficiencyListID), filesID, 6);
			File file = new File(tempUri.getPath());

			//If the image does not exists on disk
			if(!file.exists())
			{
				// A missing file shows a blank placeholder while the picture is downloaded into
				// the view.
				HelperFunc.setBackground(image, blankPicture);

				//Load the picture from server for the deficiency thumbnail image
				psm.downloadAndSetPicture(String.valueOf(deficiencyListID), filesID, 6, getApplicationContext(), new Handler(), image, null);
			}
			else
			{
				try
				{
					//Define a desired thumbnail with and height
					int desiredWidth = 120;

					//Decode the picture
					Bitmap bm = BitmapFactory.decodeFile(tempUri.getPath());

					// Get current dimensions
					int width = desiredWidth;
					float height = bm.getHeight();

					//Scale the height by 0.75
					height = height * 0.75f;

					//Round the value to int
					int intHeight = (int) height;

					Bitmap scaled = Bitmap.createScaledBitmap(bm, desiredWidth, intHeight, true);

					image.setImageBitmap(scaled);

					//If the create scaled bitmap is a realcopy, release the ram of old values
					if(scaled != bm)
						bm.recycle();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Log.e(TAG, "Failed to scale bitmap");
				}
			}
		}

		builder.setTitle(getResources().getString(R.string.text_show_deficiency))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.text_yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Show the deficiency
				Intent intent = new Intent(TileViewActivity.this, Deficiency_Activity.class);
				intent.putExtra("deficiencyID", deficiencyID);
				intent.putExtra("deficiencyListID", TileViewActivity.this.deficiencyListID);
				intent.putExtra("app_title", getString(R.string.title_registration));
				startActivity(intent);

				//Close blueprint
				finish();
			}
		})
		.setNegativeButton(getResources().getString(R.string.text_no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});


		builder.setView(layout);

		return builder.create();
	}
}
