/*
 * Reads the trades of one project and converts between three views of them: trade entities keyed
 * by ID, measure-to-trade link entities, and SubmenuFragmentElement maps keyed by trade ID.
 * getTradesHash supplies the ID lookup that toFilterElementsMap and getTradesString resolve link
 * rows against. fromFilterElementsHash turns such a map back into new link entities for a measure.
 * Nothing here writes rows; the table is only created and queried.
 */
package dk.brivelia.app.desktop.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasureTrade;
import dk.brivelia.app.desktop.database.entity.SafetyRoundTrade;
import dk.brivelia.app.desktop.entity.SubmenuFragmentElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class TB_SafetyRoundTrade extends SQL	{

	private static final String TAG = "TB_SafetyRoundTrade";

	public static String TABLENAME = "SafetyRoundTrade";
	public static String COL_ID = "_id";
	public static String COL_SERVER_ID = "ID";
	public static String COL_SAFETYROUND_PROJECT_ID = "SafetyRoundProject_ID";
	public static String COL_NAME = "Name";
	public static String COL_CONTRACTOR = "Contractor";
	public static String COL_DELETED = "Deleted";

	public TB_SafetyRoundTrade () {
		super(TABLENAME, COL_SERVER_ID);
		createColumn (COL_ID, 							1, null, 	false, false);
		createColumn (COL_SERVER_ID, 					1, null, 	true,  true);
		createColumn (COL_SAFETYROUND_PROJECT_ID, 		1, null, 	false, true);
		createColumn (COL_NAME, 						3, null, 		false, true);
		createColumn (COL_CONTRACTOR, 					3, null, 		false, true);
		createColumn (COL_DELETED, 						5, null, 	false, true);
	}

	@Override
	public void doCreate(SQLiteDatabase db) {
		Log.i(TAG, "doCreate");
		super.doCreate(db);
		db.execSQL ("CREATE TABLE " + TABLENAME + "("
				+ COL_ID                 			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COL_SERVER_ID       		+ " INTEGER,"
				+ COL_SAFETYROUND_PROJECT_ID 		+ " INTEGER,"
				+ COL_NAME       			+ " VARCHAR(255),"
				+ COL_CONTRACTOR       			+ " VARCHAR(255),"
				+ COL_DELETED + " BOOLEAN" + ");"
		);
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability programmability, int oldVersion, int newVersion, String tableName) {
		Log.i(TAG, "doUpgrade");
		super.doUpgrade(db, programmability, oldVersion, newVersion, tableName);
	}

	/**
	 * Only rows with Deleted = 0 are returned, and a NULL Deleted also fails that test. Ordering
	 * by UPPER(Name) compares names without regard to case.
	 */
	public static List<SafetyRoundTrade> getTrades(SQLiteDatabase db, Integer safetyRoundProjectID){
		List<SafetyRoundTrade> trades = new ArrayList<SafetyRoundTrade>();
		SafetyRoundTrade trade;
		Cursor cursor  = db.query(TABLENAME, null, COL_SAFETYROUND_PROJECT_ID + " = " + safetyRoundProjectID + " AND " + COL_DELETED + " = 0", null, null, null, " UPPER ( " + COL_NAME + " ) ");
		while (cursor.moveToNext()) {
			trade = (SafetyRoundTrade) new SafetyRoundTrade(db).fetch(cursor);
			trades.add(trade);
		}
		cursor.close();
		return trades;
	}

	/**
	 * Keyed by trade ID, so a later row with the same ID replaces an earlier one. Deleted trades
	 * are absent because getTrades leaves them out.
	 */
	public static SparseArray<SafetyRoundTrade> getTradesHash(SQLiteDatabase db, Integer safetyRoundProjectID){
		SparseArray<SafetyRoundTrade> tradesHash = new SparseArray<SafetyRoundTrade>();
		List<SafetyRoundTrade> trades = getTrades(db, safetyRoundProjectID);
		for (SafetyRoundTrade t : trades) {
			tradesHash.put(t.getID(), t);
		}
		return tradesHash;
	}

	/**
	 * Resolves each link to its project trade and keys the result by trade ID. Links whose trade
	 * is missing from projectTradesHash, such as one left out by getTradesHash as deleted, are
	 * skipped. A trade linked twice appears once. Each element carries the trade ID as text and
	 * the trade name.
	 */
	public static HashMap<Integer, SubmenuFragmentElement> toFilterElementsMap(List<SafetyRoundMeasureTrade> selectedTrades,  SparseArray<SafetyRoundTrade> projectTradesHash) {
		HashMap<Integer, SubmenuFragmentElement> tradeFilterMap = new HashMap<>();
		SafetyRoundTrade trade;
		for (SafetyRoundMeasureTrade measureTrade : selectedTrades) {
			trade = projectTradesHash.get(measureTrade.getSafetyRoundTradeID());
			if (trade != null) {
				tradeFilterMap.put(trade.getID(), new SubmenuFragmentElement(String.valueOf(trade.getID()), trade.getName()));
			}
		}
		return tradeFilterMap;
	}

	/**
	 * Only the map's keys are used: each becomes a new link for measureID, and this method sets no
	 * server ID on it. updateMeasureTrades can then number and insert these links. The element
	 * values are ignored, and the list follows HashMap key order, which is not defined.
	 */
	public static List<SafetyRoundMeasureTrade> fromFilterElementsHash(SQLiteDatabase db, Integer measureID, HashMap<Integer, SubmenuFragmentElement> tradeFilters) {
		List<SafetyRoundMeasureTrade> measureTrades = new ArrayList<SafetyRoundMeasureTrade>();
		SafetyRoundMeasureTrade measureTrade;
		Set<Integer> projectTradeIDs = tradeFilters.keySet();
		for(Integer tradeID: projectTradeIDs) {
			measureTrade = new SafetyRoundMeasureTrade(db);
			measureTrade.setSafetyRoundMeasureID(measureID);
			measureTrade.setSafetyRoundTradeID(tradeID);
			measureTrades.add(measureTrade);
		}
		return measureTrades;
	}


	/**
	 * Joins the names of linked trades with ", " in link order, skipping links whose trade is not
	 * in tradesHash. The separator is set only after the first name, so there is no leading comma.
	 * Links to trades A, an unknown trade and B give "A, B", and no matches give "".
	 */
	public static String getTradesString(List<SafetyRoundMeasureTrade> measureTrades, SparseArray<SafetyRoundTrade> tradesHash){
		SafetyRoundTrade trade;
		StringBuilder tradesString = new StringBuilder();
		String separator = "";
		for (SafetyRoundMeasureTrade measureTrade:measureTrades) {
			trade = tradesHash.get(measureTrade.getSafetyRoundTradeID());
			if (trade != null) {
				tradesString.append(separator);
				separator = ", ";
				tradesString.append(trade.getName());
			}
		}
		return tradesString.toString();
	}
}
