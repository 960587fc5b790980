/*
 * Represents one row of the Deficiency table, with fixed columns in typed fields and numbered
 * extra-value columns in typed arrays. fetch copies a cursor row into the fields, the arrays and
 * systemNameHash, a map keyed by column name, and collects the non-null list and colored-list IDs.
 * Each setter changes a field and queues its column and value in modifiedValues, which insert and
 * update hand to TB_Deficiency; this class never clears that queue, so each write carries every
 * column set since construction. set applies one DeficiencyListFieldData edit by picking a setter
 * from the field's system name or data type, mostly only when the value differs, and saves changed
 * reusable values to SharedPreferences.
 */
package dk.brivelia.app.desktop.database.entity;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.entity.DeficiencyListFieldData;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The db used by setPreviousStatus, fetch, insert and update is inherited from Entity, which the
 * constructor gives a TB_Deficiency.
 */
public class Deficiency extends Entity
{
    /**
     * Column-name prefixes; the index is appended to form the name, e.g. VALUE_TEXT_PREFX + 3
     * gives "ValueText_3". The same strings are the keys in systemNameHash and modifiedValues, so
     * changing one changes which database column is read and written.
     */
    public static final String VALUE_TEXTAREA_PREFX = "ValueTextArea_";
    public static final String VALUE_TEXT_PREFX = "ValueText_";
    public static final String VALUE_INTEGER_PREFX = "ValueInteger_";
    public static final String VALUE_DATE_PREFX = "ValueDate_";
    public static final String VALUE_MONEY_PREFX = "ValueMoney_";
    public static final String VALUE_LIST_PREFX = "ValueDeficiencyListFieldList_ID_";
    public static final String VALUE_COLORED_LIST_PREFX = "ValueColoredList_ID_";
    public static final String VALUE_BOOLEAN_PREFX = "ValueBoolean_";
    public static final String VALUE_BARCODE_PREFX = "ValueBarcode_";
    public static final String VALUE_URL_TEMPLATE_PREFX = "ValueUrlTemplate_";
    
    private static final String TAG = "Deficiency";

    /**
     * An ID at or below zero, with synchronizationStatus 0 or 2, makes isNew true; clearID resets
     * ID to 0. These ints read 0 until fetch or a setter fills them.
     */
    private int ID, deficiencyListID, uuid, synchronizationStatus, displayID, status, statusOriginal;
    private String createDate, updateDate, syncDate, latitudeLongitude, capitalisation, statusComment, createdBy;
    
    //additional field value storages
    private String[] textAreaValues, textValues, dateValues, moneyValues, barcodeValues, urlTemplatesValues;
    private Integer[] integerValues, listValues, coloredListValues;
    private Boolean[] booleanValues;
    
    //numbers of columns
    private static final int TEXT_AREA_COUNT = 10;
    /**
     * Each count is both the array length and the number of columns fetch reads, e.g. TEXT_COUNT
     * 20 means ValueText_0 to ValueText_19. Getters and setters do no bounds check, so an index at
     * or above the count throws ArrayIndexOutOfBoundsException.
     */
    private static final int TEXT_COUNT = 20;
    private static final int INTEGER_COUNT = 10;
    private static final int DATE_COUNT = 5;
    private static final int MONEY_COUNT = 3;
    private static final int LIST_COUNT = 30;
    private static final int COLORED_LIST_COUNT = 5;
    private static final int BOOLEAN_COUNT = 20;
    private static final int BARCODE_COUNT = 3;
    private static final int URL_TEMPLATE_COUNT = 3;
    
    /**
     * Nullable columns are kept as Integer so a NULL cell stays null; deficiencyEnterpriseID uses
     * -1 instead of null until something sets it.
     */
    private Integer previousStatus, deficiencyEnterpriseID, contractorsGroupID, subContractorsGroupID, creationLevel, currentLevel;
    private String deadline;
    private boolean releasedForEntrepreneur, includeInReports, createdByContractor;
    
    //post info values
    private int postCounter, postUnreadCounter;
    /**
     * Filled only by fetch; no setter queues them, so insert and update never write the post
     * columns.
     */
    private String postNewestDate, postTimestamp;
    
    /**
     * Snapshot of the fetched row keyed by column name; setters do not touch it, so after
     * setStatus the map still holds the fetched status.
     */
    private Map<String, Object> systemNameHash;
    /**
     * Pending writes from column name to new value. Putting a key again replaces the old value, so
     * only the last value set for a column is written.
     */
    private ContentValues modifiedValues;
    /**
     * IDs collected by fetch, list columns in index order followed by colored-list columns; the
     * list is never cleared, so a second fetch appends the IDs again.
     */
    private List<Integer> deficiencyListFieldListIDs;
    
