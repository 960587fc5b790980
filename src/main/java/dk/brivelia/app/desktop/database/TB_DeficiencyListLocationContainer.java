/*
 * Stores location containers, each linking a deficiency list to a location picture and,
 * optionally, a section of that picture, both by ID. Callers can list the containers of a list,
 * read a container's section ID, or resolve a container through getLocationPath. That method loads
 * the picture and section entities and picks the image file to show. It uses the section image
 * when that file exists on disk, falls back to the whole picture's image, and returns an empty
 * path when the container has neither.
 */
package dk.brivelia.app.desktop.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import dk.brivelia.app.desktop.database.entity.DeficiencyListLocationPicture;
import dk.brivelia.app.desktop.database.entity.DeficiencyListLocationSection;
import dk.brivelia.app.desktop.io.PictureStorageManager;

import java.io.File;

public class TB_DeficiencyListLocationContainer extends SQL
{
	private static final String TAG = "TB_DeficiencyListLocationContainer";

	public static final String TABLENAME = "DeficiencyListLocationContainer";
	public static final String COL_ID = "_id";
	public static final String COL_SERVER_ID = "ID";
	public static final String COL_DEFICIENCY_LIST_ID = "DeficiencyList_ID";
	public static final String COL_DEFICIENCY_LIST_LOCATION_PICTURE_ID = "DeficiencyListLocationPicture_ID";
	public static final String COL_DEFICIENCY_LIST_LOCATION_SECTION_ID = "DeficiencyListLocationSection_ID";
	public static final String COL_RECEIVED = "Received";


	/**
	 * Registers the columns, keyed on the server ID. Received is the only column registered with
	 * type code 5 and with false in the last flag.
	 */
	public TB_DeficiencyListLocationContainer()
	{
		super(TABLENAME, COL_SERVER_ID);
		createColumn( COL_ID,                                    1,  null, false, false );
		createColumn( COL_SERVER_ID,                             1,  null, true,  true  );
		createColumn( COL_DEFICIENCY_LIST_ID,                    1,  null, false, true  );
		createColumn( COL_DEFICIENCY_LIST_LOCATION_PICTURE_ID,   1,  null, false, true  );
		createColumn( COL_DEFICIENCY_LIST_LOCATION_SECTION_ID,   1,  null, false, true  );
		createColumn( COL_RECEIVED,                              5,  null, false, false );
	}

	@Override
	public void doCreate(SQLiteDatabase db)
	{
		Log.i(TAG, "doCreate");
		super.doCreate(db);
		// Unlike the folder table, the server ID here has no UNIQUE constraint, so the lookups by
		// server ID below read only the first matching row.
		String sql = "CREATE TABLE " + TABLENAME + "(" +
				COL_ID +" INTEGER PRIMARY KEY AUTOINCREMENT," +
				COL_SERVER_ID +" INTEGER," +
				COL_DEFICIENCY_LIST_ID +" INTEGER," +
				COL_DEFICIENCY_LIST_LOCATION_PICTURE_ID +" INTEGER," +
				COL_DEFICIENCY_LIST_LOCATION_SECTION_ID +" INTEGER," +
				COL_RECEIVED +" INTEGER);";
		db.execSQL(sql);
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability programmability, int oldVersion, int newVersion, String tableName)
	{
		Log.i(TAG, "doUpgrade");
		super.doUpgrade( db, programmability, oldVersion, newVersion, tableName );
	}

	/**
	 * Returns an open cursor over every container of the list, and the caller must close it.
	 */
	public static Cursor getDeficiencyListLocationContainers( SQLiteDatabase db, int DeficiencyListID )
	{
		return db.query(TABLENAME,
				null,
				TB_DeficiencyListLocationContainer.COL_DEFICIENCY_LIST_ID + "=" + DeficiencyListID,
				null,
				null,
				null,
				null);
	}

