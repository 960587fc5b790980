/*
 * Declares the local SQLite table of scribble snapshots, each tied to a picture by
 * ScribblePicture_ID and identified on the server by ID. removeData deletes one snapshot or all of
 * them. getSnapshots builds a SELECT from an optional picture filter and an optional limit, then
 * maps each row to a ScribbleSnapshot.
 */
package dk.brivelia.app.desktop.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.entity.ScribbleSnapshot;

import java.util.LinkedList;

public class TB_ScribbleSnapshot extends SQL {
	private static final String TAG = "TB_ScribbleSnapshot";
	public static final String COL_ID = "_id";
	public static final String TABLENAME = "ScribbleSnapshot";
	public static final String COL_SCRIBBLE_PICTURE_ID = "ScribblePicture_ID";
	public static final String COL_CREATION_DATE = "CreationDate";
	public static final String COL_SERVER_ID = "ID";
	
	public TB_ScribbleSnapshot(){
		super(TABLENAME, COL_SERVER_ID);

		// column type codes: 1 = integer, 4 = datetime
		createColumn(COL_ID, 1, null, false, false);
		createColumn(COL_SERVER_ID, 1, null, true, true);
		createColumn(COL_SCRIBBLE_PICTURE_ID, 1, null, false, true);
		createColumn(COL_CREATION_DATE, 4, null, false, true);
	}

	
	@Override
	public void doCreate(SQLiteDatabase db) {
		Log.i(TAG, "doCreate");
		// The base-class create runs first; the CREATE statement declares the same four columns
		// the constructor registers.
		super.doCreate(db);
		String sqlCreate = 
			"CREATE TABLE " + TABLENAME + "(" +
			COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
			COL_SERVER_ID + " INTEGER," +
			COL_SCRIBBLE_PICTURE_ID + " INTEGER," +
			COL_CREATION_DATE + " DATETIME" +
			");";
		db.execSQL(sqlCreate);
	}
	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability dbSupport, int oldVersion, int newVersion, String tableName) {
		Log.i(TAG, "doUpgrade");
		super.doUpgrade(db, dbSupport, oldVersion, newVersion, tableName);
	}
	
	/**
	 * A null argument deletes every snapshot. Otherwise the value is matched against the
	 * snapshot's server ID.
	 */
	public static void removeData(SQLiteDatabase db, Integer snapshotID){
		String sqlDelete = "DELETE FROM " + TB_ScribbleSnapshot.TABLENAME;
		if (snapshotID != null){
			sqlDelete += " WHERE " + TB_ScribbleSnapshot.COL_SERVER_ID + " = " + snapshotID;
		}
		db.execSQL(sqlDelete);
	}
	
	public static LinkedList<ScribbleSnapshot> getSnapshots(SQLiteDatabase db, Integer intScribblePictureID, Integer intSnapshotsLimit){
		LinkedList<ScribbleSnapshot> listSnapshots = new LinkedList<ScribbleSnapshot>();
		String sqlStatement = "SELECT * FROM " + TABLENAME;
		if (intScribblePictureID != null){
			sqlStatement += " WHERE " + COL_SCRIBBLE_PICTURE_ID + " = " + intScribblePictureID;
		}
		// Sorting by server ID happens before LIMIT is applied, so a limit of 3 over IDs 5, 2, 9
		// and 7 returns 2, 5 and 7. A null limit returns every row, and a null picture ID drops
		// the filter.
		sqlStatement += " ORDER BY " + COL_SERVER_ID + " ASC";
		if (intSnapshotsLimit != null){
			sqlStatement+= " LIMIT " + intSnapshotsLimit;
		} 
		Cursor cursor = db.rawQuery(sqlStatement, null);
		// Each row becomes one ScribbleSnapshot in query order, and the cursor is closed before
		// the list is returned.
		while (cursor.moveToNext()){
			listSnapshots.add(
				new ScribbleSnapshot(cursor)
			);
		}
		cursor.close();
		return listSnapshots;
	}

}