    /**
     * Builds an object with nothing queued; every field stays at its default until fetch or a
     * setter runs.
     */
    public Deficiency(SQLiteDatabase db)
    {
        super(db, new TB_Deficiency());
        
        // -1 stands for no enterprise; fetch maps it to null in systemNameHash, while
        // getDeficiencyEnterpriseID returns -1 unchanged.
        this.deficiencyEnterpriseID = -1; //default
        
        this.textAreaValues = new String[TEXT_AREA_COUNT];
        this.textValues = new String[TEXT_COUNT];
        this.integerValues = new Integer[INTEGER_COUNT];
        this.dateValues = new String[DATE_COUNT];
        this.moneyValues = new String[MONEY_COUNT];
        this.listValues = new Integer[LIST_COUNT];
        this.coloredListValues = new Integer[COLORED_LIST_COUNT];
        this.booleanValues = new Boolean[BOOLEAN_COUNT];
        this.barcodeValues = new String[BARCODE_COUNT];
        this.urlTemplatesValues = new String[URL_TEMPLATE_COUNT];
        
        this.systemNameHash = new HashMap<String, Object>();
        this.modifiedValues = new ContentValues();
        
        this.deficiencyListFieldListIDs = new LinkedList<Integer>();
    }
    
    /**
     * Queues the four key columns so insert writes them. The Integer arguments are unboxed into
     * int fields, so passing null throws NullPointerException.
     */
    public Deficiency(SQLiteDatabase db, Integer ID, Integer deficiencyListID, Integer UUID, Integer synchronizationStatus)
    {
        this(db);
        
        this.ID = ID;
        this.deficiencyListID = deficiencyListID;
        this.uuid = UUID;
        this.synchronizationStatus = synchronizationStatus;
        
        modifiedValues.put("ID", this.ID);
        modifiedValues.put("DeficiencyList_ID", this.deficiencyListID);
        modifiedValues.put("UUIDStorage_ID", this.uuid);
        modifiedValues.put("SynchronizationStatus", this.synchronizationStatus);
    }
    
