/*
 * Holds one deficiency-list folder row read from SQLite: its name, an optional parent folder and
 * file link, a category, and a set of stored counters for deficiencies and unread posts. The
 * constructor gives the base Entity the database and a TB_DeficiencyList table descriptor.
 * Entity.get(id) then queries the row and calls fetch to fill every field. The counters have
 * getters only, so they change only through fetch. Identity, name, parent, files link and category
 * can also be set directly.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.TB_DeficiencyList;

public class DeficiencyListFolder extends Entity {

    private int ID;
    private String name;
    /**
     * Null means no parent is recorded; fetch assigns it only when the column is not SQL NULL.
     */
    private Integer parentFolderID;
    private Integer filesID;
    private int category;
    private int numberOfDeficiencies;
    private int numberOfVisibleDeficiencies;
    private int numberOfCompletedDeficiencies;
    private int numberOfAwaitingDeficiencies;
    private int numberOfDeniedDeficiencies;
    private int numberOfApprovedDeficiencies;
    private int numberOfDraftDeficiencies;
    private int numberOfOverdueDeficiencies;
    private int numberOfUnreadPosts;


    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getParentFolderID() {
        return parentFolderID;
    }

    /**
     * Renders the parent for callers that need text, with "-1" standing for no parent: parent 12
     * gives "12", null gives "-1".
     */
    public String getParentFolderIDStr() {
        return parentFolderID == null ? "-1" : parentFolderID.toString();
    }

    public void setParentFolderID(Integer parentFolderID) {
        this.parentFolderID = parentFolderID;
    }

    public Integer getFilesID() {
        return filesID;
    }

    public void setFilesID(Integer filesID) {
        this.filesID = filesID;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getNumberOfDeficiencies() {
        return numberOfDeficiencies;
    }

    public int getNumberOfVisibleDeficiencies() {
        return numberOfVisibleDeficiencies;
    }

    public int getNumberOfCompletedDeficiencies() {
        return numberOfCompletedDeficiencies;
    }

    public int getNumberOfAwaitingDeficiencies() {
        return numberOfAwaitingDeficiencies;
    }

    public int getNumberOfDeniedDeficiencies() {
        return numberOfDeniedDeficiencies;
    }

    public int getNumberOfApprovedDeficiencies() {
        return numberOfApprovedDeficiencies;
    }

    public int getNumberOfDraftDeficiencies() {
        return numberOfDraftDeficiencies;
    }

    public int getNumberOfOverdueDeficiencies() {
        return numberOfOverdueDeficiencies;
    }

    public int getNumberOfUnreadPosts() {
        return numberOfUnreadPosts;
    }

    public DeficiencyListFolder(SQLiteDatabase db) {
        super(db, new TB_DeficiencyList());
    }

    /**
     * Reads every column by name from the cursor's current row. The caller must have positioned
     * the cursor on a row that contains all these columns, since getColumnIndex yields -1 for a
     * missing name.
     */
    @Override
    public Entity fetch(Cursor c) {


        ID = c.getInt(c.getColumnIndex("ID"));
        name = c.getString(c.getColumnIndex("Name"));
        // ParentFolder_ID and Files_ID are tested for SQL NULL first because getInt has no way to
        // return null. Without the test, a folder with no parent would read as a numeric id. On
        // NULL the field is left as it was before the call.
        if (!c.isNull(c.getColumnIndex("ParentFolder_ID")))
            parentFolderID = c.getInt(c.getColumnIndex("ParentFolder_ID"));
        if (!c.isNull(c.getColumnIndex("Files_ID")))
            filesID = c.getInt(c.getColumnIndex("Files_ID"));
        category = c.getInt(c.getColumnIndex("Category"));
        numberOfDeficiencies = c.getInt(c.getColumnIndex("NumberOfDeficiencies"));
        numberOfVisibleDeficiencies = c.getInt(c.getColumnIndex("NumberOfVisibleDeficiencies"));
        numberOfCompletedDeficiencies = c.getInt(c.getColumnIndex("NumberOfCompletedDeficiencies"));
        numberOfAwaitingDeficiencies = c.getInt(c.getColumnIndex("NumberOfAwaitingDeficiencies"));
        numberOfDeniedDeficiencies = c.getInt(c.getColumnIndex("NumberOfDeniedDeficiencies"));
        numberOfApprovedDeficiencies = c.getInt(c.getColumnIndex("NumberOfApprovedDeficiencies"));
        numberOfDraftDeficiencies = c.getInt(c.getColumnIndex("NumberOfDraftDeficiencies"));
        numberOfOverdueDeficiencies = c.getInt(c.getColumnIndex("NumberOfOverdueDeficiencies"));
        // The counters are copied as stored; nothing here recomputes them from individual
        // deficiencies.
        numberOfUnreadPosts = c.getInt(c.getColumnIndex("NumberOfUnreadPosts"));



        // Returning this lets Entity.get and callers use the filled instance directly.
        return this;
    }

}
