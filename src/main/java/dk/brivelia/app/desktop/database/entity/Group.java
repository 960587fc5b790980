/*
 * Holds one user group of a project: its id, project id, name and a webmaster flag. The
 * constructor ties it to TB_Group through Entity, and fetch fills the fields from a row, with
 * getters only afterwards.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.TB_Group;

public class Group extends Entity {

    private Integer ID;
    private Integer projectID;
    private String name;
    private Boolean webMaster;

    public Integer getID() { return ID; }
    public Integer getProjectID() { return projectID; }
    public String getName() { return name; }
    public Boolean getWebMaster() { return webMaster; }

    public Group (SQLiteDatabase db) {
        super(db, new TB_Group());
    }

    @Override
    public Entity fetch (Cursor c) {

        ID = c.getInt(c.getColumnIndex("ID"));
        projectID = c.getInt(c.getColumnIndex("Project_ID"));
        // The name comes from the Groupname column.
        name = c.getString(c.getColumnIndex("Groupname"));
        // Only a stored 1 marks the group as webmaster; any other value gives false.
        webMaster = c.getInt(c.getColumnIndex("Webmaster")) == 1;

        return this;
    }
}