    @Override
    public Entity fetch(Cursor cursor)
    {
        // fetch needs the cursor positioned on a row that has every column read here; it returns
        // this so the call can be chained.
        ID = cursor.getInt(cursor.getColumnIndex("ID"));
        deficiencyListID = cursor.getInt(cursor.getColumnIndex("DeficiencyList_ID"));
        uuid = cursor.getInt(cursor.getColumnIndex("UUIDStorage_ID"));
        synchronizationStatus = cursor.getInt(cursor.getColumnIndex("SynchronizationStatus"));
        displayID = cursor.getInt(cursor.getColumnIndex("DisplayID"));
        createDate = cursor.getString(cursor.getColumnIndex("CreateDate"));
        updateDate = cursor.getString(cursor.getColumnIndex("UpdateDate"));
        syncDate = cursor.getString(cursor.getColumnIndex("SyncDate"));
        latitudeLongitude = cursor.getString(cursor.getColumnIndex("LatitudeLongitude"));
        capitalisation = cursor.getString(cursor.getColumnIndex("Capitalisation"));
        status = cursor.getInt(cursor.getColumnIndex("Status"));
        statusOriginal = cursor.getInt(cursor.getColumnIndex("OriginalStatus"));
        statusComment = cursor.getString(cursor.getColumnIndex("StatusComment"));
        // A NULL enterprise cell leaves the field as it was, which is -1 on a freshly built
        // object.
        if (!cursor.isNull(cursor.getColumnIndex("DeficiencyEnterprise_ID")))
        {
            deficiencyEnterpriseID = cursor.getInt(cursor.getColumnIndex("DeficiencyEnterprise_ID"));
        }
        // Only a stored 1 gives true; 0, 2 or any other number gives false.
        releasedForEntrepreneur = cursor.getInt(cursor.getColumnIndex("ReleasedForEntrepreneur")) == 1 ? true : false;
        includeInReports = cursor.getInt(cursor.getColumnIndex("IncludeInReports")) == 1 ? true : false;
        createdByContractor = cursor.getInt(cursor.getColumnIndex("CreatedByContractor")) == 1 ? true : false;
        deadline = cursor.getString(cursor.getColumnIndex("Deadline"));
        
        //Handle potential db version upgrade
        if (!cursor.isNull(cursor.getColumnIndex("PreviousStatus")))
        {
            // PreviousStatus is read only when the cell is non-NULL and SQL.columnExists finds the
            // column; otherwise the field keeps its prior value, null on a new object.
            if(SQL.columnExists(db, "Deficiency", "PreviousStatus"))
            {
                previousStatus = cursor.getInt(cursor.getColumnIndex("PreviousStatus"));
            }
        }
        // Post counters and dates are stored as read; they have getters but no setters.
        postCounter = cursor.getInt(cursor.getColumnIndex("PostCounter"));
        postUnreadCounter = cursor.getInt(cursor.getColumnIndex("PostUnread"));
        postNewestDate = cursor.getString(cursor.getColumnIndex("PostNewestDate"));
        postTimestamp = cursor.getString(cursor.getColumnIndex("PostTimestamp"));
        // Levels and group IDs follow one pattern: a NULL cell leaves the Integer unchanged, so a
        // fresh object keeps null.
        if (!cursor.isNull(cursor.getColumnIndex("CreationLevel")))
        {
            creationLevel = cursor.getInt(cursor.getColumnIndex("CreationLevel"));
        }
        if (!cursor.isNull(cursor.getColumnIndex("CurrentLevel")))
        {
            currentLevel = cursor.getInt(cursor.getColumnIndex("CurrentLevel"));
        }
        if (!cursor.isNull(cursor.getColumnIndex("Level2Group_ID")))
        {
            contractorsGroupID = cursor.getInt(cursor.getColumnIndex("Level2Group_ID"));
        }
        if (!cursor.isNull(cursor.getColumnIndex("Level3Group_ID")))
        {
            subContractorsGroupID = cursor.getInt(cursor.getColumnIndex("Level3Group_ID"));
        }
        createdBy = cursor.getString(cursor.getColumnIndex("CreatedBy"));

        //map defaults
        systemNameHash.put("ID", ID);
        // Hash values keep their Java types, Integer, String or null, except the flags below,
        // which become strings.
        systemNameHash.put("DeficiencyList_ID", deficiencyListID);
        systemNameHash.put("UUIDStorage_ID", uuid);
        systemNameHash.put("SynchronizationStatus", synchronizationStatus);
        
        systemNameHash.put("DisplayID", displayID);
        systemNameHash.put("CreateDate", createDate);
        systemNameHash.put("UpdateDate", updateDate);
        systemNameHash.put("SyncDate", syncDate);
        systemNameHash.put("LatitudeLongitude", latitudeLongitude);
        systemNameHash.put("Capitalisation", capitalisation);
        systemNameHash.put("Status", status);
        systemNameHash.put("PreviousStatus", previousStatus);
        systemNameHash.put("StatusComment", statusComment);
        systemNameHash.put("DeficiencyEnterprise_ID", deficiencyEnterpriseID == -1 ? null : deficiencyEnterpriseID);//don't forget that this can be null!
        // true becomes "1" and false "0", the same text form that set parses for this field.
        systemNameHash.put("ReleasedForEntrepreneur", releasedForEntrepreneur ? "1" : "0");
        systemNameHash.put("IncludeInReports", includeInReports ? "1" : "0");
        systemNameHash.put("Deadline", deadline);
        systemNameHash.put("CreationLevel", creationLevel);
        systemNameHash.put("CurrentLevel", currentLevel);
        systemNameHash.put("Level2Group_ID", contractorsGroupID);
        systemNameHash.put("Level3Group_ID", subContractorsGroupID);
        systemNameHash.put("CreatedBy", createdBy);
        
        //map additional values
        for (int i = 0; i < TEXT_AREA_COUNT; i++)
        {
            // Each text-like loop stores the cell both in the array and in the hash under the full
            // column name, e.g. ValueTextArea_0 to ValueTextArea_9.
            String newValue = cursor.getString(cursor.getColumnIndex(VALUE_TEXTAREA_PREFX + i));
            textAreaValues[i] = newValue;
            systemNameHash.put(VALUE_TEXTAREA_PREFX + i, newValue);
        }
        
        for (int i = 0; i < TEXT_COUNT; i++)
        {
            String newValue = cursor.getString(cursor.getColumnIndex(VALUE_TEXT_PREFX + i));
            textValues[i] = newValue;
            systemNameHash.put(VALUE_TEXT_PREFX + i, newValue);
        }
        
        // value is shared by the integer, list and colored-list loops below and is reassigned on
        // every pass.
        Integer value;
        for (int i = 0; i < INTEGER_COUNT; i++)
        {
        	try
        	{
                // isNull is checked first, so a NULL cell becomes null and stays distinct from a
                // stored 0.
                int columnIndex = cursor.getColumnIndex(VALUE_INTEGER_PREFX + i);
                if(!cursor.isNull(columnIndex))
                {
                	value = cursor.getInt(columnIndex);
                } else {
                	value = null;
                }
        	}
        	catch (NullPointerException e)
        	{
        		value = null;
        		integerValues[i] = null;
        	}
        	
        	 // Array and hash get the same value, including null for an empty cell.
        	 integerValues[i] = value;
             systemNameHash.put(VALUE_INTEGER_PREFX + i, value);
        }
            	
       
        for (int i = 0; i < DATE_COUNT; i++)
        {
            String newValue = cursor.getString(cursor.getColumnIndex(VALUE_DATE_PREFX + i));
            dateValues[i] = newValue;
            systemNameHash.put(VALUE_DATE_PREFX + i, newValue);
        }
        
        for (int i = 0; i < MONEY_COUNT; i++)
        {
            String newValue = cursor.getString(cursor.getColumnIndex(VALUE_MONEY_PREFX + i));
            moneyValues[i] = newValue;
            systemNameHash.put(VALUE_MONEY_PREFX + i, newValue);
        }
        
        for (int i = 0; i < LIST_COUNT; i++)
        {
        	
        	try
        	{
        		// Non-null IDs are stored and also appended to deficiencyListFieldListIDs; e.g.
        		// cells 12, NULL and 7 at indexes 0 to 2 give listValues [12, null, 7] and the
        		// list [12, 7].
        		int columnIndex = cursor.getColumnIndex(VALUE_LIST_PREFX + i);
        		
        		if(!cursor.isNull(columnIndex))
                {
                	value = cursor.getInt(columnIndex);
                	deficiencyListFieldListIDs.add(value);
                } else {
                	value = null;
                }
        	
        		listValues[i] = value;
            	systemNameHash.put(VALUE_LIST_PREFX + i, value);
        	}
        	catch (NullPointerException e)
        	{
        		listValues[i] = null;
        	}
            
        }
        
        for (int i = 0; i < COLORED_LIST_COUNT; i++)
        {
        	try
        	{
        		// Colored-list IDs go into the same list, after the list IDs read above.
        		int columnIndex = cursor.getColumnIndex(VALUE_COLORED_LIST_PREFX + i);
            	
            	if(!cursor.isNull(columnIndex))
                {
                	value = cursor.getInt(columnIndex);
                	deficiencyListFieldListIDs.add(value);
                } else {
                	value = null;
                }
            	
            	coloredListValues[i] = value;
            	systemNameHash.put(VALUE_COLORED_LIST_PREFX + i, value);
        	}
        	catch (NullPointerException e)
        	{
        		coloredListValues[i] = null;
        	}
        	
            
        }
        
        for (int i = 0; i < BOOLEAN_COUNT; i++)
        {
            // A stored 1 gives true and any other value false; the hash holds "1" or "0".
            Boolean newValue = cursor.getInt(cursor.getColumnIndex(VALUE_BOOLEAN_PREFX + i)) == 1 ? true : false;
            booleanValues[i] = newValue;
            systemNameHash.put(VALUE_BOOLEAN_PREFX + i, newValue ? "1" : "0");
        }
        
        for (int i = 0; i < BARCODE_COUNT; i++)
        {
            // Barcodes follow the same array-plus-hash pattern as the text columns.
            String newValue = cursor.getString(cursor.getColumnIndex(VALUE_BARCODE_PREFX + i));
            barcodeValues[i] = newValue;
            systemNameHash.put(VALUE_BARCODE_PREFX + i, newValue);
        }
        
        //url templates are not read from the cursor
        
        return this;
    }
    
