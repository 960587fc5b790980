/*
 * Keeps the links between measures and trades, one row per pair, each with its own server ID.
 * updateMeasureTrades replaces all links of one measure inside a transaction, numbering the new
 * rows from getMaximalSafetyRoundMeasureTradeID and inserting them through update. The read side
 * groups links by measure ID into a SparseArray, either for an ID list or for all measures of a
 * safety round. getMeasureTrades narrows that grouping to one measure.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasureTrade;

import java.util.LinkedList;
import java.util.List;

public class TB_SafetyRoundMeasureTrade extends SQL	{

	private static final String TAG = "TB_SafetyRoundMeasureTrade";

	public static String TABLENAME = "SafetyRoundMeasureTrade";
	public static String COL_ID = "_id";
	public static String COL_SERVER_ID = "ID";
	public static String COL_SAFETYROUND_MEASURE_ID = "SafetyRoundMeasure_ID";
	public static String COL_SAFETYROUND_TRADE_ID = "SafetyRoundTrade_ID";
	public static String COL_DELETED = "Deleted";

	public TB_SafetyRoundMeasureTrade () {
		super(TABLENAME, COL_SERVER_ID);
		createColumn (COL_ID, 							1, null, 	false, false);
		createColumn (COL_SERVER_ID, 			1, null, 	true,  true);
		createColumn (COL_SAFETYROUND_MEASURE_ID, 		1, null, 	false, true);
		createColumn (COL_SAFETYROUND_TRADE_ID, 	1, null, 	false, true);
		createColumn (COL_DELETED, 						5, null, 	false, true);
	}

	@Override
	public void doCreate(SQLiteDatabase db) {
		Log.i(TAG, "doCreate");
		super.doCreate(db);
		db.execSQL ("CREATE TABLE " + TABLENAME + "("
				+ COL_ID                 			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COL_SERVER_ID       		+ " INTEGER,"
				+ COL_SAFETYROUND_MEASURE_ID 		+ " INTEGER,"
														+ COL_DELETED + " BOOLEAN, "
				+ COL_SAFETYROUND_TRADE_ID       			+ " INTEGER" + ");"
		);
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability programmability, int oldVersion, int newVersion, String tableName) {
		Log.i(TAG, "doUpgrade");
		super.doUpgrade(db, programmability, oldVersion, newVersion, tableName);
	}

	/**
	 * Only inserts, never updates. The table has no unique constraint, so a repeated ID gives a
	 * second row. Deleted is stored as 1 or 0 when set. Returns the new rowid, or -1 after a
	 * logged SQLException.
	 */
	public static long update (SQLiteDatabase db, SafetyRoundMeasureTrade safetyRoundMeasureTrade)	{
		ContentValues values = new ContentValues();
		long result = -1;

		values.put	(COL_SERVER_ID, safetyRoundMeasureTrade.getID());
		if (!(safetyRoundMeasureTrade.getSafetyRoundMeasureID() == null)) 	{values.put(COL_SAFETYROUND_MEASURE_ID, safetyRoundMeasureTrade.getSafetyRoundMeasureID());}
		if (!(safetyRoundMeasureTrade.getSafetyRoundTradeID() == null)) 	{values.put(COL_SAFETYROUND_TRADE_ID, safetyRoundMeasureTrade.getSafetyRoundTradeID());}
		if (!(safetyRoundMeasureTrade.getSafetyRoundTradeID() == null)) 	{values.put(COL_SAFETYROUND_TRADE_ID, safetyRoundMeasureTrade.getSafetyRoundTradeID());}
		if (!(safetyRoundMeasureTrade.isDeleted() == null)) 			{values.put(COL_DELETED, safetyRoundMeasureTrade.isDeleted() ? 1 : 0);}

		try {
			result = db.insertOrThrow(TABLENAME, null, values);
		} catch (SQLException ex) {
			ex.printStackTrace();
			Log.v(TAG, ex.getMessage());
		}
		return result;
	}

	/**
	 * String.valueOf routes the call to the String overload with a one-element list, e.g. IN ( 12
	 * ). Without it the Integer overload would read measureID as a safety round ID. A measure with
	 * no links gets an empty list, not null.
	 */
	public static List<SafetyRoundMeasureTrade> getMeasureTrades(SQLiteDatabase db, Integer measureID){
		SparseArray<List<SafetyRoundMeasureTrade>> hash;
		hash = getMeasureTradesHash(db, String.valueOf(measureID));
		if (hash.get(measureID) == null) {
			return new LinkedList<>();
		} else {
			return hash.get(measureID);
		}
	}

	/**
	 * Rows come ordered by trade ID, so each list is ascending: rows (m1,t4), (m2,t1) and (m1,t2)
	 * give {m1: [t2, t4], m2: [t1]}. Measures with no rows get no key.
	 */
	public static SparseArray<List<SafetyRoundMeasureTrade>> getMeasureTradesHash(SQLiteDatabase db, String measureIDs) {
		SparseArray<List<SafetyRoundMeasureTrade>> measureTradesHash = new SparseArray<List<SafetyRoundMeasureTrade>>();
		String filterString = COL_SAFETYROUND_MEASURE_ID + " IN ( " + measureIDs + " ) ";
		Cursor cursor  = db.query(TABLENAME, null, filterString, null, null, null, COL_SAFETYROUND_TRADE_ID);
		SafetyRoundMeasureTrade measureTrade;
		while (cursor.moveToNext()) {
			measureTrade = (SafetyRoundMeasureTrade) new SafetyRoundMeasureTrade(db).fetch(cursor);
			Integer measureID = measureTrade.getSafetyRoundMeasureID();
			List<SafetyRoundMeasureTrade> measureTrades= measureTradesHash.get(measureID);
			if (measureTrades == null) {
				measureTrades = new LinkedList<SafetyRoundMeasureTrade>();
				measureTradesHash.put(measureID, measureTrades);
			}
			measureTradesHash.get(measureID).add(measureTrade);
		}
		cursor.close();
		return measureTradesHash;
	}

	/**
	 * Collects the server IDs of every measure in the safety round and delegates to the String
	 * overload with them.
	 */
	public static SparseArray<List<SafetyRoundMeasureTrade>> getMeasureTradesHash(SQLiteDatabase db, Integer safetyRoundID) {
		Cursor measureCursor = db.query(TB_SafetyRoundMeasure.TABLENAME, null, TB_SafetyRoundMeasure.COL_SAFETYROUND_ID + " = " + safetyRoundID, null, null, null, null);
		String measureIDs = getServerIDsString(measureCursor);
		measureCursor.close();
		return getMeasureTradesHash(db, measureIDs);
	}

	/**
	 * Returns one more than the largest absolute server ID, so negative IDs count too. IDs 3 and
	 * -8 give MAX 8 and a result of 9.
	 */
	public static Integer getMaximalSafetyRoundMeasureTradeID(SQLiteDatabase db) {
		String query = " SELECT MAX ( ABS (" + COL_SERVER_ID + ") ) AS 'MAX' " +
				" FROM " + TABLENAME;
		Integer maximalSafetyRoundMeasureTradeID = 0;
		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		maximalSafetyRoundMeasureTradeID = cursor.getInt(cursor.getColumnIndex("MAX"));
		cursor.close();
		return maximalSafetyRoundMeasureTradeID + 1;
	}

	/**
	 * Opdaterer tilhørende fag for et runderingspunkt.
	 * Implementerer transaktions-behandling for hele opdateringen for at sikre datakvalitet
	 */
	public static boolean updateMeasureTrades(SQLiteDatabase db, Integer measureID, List<SafetyRoundMeasureTrade> trades) {
		boolean success = true;
		// This is read before the transaction opens. The loop increments before assigning, so with
		// IDs up to 8 this value is 9 and the trades get 10, 11 and so on. The caller's entities
		// keep these new IDs.
		Integer maximalSafetyRoundMeasureTradeID = TB_SafetyRoundMeasureTrade.getMaximalSafetyRoundMeasureTradeID(db);
		try {
			db.beginTransaction();
			// Deleting first makes the given list replace the measure's links entirely; an empty
			// list leaves the measure with none.
			db.delete(TB_SafetyRoundMeasureTrade.TABLENAME, TB_SafetyRoundMeasureTrade.COL_SAFETYROUND_MEASURE_ID + " = " + measureID, null);
			for (SafetyRoundMeasureTrade Trade : trades) {
				maximalSafetyRoundMeasureTradeID++;
				Trade.setID(maximalSafetyRoundMeasureTradeID);
				// update catches its own SQLException and returns -1. A failed insert therefore
				// clears success but still reaches setTransactionSuccessful; only exceptions
				// escaping the loop roll back the delete.
				success &= update(db, Trade) > 0;
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return success;
	}
}
