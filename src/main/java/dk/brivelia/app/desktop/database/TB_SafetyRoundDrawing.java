/*
 * Stores the drawings of safety-round areas in a local SQLite table and renders a measure's
 * location onto its drawing. getDrawings resolves a project's areas first and then loads the
 * non-deleted drawings in those areas. exportLocationPicture reads the measure's markers through
 * TB_SafetyRoundMarker and takes the drawing of the first marker. It then draws the markers over
 * the stored picture in a GenericImageView and saves the result as a JPEG in a temporary folder.
 */
package dk.brivelia.app.desktop.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.widget.LinearLayout;

import dk.brivelia.app.desktop.database.entity.SafetyRoundDrawing;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMarker;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasure;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.LocationMarkersCollection;
import dk.brivelia.general.view.GenericImageView;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class TB_SafetyRoundDrawing extends SQL
{

	private static final String CLASSNAME = "TB_SafetyRoundDrawing";
	
	
	public static String TABLENAME = "SafetyRoundDrawing";
	
	public static String COL_ID = "_id";
	public static String COL_SERVER_ID = "ID";
	public static String COL_SAFETYROUND_DRAWING_AREA_ID = "SafetyRoundDrawingArea_ID";
	public static String COL_FILES_ID = "Files_ID";
	public static String COL_NAME = "Name";
	public static String COL_WIDTH = "Width";
	public static String COL_HEIGHT = "Height";
	public static String COL_IS_IMAGE = "IsImage";
	public static String COL_ZOOM_LEVEL_COUNT = "ZoomLevelCount";
	public static String COL_DELETED = "Deleted";
	public static String COL_TIMESTAMP = "TimeStamp";


	public TB_SafetyRoundDrawing()
	{
		// Each createColumn call mirrors one column of the CREATE TABLE in doCreate; keep the two
		// lists in step.
		super( TABLENAME, COL_SERVER_ID );
		
		createColumn( COL_ID, 1, null, false, false );
		createColumn( COL_SERVER_ID, 1, null, true, true );
		createColumn( COL_SAFETYROUND_DRAWING_AREA_ID, 1, null, false, true );
		createColumn( COL_FILES_ID, 1, null, false, true );
		createColumn( COL_NAME, 3, null, false, true );
		createColumn( COL_WIDTH, 1, null, false, true );
		createColumn( COL_HEIGHT, 1, null, false, true );
		createColumn( COL_IS_IMAGE, 5, null, false, true );
		createColumn( COL_ZOOM_LEVEL_COUNT, 1, null, false, true );
		createColumn( COL_DELETED, 5, null, false, true );
		createColumn( COL_TIMESTAMP, 3, null, false, true );
	
	}
	
	
	@Override
	public void doCreate( SQLiteDatabase db )
	{
		Log.i( CLASSNAME, "doCreate" );
		
		super.doCreate( db );
		
		db.execSQL(
			"CREATE TABLE " + TABLENAME + "("
			+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COL_SERVER_ID + " INTEGER,"
			+ COL_SAFETYROUND_DRAWING_AREA_ID + " INTEGER,"
			+ COL_FILES_ID + " INTEGER,"
			+ COL_NAME + " VARCHAR(255),"
			+ COL_WIDTH + " INTEGER,"
			+ COL_HEIGHT + " INTEGER,"
			+ COL_IS_IMAGE + " BOOLEAN,"
			+ COL_ZOOM_LEVEL_COUNT + " INTEGER,"
			+ COL_DELETED + " BOOLEAN,"
			+ COL_TIMESTAMP + " TEXT"
			+ ");"
		);
		
	}
	
	
	@Override
	public void doUpgrade( SQLiteDatabase db, SQLProgrammability programmability, int oldVersion, int newVersion, String tableName )
	{
		Log.i( CLASSNAME, "doUpgrade" );
		
		super.doUpgrade( db, programmability, oldVersion, newVersion, tableName );
	}

	
	/**
	 * Reads the areas of the project, turns their rows into a list of server IDs with
	 * getServerIDsString, and then selects the non-deleted drawings in those areas, ordered by
	 * name. Only drawings are filtered on Deleted here; the area query keeps deleted areas.
	 */
	public static List<SafetyRoundDrawing> getDrawings( SQLiteDatabase db, Integer projectId )
	{

		List<SafetyRoundDrawing> data = new LinkedList<SafetyRoundDrawing>();
		Cursor cursorAreas;
		Cursor cursor;
		
		cursorAreas = db.query( TB_SafetyRoundDrawingArea.TABLENAME, null,
			TB_SafetyRoundDrawingArea.COL_SAFETYROUND_PROJECT_ID + " = " + projectId,
			null, null, null, null );
		cursor = db.query( TABLENAME, null,
			COL_SAFETYROUND_DRAWING_AREA_ID + " IN ( " + getServerIDsString( cursorAreas ) + " )  " +
				"AND " + COL_DELETED + " = 0",
			null, null, null, COL_NAME );
		
		while( cursor.moveToNext() )
		{
		
			data.add( (SafetyRoundDrawing) new SafetyRoundDrawing( db ).fetch( cursor ) );
			
		}
		
		// The area cursor is closed only after both queries have run.
		cursor.close();
		cursorAreas.close();

		return data;
		
	}


	/**
	 * Returns the file name and full path of the saved location picture. It returns a pair of
	 * empty strings when the measure has no markers, the stored picture file is missing, saving
	 * fails or an exception is thrown, so callers tell failure apart by the empty strings.
	 */
	public static Pair<String, String> exportLocationPicture( Context context, SQLiteDatabase db, int projectID, SafetyRoundMeasure measure )
	{
		try {
			SparseArray<List<SafetyRoundMarker>> measureMarkers;
			// Markers come back grouped by measure ID, so this measure's list is looked up by its
			// int ID.
			measureMarkers = TB_SafetyRoundMarker.getMeasureMarkers( db, String.valueOf( measure.getID() ) );
			LocationMarkersCollection collection = TB_SafetyRoundMarker.getMarkersCollection( projectID, measureMarkers.get( measure.getID().intValue() ) );

			if ( measureMarkers.size() > 0 )
			{

				GenericImageView view = new GenericImageView( context );
				view.initialize( collection, 8 );

				// Only the first marker decides which drawing serves as the background.
				Integer drawingID = measureMarkers.get( measure.getID().intValue() ).get(0).getDrawingID();
				SafetyRoundDrawing drawing = (SafetyRoundDrawing) new SafetyRoundDrawing( db ).get( drawingID );

				String path = PictureStorageManager.getInstance( context )
						.getPictureUri( String.valueOf( projectID ), drawing.getFilesID(), 24 )
						.getPath();

				// The view is fixed at 320 pixels wide, and its height keeps the drawing's aspect
				// ratio: a 1600 x 1200 drawing gives 1200 * 320 / 1600 = 240. Multiplying before
				// dividing keeps integer precision, and a stored width of 0 throws
				// ArithmeticException, which ends in the empty pair.
				int viewWidth = 320;

				int imageWidth = drawing.getWidth();
				int imageHeight = drawing.getHeight() * viewWidth / imageWidth;

				view.setOriginalLocationPictureWidth( imageWidth );
				view.setLayoutParams( new LinearLayout.LayoutParams( viewWidth, imageHeight ) );

				File file = new File( path );
				// The name comes from the measure's getDn value, so exporting the same measure
				// again writes to the same path.
				String fileName = String.format( "%s.%s.%s", measure.getDn(), "location", "jpg" );
				String filePath = Storage.getRootFolder( context ).getPath()
						+ "/Android/data/dk.brivelia.app.desktop/tmp/" + fileName;

				if ( file.exists() )
				{
					Drawable drawable = Drawable.createFromPath( path );

					HelperFunc.setBackground( view, drawable );

					// Uses the same ratio as the layout, 320 / 1600 = 0.2 in the example above,
					// and passes it with the target path to saveStatusPicture.
					float scale = (float) viewWidth / imageWidth;
					boolean saved = view.saveStatusPicture( filePath, scale );

					if ( saved ) return new Pair<>( fileName, filePath );
					else
					{
						Log.e( CLASSNAME, "Failed to save location picture" );
					}
				}
			}
		}
		catch ( NullPointerException ex )
		{
			// Null lookups, such as a missing drawing or picture URI, land here; both catch
			// branches fall through to the empty pair.
			Log.e( CLASSNAME, "Failed to attach location picture" );

			ex.printStackTrace();
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}

		return new Pair<>("", "");
	}

}