    @Override
    public boolean insert()
    {
        // Sends the queued columns through a new TB_Deficiency and returns its result.
        return (new TB_Deficiency()).insert(db, modifiedValues);
    }
    
    @Override
    public boolean update()
    {
        // Writes the queued columns for this ID and returns true when TB_Deficiency.update reports
        // more than zero rows.
        return TB_Deficiency.update(db, ID, modifiedValues) > 0;
    }

    public int getID()
    {
        return ID;
    }
    
    public void clearID()
    {
        // Resets ID so isNew can become true again; an ID already queued by the four-argument
        // constructor stays in modifiedValues.
        ID = 0;
    }
    
    public int getDeficiencyListID()
    {
        return deficiencyListID;
    }
    
    public int getUUID()
    {
        return uuid;
    }
    
    public int getSynchronizationStatus()
    {
        return synchronizationStatus;
    }
    
    public int getDisplayID()
    {
        return displayID;
    }
    
    public String getCreateDate()
    {
        return createDate;
    }
    
    public String getUpdateDate()
    {
        return updateDate;
    }
    
    public String getSyncDate()
    {
        return syncDate;
    }
    
    public String getLatitudeLongitude()
    {
        return latitudeLongitude;
    }
    
    public String getCapitalisation()
    {
        return capitalisation;
    }
    
    public int getStatus()
    {
        return status;
    }
    
    public int getStatusOriginal()
    {
        return statusOriginal;
    }
    
    /**
     * The return type is boxed, but the result is never null here because the null case maps to
     * -1.
     */
    public Integer getPreviousStatus()
    {
        //-1 when no previous status is stored
        return previousStatus == null ? -1 : previousStatus;
    }
    
    public String getStatusComment()
    {
        return statusComment;
    }
    
    /**
     * Returns -1 when nothing was fetched or set, and null after setDeficiencyEnterpriseID(null),
     * which set uses for a -2 selection.
     */
    public Integer getDeficiencyEnterpriseID()
    {
        return deficiencyEnterpriseID;
    }
    
    public boolean getReleasedForEntrepreneur()
    {
        return releasedForEntrepreneur;
    }
    
    public boolean getIncludeInReports()
    {
        return includeInReports;
    }
    
    public String getDeadline()
    {
        return deadline;
    }
    
    public boolean isCreatedByContractor()
    {
    	return createdByContractor;
    }
    
    public int getPostCounter()
    {
    	return this.postCounter;
    }
    
    public int getPostUnreadCounter()
    {
    	return this.postUnreadCounter;
    }
    
    public String getPostNewestDate()
    {
    	return this.postNewestDate;
    }
    
    public String getPostTimestamp()
    {
    	return this.postTimestamp;
    }
    
    public Integer getCurrentLevel()
    {
        return currentLevel;
    }
    
    /**
     * Each setter below updates its field and queues the column under its database name, here
     * CurrentLevel; a null argument is queued as a NULL for that column.
     */
    public void setCurrentLevel(Integer currentLevel)
    {
        this.currentLevel = currentLevel;
        modifiedValues.put("CurrentLevel", this.currentLevel);
    }
    
