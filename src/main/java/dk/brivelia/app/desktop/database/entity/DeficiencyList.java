/*
 * Holds one deficiency list row: status counts, deadline settings, folder, list type and the
 * current user's type and level, all loaded by fetch. The role checks rest on two fields: userType
 * drives the owner, observer and coordinator tests, while getUserLevel drives the advisor,
 * contractor and subcontractor tests and yields 0 unless listType is 1, so those three are false
 * for any other list type. The combined checks AND one test from each group.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.TB_DeficiencyList;

public class DeficiencyList extends Entity {
    private int ID;
    private String name;
    private String dn;
    private int numberDeficiencies;
    private int numberDeficienciesOriginal;
    private int numberDeficienciesVisible;
    private int numberOfCompletedDeficiencies;
    private int numberOfAwaitingDeficiencies;
    private int numberOfDeniedDeficiencies;
    private int numberOfApprovedDeficiencies;
    private int numberOfDraftDeficiencies;
    private int userType;
    private int status;
    private int imageID;
    private int unreadPosts;
    private boolean workflow;
    private int deadlineDays;
    private String deadlineTime;
    private int highlightBeforeDeadline;
    private int highlightBeforeDeadlineNumberOfDays;
    /**
     * Boxed so they can be null on a fresh object; fetch assigns them through getInt, so after
     * fetch each holds a number.
     */
    private Integer folderID;
    private Integer listType;
    private Integer userLevel;

    private String level1Name;
    private String level2Name;
    private String level3Name;
    private boolean allowContractorsToCreate;
    public int getID(){
        return ID;
    };

    public String getName(){
        return name;
    };

    public String getDN() {
        return dn;
    }

    public int getNumberDeficiencies(){
        return numberDeficiencies;
    };

    public int getNumberDeficienciesOriginal(){
        return numberDeficienciesOriginal;
    };

    public int getNumberDeficienciesVisible(){
        return numberDeficienciesVisible;
    };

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

    public int getUserType() {
        return userType;
    };

    public int getStatus(){
        return status;
    };

    public int getImageID(){
        return imageID;
    };

    /**
     * Returns the raw int from HasUnreadPosts, the same value getUnreadPosts returns.
     */
    public int hasUnreadPosts(){
        return unreadPosts;
    };

    public boolean isWorkflow() {
        return workflow;
    }

    public int getDeadlineDays() {
        return deadlineDays;
    }

    public String getDeadlineTime() {
        return deadlineTime;
    }

    /**
     * Returns the raw DeadlineHighlightBefore integer rather than a boolean.
     */
    public int isHighlightBeforeDeadline() {
        return highlightBeforeDeadline;
    }

    public int getHighlightBeforeDeadlineNumberOfDays() {
        return highlightBeforeDeadlineNumberOfDays;
    }

    public int getUnreadPosts() {
        return unreadPosts;
    }

    public Integer getFolderID(){
        return folderID;
    }

    public String getFolderIDStr(){
        // Null maps to "-1", otherwise the decimal text, e.g. folder 42 gives "42".
        return folderID == null ? "-1" : folderID.toString();
    }

    /**
     * Changes only the value in this object; nothing is written to the database here.
     */
    public void setFolderID(Integer ID){
        folderID = ID;
    }

    public Integer getListType() {
        return listType;
    }

    public Integer getUserLevel() {
        // Example: listType 0 with userLevel 2 returns 0, so isContractorUser is false even though
        // the stored level is 2.
        if (isNewCaptureList()) return userLevel;
        else return 0;
    }

    public String getLevel1Name() {
        return level1Name;
    }

    public String getLevel2Name() {
        return level2Name;
    }

    public String getLevel3Name() {
        return level3Name;
    }

    public boolean allowContractorsToCreate() {
        return allowContractorsToCreate;
    }

    public DeficiencyList(SQLiteDatabase db) {
        super(db, new TB_DeficiencyList());
    }

    @Override
    public Entity fetch(Cursor c) {
        // Column names are fixed strings here and must match the list table's columns.
        ID = c.getInt(c.getColumnIndex("ID"));
        name = c.getString(c.getColumnIndex("Name"));
        dn = c.getString(c.getColumnIndex("DN"));
        numberDeficiencies = c.getInt(c.getColumnIndex("NumberOfDeficiencies"));
        numberDeficienciesOriginal = c.getInt(c.getColumnIndex("NumberOfDeficienciesOriginal"));
        numberDeficienciesVisible = c.getInt(c.getColumnIndex("NumberOfDeficienciesVisible"));
        numberOfCompletedDeficiencies = c.getInt(c.getColumnIndex("NumberOfCompletedDeficiencies"));
        numberOfAwaitingDeficiencies = c.getInt(c.getColumnIndex("NumberOfAwaitingDeficiencies"));
        numberOfDeniedDeficiencies = c.getInt(c.getColumnIndex("NumberOfDeniedDeficiencies"));
        numberOfApprovedDeficiencies = c.getInt(c.getColumnIndex("NumberOfApprovedDeficiencies"));
        numberOfDraftDeficiencies = c.getInt(c.getColumnIndex("NumberOfDraftDeficiencies"));
        userType = c.getInt(c.getColumnIndex("UserType"));
        status = c.getInt(c.getColumnIndex("Status"));
        imageID = c.getInt(c.getColumnIndex("Image_ID"));
        unreadPosts = c.getInt(c.getColumnIndex("HasUnreadPosts"));
        // Workflow and, below, AllowContractorsToCreateRegistrations become true only for a stored
        // value of exactly 1.
        workflow = c.getInt(c.getColumnIndex("Workflow")) == 1;
        deadlineDays = c.getInt(c.getColumnIndex("DeadlineDays"));
        deadlineTime = c.getString(c.getColumnIndex("DeadlineTime"));
        highlightBeforeDeadline = c.getInt(c.getColumnIndex("DeadlineHighlightBefore"));
        highlightBeforeDeadlineNumberOfDays = c.getInt(c.getColumnIndex("DeadlineHighlightBeforeNumberOfDays"));
        // getInt results are boxed into the Integer fields here.
        folderID = c.getInt(c.getColumnIndex("Folder_ID"));
        listType = c.getInt(c.getColumnIndex("ListType"));
        userLevel = c.getInt(c.getColumnIndex("UserLevel"));
        allowContractorsToCreate = c.getInt(c.getColumnIndex("AllowContractorsToCreateRegistrations")) == 1;
        level1Name = c.getString(c.getColumnIndex("Level1Name"));
        level2Name = c.getString(c.getColumnIndex("Level2Name"));
        level3Name = c.getString(c.getColumnIndex("Level3Name"));
        return this;
    }

    public boolean isAdvisorUser() {
        // Levels 1, 2 and 3 map to the advisor, contractor and subcontractor checks; all go
        // through getUserLevel, so they are false when the list is not type 1.
        return getUserLevel() == 1;
    }

    public boolean isContractorUser() {
        return getUserLevel() == 2;
    }

    public boolean isSubcontractorUser() {
        return getUserLevel() == 3;
    }

    public boolean isOwnerUser() {
        // userType 0, 1 and 3 match the owner, observer and coordinator checks; the value 2
        // matches none of the three.
        return userType == 0;
    }

    public boolean isCoordinatorUser() {
        return userType == 3;
    }

    public boolean isObserverUser() {
        return userType == 1;
    }

    public boolean isAdvisorOwner() {
        // Both conditions must hold, e.g. level 1 on a type 1 list with userType 0.
        return isAdvisorUser() && isOwnerUser();
    }

    public boolean isAdvisorCoordinator() {
        return isAdvisorUser() && isCoordinatorUser();
    }

    public boolean isAdvisorObserver() {
        return isAdvisorUser() && isObserverUser();
    }

    public boolean isNewCaptureList() {
        // A null listType gives false instead of being unboxed.
        return listType != null && listType == 1;
    }

    public boolean isCoordinatorUserWithCreatorPermissions(Deficiency deficiency) {
        // The null checks come first, so short-circuiting avoids unboxing a null creation level.
        // Example: a non-null deficiency with creation level 2, list type 1, user level 2 and the
        // create flag set gives true; creation level 3 gives false.
        return deficiency != null && deficiency.getCreationLevel() != null && isContractorUser() &&
                allowContractorsToCreate() && deficiency.getCreationLevel() == 2;
    }
}
