/*
 * Holds one enterprise entry of a deficiency list, filled from a cursor row by fetch and exposed
 * through getters only; toString returns the enterprise text, so string conversion of the object
 * shows that value.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.TB_DeficiencyEnterprise;

public class DeficiencyEnterprise extends Entity {

    private int ID;
    private int deficiencyListID;
    private String entrepreneur;
    private String enterprise;
    private int userRole;
    private int sortNumber;

    public int getID() {
        return ID;
    }

    public int getDeficiencyListID() {
        return deficiencyListID;
    }

    public String getEntrepreneur() {
        return entrepreneur;
    }

    public String getEnterprise() {
        return enterprise;
    }

    public int getUserRole() {
        return userRole;
    }

    public int getSortNumber() {
        return sortNumber;
    }

    public DeficiencyEnterprise(SQLiteDatabase db) {
        // The table descriptor is created fresh for each instance and handed to Entity with the
        // database.
        super(db, new TB_DeficiencyEnterprise());
    }

    @Override
    public Entity fetch(Cursor cursor) {
        // Reads the cursor's current row by column name and returns this object, so calling fetch
        // again on another row overwrites every field of the same instance.
        ID = cursor.getInt(cursor.getColumnIndex("ID"));
        deficiencyListID = cursor.getInt(cursor.getColumnIndex("DeficiencyList_ID"));
        entrepreneur = cursor.getString(cursor.getColumnIndex("Entrepreneur"));
        enterprise = cursor.getString(cursor.getColumnIndex("Enterprise"));
        userRole = cursor.getInt(cursor.getColumnIndex("UserRole"));
        sortNumber = cursor.getInt(cursor.getColumnIndex("SortNumber"));
        return this;
    }

    @Override
    public String toString() {
        // Null when the Enterprise column held NULL.
        return enterprise;
    }
}