    public Integer getCreationLevel()
    {
        return creationLevel;
    }
    
    public void setCreationLevel(Integer creationLevel)
    {
        this.creationLevel = creationLevel;
        modifiedValues.put("CreationLevel", this.creationLevel);
    }
    
    public Integer getContractorsGroupID()
    {
        return contractorsGroupID;
    }
    
    public void setContractorsGroupID(Integer contractorsGroupID)
    {
        this.contractorsGroupID = contractorsGroupID;
        // contractorsGroupID is written to the Level2Group_ID column and subContractorsGroupID to
        // Level3Group_ID.
        modifiedValues.put("Level2Group_ID", this.contractorsGroupID);
    }
    
    public Integer getSubContractorsGroupID()
    {
        return subContractorsGroupID;
    }
    
    public void setSubContractorsGroupID(Integer subContractorsGroupID)
    {
        this.subContractorsGroupID = subContractorsGroupID;
        modifiedValues.put("Level3Group_ID", this.subContractorsGroupID);
    }
    
    public String getCreatedBy()
    {
        return createdBy;
    }
    
    public void setCreatedBy(String createdBy)
    {
        this.createdBy = createdBy;
        modifiedValues.put("CreatedBy", this.createdBy);
    }
    
    public void setCreateDate(String newDate)
    {
        createDate = newDate;
        // Setters do no change check of their own; calling one with the current value still queues
        // the column for the next write.
        modifiedValues.put("CreateDate", newDate);
    }
    
    public void setDisplayID(int newDisplayID)
    {
        displayID = newDisplayID;
        modifiedValues.put("DisplayID", displayID);
    }
    
    /**
     * Writes the UUIDStorage_ID column, the same key the four-argument constructor queues,
     * replacing that value.
     */
    public void setuUID(int newuUID)
    {
        uuid = newuUID;
        modifiedValues.put("UUIDStorage_ID", newuUID);
    }
    
    public void setSynchronizationStatus(int newSynchronizationStatus)
    {
        synchronizationStatus = newSynchronizationStatus;
        modifiedValues.put("SynchronizationStatus", synchronizationStatus);
    }
    
    public void setLatitudeLongitude(String newLatitudeLongitude)
    {
        latitudeLongitude = newLatitudeLongitude;
        modifiedValues.put("LatitudeLongitude", latitudeLongitude);
    }
   
    public void setCapitalisation(String newCapitalisation)
    {
        capitalisation = newCapitalisation;
        modifiedValues.put("Capitalisation", capitalisation);
    }
    
    /**
     * The old status is saved before it is overwritten; e.g. status 1 and setStatus(3, true) leave
     * previousStatus 1 and status 3, while setStatus(3, false) leaves previousStatus as it was.
     */
    public void setStatus(int newStatus, boolean savePrevious)
    {
    	//only save the previous status if requested
    	if (savePrevious)
    	{
    		setPreviousStatus(status);
    	}
        
        status = newStatus;
        modifiedValues.put("Status", status);
    }
    
    public void setPreviousStatus(int previousStatus)
    {
    	// The column check runs on every call; when the column is missing, the field and the queue
    	// both stay unchanged and no error is raised.
    	if(SQL.columnExists(db, "Deficiency", "PreviousStatus"))
    	{
    		this.previousStatus = previousStatus;
    		modifiedValues.put("PreviousStatus", previousStatus);
    	}
    }
    
    public void setStatusOriginal(int newStatusOriginal)
    {
        statusOriginal = newStatusOriginal;
        // Queued under OriginalStatus, the column that fetch reads into statusOriginal.
        modifiedValues.put("OriginalStatus", statusOriginal);
    }
    
    public void setStatusComment(String newStatusComment)
    {
        statusComment = newStatusComment;
        modifiedValues.put("StatusComment", statusComment);
    }
    
    public void setDeficiencyEnterpriseID(Integer newDeficiencyEnterpriseID)
    {
        deficiencyEnterpriseID = newDeficiencyEnterpriseID;
        // Accepts null, which is queued as a NULL for the column; the field then no longer holds
        // the -1 default.
        modifiedValues.put("DeficiencyEnterprise_ID", deficiencyEnterpriseID);
    }
    
    public void setReleasedForEntrepreneur(Boolean newReleasedForEntrepreneur)
    {
        releasedForEntrepreneur = newReleasedForEntrepreneur;
        // The flag is queued as a Boolean in ContentValues, while systemNameHash holds "1" or "0".
        modifiedValues.put("ReleasedForEntrepreneur", releasedForEntrepreneur);
    }
    
    public void setDeadline(String newDeadline)
    {
        deadline = newDeadline;
        modifiedValues.put("Deadline", deadline);
    }
    
    //***ADDITIONAL VALUES***//
    
    //values
    public String getTextAreaValue(int number)
    {
        // Getters return the array slot directly: null when the column was NULL or never set.
        return textAreaValues[number];
    }
    
    public String getTextValue(int number)
    {
        return textValues[number];
    }
    
    public Integer getIntegerValue(int number)
    {
        return integerValues[number];
    }
    
