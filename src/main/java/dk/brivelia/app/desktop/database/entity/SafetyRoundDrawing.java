/*
 * Holds one row of the safety-round drawing table as a read-only object. The constructor binds it
 * to a database and a TB_SafetyRoundDrawing table descriptor through Entity, fetch copies the
 * current cursor row into the fields, and the getters expose them. newEmptyDrawing builds an
 * unbound placeholder that has only an ID and a name set.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.TB_SafetyRoundDrawing;

public class SafetyRoundDrawing extends Entity {
	private Integer ID;
	private Integer drawingAreaID;
	private Integer filesID;
	private Integer width;
	private Integer height;
	private String name;
	private Boolean image;
	private Integer zoomLevelCount;
	private Boolean deleted;

	public Integer getID() {return ID;}
	public Integer getDrawingAreaID() {return drawingAreaID;}
	public Integer getFilesID() {return filesID;}
	public Integer getWidth() {return width;}
	public Integer getHeight() {return height;}
	public String getName() {return name;}
	public Boolean isImage() {return image;}
	public Integer getZoomLevelCount() {return zoomLevelCount;}
	public Boolean getDeleted() {return deleted;}

	
	public SafetyRoundDrawing(SQLiteDatabase sqLiteDatabase) {
		super(sqLiteDatabase, new TB_SafetyRoundDrawing());
	}

	@Override
	public Entity fetch(Cursor cursor) {
		// fetch reads only the row the cursor is currently on, so the caller must position the
		// cursor first. The server ID column, not a local row key, becomes ID.
		ID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundDrawing.COL_SERVER_ID));
		drawingAreaID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundDrawing.COL_SAFETYROUND_DRAWING_AREA_ID));
		filesID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundDrawing.COL_FILES_ID));
		width = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundDrawing.COL_WIDTH));
		height = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundDrawing.COL_HEIGHT));
		name = cursor.getString(cursor.getColumnIndex(TB_SafetyRoundDrawing.COL_NAME));
		// Flags are stored as integers, and only exactly 1 maps to true, so 0, 2 or any other
		// stored value reads as false.
		image = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundDrawing.COL_IS_IMAGE)) == 1;
		zoomLevelCount = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundDrawing.COL_ZOOM_LEVEL_COUNT));
		deleted = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundDrawing.COL_DELETED)) == 1;

		return this;
	}

	public static SafetyRoundDrawing newEmptyDrawing() {
		// Passing a null database leaves this object bound to no database. The -1 ID and the empty
		// name are its only set fields, so every other getter returns null.
		SafetyRoundDrawing safetyRoundDrawing = new SafetyRoundDrawing(null);
		safetyRoundDrawing.ID = -1;
		safetyRoundDrawing.name = "";
		
		return safetyRoundDrawing;
	}
}
