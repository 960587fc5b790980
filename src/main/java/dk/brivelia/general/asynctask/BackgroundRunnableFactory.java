/*
 * Groups ResultRunnable subclasses that run deficiency-list database queries off the UI thread.
 * Each one keeps its query inputs from construction and stores its output in the inherited result
 * field, which the caller reads through getResult after run returns. One builds a status count map
 * for a list, after narrowing it to the deficiency IDs that pass the browsing history. The other
 * loads a list's location containers and fills them with the deficiencies that match the filters.
 */
package dk.brivelia.general.asynctask;

import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilter;
import dk.brivelia.app.desktop.general.BO_DeficiencyList;
import dk.brivelia.general.LocationContainerAdapter;
import dk.brivelia.general.LocationHistory;

import java.util.ArrayList;

public class BackgroundRunnableFactory
{
	/**
	 * Captures every query input at construction, so run needs no arguments and can be passed to a
	 * background task as a plain Runnable.
	 */
	public static class DeficiencyListGetStatusMap extends ResultRunnable
	{

		private SQLiteDatabase db;
		private ArrayList<DeficiencyListFilter> filters;
		private Integer deficiencyListID, deficiencyFieldID;
		private LocationHistory browsingHistory;
		
		public DeficiencyListGetStatusMap(SQLiteDatabase db, ArrayList<DeficiencyListFilter> filters, Integer deficiencyListID, Integer deficiencyFieldID, LocationHistory browsingHistory)
		{
			this.db = db;
			this.filters = filters;
			this.deficiencyListID = deficiencyListID;
			this.deficiencyFieldID = deficiencyFieldID;
			this.browsingHistory = browsingHistory;
		}

		@Override
		public void run()
		{
			DeficiencyList list = (DeficiencyList) (new DeficiencyList(db)).get(deficiencyListID);
			// Collects the IDs of deficiencies matching the browsing history. They are then joined
			// with commas so the count query can take them as a single ID list string.
			ArrayList<String> filteredDeficiencyIDs = BO_DeficiencyList.getFilteredDeficienciesIDs(db, deficiencyListID, browsingHistory, 1);
			// The result holds whatever getStatusCountMap returns, and it is available only after
			// run has finished.
			result = TB_Deficiency.getStatusCountMap(db, browsingHistory, list, deficiencyFieldID, SQL.collectionToString(filteredDeficiencyIDs, ","), filters);
		}
		
	}

	public static class DeficiencyListBlueprintsRunnable extends ResultRunnable
	{
		private SQLiteDatabase db;
		private ArrayList<DeficiencyListFilter> filters;
		private Integer deficiencyListID;
		
		public DeficiencyListBlueprintsRunnable(SQLiteDatabase db, Integer deficiencyListID, ArrayList<DeficiencyListFilter> filters)
		{
			this.db = db;
			this.filters = filters;
			this.deficiencyListID = deficiencyListID;
		}
		
		@Override
		public void run()
		{
			ArrayList<LocationContainerAdapter> containers = BO_DeficiencyList.getLocationContainers(db, deficiencyListID);
			// Fills the same container list in place, so result ends up referring to the populated
			// containers.
			BO_DeficiencyList.populateLocationContainersByDeficiencies(db, deficiencyListID, containers, filters);
			result = containers;
		}
	}
}