    public String getDateValue(int number)
    {
        return dateValues[number];
    }
    
    public String getMoneyValue(int number)
    {
        return moneyValues[number];
    }
    
    public Integer getListValue(int number)
    {
        return listValues[number];
    }
    
    public Integer getColoredListValue(int number)
    {
        return coloredListValues[number];
    }
    
    public Boolean getBooleanValue(int number)
    {
        return booleanValues[number];
    }
    
    public String getBarcodeValue(int number)
    {
        return barcodeValues[number];
    }
    
    public String getUrlTemplateValue(int number)
    {
        // Returns null unless setUrlTemplateValue has run on this object, because fetch leaves
        // this array empty.
        return urlTemplatesValues[number];
    }

    //setters
    public void setTextAreaValue(int number, String newValue)
    {
        // Value setters write the array and queue the column, but leave systemNameHash unchanged.
        textAreaValues[number] = newValue;
        modifiedValues.put(VALUE_TEXTAREA_PREFX + number, newValue);
    }
    
    public void setTextValue(int number, String newValue)
    {
        textValues[number] = newValue;
        modifiedValues.put(VALUE_TEXT_PREFX + number, newValue);
    }
    
    public void setIntegerValue(int number, Integer newValue)
    {
        integerValues[number] = newValue;
        modifiedValues.put(VALUE_INTEGER_PREFX + number, newValue);
    }
    
    public void setDateValue(int number, String newValue)
    {
        dateValues[number] = newValue;
        modifiedValues.put(VALUE_DATE_PREFX + number, newValue);
    }
    
    public void setMoneyValue(int number, String newValue)
    {
        moneyValues[number] = newValue;
        modifiedValues.put(VALUE_MONEY_PREFX + number, newValue);
    }
    
    public void setListValue(int number, Integer newValue)
    {
        listValues[number] = newValue;
        // deficiencyListFieldListIDs is not updated here, so it keeps the IDs seen at fetch time.
        modifiedValues.put(VALUE_LIST_PREFX + number, newValue);
    }
    
    public void setColoredListValue(int number, Integer newValue)
    {
        coloredListValues[number] = newValue;
        modifiedValues.put(VALUE_COLORED_LIST_PREFX + number, newValue);
    }
    
    public void setBooleanValue(int number, Boolean newValue)
    {
        booleanValues[number] = newValue;
        modifiedValues.put(VALUE_BOOLEAN_PREFX + number, newValue);
    }
    
    public void setBarcodeValue(int number, String newValue)
    {
        barcodeValues[number] = newValue;
        modifiedValues.put(VALUE_BARCODE_PREFX + number, newValue);
    }
    
    public void setUrlTemplateValue(int number, String newValue)
    {
        urlTemplatesValues[number] = newValue;
        modifiedValues.put(VALUE_URL_TEMPLATE_PREFX + number, newValue);
    }
    
    //***OTHER STUFF***//
    public Map<String, Object> getSystemNamesHash()
    {
        // Returns the live map, so changes made by the caller are seen by this object too.
        return systemNameHash;
    }
    
    public List<Integer> getDeficiencyListFieldListIDs()
    {
        // Also the live list rather than a copy.
        return deficiencyListFieldListIDs;
    }
    
    //flag for state: not yet stored on the server and synchronization status 2 or 0
    public boolean isNew()
    {
        // e.g. ID 0 with status 2 gives true, ID 0 with status 1 gives false, and any positive ID
        // gives false.
        return (ID <= 0 && (synchronizationStatus == 2 || synchronizationStatus == 0));
    }
    
    //***SET VALUES***//
   
    public boolean set(SharedPreferences sharedPref, DeficiencyListFieldData data)
    {
        // Shorthand for a normal edit, not from the template editor and not a reset, so unmodified
        // data returns false at once.
        return set(sharedPref, data, false, false);
    }
    
