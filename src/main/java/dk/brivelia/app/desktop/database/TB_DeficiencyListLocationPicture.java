/*
 * Stores the location pictures (blueprints) of a deficiency list in a local table, and keeps the
 * picture files on disk in step with its rows. The static lookups fetch rows by location
 * container, by deficiency list or by files ID. exportLocationPicture ties several tables
 * together. It finds the deficiency's location container and that container's deficiencies, and
 * builds their active markers. Then it draws the markers over the picture, or over its section,
 * and saves the result as a JPEG in a tmp folder. It returns the file name and full path, or two
 * empty strings when nothing is saved.
 */
package dk.brivelia.app.desktop.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;
import android.widget.LinearLayout;

import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilter;
import dk.brivelia.app.desktop.database.entity.DeficiencyListLocationPicture;
import dk.brivelia.app.desktop.database.entity.DeficiencyListLocationSection;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.LocationMarkersCollection;
import dk.brivelia.general.view.GenericImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * Table of the location pictures (blueprints) of a deficiency list
 * 
 */
public class TB_DeficiencyListLocationPicture extends SQL {
	private static final String TAG = "DeficiencyListLocationPicture";

	
	public static final String TABLENAME                = "DeficiencyListLocationPicture";
	public static final String COL_ID                   = "_id";
	public static final String COL_SERVER_ID            = "ID";	
	public static final String COL_DEFICIENCY_LIST_ID   = "DeficiencyList_ID";
	public static final String COL_FILES_ID             = "Files_ID";
	public static final String COL_NAME                 = "Name";
	public static final String COL_WIDTH                = "Width";
	public static final String COL_HEIGHT               = "Height";
	public static final String COL_SIZE                 = "Size";
	public static final String COL_THUMBNAIL_SIZE       = "ThumbnailSize";
	public static final String COL_RECEIVED             = "Received";
	public static final String COL_ZOOM_LEVEL_COUNT     = "ZoomLevelCount";
	