	/**
	 * Returns null when no container has this server ID or when its section column is NULL, so
	 * callers must check for null before unboxing.
	 */
	public static Integer getDeficiencyListLocationContainerSectionID( SQLiteDatabase db, int containerID )
	{
		Cursor c = db.query(TABLENAME, null, COL_SERVER_ID + "=" + containerID, null, null, null, null);
		Integer sectionID = null;
		if( c.moveToFirst() )
		{
			int secIdx = c.getColumnIndex(COL_DEFICIENCY_LIST_LOCATION_SECTION_ID);
			if( !c.isNull(secIdx) )
			{
				sectionID = c.getInt(secIdx);
			}
		}
		c.close();
		return sectionID;
	}

	/**
	 * Returns a pair of the image path and a second pair holding the picture and section entities,
	 * either of which may be null. The section ID is held in detailPictureID.
	 */
	public static Pair<String, Pair<DeficiencyListLocationPicture, DeficiencyListLocationSection>> getLocationPath( SQLiteDatabase db, Context context, int deficiencyListID, int containerID )
	{
		PictureStorageManager storageManager = PictureStorageManager.getInstance( context );

		Cursor c = db.query(TABLENAME, null, COL_SERVER_ID + " = " + containerID, null, null, null, null);
		int pictureID, sectionID;
		Integer mainPictureID = null;
		Integer detailPictureID = null;
		// If no row matches, both IDs stay null and the method returns an empty path with two null
		// entities.
		if( c.moveToFirst() )
		{
			sectionID = c.getColumnIndex(COL_DEFICIENCY_LIST_LOCATION_SECTION_ID);
			pictureID = c.getColumnIndex(COL_DEFICIENCY_LIST_LOCATION_PICTURE_ID);
			if( !c.isNull(sectionID) )
			{
				detailPictureID = c.getInt(sectionID);
			}
			if( !c.isNull(pictureID) )
			{
				mainPictureID = c.getInt(pictureID);
			}
		}
		c.close();

		DeficiencyListLocationPicture deficiencyListLocationPicture = null;
		DeficiencyListLocationSection deficiencyListLocationSection = null;
		String imageUrl;
		Uri imageUri;

		if( mainPictureID != null )
		{
			deficiencyListLocationPicture = (DeficiencyListLocationPicture) new DeficiencyListLocationPicture(db).get(mainPictureID);
		}

		// The section image path is built from the picture's files ID together with the section's
		// ID and timestamp, filled into a file name template by the storage manager.
		if( detailPictureID != null )
		{
			deficiencyListLocationSection = (DeficiencyListLocationSection) new DeficiencyListLocationSection(db).get(detailPictureID);

			imageUri = (Uri) storageManager.getDeficiencyLocationSectionUris(
					String.valueOf(deficiencyListID),
					deficiencyListLocationPicture.getFilesID(),
					deficiencyListLocationSection.getID(),
					deficiencyListLocationSection.getTimestamp(), "section.large.-!ts!-.-!sid!-.jpg" ).first;
			imageUrl = imageUri.getPath();
			// If the section image has not been stored locally, the whole picture's image is used
			// instead, requested with the same argument 8 as the branch below.
			if( !new File( imageUrl ).exists() )
			{
				imageUri = storageManager.getPictureUri(String.valueOf(deficiencyListID), deficiencyListLocationPicture.getFilesID(), 8);
				imageUrl = imageUri.getPath();
			}
		}
		else if ( deficiencyListLocationPicture != null )
		{
			imageUri = storageManager.getPictureUri(String.valueOf(deficiencyListID), deficiencyListLocationPicture.getFilesID(), 8);
			imageUrl = imageUri.getPath();
		}
		else
		{
			// Neither a picture nor a section is linked, so there is no image and the path is
			// empty.
			imageUrl = "";
		}

		Pair<DeficiencyListLocationPicture, DeficiencyListLocationSection> locations = new Pair<>(deficiencyListLocationPicture, deficiencyListLocationSection);
		return new Pair<>(imageUrl, locations);
	}
}
