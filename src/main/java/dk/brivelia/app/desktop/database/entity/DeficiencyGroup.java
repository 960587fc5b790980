/*
 * Models one group within a deficiency list, carrying a parent group ID, a level, a role value, a
 * sort number and a deleted flag, all loaded from one cursor row by fetch and exposed through
 * getters.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.TB_DeficiencyGroup;

public class DeficiencyGroup extends Entity {

    private int ID;
    private int deficiencyListID;
    private int parentGroupID;
    private String name;
    private String companyName;
    private int level;
    private int userRole;
    private boolean deleted;
    private int sortNumber;

    public int getID() {
        return ID;
    }

    public int getDeficiencyListID() {
        return deficiencyListID;
    }

    public int getParentGroupID() {
        return parentGroupID;
    }

    public String getName() {
        return name;
    }

    public String getCompanyName() {
        return companyName;
    }

    public int getLevel() {
        return level;
    }

    public int getUserRole() {
        return userRole;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public int getSortNumber() {
        return sortNumber;
    }

    public DeficiencyGroup(SQLiteDatabase db) {
        super(db, new TB_DeficiencyGroup());
    }

    @Override
    public Entity fetch(Cursor cursor) {

        ID = cursor.getInt(cursor.getColumnIndex("ID"));
        deficiencyListID = cursor.getInt(cursor.getColumnIndex("DeficiencyList_ID"));
        // ParentGroup_ID, Name and CompanyName are read only when not NULL; otherwise the field
        // keeps its current value, which is 0 or null on a fresh object but the previous row's
        // value if this instance is fetched again.
        if (!cursor.isNull(cursor.getColumnIndex("ParentGroup_ID"))) {
            parentGroupID = cursor.getInt(cursor.getColumnIndex("ParentGroup_ID"));
        }
        if (!cursor.isNull(cursor.getColumnIndex("Name"))) {
            name = cursor.getString(cursor.getColumnIndex("Name"));
        }
        if (!cursor.isNull(cursor.getColumnIndex("CompanyName"))) {
            companyName = cursor.getString(cursor.getColumnIndex("CompanyName"));
        }

        // These columns are read without a NULL check.
        level = cursor.getInt(cursor.getColumnIndex("Level"));
        userRole = cursor.getInt(cursor.getColumnIndex("UserRole"));
        // True only for a stored value of exactly 1.
        deleted = cursor.getInt(cursor.getColumnIndex("Deleted")) == 1;
        sortNumber = cursor.getInt(cursor.getColumnIndex("SortNumber"));
        return this;
    }
}
