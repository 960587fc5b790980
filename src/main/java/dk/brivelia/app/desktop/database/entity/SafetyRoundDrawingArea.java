/*
 * Mirrors one row of the drawing-area table the same way SafetyRoundDrawing mirrors a drawing.
 * fetch fills the ID, project ID, name and the default and deleted flags from a positioned cursor,
 * and newEmptyDrawingArea gives an unbound placeholder.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.TB_SafetyRoundDrawingArea;

public class SafetyRoundDrawingArea extends Entity {
	private Integer ID;
	private Integer srProjectID;
	private String name;
	private Boolean dafault;
	private Boolean deleted;

	public Integer getID() {return ID;}
	public Integer getSrProjectID() {return srProjectID;}
	public String getName() {return name;}
	public Boolean getDafault() {return dafault;}
	public Boolean getDeleted() {return deleted;}

	public SafetyRoundDrawingArea(SQLiteDatabase sqLiteDatabase) {
		super(sqLiteDatabase, new TB_SafetyRoundDrawingArea());
	}

	@Override
	public Entity fetch(Cursor cursor) {
		ID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundDrawingArea.COL_SERVER_ID));
		srProjectID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundDrawingArea.COL_SAFETYROUND_PROJECT_ID));
		name = cursor.getString(cursor.getColumnIndex(TB_SafetyRoundDrawingArea.COL_NAME));
		// Both flags become true only when the stored integer is exactly 1.
		dafault = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundDrawingArea.COL_IS_DEFAULT)) == 1;
		deleted = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundDrawingArea.COL_DELETED)) == 1;

		return this;
	}

	public static SafetyRoundDrawingArea newEmptyDrawingArea() {
		// No database is bound here. Only ID (-1) and name (empty) are set, so getDafault and
		// getDeleted return null on this placeholder.
		SafetyRoundDrawingArea safetyRoundDrawingArea = new SafetyRoundDrawingArea(null);
		safetyRoundDrawingArea.ID = -1;
		safetyRoundDrawingArea.name = "";
		
		return safetyRoundDrawingArea;
	}
}
