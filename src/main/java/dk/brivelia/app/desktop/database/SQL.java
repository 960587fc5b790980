/*
 * Maps one table row onto a set of typed in-memory columns and moves it between SQLite,
 * ContentValues and JSON. Callers register columns with createColumn and fill them through
 * setValue, readCursor or jsonToColumn. Only columns flagged initialized take part in resolve,
 * which builds ContentValues for insert, update and replace, and in getCursor, which builds an
 * AND-ed equality filter. Static helpers run inserts, updates, deletes, counts and column checks
 * on any table named by the caller. The flag helpers use reflection on public field names of the
 * table class to decide whether a flag column exists.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import dk.brivelia.general.HelperFunc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SQL {
	
	private static final String TAG = "SQL";
	
	/**
	 * Type codes kept in Column.type; they pick the cast in getValue, the cursor getter in
	 * readCursor, the ContentValues put in resolve and the string form in getCursor, and a code
	 * outside these five matches no case in any of those switches.
	 */
	public static final int DATATYPE_INTEGER = 1;
	public static final int DATATYPE_LONG = 2;
	public static final int DATATYPE_STRING = 3;
	public static final int DATATYPE_DATE = 4;
	public static final int DATATYPE_BOOLEAN = 5;
	
	/**
	 * Appended after a column name by addOrderBy, e.g. "Name COLLATE NOCASE ASC", so sorting
	 * ignores letter case.
	 */
	public static final String ORDER_BY_ASC = "COLLATE NOCASE ASC";
	public static final String ORDER_BY_DESC = "COLLATE NOCASE DESC";
	
	/**
	 * Joined with " , " into the ORDER BY of getCursor; nothing here removes entries, so every
	 * addOrderBy call stays in effect for later queries.
	 */
	private List<String> orderByList = new ArrayList<String>();
	
	/**
	 * Keyed by the SQL column name; as a HashMap its iteration order, and so the order of terms in
	 * resolve and getCursor, is not fixed.
	 */
	public Map<String, Column> columns = new HashMap<String, SQL.Column>();
	
	/**
	 * Used as given when building SQL text in the instance methods.
	 */
	public String TABLENAME;
	public String ID_COLUMN;
	
	/**
	 * The column in which the server id is stored
	 */
	public static final String SQL_SERVER_ID_COLUMN = "ID";
	
	public SQL(String tableName, String idColumn) {
		this.TABLENAME = tableName;
		this.ID_COLUMN = idColumn;
	}
	
	/**
	 * initialized starts true only when a non-null value is passed in, and is set later by
	 * setValue, readCursor and jsonToColumn; it decides whether the column is written by resolve
	 * and filtered on by getCursor.
	 */
	public class Column {
		
		public int type;
		public Object	value;
		public boolean isPrimaryKey;
		public boolean fetchFromServer;
		public boolean initialized = false;

		
		public Column(int type, Object value, boolean isPrimaryKey, boolean fetchFromServer) {
			this.type = type;
			this.value = value;
			if (value != null) {
				this.initialized = true;
			}
			this.fetchFromServer = fetchFromServer;
			this.isPrimaryKey = isPrimaryKey;
		}
		
	}
	
	public void createColumn(String name, int type, Object value, boolean isPrimaryKey, boolean fetchFromServer) {
		columns.put(name, new Column(type, value, isPrimaryKey, fetchFromServer));
	}
	
	/**
	 * Returns true whenever insert does not throw; SQLiteDatabase.insert reports a failed row by
	 * returning -1, so that case also yields true.
	 */
	public boolean insert(SQLiteDatabase database, ContentValues values) {
		boolean inserted = false;
		try {
			database.insert(TABLENAME, null, values);
			inserted = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inserted;
	}	
	
	/**
	 * Returns the new row id, or -1 when values is null or an SQLException is thrown.
	 */
	public static long insert(SQLiteDatabase database, ContentValues values, String tableName){
		long success = -1;
		if(values != null)
		{
			try{
				success = database.insert(tableName, null, values);
			}
			catch(SQLException e)
			{
				e.printStackTrace();
				Log.v(TAG, e.getMessage());
			}
		}
		return success;
	}
	
	/**
	 * Same result rule as insert; SQLite REPLACE removes a row that conflicts on a unique key
	 * before inserting.
	 */
	public boolean replace(SQLiteDatabase database, ContentValues values) {
		boolean replaced = false;
		try {
			database.replace(TABLENAME, null, values);
			replaced = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return replaced;
	}	
	
	/**
	 * The id is bound as a parameter against idColumn; returns the affected row count, 0 when
	 * nothing matched, -1 on SQLException.
	 */
	public static long update(SQLiteDatabase database, int id, ContentValues values, String tableName, String idColumn){
		long success = -1;
		try{
			success = database.update(tableName, values, idColumn + " = ?", new String[] {String.valueOf(id)});
		}
		catch(SQLException e)
		{
			e.printStackTrace();
			Log.v(TAG, e.getMessage());
		}
		return success;
	}
	
	/**
	 * Returns the number of deleted rows, or -1 on SQLException.
	 */
	public static int delete(SQLiteDatabase database, String tableName, int id, String idColumn) {
		int success = -1;
		try
		{
			success = database.delete(tableName, idColumn + " = ?", new String[] {String.valueOf(id)});
		}
		catch(SQLException e){
			e.printStackTrace();
			Log.v(TAG, e.getMessage());
		}
		return success;
	}
	
	/**
	 * No catch here, so an SQLException reaches the caller; true only when at least one row was
	 * removed.
	 */
	public boolean delete(SQLiteDatabase database, int id) {
		boolean success = false;
		success = database.delete(TABLENAME, ID_COLUMN + " = ?", new String[] {String.valueOf(id)}) > 0;
		return success;
	}
	
	/**
	 * Removes every row; returns true even when the delete threw.
	 */
	public boolean clear(SQLiteDatabase database){
		try
		{
			database.delete(TABLENAME, null, null);
		}
		catch(SQLException e)
		{
			e.printStackTrace();
			Log.v(TAG, e.getMessage());
		}
		return true;
	}
	
	/**
	 * Only drops the table; no CREATE statement runs here.
	 */
	public void doCreate(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
	}
	
	/**
	 * Runs each version step from oldVersion+1 to newVersion inside one transaction, e.g. old 2
	 * and new 4 runs steps 3 and 4. On SQLException setTransactionSuccessful is skipped, so
	 * endTransaction rolls back every step. The tableName argument, not TABLENAME, is passed on.
	 */
	public void doUpgrade(SQLiteDatabase database, SQLProgrammability sqlProgrammability, int oldVersion, int newVersion, String tableName) {
        try {
        	database.beginTransaction();
        	for(int i = ++oldVersion; i <= newVersion; i++) { // i for version
        		sqlProgrammability.runAllTableUpdates(database, i, tableName);
        	}
        	database.setTransactionSuccessful();
        } catch (SQLException e) {
        	e.printStackTrace();
        }
        finally {
        	database.endTransaction();
        }
	}
	
	/**
	 * An unknown column name throws NullPointerException on the map lookup; a value whose class
	 * does not match its type code throws ClassCastException. A DATE column that is not
	 * initialized returns null.
	 */
	public Object getValue(String columnName) {
		Object value = this.columns.get(columnName).value;
		int dataType = this.columns.get(columnName).type;
		if(value == null){
			return null;
		}
		
		boolean initialized = this.columns.get(columnName).initialized;
		switch (dataType) {
			case DATATYPE_INTEGER: return (Integer) this.columns.get(columnName).value;
			case DATATYPE_DATE: 
				if(!initialized){
					return null;
				}
				else{
					return (Date) this.columns.get(columnName).value;
				}
			case DATATYPE_LONG: return (Long) this.columns.get(columnName).value;
			case DATATYPE_STRING: return (String) this.columns.get(columnName).value;
			case DATATYPE_BOOLEAN: return (Boolean) this.columns.get(columnName).value;
		}
		return null;
	}
	
	/**
	 * A null value is ignored, so a column cannot be cleared through this method; an unknown name
	 * throws NullPointerException.
	 */
	public void setValue(String columnName, Object value) {
		if(value == null){
			return;
		}	
		Column c = this.columns.get(columnName);
		c.value = value;
		c.initialized = true;
	}

	public void addOrderBy(String columnName, String order) {
		orderByList.add(columnName + " " + order);
	}	
	
    /**
     * The id is placed directly in the WHERE text; returns the deleted row count.
     */
    public int doDelete(SQLiteDatabase database, int id)
    {
    	int success = database.delete(TABLENAME, ID_COLUMN + " = " + id, null);
    	return success;
    }
    
    /**
     * Deletes the row matching the current ID_COLUMN value; the Integer cast throws
     * NullPointerException when that column holds no value.
     */
    public boolean doDelete(SQLiteDatabase database, Context context) {
    	int id = (Integer)this.getValue(ID_COLUMN);
    	boolean success = database.delete(TABLENAME, ID_COLUMN + " = " + id , null) > 0;
    	return success;
    }    	
    
    /**
     * Filters with getCursor, loads the first match into the columns and closes the cursor on both
     * paths; false when no row matches.
     */
    public boolean get(SQLiteDatabase database)
    {
    	Cursor cursor = getCursor(database);        
    	if(cursor.moveToFirst()){
			readCursor(cursor);
			cursor.close();
			return true;
    	}
    	else
    	{
    		cursor.close();
    		return false;
    	}
    }
    
    /**
     * Overwrites every registered column from the cursor's current row, including columns that
     * were not initialized before.
     */
    public void readCursor(Cursor cursor){
    	Column col;
    	for(String key : columns.keySet()){
    		col = columns.get(key);
    		readCursor(cursor, col, key);
    	}    	
    }
    
    /**
     * Dates are read as epoch milliseconds. When a getter throws one of the two caught exceptions,
     * e.g. because the cursor is not on a row, the column keeps its earlier value and flag.
     */
    private static void readCursor(Cursor cursor, Column column, String key) {
    	try{
	    	int type = column.type;        	
	    	switch(type){
	    		case DATATYPE_INTEGER:
					column.value = cursor.getInt(cursor.getColumnIndex(key));
					column.initialized = true;
					break;
	    		case DATATYPE_STRING:
					column.value = cursor.getString(cursor.getColumnIndex(key));
					column.initialized = true;
					break;
	    		case DATATYPE_DATE:
	    			
	    	          long timestamp = cursor.getLong(cursor.getColumnIndex(key));
	    	          column.value = new Date(timestamp);
	    	          column.initialized = true;            		
	    			break;
	    		case DATATYPE_BOOLEAN:
	    			// Only a stored value above zero reads as true, e.g. 1 gives true while 0 or
	    			// -1 give false.
	    			column.value = cursor.getShort(cursor.getColumnIndex(key)) > 0;
	    			column.initialized = true;
	    			break;	    			
	    		case DATATYPE_LONG:
	    			column.value = cursor.getLong(cursor.getColumnIndex(key));
	    			column.initialized = true;
	    			break;
	    	}    	
    	}
    	catch(CursorIndexOutOfBoundsException e)
    	{
    		e.printStackTrace();
    	}
    	catch(IllegalStateException e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Writes each initialized column under its name: strings as text, with null as "", dates as
     * epoch milliseconds, with null as "", and booleans as 1 or 0.
     */
    public void resolve(ContentValues values){
    	Column column;
    	for(String key : this.columns.keySet()) {
    		column = this.columns.get(key);
    		int type = column.type;
    		if(!column.initialized){
    			continue;
    		}    		
    		switch(type) {
    			case DATATYPE_INTEGER:
    				values.put(key, (Integer) column.value);
					break;
    			case DATATYPE_LONG:
    				values.put(key, (Long) column.value);
    				break;
    			case DATATYPE_STRING:
    				if(column.value != null){
	    				values.put(key, (String)column.value);
    				}
    				else {
        				values.put(key, "");
    				}
    				break;
    			case DATATYPE_BOOLEAN:
    				// Handles a boolean column holding an Integer, e.g. after setValue(name, 1),
    				// which is stored unchanged.
    				try
    				{
    					boolean b = (Boolean) column.value;
    					int i = b ? 1 : 0;
    					values.put(key, i);
    				}
    				catch(ClassCastException e)
    				{
		            	values.put(key, (Integer) column.value);
    				}
    				break;
    			case DATATYPE_DATE:	
    				if(column.value != null)
    				{
    					try
    					{
    						values.put(key, ((Date)column.value).getTime());
    					}
    					catch(ClassCastException e)
    					{
    						// Handles a date column holding a number, e.g. Long 1000 becomes
    						// "1000" and then 1000.
    						values.put(key, Long.valueOf(column.value.toString()));
    					}
    				}
    				else {
	    				values.put(key, "");
    				}
    				break;
    		}
    	}
    }
    
    /**
     * Updates the row whose id matches and inserts when no row was updated. Without an id the
     * WHERE uses -1, so the row is inserted. Returns false only on SQLException; an insert that
     * returns -1 still gives true.
     */
    public boolean doUpdate(SQLiteDatabase database)
    {
    	boolean success = false;
    	ContentValues values = new ContentValues();
    	resolve(values);
    	
    	int id = (getValue(ID_COLUMN) != null ? (Integer)getValue(ID_COLUMN) : -1);
    	try{
    		int rowsAffected = database.update(TABLENAME, values, ID_COLUMN + " = " + id, null);
    		if(rowsAffected == 0){
    			database.insert(TABLENAME, null, values);
    		}
    		success = true;
    	}
    	catch(SQLException e){
    	}
    	
    	return success;
    }    

    /**
     * True only when the count is zero; false also if no row came back.
     */
    public static boolean isEmpty(SQLiteDatabase database, String tableName)
    {
    	boolean result = false;
    	Cursor cursor = database.rawQuery("SELECT COUNT(*) AS 'CNT' FROM " + tableName, null);
    	if(cursor.moveToFirst())
    	{
    		int cnt = cursor.getInt(cursor.getColumnIndex("CNT"));
    		result = cnt == 0;
    	}
    	cursor.close();
    	return result;
    }
    
    /**
     * A LIMIT 1 query is enough because the cursor knows its column names even when the table is
     * empty; getColumnIndex gives -1 for a missing name. Stays false on SQLException.
     */
    public static boolean columnExists(SQLiteDatabase database, String tableName, String columnName)
    {
    	boolean result = false;
    	Cursor cursor = null;
    	try
    	{
	    	cursor = database.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
	    	int colIndex = cursor.getColumnIndex(columnName); 
	    	result = (colIndex != -1);
    	}
    	catch(SQLException e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		if(cursor != null)
    		{
    			try
    			{
    				cursor.close();
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
    	}
    	
    	return result;
    }    
    
	public boolean doInsert(SQLiteDatabase database) {
		return doInsert(database, false);
	}
	
    /**
     * insertOrThrow throws on failure, so success follows the real outcome. The row id is cast to
     * int and, with setID, stored into ID_COLUMN.
     */
    public boolean doInsert(SQLiteDatabase database, boolean setID)
    {    	
    	boolean success = false;
    	ContentValues values = new ContentValues();
    	resolve(values);
    	int id = -1;
    	try{
    		id = (int)database.insertOrThrow(TABLENAME, null, values);
    		if(setID){
    			setValue(ID_COLUMN, id);
    		}
    		success = true;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	return success;
    }
    
    /**
     * Same value building as doInsert, but with REPLACE; true whenever replace does not throw.
     */
    public boolean doReplace(SQLiteDatabase database)
    {    	
    	boolean success = false;
    	ContentValues values = new ContentValues();
    	resolve(values);
    	
    	try{
    		database.replace(TABLENAME, null, values);
    		success = true;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	return success;
    }
    
    /**
     * Skips columns not marked fetchFromServer. A missing key in json.get throws JSONException,
     * and bad numbers throw NumberFormatException; both are logged and leave the column unchanged.
     * Booleans use Boolean.valueOf on the text, so only "true" in any case gives true, e.g. 1
     * gives false.
     */
    public static void jsonToColumn(JSONObject json, SQL.Column column, String colName) {

		if(!column.fetchFromServer) {
			return;
		}
		try{			
			switch(column.type){
			
				case SQL.DATATYPE_BOOLEAN:
					Object obj = json.get(colName);
					Boolean value = (obj != null) ? Boolean.valueOf(String.valueOf(obj)) : null;
					column.value = value;
					column.initialized = true;
					break;				
				case SQL.DATATYPE_INTEGER:
					Object obj2 = json.get(colName);
					// A JSON null prints as "null", so it is stored as 0.
					if(String.valueOf(obj2).equalsIgnoreCase("null")){
						obj2 = Integer.valueOf(0);
					}
					Integer value2 = (obj2 != null) ? Integer.valueOf(String.valueOf(obj2)) : null;
					column.value =  value2;
					column.initialized = true;
					break;
				case SQL.DATATYPE_STRING:
					// Unlike the other types, a missing key is checked first and leaves the column
					// as it was.
					if(json.has(colName)){
						Object obj3 = json.get(colName); 
						String value3 = obj3 == null ? "" : String.valueOf(obj3);
						// a 'null' value is stored as an empty string
						if(value3.equalsIgnoreCase("null")){
							value3 = "";
						}
						column.value = value3;
						column.initialized = true;
					}
					break;
				case SQL.DATATYPE_DATE:
					Object obj4 = json.get(colName);
					String value4 = obj4 == null ? "" : String.valueOf(obj4);
					// Non-empty text is parsed as epoch milliseconds, e.g. "1000" gives a Date
					// 1000 ms after the epoch.
					if(value4 != null && value4.length() > 0){
						long timestamp = Long.parseLong(value4);
						column.value = new Date(timestamp);	
						column.initialized = true;
					}
					break;
			}            
			
		}
		catch(JSONException e){
			Log.d(TAG, "getUpdatesFromServer", e);
		}
		catch(NumberFormatException e){
			Log.d(TAG, "getUpdatesFromServer", e);				
		}
    }
    
	/**
	 * The cursor is returned already on its first row, so a helper that starts with moveToNext,
	 * such as getColumnStringValues, begins from the second row.
	 */
	public Cursor getAllCursor(SQLiteDatabase database) {
		
		String sql = "SELECT * FROM " + TABLENAME;
		Log.i(TAG, "sql = " + sql);
		Cursor cursor = database.rawQuery(sql, new String[]{});
		cursor.moveToFirst();
		return cursor;
	}
    
	/**
	 * Each initialized column becomes "name=?" joined by " AND ", with its value as a string; e.g.
	 * Id 5 and Active true give "Id=? AND Active=?" with "5" and "1". A boolean stored as Integer
	 * 1 prints "1", which Boolean.valueOf reads as false, giving "0".
	 */
	public Cursor getCursor(SQLiteDatabase database) {
		List<String> colList = new ArrayList<String>();	
		List<String> valList = new ArrayList<String>();
		
    	for(Object key2 : this.columns.keySet()){
    		String key = String.valueOf(key2);
    		Column column = this.columns.get(key);
    		if(!column.initialized)
    		{
    			continue;
    		}
    		int type = column.type;
    		String value = "";
    		switch(type)
    		{
    			case DATATYPE_INTEGER: 
    				value = String.valueOf(((Integer) column.value).intValue());
    				break;
    			case DATATYPE_LONG: 
    				value = String.valueOf(((Long) column.value).longValue());
    				break;
    			case DATATYPE_STRING: 
    				value = (String) column.value;
    				break;
    			case DATATYPE_DATE: 
    				value = String.valueOf(((Date)column.value).getTime());
    				break;
    			case DATATYPE_BOOLEAN: 
    				value = String.valueOf(Boolean.valueOf(String.valueOf(column.value)) ? 1 : 0);
    				break;
    		}
			
			colList.add(key + "=?");
			valList.add(value);
    	}  
    	
    	String args = HelperFunc.safeConcatString(colList, " AND ");
    	String[] params = new String[valList.size()];
    	int index = 0;
    	for(String param : valList)
    	{
    		params[index] = param;
    		index++;
    	}
    	
    	String orderBy = null;
    	if(orderByList.size() > 0)
    	{
    		orderBy = HelperFunc.safeConcatString(orderByList, " , ");
    	}
    	
    	// Returned positioned on the first row, as getAllCursor does.
    	Cursor cursor = database.query(TABLENAME, null, args, params, null, null, orderBy);
    	cursor.moveToFirst();
    	return cursor;
	}
	
	/**
	 * Returns 0 when the count query yields no row.
	 */
	public int numberOfRows(SQLiteDatabase database) {
	    int numRows = 0;
	    Cursor cursor = null;
	    cursor = database.rawQuery("SELECT Count(*) FROM " + TABLENAME, new String[]{});
	    if (cursor.moveToFirst()) {
	        numRows = cursor.getInt(0);
	    }
	    cursor.close();
	    return numRows;
	}  
	
	/**
	 * Joins the values of the ID column with commas, e.g. "4,7,9", from the rows after the
	 * cursor's current position.
	 */
	public static String getServerIDsString(Cursor cursor)
	{
		String toReturn = collectionToString(getColumnStringValues(cursor, SQL_SERVER_ID_COLUMN), ",");
		return toReturn;
	}
	
	public static String collectionToString(Collection<?> collection, String glue)
	{
		String toReturn = TextUtils.join(glue, collection);
		return toReturn;
	}
	
	/**
	 * Reads from the row after the current position to the end; a fresh cursor at position -1
	 * yields all rows.
	 */
	public static ArrayList<String> getColumnStringValues(Cursor cursor, String columnName)
	{
		ArrayList<String> toReturn = new ArrayList<String>();
		while(cursor.moveToNext() == true)
		{
			String value = cursor.getString(cursor.getColumnIndex(columnName));
			toReturn.add(value);
		}
		return toReturn;
	}
	
	/**
	 * Same walk as getColumnStringValues, reading each value as an int.
	 */
	public static ArrayList<Integer> getColumnIntValues(Cursor cursor, String columnName)
	{
		ArrayList<Integer> toReturn = new ArrayList<Integer>();
		while(cursor.moveToNext() == true)
		{
			int value = cursor.getInt(cursor.getColumnIndex(columnName));
			toReturn.add(Integer.valueOf(value));
		}
		return toReturn;
	}
	
	/**
	 * Find all records that have been marked for deletion locally. Classes that inherit from SQL
	 * should have a column 'ToBeDeleted'.
	 * 
	 * @param database the database to search on.
	 * @param tableObject the object representing the table.
	 * @return the records marked for deletion, or null if the object doesnt have the column for determining is something
	 * should be marked for deletion.
	 */
	public static Cursor getMarkedForDeletion(SQLiteDatabase database, SQL tableObject)
	{		
		// the table class must declare a public field with this name
		boolean hasToBeDeleted = hasColumn(tableObject, "COL_TO_BE_DELETED");
		if(hasToBeDeleted == false)
		{
			String errorMsg = "Class " + tableObject.getClass().getName() + " doesn't have ToBeDeleted column"; 
			Log.e(TAG, errorMsg);
			return null;
		}
		// The filter names the column ToBeDeleted literally, whatever the checked field holds.
		Cursor cursor = database.query(tableObject.TABLENAME, null, "ToBeDeleted = 1", null, null, null, null);
		return cursor;
	}
	
	public static void markAllToBeDeleted(SQLiteDatabase database, SQL tableObject, boolean toBeDeleted)
	{
		boolean hasToBeDeleted = hasColumn(tableObject, "COL_TO_BE_DELETED");		
		if(hasToBeDeleted == false)
		{
			String errorMsg = "Class " + tableObject.getClass().getName() + " doesn't have ToBeDeleted column"; 
			Log.e(TAG, errorMsg);
			return;
		}
		else
		{
			// Flips only rows in the opposite state, e.g. true gives "SET ToBeDeleted = 1 WHERE
			// ToBeDeleted = 0"; rows whose flag is NULL are not matched.
			String sql = "UPDATE " + tableObject.TABLENAME + " SET ToBeDeleted = " + (toBeDeleted ? "1" : "0") +  " WHERE ToBeDeleted = " + (toBeDeleted ? "0" : "1");
			database.execSQL(sql);
		}
	}
	
	public static void markAllReceived(SQLiteDatabase database, SQL tableObject, boolean received)
	{
		boolean hasReceived = hasColumn(tableObject, "COL_RECEIVED");		
		if(hasReceived == false)
		{
			String errorMsg = "Class " + tableObject.getClass().getName() + " doesn't have Received column"; 
			Log.e(TAG, errorMsg);
			return;
		}
		else
		{
			// Same flip as markAllToBeDeleted on the Received column, after checking for the
			// COL_RECEIVED field.
			String sql = "UPDATE " + tableObject.TABLENAME + " SET Received = " + (received ? "1" : "0") +  " WHERE Received = " + (received ? "0" : "1");
			database.execSQL(sql);
		}
	}	
	
	/**
	 * getField finds only public fields, inherited ones included, so this checks the Java class
	 * rather than the table schema; any other exception is logged and also gives false.
	 */
	private static boolean hasColumn(SQL tableObject, String columnName)
	{
		Class<? extends SQL> tableClass = tableObject.getClass();
		try
		{
			tableClass.getField(columnName);
			return true;
		}
		catch(NoSuchFieldException e)
		{
			
		}
		catch(Exception e)
		{
			Log.e(TAG,"Error happend during checking for ToBeDeletedColumn");
			e.printStackTrace();
		}
		return false;		
	}
}