    //set value based on text representation of value
    public boolean set(SharedPreferences sharedPref, DeficiencyListFieldData data, boolean fromTemplateEditor, boolean isReset)
    {
        // Returns whether the edit counts as a change: true after a comparing setter ran, or, for
        // the queue-checking system types below, when their column is already queued.
        DeficiencyListField field = data.getField();
        String value = data.getValue();
        Integer listID = data.getFieldListID();
        
        boolean update = false;
        // fieldSysName drives the dispatch: it is matched whole for system fields, and its last
        // underscore part gives the array index for user fields.
        String fieldSysName = field.getSystemName();
        
        //basic updates
        if (!data.isModified() && !fromTemplateEditor)
        {
            return false;
        }
        
        if (fieldSysName == null)
        {
            return false;
        }
        
        // Unmodified data reaches this point only from the template editor, and it still needs a
        // value or a list ID to apply.
        if (value == null && listID == null && !data.isModified())
        {
            return false;
        }
        
        if (field.isSystem())
        {
            //system fields
            if (fieldSysName.equals("Status"))
            {
                // Status comes from listID, not value; listID must be non-null here because
                // intValue is called on it.
                int newStatus = listID.intValue();
                if (status != newStatus)
                {
                    //set status only if it has changed
                    //only save the previous status if we're not in a reset process
                    setStatus(listID, !isReset);
                    // previousStatus is kept unless isReset is true.
                    update = true;
                }
            }
            else if (fieldSysName.equals("PreviousStatus"))
            {
                // Sets the previous status without touching update, so this branch returns false
                // and writes no preference.
                setPreviousStatus(listID);
            }
            else if (fieldSysName.equals("StatusComment"))
            {
                // Set without a comparison, and update stays false.
                setStatusComment(value);
            }
            else if (fieldSysName.equals("DeficiencyEnterprise_ID"))
            {
                try
                {
                    //-2 means no value selected
                    boolean selectNone = listID.intValue() == -2;
                    
                    // System type 3 compares listID with the stored ID and sets it, with -2
                    // clearing it to null; e.g. stored 5 and listID 8 set 8, while stored 5 and
                    // listID 5 change nothing. System type 4 never sets a value and reports a
                    // change only if the enterprise column is already queued.
                    switch (field.getSystemType())
                    {
                        case 3:
                            if (!listID.equals(deficiencyEnterpriseID))
                            {
                                setDeficiencyEnterpriseID(selectNone ? null : listID);
                                update = true;
                            }
                            break;
                            
                        case 4:
                            if (modifiedValues.containsKey("DeficiencyEnterprise_ID"))//only indicate a change if the value was already modified
                            {
                                update = true;
                            }
                            break;
                    }
                }
                catch (NullPointerException e)
                {
                    // A null listID ends up here; update stays false and the field is untouched.
                    e.printStackTrace();
                    Log.e(TAG, "EnterpriseID was null");
                }
            }
            else if (fieldSysName.equals("ReleasedForEntrepreneur"))
            {
                //only update if the value is different
                try
                {
                    // "1" in any letter case gives true and any other text false, e.g. "0" or
                    // "yes" gives false.
                    boolean newRelease = false | value.equalsIgnoreCase("1");
                    
                    if (releasedForEntrepreneur != newRelease)
                    {
                        setReleasedForEntrepreneur(newRelease);
                        update = true;
                    }
                }
                catch (NullPointerException e)
                {
                    //value was null
                    e.printStackTrace();
                    Log.e(TAG, "Value was null for ReleasedForEntrepreneur field");
                    // A null value returns false before the preference step.
                    return false;
                }
            }
            else if (fieldSysName.equals("Capitalisation"))
            {
                // With no stored capitalisation the setter runs even for a null value and counts
                // as a change.
                if (capitalisation == null || !capitalisation.equals(value))
                {
                    setCapitalisation(value);
                    update = true;
                }
            }
            else if (fieldSysName.equals("Deadline"))
            {
                if (deadline == null || !deadline.equals(value))
                {
                    setDeadline(value);
                    update = true;
                }
            } else if (fieldSysName.equals("CurrentLevel"))
            {
                // Integer.valueOf parses the text as a decimal number, e.g. "2"; non-numeric or
                // null text throws NumberFormatException, which propagates to the caller.
                if (currentLevel == null || !currentLevel.equals(Integer.valueOf(value)))
                {
                    setCurrentLevel(Integer.valueOf(value));
                    update = true;
                }
            } else if (fieldSysName.equals("CreationLevel"))
            {
                if (creationLevel == null || !creationLevel.equals(Integer.valueOf(value)))
                {
                    setCreationLevel(Integer.valueOf(value));
                    update = true;
                }
            }
            else if (fieldSysName.equals("Level2Group_ID"))
            {
                // -2 again means no group and clears the column to null; system types 17 and 18
                // mirror types 3 and 4 above.
                boolean selectNone = listID.intValue() == -2;
                
                try
                {
                    switch (field.getSystemType())
                    {
                        case 17:
                            if (contractorsGroupID == null || !contractorsGroupID.equals(listID))
                            {
                                setContractorsGroupID(selectNone ? null : listID);
                                update = true;
                            }
                            break;
                            
                        case 18:
                            if (modifiedValues.containsKey("Level2Group_ID"))//only indicate a change if the value was already modified
                            {
                                update = true;
                            }
                            break;
                    }
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                    Log.e(TAG, "GroupID was null");
                }
            }
            else if (fieldSysName.equals("Level3Group_ID"))
            {
                // The same scheme applies to Level3Group_ID, with system types 19 and 20.
                boolean selectNone = listID.intValue() == -2;
                
                try
                {
                    switch (field.getSystemType())
                    {
                        case 19:
                            if (subContractorsGroupID == null || !subContractorsGroupID.equals(listID))
                            {
                                setSubContractorsGroupID(selectNone ? null : listID);
                                update = true;
                            }
                            break;
                            
                        case 20:
                            if (modifiedValues.containsKey("Level3Group_ID"))//only indicate a change if the value was already modified
                            {
                                update = true;
                            }
                            break;
                    }
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                    Log.e(TAG, "TradeID was null");
                }
            }
            else if (fieldSysName.equals("CreatedBy"))
            {
                // Same null-or-different check as Capitalisation.
                if (createdBy == null || !createdBy.equals(value))
                {
                    setCreatedBy(value);
                    update = true;
                }
            }
        }
        else
        {
            //user defined fields
            int number = 0;
            // The index is the text after the last underscore, e.g. "ValueText_7" gives 7; the
            // data type, not the prefix, then chooses the array. A non-numeric suffix throws
            // NumberFormatException.
            String[] sysNameSplit = fieldSysName.split("_");
            number = Integer.valueOf(sysNameSplit[sysNameSplit.length-1]);
            
            //detect type
            switch(field.getDataType())
            {
                
                case 0: //text area
                    // A null stored text always counts as a change, even when value is null too.
                    if(textAreaValues[number] == null || !textAreaValues[number].equals(value))
                    {
                        setTextAreaValue(number, value);
                        update = true;
                    }
                    break;
                
                case 1: //text
                    if(textValues[number] == null || !textValues[number].equals(value))
                    {
                        setTextValue(number, value);
                        update = true;
                    }
                    break;
                    
                case 2: //integer
                	Integer v;
                	
                	// Null or empty text becomes null, e.g. "" gives null and "42" gives 42; other
                	// non-numeric text throws NumberFormatException.
                	if (value == null || value.length() == 0)
                	{
                		v = null;
                	} else {
                		v = Integer.valueOf(value);
                	}	
                		
                	if (integerValues[number] == null || !integerValues[number].equals(v))
                    {
                        setIntegerValue(number, v);
                        update = true;
                    }
                    
                    break;
                case 3: //date
                    if(dateValues[number] == null || !dateValues[number].equals(value))
                    {
                        setDateValue(number, value);
                        update = true;
                    }
                    break;
                    
                case 4: //money
                    if(moneyValues[number] == null || !moneyValues[number].equals(value))
                    {
                        setMoneyValue(number, value);
                        update = true;
                    }
                    break;
                    
                case 5: //list
                    // -2 clears a filled slot, e.g. stored 12 with listID -2 queues null; stored
                    // 12 with listID 7 queues 7, and equal IDs change nothing. An index past the
                    // array is skipped and update stays false.
                    boolean selectNone = listID.intValue() == -2;
                    
                    if (number < listValues.length)
                    {
                        boolean modify = false;
                        
                        if (selectNone && listValues[number] != null)
                        {
                            listID = null;
                            modify = true;
                        }
                        else if (listValues[number] == null || !listValues[number].equals(listID))//this covers: null <=> something, something <> something else
                        {
                            modify = true;
                        }
                        
                        if (modify)
                        {
                            setListValue(number, listID);
                            update = true;
                        }
                    }
                    break;
                    
                case 6: //boolean
                    // "1" in any letter case gives true, any other text false.
                    Boolean newVal = false | value.equalsIgnoreCase("1");
                    if(booleanValues[number] == null || !booleanValues[number].equals(newVal))
                    {
                        setBooleanValue(number, newVal);
                        update = true;
                    }
                    break;
                    
                case 7: //barcode
                    if(barcodeValues[number] == null || !barcodeValues[number].equals(value))
                    {
                        setBarcodeValue(number, value);
                        update = true;
                    }
                    break;
                    
                case 9: //url template
                    // Comparison is against values set on this object only, since fetch does not
                    // fill urlTemplatesValues.
                    if(urlTemplatesValues[number] == null || !urlTemplatesValues[number].equals(value))
                    {
                        setUrlTemplateValue(number, value);
                        update = true;
                    }
                    break;
                    
                case 8: //colored list
                    // The colored list follows the list rules above, using its own array of five
                    // slots.
                    boolean coloredlistselectNone = listID.intValue() == -2;
                    
                    if (number < coloredListValues.length)
                    {
                        boolean modify = false;
                        
                        if (coloredlistselectNone && coloredListValues[number] != null)
                        {
                            listID = null;
                            modify = true;
                        }
                        else if (coloredListValues[number] == null || !coloredListValues[number].equals(listID))//this covers: null <=> something, something <> something else
                        {       
                            modify = true;
                        }
                        
                        if (modify)
                        {
                            setColoredListValue(number, listID);
                            update = true;
                        }
                    }
                    break;
            }
        }
        
        //update shared pref template
        if (field.isReusable())
        {
            // Changed values of reusable fields are remembered per deficiency list and field,
            // under a key such as "DeficiencyListTemplatePref_4_17" for list 4 and field 17.
            if(update)
            {
                SharedPreferences.Editor editor = sharedPref.edit();
                if(field.getDataType() == 5 || field.getDataType() == 8)
                {
                    // List types store data.getFieldListID() again rather than the local listID,
                    // which the list branches may have set to null, so a -2 selection is saved as
                    // "-2".
                    editor.putString("DeficiencyListTemplatePref_" + deficiencyListID + "_" + field.getID(), data.getFieldListID().toString());
                }
                else
                {
                    // Other types store the raw text value, which may be null.
                    editor.putString("DeficiencyListTemplatePref_" + deficiencyListID + "_" + field.getID(), value);
                }
                // commit writes the preference synchronously; its boolean result is not checked.
                editor.commit();
            }
        }
        
        return update;
    }
}