	/**
	 * The server ID column is passed to the base class as the key column. It is also the only
	 * column registered with true as the fourth createColumn argument.
	 */
	public TB_DeficiencyListLocationPicture() {
		super(TABLENAME, COL_SERVER_ID);
		
		createColumn(COL_ID,                  1, null, false, false);
		createColumn(COL_SERVER_ID,           1, null, true,  true);		
		createColumn(COL_DEFICIENCY_LIST_ID,  1, null, false, true);
		createColumn(COL_FILES_ID,            1, null, false, true);
		createColumn(COL_NAME,                3, null, false, true);		
		createColumn(COL_WIDTH,               1, null, false, true);	
		createColumn(COL_HEIGHT,              1, null, false, true);		
		createColumn(COL_RECEIVED,            5, null, false, false);
		createColumn(COL_SIZE,                1, null, false, false);		
		createColumn(COL_THUMBNAIL_SIZE,      1, null, false, false);		
		createColumn(COL_ZOOM_LEVEL_COUNT,    1, null, false, false);
	}

	
	@Override
	public void doCreate ( SQLiteDatabase db ) {
		Log.i(TAG, "doCreate");
		
		super.doCreate( db );
		
		// Keep this column list in step with the createColumn calls in the constructor. The SQL
		// types here follow the type codes used there: 1 and 5 become INTEGER, 3 becomes TEXT.
		String createTable = "CREATE TABLE " + TABLENAME + "("
		+ 	COL_ID                               + " INTEGER PRIMARY KEY AUTOINCREMENT," 	
		+ 	COL_SERVER_ID                        + " INTEGER," 		
		+ 	COL_DEFICIENCY_LIST_ID               + " INTEGER," 
		+ 	COL_FILES_ID                         + " INTEGER," 	
		+ 	COL_NAME                             + " TEXT," 	
		+ 	COL_WIDTH                            + " INTEGER," 
		+ 	COL_HEIGHT                           + " INTEGER," 
		+ 	COL_RECEIVED                         + " INTEGER," 
		+ 	COL_SIZE                             + " INTEGER," 	
		+ 	COL_THUMBNAIL_SIZE                   + " INTEGER," 	
		+ 	COL_ZOOM_LEVEL_COUNT                 + " INTEGER" 					
						
		+ ");";					
		db.execSQL(createTable);
	}


	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability progs, int oldVersionNumber, int newVersionNumber, String tableName) {
		Log.i(TAG, "doUpgrade");
		
		super.doUpgrade(db, progs, oldVersionNumber, newVersionNumber, tableName);
	}
	
	
	/**
	 * The picture files are deleted before super.doDelete removes the row. The order matters: once
	 * the row is gone, the deficiency list ID and files ID needed to find the files can no longer
	 * be read. If no row has the current server ID, no files are touched, but the base delete
	 * still runs.
	 */
	@Override
	public boolean doDelete(SQLiteDatabase db, Context context) {
		// delete picture from disk
		
		Cursor cursor = db.query(TABLENAME, 
				new String[] {COL_DEFICIENCY_LIST_ID, COL_FILES_ID}, 
				COL_SERVER_ID + " = " + this.getValue(COL_SERVER_ID), null, null, null, null);
		cursor.moveToFirst();
		
		if(cursor.getCount() > 0) {			
			int deficiencyListID = cursor.getInt(cursor.getColumnIndex(COL_DEFICIENCY_LIST_ID));
			int filesID          = cursor.getInt(cursor.getColumnIndex(COL_FILES_ID));
			
			// The deficiency list ID is passed as a string, together with the files ID, so the
			// storage manager can remove the picture and its thumbnails.
			PictureStorageManager.getInstance(context).deleteDeficiencyListPictureAndThumbnails(
					String.valueOf(deficiencyListID), filesID);
		}
		cursor.close();
		
		
		return super.doDelete( db, context );
	}
	

	
	   	
	/**
	 * Returns the location picture belonging to a location container
	 * @param db
	 * @param locationContainerID
	 * @return A cursor over the matching location picture
	 */
	public static Cursor getLocationPicture(SQLiteDatabase db, int locationContainerID) {
		// Takes two steps. It reads the container row by its server ID to get its picture ID, then
		// queries this table by that ID. The container must exist, because the code reads from its
		// first row without checking. The caller must close the returned cursor.
		Cursor cursor;
		Cursor container;
		
		
		container  = db.query("DeficiencyListLocationContainer", null, COL_SERVER_ID+"="+locationContainerID, null, null, null, null);
		container.moveToFirst();		
		int locationPictureID = container.getInt(container.getColumnIndex(
				"DeficiencyListLocationPicture_ID"));
		container.close();
		
		cursor = db.query(TABLENAME, null, COL_SERVER_ID+"="+locationPictureID, null, null, null, null);
		return cursor;
	}

	
	/**
	 * Returns a cursor over the server ID, files ID, size and thumbnail size of every picture of
	 * the list. The list ID is a bound argument. The caller must close the cursor.
	 */
	public static Cursor getAllBlueprintFiles(SQLiteDatabase database, int deficiencyListID)
	{
		String[] projection = null;
		
		projection = new String[] {
				TB_DeficiencyListLocationPicture.COL_SERVER_ID,
				TB_DeficiencyListLocationPicture.COL_FILES_ID,
				TB_DeficiencyListLocationPicture.COL_SIZE,
				TB_DeficiencyListLocationPicture.COL_THUMBNAIL_SIZE
		};
		
		return database.query(TABLENAME, 
				projection, 
				COL_DEFICIENCY_LIST_ID + " = ?",
				new String[]{String.valueOf(deficiencyListID)},
				null, null, null);
	}


	/**
	 * Returns the first row with this files ID as an entity, or null if there is none. The break
	 * stops after one row even if several rows share the files ID.
	 */
	public static DeficiencyListLocationPicture getLocationPictureByFilesID(SQLiteDatabase database, int filesID) {
		DeficiencyListLocationPicture item = null;
		
		Cursor picturesCursor = database.query(TABLENAME, null, COL_FILES_ID + " = " + filesID, null, null, null, null);
		while(picturesCursor.moveToNext() == true) {
			item = (DeficiencyListLocationPicture) new DeficiencyListLocationPicture(database).fetch(picturesCursor);
			break;
		}
		picturesCursor.close();
		
		return item;
	}

	
	
	/**
	 * 
	 * @param context
	 * @param database
	 * @param deficiencyListID
	 * @param deficiency
	 * @param sendPicturesMode
	 * 
	 * @return A pair of the filename of the location picture of the deficiency (by the parameters passed) and the full path of the file saved to disk
	 * Returns a pair of empty strings if no picture was saved
	 */
	public static Pair<String, String> exportLocationPicture(Context context, 
			SQLiteDatabase database, 
			int deficiencyListID,
			Deficiency deficiency, 
			final Integer sendPicturesMode) {
		
		// Both values stay null until a picture is about to be saved. Every path that saves
		// nothing ends in the empty pair at the bottom.
		String filename				= null;
		String filepathAndFilename	= null;
		
		// The first value decides whether pictures are attached at all. The second only matters in
		// mode 2. For example, mode 2 with the second value false skips the export and returns
		// ("", ""). Mode 1 proceeds whatever the second value is, and a null mode never exports.
		Pair<Boolean, Boolean> locationFieldEnabled = TB_Deficiency.isLocationFieldEnabled(database, deficiencyListID);
		boolean picturesAttach = locationFieldEnabled.first;
		boolean exportableStatusesEnabled = locationFieldEnabled.second;
		
		// mode 2 only sends pictures when exportable statuses are enabled
		if(picturesAttach && sendPicturesMode != null && (sendPicturesMode != 2 || exportableStatusesEnabled)) {
			try {
				int locationContainer		= TB_Deficiency.getLocationContainerID(database, deficiency.getID(), deficiencyListID);
				ArrayList<Integer> deficiencyIDCollection = TB_Deficiency.getLocationContainerDeficiencies(database, locationContainer);
				
				ArrayList<DeficiencyListFilter> filterCollection = new ArrayList<DeficiencyListFilter>();
				filterCollection.add(DeficiencyListFilter.newPredefinedFilter(8, "active"));

				LocationMarkersCollection markerCollection = 
					LocationMarkersCollection.getCurrentMarkerCollection(context, 
							deficiencyIDCollection, database, deficiencyListID, deficiency.getID(), filterCollection, true);

				// A picture is drawn only when at least one marker is active. Otherwise the method
				// falls through to the empty pair.
				if(markerCollection.getActiveMarkerCollection().size() > 0) {
					GenericImageView locationPictureImageView = new GenericImageView(context);
					
					locationPictureImageView.initialize(markerCollection, 8);
					
					Pair<String, Pair<DeficiencyListLocationPicture, DeficiencyListLocationSection>> locationPicturePath = 
						TB_DeficiencyListLocationContainer.getLocationPath(database, context, deficiencyListID, locationContainer);
		
					String path = locationPicturePath.first;
					
					DeficiencyListLocationPicture locationPicture = locationPicturePath.second.first;
					DeficiencyListLocationSection locationSection = locationPicturePath.second.second;
					
					// The section's size is used when a section exists, otherwise the whole
					// picture's size.
					int originalWidth  = locationSection != null ? locationSection.getWidth()  : locationPicture.getWidth();
					int originalHeight = locationSection != null ? locationSection.getHeight() : locationPicture.getHeight();
					
					// The width is capped at 320 and keeps the aspect ratio. Without a section the
					// width is always 320. A section narrower than 320 keeps its own width. For a
					// 1600x1200 picture the size is 320x240 (1200*320/1600). For a 200x150 section
					// it is 200x150.
					int width = 320;
					if(locationSection != null && locationSection.getWidth() < 320) {
						width = locationSection.getWidth();
					}
		
					// Multiplying before dividing keeps integer precision. For example,
					// 333*320/1000 gives 106. A zero original width throws ArithmeticException,
					// which the generic catch swallows, so the empty pair is returned.
					int height = originalHeight * width / originalWidth;
					
					locationPictureImageView.setOriginalLocationPictureWidth(originalWidth);
					locationPictureImageView.setSectionData(locationSection);
		
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
					
					locationPictureImageView.setLayoutParams(params);
					
					File sourceFile = new File(path);
					
					// A display ID of 42 gives "42.location.jpg". The file goes into a tmp folder
					// under the storage root, and an earlier file with the same name is written
					// over.
					filename = String.format("%d.%s.%s", deficiency.getDisplayID(), "location", "jpg");
					
					String tmpFolder = Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/tmp/";
					
					filepathAndFilename = tmpFolder + filename;
					
					// If the source picture is missing from disk, nothing is saved. The scale
					// passed to saveStatusPicture is the displayed width over the original width,
					// for example 320/1600 = 0.2.
					if(sourceFile.exists()) {
						Drawable locationPictureDrawable = Drawable.createFromPath(path);
						HelperFunc.setBackground(locationPictureImageView, locationPictureDrawable);
		
						if(locationPictureImageView.saveStatusPicture(filepathAndFilename, ((float) width) / originalWidth )) {
							return new Pair<String, String>(filename, filepathAndFilename);
						}
						
						Log.e(TAG, "Failed to save location picture");
					}
				}
			} catch(NullPointerException e0) {
				Log.e(TAG, "Failed to attach location picture");
				e0.printStackTrace();
			} catch(Exception e1) {
				e1.printStackTrace();
			}
		}
		
		return new Pair<String, String>("", "");
	}
}
