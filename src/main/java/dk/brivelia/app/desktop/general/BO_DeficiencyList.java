/*
 * Provides the business logic of the deficiency-list module as static methods over an
 * SQLiteDatabase; the only mutable static state is one public flag. The query methods build raw
 * SQL text: getDeficiencies starts from the list's rows, adds one column clause per selected
 * location, appends the clause from applyFilter, then pending-change, search and ORDER BY parts,
 * and the location-container methods read blueprint containers and fill them with marker
 * coordinates and statuses, reusing applyFilter. Conditional list options are resolved by walking
 * field dependencies from the newest location selection. Exports turn deficiencies into text plus
 * attachment files, optionally zipped. Permission and status-spinner rules come back as Bundles,
 * and the synchronization methods wrap runnables in ServerSynchronizeTask or BackgroundTask
 * objects.
 */
package dk.brivelia.app.desktop.general;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.TB_DeficiencyEnterprise;
import dk.brivelia.app.desktop.database.TB_DeficiencyGroup;
import dk.brivelia.app.desktop.database.TB_DeficiencyList;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFieldList;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFilterItem;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationPicture;
import dk.brivelia.app.desktop.database.TB_DeficiencyMarker;
import dk.brivelia.app.desktop.database.TB_UUIDStorage;
import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyEnterprise;
import dk.brivelia.app.desktop.database.entity.DeficiencyGroup;
import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.database.entity.DeficiencyListField;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilter;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilterItem;
import dk.brivelia.app.desktop.entity.DeficiencyListFieldData;
import dk.brivelia.app.desktop.entity.DeficiencyListLocationAdapter;
import dk.brivelia.app.desktop.entity.DependencyCollection;
import dk.brivelia.app.desktop.entity.FieldDependency;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.app.desktop.io.ZipManager;
import dk.brivelia.general.AttachmentCollection;
import dk.brivelia.general.LocationContainerAdapter;
import dk.brivelia.general.LocationHistory;
import dk.brivelia.general.LocationHistoryItem;
import dk.brivelia.general.async.ProgressTracker;
import dk.brivelia.general.asynctask.BackgroundRunnableFactory;
import dk.brivelia.general.asynctask.BackgroundTask;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Business object for DeficiencyList TB_ module
 * The class controls a lot of the functions regarding the whole Mangelliste module of the application
 * Containing essentials such as deficiency status logic, synchronizations, exports,...
 **/

public class BO_DeficiencyList {
    public static boolean isNewDeficiencyValuesSynchronized = false;
    /**
     * Log tag for the messages applyFilter writes when one filter cannot be turned into SQL.
     */
    private static final String TAG = "BO_DeficiencyList";

    /**
     * Narrows the list's deficiency IDs step by step: it starts with every ID of the list in
     * ascending order and, for each location item with a real option, keeps only the IDs whose
     * meta column holds that option. Each pass queries inside the IDs kept by the previous pass,
     * so the items combine as AND: for IDs 3, 5 and 9, and two items matching 5, 9 and then only
     * 9, the result is 9. The IDs come back as text.
     */
    public static ArrayList<String> getFilteredDeficienciesIDs(SQLiteDatabase db, Integer deficiencyListID, LocationHistory locationHistory, Integer sortOrder) {
        Cursor cur = TB_Deficiency.getDeficiencyListDeficiencies(db, deficiencyListID, null, " ASC ");
        ArrayList<String> deficiencyIDs = SQL.getColumnStringValues(cur, "ID");
        cur.close();

        // With no location selected, the IDs of the whole list come back unfiltered.
        if (locationHistory == null || locationHistory.size() == 0) {
            return deficiencyIDs;
        }
        for (LocationHistoryItem locationHistoryItem : locationHistory) {
            // An option ID of -1 carries no restriction and is skipped while later items still
            // apply; getDeficiencies instead stops at the first such item.
            if (locationHistoryItem.getMetaOptionID() == -1)
                continue;

            // The cursor is read into a fresh list that replaces deficiencyIDs, and each cursor is
            // closed before the next query runs.
            cur = getMetaFieldDeficiencies(db, deficiencyListID, locationHistoryItem, deficiencyIDs);
            deficiencyIDs = SQL.getColumnStringValues(cur, "ID");
            cur.close();
        }

        return deficiencyIDs;
    }


    /**
     * Returns an open cursor over whole Deficiency rows whose column named by the item's meta name
     * equals its option ID, ordered by ID ascending; the caller must close it. The meta name is
     * spliced in as a column name and the option ID as a bare number, so meta name M and option 12
     * give "M = 12". When filteredDeficienciesIDs is null the column match is the only
     * restriction, so rows of every list can come back.
     */
    public static Cursor getMetaFieldDeficiencies(SQLiteDatabase db, int defListID, LocationHistoryItem locationHistoryItem, ArrayList<String> filteredDeficienciesIDs) {
        String query = "SELECT *  FROM Deficiency WHERE " + locationHistoryItem.getMetaName() + " = " + locationHistoryItem.getMetaOptionID();

        if (filteredDeficienciesIDs != null) {
            // The IDs are joined with commas into an IN clause, which keeps the result inside the
            // caller's earlier narrowing.
            query += " AND Deficiency.ID IN (" + SQL.collectionToString(filteredDeficienciesIDs, ",") + ")";
        }
        query += " ORDER BY Deficiency.ID ASC ";

        return db.rawQuery(query, null);
    }

    /**
     * Appends " AND <meta name> = <option ID>" to a query that already has a WHERE clause;
     * getDeficiencies calls it once per selected location, so several locations give several ANDed
     * column matches.
     */
    private static void getDeficiencyCountMap_MakeMetaClause(StringBuilder locationClause, LocationHistoryItem locationHistoryItem) {
        locationClause.append(" AND ");
        locationClause.append(locationHistoryItem.getMetaName());
        locationClause.append(" = ");
        locationClause.append(locationHistoryItem.getMetaOptionID());
    }

    /**
     * Adds a SQL fragment to the list stored under a key, creating the list on the key's first
     * use. applyFilter later joins each key's fragments with OR and the keys with AND, so the key
     * chosen decides how a criterion combines with the others. The list is changed in place, so
     * the final put stores the same object again.
     */
    private static void appendCriteriaHash(HashMap<String, LinkedList<String>> hash, String key, String statement) {
        if (!hash.containsKey(key)) {
            hash.put(key, new LinkedList<String>());
        }
        LinkedList<String> collection = hash.get(key);
        collection.add(statement);
        hash.put(key, collection);
    }

    /**
     * Checks that a filter value is a number before it is spliced into SQL without quotes: the
     * BigDecimal is built only so that text such as "abc" throws NumberFormatException (a null
     * value throws NullPointerException), and applyFilter catches both. The trimmed input text is
     * returned rather than the BigDecimal form, so " 12.50 " becomes "12.50".
     */
    private static String numericValue(String value) {
        String trimmed = value.trim();
        new BigDecimal(trimmed);
        return trimmed;
    }

    /**
     * Applies one or many filters to the current lists require clause
     * The clause is then applied to the where statement of the query
     * Criteria collected under the same key are joined with OR, the groups of
     * criteria are joined with AND, and deficiencies which are not synchronized
     * always pass the filter.
     */

    public static String applyFilter(SQLiteDatabase db, ArrayList<DeficiencyListFilter> filters, Integer deficiencyListID) {
        // No filters yields an empty string, so callers can append the result to a WHERE clause
        // without checking it.
        if (filters == null || filters.size() == 0) {
            return "";
        }

        // allStatements gets one parenthesised OR group per key of filtersMap, and filtersMap
        // collects the criteria of all filters together.
        LinkedList<String> allStatements = new LinkedList<>();
        HashMap<String, LinkedList<String>> filtersMap = new HashMap<>();
        StringBuilder completeFilterWhereStatement = new StringBuilder();

        // Criteria of different filters land in the same filtersMap, so two filters that write to
        // the same key are ORed: predefined types 1 and 2 together give "( Status = 1 OR Status =
        // 2 )".
        for (DeficiencyListFilter filter : filters) {
            // The list row is loaded again for each filter; only predefined types 5 and 9 read it.
            DeficiencyList defList = (DeficiencyList) new DeficiencyList(db).get(deficiencyListID);

            // An exception while building one filter is logged and ends only that filter. Criteria
            // it already put into filtersMap stay, those still held in its timeConstraints map are
            // dropped, and the loop goes on with the next filter.
            try {
                int t = filter.getPredefinedType();
                if (t < 0) { //Filters saved in the database have a negative predefined type
                    // For a saved filter, statementsHash groups the items by field ID in the order
                    // they come, typeHash keeps each field's datatype (the last item of a field
                    // wins), and the two system hashes are filled from the DeficiencyListField
                    // table below. dlfIDs may hold a field ID several times, once per item, which
                    // the IN clause accepts.
                    LinkedHashMap<Integer, List<DeficiencyListFilterItem>> statementsHash = new LinkedHashMap<>();
                    HashMap<Integer, Integer> typeHash = new HashMap<Integer, Integer>();
                    LinkedHashMap<Integer, String> systemNamesHash = new LinkedHashMap<Integer, String>();
                    LinkedHashMap<Integer, Integer> systemTypeHash = new LinkedHashMap<Integer, Integer>();
                    LinkedList<Integer> dlfIDs = new LinkedList<Integer>();

                    String dlfid;
                    int dlfID;
                    DeficiencyListFilterItem filterItem;
                    List<DeficiencyListFilterItem> allFilterItems = TB_DeficiencyListFilterItem.getFilterItems(db, filter.getID());

                    for (Iterator<DeficiencyListFilterItem> it = allFilterItems.iterator(); it.hasNext(); ) {
                        filterItem = it.next();
                        dlfID = filterItem.getDeficiencyListFieldID();

                        if (!statementsHash.containsKey(dlfID)) {
                            statementsHash.put(dlfID, new LinkedList<DeficiencyListFilterItem>());
                        }

                        dlfIDs.add(dlfID);
                        statementsHash.get(dlfID).add(filterItem);
                        typeHash.put(dlfID, filterItem.getDeficiencyListFieldDatatype());
                    }

                    // The collected field IDs become the comma list of the IN clause that fetches
                    // their system names and types.
                    dlfid = SQL.collectionToString(dlfIDs, ",");
                    String[] lCols = new String[]{"ID", "SystemName", "SystemType"};

                    String mWhere = "ID IN ( " + dlfid + " ) ";
                    // Only ID, SystemName and SystemType are read. A field ID with no row here
                    // leaves its system lookups null, so unboxing systemType below throws
                    // NullPointerException and the filter ends in the catch.
                    Cursor curDLF = db.query("DeficiencyListField", lCols, mWhere, null, null, null, null);

                    while (curDLF.moveToNext()) {
                        int ID = curDLF.getInt(curDLF.getColumnIndex("ID"));
                        int systemType = curDLF.getInt(curDLF.getColumnIndex("SystemType"));
                        String systemName = curDLF.getString(curDLF.getColumnIndex("SystemName"));
                        systemTypeHash.put(ID, systemType);
                        systemNamesHash.put(ID, systemName);
                    }
                    curDLF.close();

                    // One set of criteria is produced per field, in the order the fields first
                    // appeared among the items.
                    Iterator<Map.Entry<Integer, List<DeficiencyListFilterItem>>> st = statementsHash.entrySet().iterator();
                    while (st.hasNext()) {
                        Map.Entry<Integer, List<DeficiencyListFilterItem>> itms = st.next();
                        int mFL = itms.getKey();
                        int type = typeHash.get(mFL);
                        String systemName = systemNamesHash.get(mFL);
                        int systemType = systemTypeHash.get(mFL);
                        List<DeficiencyListFilterItem> items = itms.getValue();

                        // For a group field the item values are group IDs. Groups at levels 1, 2
                        // and 3 are looked up separately; the level 1 result is only tested for
                        // being non-empty and becomes the literal test "1 = 1" or "0 = 1", while
                        // levels 2 and 3 become IN lists on the owning group columns. Because AND
                        // binds tighter than OR, the clause reads as three alternatives, one per
                        // CurrentLevel, so when the level 1 lookup returns empty text,
                        // deficiencies at level 1 never pass it.
                        if (systemType == 16) { //Filtration by the groups at each level
                            List<String> values = new LinkedList<>();
                            for (Iterator<DeficiencyListFilterItem> it = items.iterator(); it.hasNext(); ) {
                                filterItem = it.next();
                                values.add(numericValue(filterItem.getValue()));
                            }

                            String advisorsClause = TB_DeficiencyGroup.getGroupsIDsAtLevel(db, 1, SQL.collectionToString(values, ","));
                            String contractorsClause = TB_DeficiencyGroup.getGroupsIDsAtLevel(db, 2, SQL.collectionToString(values, ","));
                            String subContractorsClause = TB_DeficiencyGroup.getGroupsIDsAtLevel(db, 3, SQL.collectionToString(values, ","));

                            String hasAdvisors = (advisorsClause.length() > 0) ? "1" : "0";

                            String totalClause = "CurrentLevel = 1 AND "
                                    + hasAdvisors + " = 1 "
                                    + " OR CurrentLevel = 2 AND "
                                    + "Level2Group_ID IN (" + contractorsClause + ") "
                                    + " OR CurrentLevel = 3 AND "
                                    + "Level3Group_ID IN (" + subContractorsClause + ") ";

                            // Stored under the key "CurrentLevel", so it is ORed with the
                            // ownership criteria of predefined type 9.
                            appendCriteriaHash(filtersMap, "CurrentLevel", totalClause);
                            continue;
                        }
                        // For list datatypes all selected values of the field go into one IN list,
                        // for example values 4 and 7 give "<field> IN ( 4,7 )"; each value is
                        // checked as numeric first.
                        if (type == 5 || type == 8) {   //List filtration
                            List<String> values = new LinkedList<>();
                            for (DeficiencyListFilterItem item : items) {
                                values.add(numericValue(item.getValue()));
                            }
                            appendCriteriaHash(filtersMap, systemName, systemName + " IN ( " + SQL.collectionToString(values, ",") + " )");
                            continue;
                        }
                        // Datatype 11 always requires PostCounter above zero; the first item's
                        // value then picks the unread condition: 2 adds nothing, 0 adds
                        // "PostUnread = 0" and any other number adds "PostUnread > 0". A value
                        // that is not an integer throws NumberFormatException and ends the filter
                        // in the catch.
                        if (type == 11) {
                            appendCriteriaHash(filtersMap, "PostCounter", "PostCounter" + " > 0");

                            int unreadFilter = Integer.valueOf(items.get(0).getValue());
                            if (unreadFilter != 2) {
                                String opSign = (unreadFilter != 0) ? " > " : " = ";
                                appendCriteriaHash(filtersMap, "PostUnread", "PostUnread" + opSign + " 0 ");
                            }
                            continue;
                        }
                        // Criteria put in timeConstraints are ANDed per field instead of ORed, so
                        // a lower and an upper bound on the same field form a range.
                        HashMap<String, LinkedList<String>> timeConstraints = new HashMap<>();
                        for (Iterator<DeficiencyListFilterItem> i = items.iterator(); i.hasNext(); ) {
                            filterItem = i.next();
                            String value = filterItem.getValue();
                            // The operator code selects the comparison; codes 0 to 4 are handled
                            // and any other code adds nothing.
                            int opPosition = filterItem.getOperator();

                            switch (opPosition) {
                                // For datatypes 0 and 1 an equal-to item is a substring match with
                                // single quotes doubled, so a value such as ab'c stays inside the
                                // literal; it goes straight to filtersMap and is ORed with the
                                // field's other values. The continue statements below act like
                                // break, since the switch is the last statement of the loop body.
                                case 0: //equal to
                                    if (type == 1 || type == 0) {
                                        appendCriteriaHash(filtersMap, systemName, systemName + " LIKE '%" + value.replace("'", "''") + "%'");
                                        break;
                                    }
                                    // Datatype 4 is compared after CAST to FLOAT, so the column is
                                    // matched by its numeric value whatever its stored type: a
                                    // stored text "3.0" equals a filter value of 3.
                                    if (type == 4) {
                                        appendCriteriaHash(timeConstraints, systemName, "CAST (" + systemName + " AS FLOAT ) = " + numericValue(value));
                                        continue;
                                    }
                                    // Other datatypes compare directly; equality goes through
                                    // timeConstraints, so two equal-to values of one field are
                                    // ANDed, not ORed.
                                    appendCriteriaHash(timeConstraints, systemName, systemName + " = " + numericValue(value));
                                    continue;
                                // Greater-than and less-than also go into timeConstraints: items
                                // "> 10" and "< 20" on one field end up as "<field> > 10 AND
                                // <field> < 20".
                                case 1: //greater than
                                    if (type == 4) {
                                        appendCriteriaHash(timeConstraints, systemName, "CAST (" + systemName + " AS FLOAT ) > " + numericValue(value));
                                        break;
                                    }
                                    appendCriteriaHash(timeConstraints, systemName, systemName + " > " + numericValue(value));
                                    break;
                                case 2: //less than
                                    if (type == 4) {
                                        appendCriteriaHash(timeConstraints, systemName, "CAST (" + systemName + " AS FLOAT ) < " + numericValue(value));
                                        break;
                                    }
                                    appendCriteriaHash(timeConstraints, systemName, systemName + " < " + numericValue(value));
                                    break;
                                // The value is a day count N; the bound is the current time minus
                                // N days in epoch milliseconds, and the field must be later than
                                // it. With N = 7 only values newer than one week before now pass.
                                // A non-integer N throws NumberFormatException.
                                case 3: //lower than N days
                                    Calendar current = Calendar.getInstance(Locale.getDefault());
                                    int days = (Integer.valueOf(value) * -1);
                                    current.add(Calendar.DATE, days);
                                    appendCriteriaHash(filtersMap, systemName, systemName + " > " + current.getTime().getTime());
                                    break;
                                // The expired criterion ignores the item's field and value: it is
                                // stored under "Deadline" and requires a deadline before now with
                                // Status 1 or 2, the same text predefined type 5 builds for lists
                                // that are not new capture lists.
                                case 4: //set the expired filter
                                    Calendar cal = Calendar.getInstance(Locale.getDefault());
                                    long millis = cal.getTime().getTime();
                                    appendCriteriaHash(filtersMap, "Deadline", "Deadline < " + millis + " AND (Status IN (1, 2) )");
                                    break;
                                default:

                            }
                        }

                        // Every key of timeConstraints is this field's system name, so one ANDed
                        // string is added per field, and it is ORed with any LIKE or day-based
                        // criteria of the same field.
                        for (String key : timeConstraints.keySet()) {
                            appendCriteriaHash(filtersMap, systemName, SQL.collectionToString(timeConstraints.get(key), " AND "));
                        }

                    }

                } else {
                    //Predefined filters applied here
                    switch (filter.getPredefinedType()) {

                        // Predefined types 1 to 4 each add one Status value under the key
                        // "Status", so choosing several of them keeps deficiencies in any of those
                        // statuses.
                        case 1:
                            appendCriteriaHash(filtersMap, "Status", "Status = 1");
                            break;
                        case 2:
                            appendCriteriaHash(filtersMap, "Status", "Status = 0");
                            break;
                        case 3:
                            appendCriteriaHash(filtersMap, "Status", "Status = 2");
                            break;
                        case 4:
                            appendCriteriaHash(filtersMap, "Status", "Status = 3");
                            break;
                        // The deadline must be before now; new capture lists accept any status
                        // other than 3, other lists only 1 or 2. The closing parenthesis sits in
                        // the status text and matches the one opened on the next line, giving for
                        // example "Deadline < <now> AND (Status != 3 )".
                        case 5:
                            Calendar cal = Calendar.getInstance(Locale.getDefault());
                            long millis = cal.getTime().getTime();
                            String status = (defList.isNewCaptureList()) ? "Status != 3 ) " : "Status IN (1, 2) )";
                            appendCriteriaHash(filtersMap, "Deadline", "Deadline < " + millis + " AND (" + status);
                            break;
                        case 6:
                            appendCriteriaHash(filtersMap, "PostUnread", "PostUnread > 0");
                            break;
                        // The filter's own ID is used as the enterprise ID to match.
                        case 7:
                            appendCriteriaHash(filtersMap, "DeficiencyEnterprise_ID", "DeficiencyEnterprise_ID = " + filter.getID());
                            break;
                        // Each enabled ownership option adds a CurrentLevel value under one key,
                        // so "owned by me" and "owned by contractors" together match the user's
                        // own level or level 2.
                        case 9:
                            if (filter.includeOwnedByMe())
                                appendCriteriaHash(filtersMap, "CurrentLevel", "CurrentLevel = "
                                        + defList.getUserLevel());
                            if (filter.includeOwnedByContractors())
                                appendCriteriaHash(filtersMap, "CurrentLevel", "CurrentLevel = 2");
                            if (filter.includeOwnedBySubcontractors())
                                appendCriteriaHash(filtersMap, "CurrentLevel", "CurrentLevel = 3");
                            break;
                        // Type 0, type 8 and any other non-negative type without a case add no
                        // criterion.
                        default:
                            break;
                    }
                }

            } catch (NullPointerException ne) {
                ne.printStackTrace();
                Log.e(TAG, "Failed to apply filter");
            } catch (NumberFormatException nf) {
                nf.printStackTrace();
                Log.e(TAG, "Failed to apply filter");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Failed to apply filter");
            }
        }

        //Writing hash values to a collection
        Iterator<String> checkFilter = filtersMap.keySet().iterator();
        // Each key's criteria are joined with OR inside parentheses; HashMap order is not fixed,
        // but the groups are then ANDed, so their order does not change the result.
        while (checkFilter.hasNext()) {
            String key = checkFilter.next();
            allStatements.add(" ( " + SQL.collectionToString(filtersMap.get(key), " OR ") + " ) ");
        }

        // The result has the form " AND ( (g1) AND (g2) OR SynchronizationStatus != 1 ) ". AND
        // binds tighter than OR, so a row passes when it meets every group, or when its
        // SynchronizationStatus is not 1 whatever the groups say.
        if (allStatements.size() > 0) {
            //The filter clause is inline with the already existing where clauses, therefore the AND here
            completeFilterWhereStatement.append(" AND ( ");
            //Each group of criteria is in parentheses, so that the formulas come through in the correct order
            completeFilterWhereStatement.append(SQL.collectionToString(allStatements, " AND "));
            //Deficiencies which are not synchronized are always included
            completeFilterWhereStatement.append(" OR SynchronizationStatus != 1 ) ");
        }

        // When no criterion was built, for instance because every filter failed, the empty builder
        // yields "".
        return completeFilterWhereStatement.toString();
    }

    /**
     * Builds the query selecting the deficiencies of a list, restricted by the
     * location, the filters, the pending changes and the search text
     *
     * @param db                     database wrapper
     * @param deficiencyListID       the id of the deficiency list
     * @param locationHistory        selected locations
     * @param mFilters               active filters
     * @param sortOrder              0 for descending, otherwise ascending order
     * @param showOnlyPendingChanges only include deficiencies with pending changes
     * @param isSortAbsolute         sort by the absolute value of the id
     * @param searchText             custom, unrestricted search by deficiency id
     * @return sql query with restrictions
     */
    public static String getDeficiencies(SQLiteDatabase db, int deficiencyListID, LocationHistory locationHistory, ArrayList<DeficiencyListFilter> mFilters, int sortOrder, boolean showOnlyPendingChanges, boolean isSortAbsolute, String searchText) {
        // The parts are added in a fixed order, since each part after the WHERE begins with AND
        // and ORDER BY must come last. For list 4, one location, no filters, sortOrder 0 and no
        // search the text is "SELECT * FROM Deficiency WHERE DeficiencyList_ID=4 AND <meta> =
        // <option> ORDER BY ID DESC".
        StringBuilder query = new StringBuilder("SELECT * FROM ");

        query.append("Deficiency WHERE DeficiencyList_ID=" + deficiencyListID);

        // locationHistory must not be null, as it is iterated directly. The loop stops at the
        // first item whose option ID is -1, so any items after it are ignored.
        for (LocationHistoryItem location : locationHistory) {
            if (location.getMetaOptionID() == -1)
                break;
            getDeficiencyCountMap_MakeMetaClause(query, location);
        }

        if (mFilters != null) {
            // applyFilter's text starts with " AND (" and closes its own parenthesis, so it joins
            // the WHERE clause as a single term.
            query.append(applyFilter(db, mFilters, deficiencyListID));
        }

        //Add synchronization constraints
        if (showOnlyPendingChanges) {
            // Keeps rows whose SynchronizationStatus is 0, 2, 3 or 4; status 1 and any other value
            // are left out.
            query.append(" AND ( SynchronizationStatus = 0 OR SynchronizationStatus = 3 OR SynchronizationStatus = 2 OR SynchronizationStatus = 4 ) ");
        }

        // The search matches the text anywhere inside DisplayID read as text, so "12" finds 12,
        // 112 and 1203; single quotes are doubled to stay inside the literal.
        if (searchText != null && searchText.length() > 0) {
            query.append(" AND ");
            query.append(" CAST ( DisplayID AS TEXT ) LIKE '%" + searchText.replace("'", "''") + "%'");
        }

        query.append(" ORDER BY ");
        // Sorting by ABS(ID) interleaves negative and positive IDs: IDs -3, 2 and 5 in ascending
        // order give 2, -3, 5 by absolute value but -3, 2, 5 by plain ID.
        query.append(isSortAbsolute ? " ABS ( ID ) " : "ID");

        // Only 0 means descending; every other sortOrder value sorts ascending.
        query.append(sortOrder == 0 ? " DESC" : " ASC");

        return query.toString();
    }

    /**
     * For each location field of the list, inserts a blank option row whose text is a single
     * space. All inserts share one transaction: a -1 result throws SQLException, the finally block
     * then ends the transaction without marking it successful, and every insert made by this call
     * is rolled back. The cursor is opened before the transaction and closed in the same finally
     * block.
     */
    public static void insertBlankLocationFieldListOptions(SQLiteDatabase db, Integer deficiencyListID) throws SQLException {
        String[] mColumns = null;
        String mWhere = "DeficiencyList_ID=" + deficiencyListID;
        Cursor locationFields = db.query("DeficiencyListLocationField", mColumns, mWhere, null, null, null, null);

        db.beginTransaction();
        try {
            while (locationFields.moveToNext()) {
                Integer locationFieldID = locationFields.getInt(locationFields.getColumnIndex("DeficiencyListField_ID"));

                if (TB_DeficiencyListFieldList.insert(db, 0, locationFieldID, 0, " ", 0, 1, 0) == -1) {
                    throw new SQLException("Failed to insert blank DeficiencyListField");
                }
            }
            // Reached only when every insert succeeded; without this call endTransaction would
            // roll all of them back.
            db.setTransactionSuccessful();
        } finally {
            locationFields.close();
            db.endTransaction();
        }
    }

    /**
     * Returns a value below every existing value of column fieldNames[0] and never above -1: a
     * positive minimum m gives -m - 1, any other minimum m gives m - 1, so a minimum of 5 gives
     * -6, -4 gives -5 and 0 gives -1. fieldNames[1] is the parent column; the parent match and
     * additionalWhere apply only when parentID is above zero, and additionalWhere must begin with
     * its own AND.
     */
    public static int getMinValue(SQLiteDatabase db, String tableName, final String[] fieldNames, int parentID, String additionalWhere) {
        final String minAlias = "MIN_VALUE";

        String query = "SELECT MIN( " + tableName + "." + fieldNames[0] + ") AS '" + minAlias + "' FROM " + tableName;
        if (parentID > 0) {
            query = query + " WHERE " + tableName + "." + fieldNames[1] + " = " + String.valueOf(parentID) + additionalWhere;
        }
        Cursor cur = db.rawQuery(query, null);
        // MIN without GROUP BY always yields exactly one row, so moveToFirst needs no check.
        cur.moveToFirst();
        int minValue = cur.getInt(cur.getColumnIndex(minAlias));
        cur.close();
        minValue = (minValue >= 1) ? -minValue : minValue;
        return minValue - 1;
    }

    /**
     * True only when Integer.parseInt accepts the whole text: "12" and "-3" pass, while null, "",
     * " 12", "1.5" and "2147483648" (beyond the int range) return false.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Selects location container adapters with option fields options and blueprint files
     *
     * @param db               sql db connection
     * @param deficiencyListID id of the deficiencyList
     * @return array of adapters
     */
    public static ArrayList<LocationContainerAdapter> getLocationContainers(SQLiteDatabase db, Integer deficiencyListID) {
        ArrayList<LocationContainerAdapter> dataArray = new ArrayList<>();
        // One row per container option, joined through the container's fields to their option rows
        // and to the container's picture; the inner joins leave out containers with no field or no
        // picture. Rows are ordered by container ID and then by the field's SortNumber, which the
        // grouping loop below depends on.
        String sql = "select " +
                "dllc.ID as location_container_id," +
                "dllc.DeficiencyListLocationPicture_ID as location_file_id," +
                "dllc.DeficiencyListLocationSection_ID as location_section_id," +
                "dlfl.Text as option_text," +
                "dlfl.ID as option_id," +
                "dlfl.DeficiencyField_ID as option_field_id," +
                "dllp.Files_ID as files_id," +
                "dllp.Width as width," +
                "dllp.Height as height," +
                "dllp.ZoomLevelCount as zoom," +
                "(select SortNumber from DeficiencyListLocationField where DeficiencyListField_ID=dlfl.DeficiencyField_ID) as field_order " +
                "from DeficiencyListLocationContainer dllc " +
                "join DeficiencyListLocationContainerField dllcf on dllcf.DeficiencyListLocationContainer_ID=dllc.ID " +
                "join DeficiencyListFieldList dlfl on dllcf.DeficiencyListFieldList_ID=dlfl.ID " +
                "join DeficiencyListLocationPicture dllp on dllp.ID=dllc.DeficiencyListLocationPicture_ID " +
                "where dllc.DeficiencyList_ID=" + deficiencyListID + " " +
                "order by location_container_id asc, field_order asc";

        Cursor cursor = db.rawQuery(sql, null);
        // lastId starts at -1 so that the first row opens an adapter; afterwards a new adapter is
        // created only when the container ID changes, which relies on each container's rows being
        // adjacent.
        int lastId = -1;
        LocationContainerAdapter currentLocCont = null;
        while (cursor.moveToNext()) {
            int resultLocContId = cursor.getInt(cursor.getColumnIndex("location_container_id"));

            if (lastId != resultLocContId) {
                // A null section ID stays null instead of turning into 0.
                Integer locationSectionId = !cursor.isNull(cursor.getColumnIndex("location_section_id")) ? cursor.getInt(cursor.getColumnIndex("location_section_id")) : null;
                int locationFileId = cursor.getInt(cursor.getColumnIndex("location_file_id"));

                int filesId = cursor.getInt(cursor.getColumnIndex("files_id"));
                int width = cursor.getInt(cursor.getColumnIndex("width"));
                int height = cursor.getInt(cursor.getColumnIndex("height"));
                int zoom = cursor.getInt(cursor.getColumnIndex("zoom"));

                currentLocCont = new LocationContainerAdapter(resultLocContId,
                        locationFileId,
                        locationSectionId,
                        filesId, width,
                        height,
                        zoom);

                dataArray.add(currentLocCont);
                lastId = resultLocContId;
            }

            // Every row, including the one that opened the adapter, adds its option as a location
            // item made of the field ID and the option ID.
            int optionId = cursor.getInt(cursor.getColumnIndex("option_id"));
            int optionFieldId = cursor.getInt(cursor.getColumnIndex("option_field_id"));

            LocationHistoryItem meta = new LocationHistoryItem(optionFieldId, optionId);

            // appendLocation reports whether the option was new, and only then is its text added,
            // so the title lists each option once.
            boolean isNewOption = currentLocCont.appendLocation(meta);

            if (isNewOption) {
                String optionText = cursor.getString(cursor.getColumnIndex("option_text"));

                currentLocCont.appendTitle(optionText);
            }
        }
        cursor.close();
        return dataArray;
    }

    /**
     * Populates a location container with status which are optimized to be fetched all at once
     *
     * @param db                  sqlite db helper
     * @param deficiencyListID    current deficiency list id
     * @param locationContainers  location containers to populate
     * @param activeFilterObjects filters to determine is the deficiency included or not
     */
    public static void populateLocationContainersByDeficienciesOptimized(SQLiteDatabase db, int deficiencyListID, ArrayList<LocationContainerAdapter> locationContainers, ArrayList<DeficiencyListFilter> activeFilterObjects) {
        // Works in three steps: all statuses of the list are read into a map by deficiency ID,
        // TB_Deficiency maps each container ID to its deficiency IDs with the filters taken into
        // account, and one marker query runs per container that has deficiencies. This replaces
        // the per-container status query of populateLocationContainersByDeficiencies with one
        // query for the whole list.
        String query = "SELECT ID,Status,X,Y FROM Deficiency WHERE DeficiencyList_ID = " + deficiencyListID;
        Cursor c;

        HashMap<Integer, Integer> deficiencies = new HashMap<>();
        c = db.rawQuery(query, null);
        while (c.moveToNext()) {
            int ID = c.getInt(c.getColumnIndex("ID"));
            int status = c.getInt(c.getColumnIndex("Status"));
            deficiencies.put(ID, status);
        }
        c.close();
        // Containers missing from the map, or mapped to an empty list, receive no data.
        HashMap<Integer, ArrayList<Integer>> dataHash = TB_Deficiency.getLocationContainerDeficienciesOptimized(db, deficiencyListID, locationContainers, activeFilterObjects);
        for (LocationContainerAdapter adapter : locationContainers) {
            ArrayList<Integer> deficiencyIDs = dataHash.get(adapter.getContainerId());
            if (deficiencyIDs != null && deficiencyIDs.size() > 0) {
                c = TB_DeficiencyMarker.getDeficiencyMarkers(db, deficiencyIDs, false);
                while (c.moveToNext()) {
                    Integer dID = c.getInt(c.getColumnIndex("Deficiency_ID"));
                    int x = c.getInt(c.getColumnIndex("X"));
                    int y = c.getInt(c.getColumnIndex("Y"));
                    int number = -1;
                    // The Number column is read only when the marker cursor has one; otherwise the
                    // marker number is -1.
                    if (c.getColumnIndex("Number") >= 0) {
                        number = c.getInt(c.getColumnIndex("Number"));
                    }
                    // Markers with a negative X or Y are skipped and never put into the adapter.
                    if (x < 0 || y < 0) {
                        continue;
                    }

                    adapter.putData(dID, x, y, deficiencies.get(dID), number);
                }
                c.close();
            }
        }
    }

    /**
     * Populates the given location containers with deficiency datapoints (x,y)
     *
     * @param db                  database connection
     * @param deficiencyListID    id of the current deficiency list
     * @param locationContainers  array of containers to populate with coordinates
     * @param activeFilterObjects predefined array of DeficiencyFilters
     */
    public static void populateLocationContainersByDeficiencies(SQLiteDatabase db, int deficiencyListID, ArrayList<LocationContainerAdapter> locationContainers, ArrayList<DeficiencyListFilter> activeFilterObjects) {
        // For each container: its deficiency IDs, then their statuses with the active filters
        // appended to the query, then the markers of only the deficiencies that passed. That costs
        // up to three queries per container, and applyFilter runs again for each one, reloading
        // the list and the saved filter items every time.
        for (LocationContainerAdapter adapter : locationContainers) {
            ArrayList<Integer> list = TB_Deficiency.getLocationContainerDeficiencies(db, deficiencyListID, adapter.getContainerId());

            if (list != null && list.size() > 0) {
                String query = "SELECT ID,Status,X,Y FROM Deficiency WHERE ID IN ( " + SQL.collectionToString(list, ",") + " )";

                // applyFilter's clause begins with AND, so it attaches to the ID IN condition;
                // with a null filter list every deficiency of the container counts.
                if (activeFilterObjects != null) {
                    query += applyFilter(db, activeFilterObjects, deficiencyListID);
                }

                HashMap<Integer, Integer> deficiencies = new HashMap<>();
                Cursor c;
                c = db.rawQuery(query, null);

                while (c.moveToNext()) {
                    int ID = c.getInt(c.getColumnIndex("ID"));
                    int status = c.getInt(c.getColumnIndex("Status"));
                    deficiencies.put(ID, status);
                }
                c.close();

                // The filtered deficiency IDs drive the marker query, so deficiencies removed by
                // the filters get no marker.
                c = TB_DeficiencyMarker.getDeficiencyMarkers(db, new LinkedList<>(deficiencies.keySet()), false);
                while (c.moveToNext()) {
                    Integer dID = c.getInt(c.getColumnIndex("Deficiency_ID"));
                    int x = c.getInt(c.getColumnIndex("X"));
                    int y = c.getInt(c.getColumnIndex("Y"));
                    int number = -1;
                    if (c.getColumnIndex("Number") >= 0) {
                        number = c.getInt(c.getColumnIndex("Number"));
                    }

                    if (x < 0 || y < 0) {
                        continue;
                    }

                    adapter.putData(dID, x, y, deficiencies.get(dID), number);
                }
                c.close();
            }
        }
    }

    //Returns the UUID storage ids of the given rows which have one
    public static String getUUIDs(SQLiteDatabase db, String IDs, String table) {
        // IDs must be comma-separated text, spliced into IN, and table is spliced in as a table
        // name; the cursor is turned into the returned text by TB_UUIDStorage.getIDsString and
        // closed here.
        String query = "SELECT UUIDStorage_ID FROM " + table +
                " WHERE ID IN ( " + IDs + " ) AND UUIDStorage_ID NOT NULL";
        Cursor cur = db.rawQuery(query, null);

        String mIDs = TB_UUIDStorage.getIDsString(cur);
        cur.close();

        return mIDs;
    }

    /**
     * Filters list options for conditional lists.
     *
     * @param locationAdapters list of locations from Provider
     * @param history          of locations
     * @param fieldID          id of the field whose options are filtered
     * @param conditionals     collection of conditional fields
     * @return filtered list
     */
    public static ArrayList<DeficiencyListLocationAdapter> filterConditionalListOptions(ArrayList<DeficiencyListLocationAdapter> locationAdapters, LocationHistory history, Integer fieldID, DependencyCollection conditionals) {

        // Option IDs -3 and -1 are always allowed once filtering applies, so entries with those
        // option IDs are kept alongside the options the dependencies allow.
        Set<Integer> optionsAllowed = new HashSet<>();
        optionsAllowed.add(-3);
        optionsAllowed.add(-1);

        // With no history there is nothing to depend on, and the input list itself is returned.
        if (history.size() == 0) {
            return locationAdapters;
        }

        Boolean locationMatchFound = false;

        // Walks the history from the newest selection back and stops at the first one whose
        // dependency chain reaches fieldID. getConditionalLocation extends optionsAllowed in
        // place.
        for (int i = history.size() - 1; i >= 0; --i) {
            // Each call gets the field and option of one history item; optionsAllowed is the same
            // set object throughout, and the returned pair carries the found flag and that set.
            Pair<Boolean, Set<Integer>> node = getConditionalLocation(conditionals, fieldID, history.get(i).getMetaFieldID(), history.get(i).getMetaOptionID(), optionsAllowed, locationMatchFound);

            locationMatchFound = node.first;
            optionsAllowed = node.second;

            if (locationMatchFound) break;
        }

        //No conditionals matching the last location option found,
        //list is not conditional
        if (!locationMatchFound) {
            // If no selection leads to fieldID, the field is not conditional on the current
            // location and every option is returned.
            return locationAdapters;
        }

        //compare the allowedOptions to the current set
        ArrayList<DeficiencyListLocationAdapter> newList = new ArrayList<>();

        // Adapters whose server option ID is allowed are kept in their original order; with 10 and
        // 11 allowed, adapters with option IDs 9, 10 and 11 give those for 10 and 11.
        List<Integer> indexesToBeAdded = new ArrayList<>();
        for (DeficiencyListLocationAdapter adapter : locationAdapters) {

            if (optionsAllowed.contains(adapter.getMetaOptionServerID())) {
                indexesToBeAdded.add(locationAdapters.indexOf(adapter));
            }
        }

        for (Integer index : indexesToBeAdded) {
            newList.add(locationAdapters.get(index));
        }
        return newList;
    }

    /**
     * Adds to childs the keys of the dependencies whose master field is mDLFID and returns the
     * same list. With searchAll it recurses into each child, depth first: if B and C depend on A
     * and D depends on B, A gives B and C without searchAll, and B, D, C with it when B is met
     * first. The order follows the collection's entry iteration.
     */
    public static ArrayList<Integer> getChilds(int mDLFID, DependencyCollection savedConditionals, ArrayList<Integer> childs, boolean searchAll) {
        Iterator<Map.Entry<Integer, FieldDependency>> collSet = savedConditionals.entrySet().iterator();
        while (collSet.hasNext()) {
            Map.Entry<Integer, FieldDependency> pair = collSet.next();
            if (pair.getValue().getMasterFieldID().equals(mDLFID)) {
                childs.add(pair.getKey());
                if (searchAll) {
                    childs = getChilds(pair.getKey(), savedConditionals, childs, searchAll);
                }
            }
        }
        return childs;
    }

    /**
     * Finds if a field given is located inside a conditionals collection, following the meta locations
     */

    private static Pair<Boolean, Set<Integer>> getConditionalLocation(DependencyCollection collection, Integer targetFieldID, Integer currentField, Integer currentFieldValue, Set<Integer> allowed, boolean locationFound) {

        // leaf is false, so getChilds returns only the direct children of currentField.
        boolean leaf = false;
        ArrayList<Integer> childs = new ArrayList<>();
        childs = getChilds(currentField, collection, childs, leaf);
        for (Integer child : childs) {
            // Each master-values entry whose value equals the current option, or is 0, contributes
            // its key to the options the child shows: with entries {10→5, 11→0, 12→6} and current
            // option 5 the child shows 10 and 11.
            FieldDependency co = collection.get(child);
            Set<Integer> valuesDisplayed = new HashSet<>();

            if (co != null) {
                Iterator<Map.Entry<Integer, Integer>> it = co.getMasterValues().entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<Integer, Integer> val = it.next();
                    if (currentFieldValue.equals(val.getValue()) || val.getValue() == 0) { //The child becomes valid (a master value of 0 matches any option)
                        valuesDisplayed.add(val.getKey());
                    }
                }
            }
            // If the child is the target field its shown options are added to allowed and the
            // search counts as found; otherwise the search goes one level deeper, once per shown
            // option, using that option as the child's value.
            if (child.equals(targetFieldID)) {
                allowed.addAll(valuesDisplayed);
                locationFound = true;
            } else {
                for (Integer vl : valuesDisplayed) {
                    // allowed is passed down and filled in place, and locationFound only ever
                    // changes from false to true, so a match found in one branch is kept when
                    // later branches find nothing.
                    Pair<Boolean, Set<Integer>> node = getConditionalLocation(collection, targetFieldID, child, vl, allowed, locationFound);
                    locationFound = node.first;
                    allowed.addAll(node.second);
                }
            }
        }
        return new Pair<>(locationFound, allowed);
    }

    /**
     * Exports all the deficiencies which have any type of synchronization status
     *
     * @param context       activity context
     * @param sql           database wrapper
     * @param defListID     id of the DeficiencyList
     * @param exportContent content to be exported from the deficiency - e.g. pictures,...
     * @return the path to the zip file with all the exported files, or null when there is nothing to export
     * @throws IOException
     */
    public static String exportDeficienciesData(Context context, SQLiteDatabase sql, Integer defListID, Integer exportContent) throws IOException {
        // Loads the list, fetches each deficiency returned by
        // TB_Deficiency.getUnsyncedDeficiencies into an entity and hands them all to the zipping
        // export; when there are none it returns null before any file is written.
        DeficiencyList defList = (DeficiencyList) new DeficiencyList(sql).get(defListID);
        ArrayList<Deficiency> deficiencies = new ArrayList<>();

        Cursor unupdatedDeficiencies = TB_Deficiency.getUnsyncedDeficiencies(sql, defList.getID());

        while (unupdatedDeficiencies.moveToNext()) {
            deficiencies.add((Deficiency) new Deficiency(sql).fetch(unupdatedDeficiencies));
        }
        unupdatedDeficiencies.close();

        if (deficiencies.size() == 0)
            return null;

        return exportDeficiencyData(context, sql, defList, deficiencies, exportContent);
    }

    /**
     * Wraps one deficiency in a list and loads the list by ID for the zipping export below,
     * returning the path of the zip.
     */
    public static String exportDeficiencyData(Context context, SQLiteDatabase db, Integer deficiencyListID, Deficiency deficiency, Integer exportContent) throws IOException {
        ArrayList<Deficiency> deficiencies = new ArrayList<Deficiency>();
        deficiencies.add(deficiency);
        DeficiencyList defList = (DeficiencyList) new DeficiencyList(db).get(deficiencyListID.intValue());
        return exportDeficiencyData(context, db, defList, deficiencies, exportContent);
    }

    /**
     * Same wrapping as the method above, but returns the export text and the files to attach
     * instead of writing a zip.
     */
    public static Pair<StringBuilder, LinkedList<File>> exportDeficiencyContent(Context context, SQLiteDatabase db, Integer deficiencyListID, Deficiency deficiency, Integer exportContent) throws IOException {
        ArrayList<Deficiency> deficiencies = new ArrayList<Deficiency>();
        deficiencies.add(deficiency);
        DeficiencyList defList = (DeficiencyList) new DeficiencyList(db).get(deficiencyListID.intValue());
        return exportDeficiencyContent(context, db, defList, deficiencies, exportContent);
    }

    /**
     * Builds one text block per deficiency: every field's text, then, after each system field of
     * system type 0, the status comment and numbered status attachments, then the location picture
     * if one was exported, then numbered attachments and a separator. Every file named in the text
     * has its path collected. The text is written to a fixed-name .txt file in the tmp folder
     * under the storage root and zipped with the collected files into files_export.zip, so each
     * call overwrites the previous export.
     */
    private static String exportDeficiencyData(Context context, SQLiteDatabase db, DeficiencyList defList, Collection<Deficiency> deficiencies, Integer exportContent) throws IOException {

        StringBuilder data = new StringBuilder();
        LinkedList<String> allPaths = new LinkedList<>(); //All resourses which should be exported

        Resources resources = context.getResources();

        for (Deficiency d : deficiencies) {
            List<DeficiencyListFieldData> exportedFields = TB_Deficiency.getDeficiencyTextRepresentation(context, db, d, defList, 1, exportContent, false, false, false);

            for (DeficiencyListFieldData field : exportedFields) {
                data.append(field.toString());
                // Only system fields whose system type is 0 count; non-system fields and other
                // system types add no status block.
                boolean isSystem = false;
                if (field.getField().isSystem()) {
                    switch (field.getField().getSystemType()) {
                        case 0:
                            isSystem = true;
                            break;
                        default:
                            isSystem = false;
                            break;
                    }
                }

                //Status should exported with all the files associated
                if (isSystem) {
                    // The status comment and status files are appended right after that field's
                    // own text, once per such field.
                    Pair<String, List<Pair<String, String>>> statusData = TB_Deficiency.prepareDeficiencyStatusForExport(db, context, defList.getID(), d);
                    data.append(String.format("%s: %s\n", resources.getString(R.string.export_status_comment), statusData.first));

                    for (int i = 0; i < statusData.second.size(); i++) {
                        String fileName = statusData.second.get(i).first;
                        String fullPath = statusData.second.get(i).second;

                        data.append(String.format("%s #%d: %s\n", resources.getString(R.string.export_status_attachment), i + 1, fileName));
                        allPaths.add(fullPath);
                    }
                }
            }

            Pair<String, String> backgroundPic = TB_DeficiencyListLocationPicture.exportLocationPicture(context, db, defList.getID(), d, exportContent);
            // An empty second value means no picture was exported, so nothing is added; the
            // location line has no trailing newline, and the attachment lines below start with
            // one.
            if ((backgroundPic.second).length() > 0) {
                data.append(String.format("%s: %s", resources.getString(R.string.export_location), backgroundPic.first));
                allPaths.add(backgroundPic.second);
            }
            // Attachments are numbered from 1 for each deficiency, so the third file becomes
            // "<label> #3: <name>".
            List<Pair<String, String>> files = TB_Deficiency.prepareDeficiencyFilesForExport(db, context, defList.getID(), d);
            for (int i = 0; i < files.size(); i++) {
                String fileName = files.get(i).first;
                String fullPath = files.get(i).second;

                data.append(String.format("\n%s #%d: %s", resources.getString(R.string.export_attachment), i + 1, fileName));
                allPaths.add(fullPath);
            }

            data.append("\n\n-------\n\n");
        }

        // The folder must exist before the PrintWriter opens the file, which creates or truncates
        // it; a failure to open throws FileNotFoundException out of the method as an IOException.
        Storage.environmentMkDirs(context, "/Android/data/dk.brivelia.app.desktop/tmp/");
        //Write txt file
        File textFile = new File(Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/tmp/" + resources.getString(R.string.export_registrations) + ".txt");
        PrintWriter writer = new PrintWriter(textFile);
        writer.write(data.toString());
        writer.close();

        // The text file is zipped together with the attachments, so allPaths always holds at least
        // one path here and the zip step runs on every call.
        allPaths.add(textFile.getPath());

        File zipFile = new File(Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/tmp/" + "files_export.zip");

        if (allPaths.size() > 0) {
            ZipManager.getInstance().zip(allPaths, zipFile.getPath()); //Zip all the exported files, including the textFile
        }
        return zipFile.getPath();
    }

    /**
     * Builds the same per-deficiency text as the zipping export, with two differences: attachment
     * URLs are listed when prepareDeficiencyFilesURLs returns more than one character, and the
     * files from prepareDeficiencyFilesForExport follow a heading of their own. Instead of writing
     * a file it returns the text and a File for every referenced status file, picture and
     * attachment, for the caller to deliver.
     */
    private static Pair<StringBuilder, LinkedList<File>> exportDeficiencyContent(Context context, SQLiteDatabase db, DeficiencyList defList, Collection<Deficiency> deficiencies, Integer exportContent) throws IOException {
        StringBuilder data = new StringBuilder();
        LinkedList<File> files = new LinkedList<>();
        Resources resources = context.getResources();

        for (Deficiency d : deficiencies) {
            List<DeficiencyListFieldData> exportedFields = TB_Deficiency.getDeficiencyTextRepresentation(context, db, d, defList, 1, exportContent, false, false, false);

            for (DeficiencyListFieldData field : exportedFields) {
                data.append(field.toString());
                boolean isSystem = false;
                if (field.getField().isSystem()) {
                    switch (field.getField().getSystemType()) {
                        case 0:
                            isSystem = true;
                            break;
                        default:
                            isSystem = false;
                            break;
                    }
                }

                if (isSystem) {
                    Pair<String, List<Pair<String, String>>> statusData = TB_Deficiency.prepareDeficiencyStatusForExport(db, context, defList.getID(), d);
                    data.append(String.format("%s: %s\n", resources.getString(R.string.export_status_comment), statusData.first));

                    for (int i = 0; i < statusData.second.size(); i++) {
                        String fileName = statusData.second.get(i).first;
                        String fullPath = statusData.second.get(i).second;
                        data.append(String.format("%s #%d: %s\n", resources.getString(R.string.export_status_attachment), i + 1, fileName));
                        files.add(new File(fullPath));
                    }
                }
            }

            Pair<String, String> backgroundPic = TB_DeficiencyListLocationPicture.exportLocationPicture(context, db, defList.getID(), d, exportContent);
            if ((backgroundPic.second).length() > 0) {
                data.append(String.format("%s: %s\n", resources.getString(R.string.export_location), backgroundPic.first));
                files.add(new File(backgroundPic.second));
            }
            StringBuilder urls = TB_Deficiency.prepareDeficiencyFilesURLs(context, db, defList.getID(), d);
            // A result of one character or less counts as no URLs.
            if (urls.length() > 1) {
                data.append(String.format("\n%s:%s\n", resources.getString(R.string.export_attachments), urls));
            }
            List<Pair<String, String>> unsyncedDeficiencyFiles = TB_Deficiency.prepareDeficiencyFilesForExport(db, context, defList.getID(), d);
            // The heading appears only when there is at least one such file.
            if (unsyncedDeficiencyFiles.size() > 0) {
                data.append(String.format("\n\n%s:\n", resources.getString(R.string.export_unsynced_attachments)));
            }
            for (int i = 0; i < unsyncedDeficiencyFiles.size(); i++) {
                String fileName = unsyncedDeficiencyFiles.get(i).first;
                String fullPath = unsyncedDeficiencyFiles.get(i).second;
                data.append(String.format("%s #%d: %s\n", resources.getString(R.string.export_attachment), i + 1, fileName));
                files.add(new File(fullPath));
            }

            data.append("\n\n------------------------------------\n\n");
        }

        Storage.environmentMkDirs(context, "/Android/data/dk.brivelia.app.desktop/tmp/");

        return new Pair<>(data, files);
    }

    /**
     * Sets the next owners group after a claim was made.
     * The ownership logic is determined through 3 factors - [user's level],[current owner level],[selected action]
     *
     * @param db          the database connection
     * @param activeList  currently active deficiencyList object
     * @param deficiency  deficiency object
     * @param selectedStatus   the selected action (0, 1 or 2) deciding where the deficiency goes
     * @param level2Group the target level 2 group id
     * @param level3Group the target level 3 group id
     * @return id of the new owner group, or 0 if none applies
     */
    public static Integer handleNextOwnerHeading(SQLiteDatabase db, DeficiencyList activeList, Deficiency deficiency, Integer selectedStatus, Integer level2Group, Integer level3Group) {
        // 0 means no owner change; lists that are not new capture lists always return it.
        int newOwnerGroupID = 0;
        if (!activeList.isNewCaptureList())
            return 0;

        // The advisors group of the list, read only when a contractor sends a deficiency back.
        DeficiencyGroup mGroup = TB_DeficiencyGroup.getAdvisorsGroup(db, activeList.getID());

        boolean isAdvisor = false;
        boolean isContractor = false;
        boolean isSubContractor = false;

        // The acting role combines the user's role with the deficiency's current level: an advisor
        // acting on a level 2 deficiency acts as its contractor and on level 3 as its
        // subcontractor, a contractor on level 3 acts as subcontractor, and a null level counts as
        // the user's own level. A contractor on a level 1 deficiency gets no role, and the result
        // stays 0.
        if (activeList.isAdvisorUser()) { //Users in realtion to the user's rights
            if (deficiency.getCurrentLevel() == null || deficiency.getCurrentLevel() == 1) {
                isAdvisor = true;
            } else if (deficiency.getCurrentLevel() == 2) {
                isContractor = true;
            } else if (deficiency.getCurrentLevel() == 3) {
                isSubContractor = true;
            }
        } else if (activeList.isContractorUser()) {
            if (deficiency.getCurrentLevel() == null || deficiency.getCurrentLevel() == 2) {
                isContractor = true;
            } else if (deficiency.getCurrentLevel() == 3) {
                isSubContractor = true;
            }
        } else if (activeList.isSubcontractorUser()) {
            isSubContractor = true;
        }

        // Action 1 hands ownership to level2Group from an advisor or to level3Group from a
        // contractor; actions 0 and 2 hand it to the advisors group from a contractor, which also
        // requires level3Group to be positive, or to level2Group from a subcontractor. A
        // subcontractor choosing action 2 with level2Group 14 gets 14; with level2Group 0 the
        // result stays 0.
        if (isAdvisor) {//Advisor activates the group
            if (selectedStatus == 1 && level2Group > 0) {
                newOwnerGroupID = level2Group;
            }
        } else if (isContractor) {//Contractor activates the group
            if (selectedStatus == 1 && level3Group > 0) {
                newOwnerGroupID = level3Group;
            } else if ((selectedStatus == 0 || selectedStatus == 2) && level3Group > 0) {
                newOwnerGroupID = mGroup.getID();
            }
        } else if (isSubContractor) {//Subcontractor activates the group
            if ((selectedStatus == 0 || selectedStatus == 2) && level2Group > 0) {
                newOwnerGroupID = level2Group;
            }
        }
        return newOwnerGroupID;
    }

    /**
     * Handles definitions update from server.
     *
     * @param serverAddress context server address
     * @param sql_h         TB_ wrapper
     * @param h             Android ui handler
     * @param captureType   workflow selector
     * @param parentFolderID folder to sync; -1 sends no folder_id
     */
    public static ServerSynchronizeTask
    synchronizeDeficiencyListsDefinitions(Context context, String serverAddress, SQLiteDatabase sql_h, Handler h, int captureType, int parentFolderID, SynchronizeFinishRunnable finishRunnable) {
        // Like the other helpers that return a ServerSynchronizeTask, only builds the task around
        // its runnable and returns it unstarted; the caller calls execute, and finishRunnable is
        // handed to the task.
        return new ServerSynchronizeTask(context, h, new DeficiencyListSynchronization.DeficiencyListDefinitionsSynchronizeRunnable(serverAddress, sql_h, context, captureType, parentFolderID), finishRunnable);
    }

    /**
     * The filter IDs, user type and progress tracker go to the values runnable, and
     * isReloadingData is passed on unchanged.
     */
    public static ServerSynchronizeTask
    synchronizeDeficiencyListValues(Context context, String serverAddress, SQLiteDatabase sql_h, Handler h, SynchronizeFinishRunnable finishRunnable, int fieldListServerID, int userType, ArrayList<String> filterIDs, boolean isReloadingData, ProgressTracker tracker) {
        return new ServerSynchronizeTask(context, h, new DeficiencyListSynchronization.DeficiencyListValuesSynchronizeRunnable(serverAddress, sql_h, fieldListServerID, userType, filterIDs, isReloadingData, context, tracker), finishRunnable);
    }

    /**
     * Carries the local image path to the runnable for the list given by fieldListServerID.
     */
    public static ServerSynchronizeTask
    synchronizeDeficiencyListImage(Context context, String serverAddress, SQLiteDatabase sql_h, Handler h, SynchronizeFinishRunnable finishRunnable, int fieldListServerID, String localImagePath) {
        return new ServerSynchronizeTask(context, h, new DeficiencyListSynchronization.DeficiencyListImageUpdateSynchronizeRunnable(serverAddress, sql_h, context, fieldListServerID, localImagePath), finishRunnable);
    }

    /**
     * Needs no server address; the runnable receives the database, the list ID and the tracker.
     */
    public static ServerSynchronizeTask
    loadDeficiencyListBlueprints(Context context, SQLiteDatabase sql_h, Handler h, SynchronizeFinishRunnable finishRunnable, int listID, ProgressTracker tracker) {
        return new ServerSynchronizeTask(context, h, new DeficiencyListSynchronization.DeficiencyListBlueprintsLoadRunnable(sql_h, context, listID, tracker), finishRunnable);
    }

    /**
     * Takes no database; the runnable receives the context, the list ID and the picture IDs.
     */
    public static ServerSynchronizeTask
    loadDeficiencyListPictures(Context context, Handler h, int deficiencyListID, List<String> pictureIDs, ProgressTracker tracker, SynchronizeFinishRunnable finishRunnable) {
        return new ServerSynchronizeTask(context, h, new DeficiencyListSynchronization.DeficiencyPicturesLoadRunnable(context, deficiencyListID, pictureIDs), finishRunnable);
    }

    public static ServerSynchronizeTask
    loadDeficiencyListAttachments(Context context, Handler h, int deficiencyListID, AttachmentCollection collection, ProgressTracker tracker, SynchronizeFinishRunnable finishRunnable) {
        return new ServerSynchronizeTask(context, h, new DeficiencyListSynchronization.DeficiencyAttachmentsLoadRunnable(context, deficiencyListID, collection), finishRunnable);
    }

    /**
     * Returns a BackgroundTask that reports through resultReceiver instead of a handler and finish
     * runnable.
     */
    public static BackgroundTask
    loadBlueprintList(SQLiteDatabase sql_h, int defListID, ArrayList<DeficiencyListFilter> filters, ResultReceiver resultReceiver) {
        return new BackgroundTask(new BackgroundRunnableFactory.DeficiencyListBlueprintsRunnable(sql_h, defListID, filters), resultReceiver);
    }

    /**
     * Same pattern as loadBlueprintList, with the user type and the location selection passed
     * along with the filters.
     */
    public static BackgroundTask
    loadStatusMap(SQLiteDatabase sql_h, int defListID, int userType, LocationHistory locationHistory, ArrayList<DeficiencyListFilter> filters, ResultReceiver resultReceiver) {
        return new BackgroundTask(new BackgroundRunnableFactory.DeficiencyListGetStatusMap(sql_h, filters, defListID, userType, locationHistory), resultReceiver);
    }

    /**
     * Starts the synchronization of the new deficiencies of the given list
     *
     * @param context           app context
     * @param serverAddress     server address
     * @param sql_h             database wrapper
     * @param h                 ui handler
     * @param defaultListSyncID default synchronization id of the list
     * @return the number of deficiencies which failed to synchronize
     */
    public static int
    synchronizeDeficiencyListNewDeficiencies(Context context, String serverAddress, SQLiteDatabase sql_h, Handler h, SynchronizeFinishRunnable finishRunnable, boolean communicateAll, NotificationManager mNotificationManager, Notification notification, Integer deficiencyListID, int userType, int defaultListSyncID) {

        // Unlike the other helpers, this method starts the task: it is first registered as the
        // executor in ModuleSynchronizationState, then executed. The return value is read from the
        // runnable's failure counter right after execute() returns.
        DeficiencyListSynchronization.DeficiencyListNewDataSynchronizeRunnable bulk = new DeficiencyListSynchronization.DeficiencyListNewDataSynchronizeRunnable(context, serverAddress, sql_h, communicateAll, mNotificationManager, notification, deficiencyListID, false, userType, defaultListSyncID);
        ServerSynchronizeTask task = new ServerSynchronizeTask(context, h, bulk, finishRunnable);
        ModuleSynchronizationState.getInstance(sql_h, context).setExecutor(task);

        task.execute();
        return bulk.getFailedDeficienciesCounter();
    }


    /**
     * Returns capture permissions of a deficiency
     *
     * @param deficiencyListID     id of the deficiency list
     * @param deficiencyID id of the deficiency, negative for locally created ones
     * @param userType        type of the user, read from the list when null
     * @param list            object
     * @param deficiency      object
     */
    public static Bundle handleCapturePermissions(SQLiteDatabase sql_h, Integer deficiencyListID, Integer deficiencyID, Integer userType, DeficiencyList list, Deficiency deficiency) {
        // The bundle only receives entries for delete, edit, copy, export and revert. Most writes
        // are false, meaning the action is withheld, and a key never written is absent. Later
        // putBoolean calls overwrite earlier ones, so the order of the checks below decides the
        // outcome.
        Bundle bundle = new Bundle();

        boolean globalDefocus = false;
        //the synchronization state of the deficiency
        Integer synchronizationStatus = TB_Deficiency.getSyncStatus(sql_h, deficiencyID);

        // When no user type is given, it is read from the list row; deficiencyListID -1 skips that
        // lookup.
        if (userType == null && deficiencyListID != -1) {
            TB_DeficiencyList defListTable = new TB_DeficiencyList();
            defListTable.setValue("ID", deficiencyListID);
            defListTable.get(sql_h);
            userType = (Integer) defListTable.getValue("UserType");
        }

        // Without a user type or a synchronization status nothing is decided and an empty bundle
        // comes back.
        if (userType == null || synchronizationStatus == null) {
            return bundle;
        }

        // User types 0 and 3 share rules based only on the synchronization status, type 2 uses the
        // enterprise role, and other types get no entries in this switch.
        switch (userType) {
            case 0:
            case 3:
                switch (synchronizationStatus) {
                    case 0:
                    case 2:
                        // A negative ID marks a locally created deficiency, which withholds
                        // revert, while one with a positive ID withholds delete.
                        if (deficiencyID < 0) {
                            bundle.putBoolean("revert", false);
                        } else {
                            bundle.putBoolean("delete", false);
                        }
                        break;
                    case 1:
                        bundle.putBoolean("revert", false);
                        break;
                    // Status 3 withholds delete, edit, copy and export at once.
                    case 3:
                        bundle.putBoolean("delete", false);
                        bundle.putBoolean("edit", false);
                        bundle.putBoolean("copy", false);
                        bundle.putBoolean("export", false);
                        break;
                    case 4:
                        bundle.putBoolean("delete", false);
                        bundle.putBoolean("revert", false);
                        break;
                }
                break;
            case 2:
                // The enterprise is looked up by the deficiency's ID, and its user role selects
                // the rules.
                DeficiencyEnterprise enterprise = TB_DeficiencyEnterprise.getDeficiencyEnterprise(sql_h, deficiencyID);
                int userContractorLevel = enterprise.getUserRole();

                if (userContractorLevel == 3) { //this role is fully readonly - regardless of global level
                    bundle.putBoolean("delete", false);
                    bundle.putBoolean("edit", false);
                    bundle.putBoolean("copy", false);
                    bundle.putBoolean("revert", false);
                } else {
                    switch (synchronizationStatus) {
                        // Statuses 1 and 4 withhold revert and then fall into the rules of 0 and
                        // 2; status 3 writes nothing in this branch.
                        case 1:
                        case 4:
                            bundle.putBoolean("revert", false);
                            //flow through intended
                        case 0:
                        case 2:
                            // Edit and copy are allowed only while the deficiency's Status is
                            // neither 3 nor 0.
                            boolean allowEdit = !(deficiency.getStatus() == 3 || deficiency.getStatus() == 0);

                            boolean allowEnterpriseList = false;
                            // Roles 4 and 5 may delete when grantEnchancedEnterprisePermissions
                            // agrees, and every role may delete a deficiency that is new.
                            switch (userContractorLevel) {
                                case 4:
                                case 5:
                                    allowEnterpriseList = TB_Deficiency.grantEnchancedEnterprisePermissions(deficiency, enterprise.getID());
                                    break;
                            }

                            boolean allowNew = deficiency.isNew();
                            bundle.putBoolean("delete", allowEnterpriseList || allowNew);
                            bundle.putBoolean("edit", allowEdit);
                            bundle.putBoolean("copy", allowEdit);
                            break;
                    }
                }
                break;
        }

        //Global capture lock - in this case closed
        if (TB_DeficiencyList.getDeficiencyListStatus(sql_h, deficiencyListID) == 5) {
            bundle.putBoolean("export", false);
            bundle.putBoolean("edit", false);
            bundle.putBoolean("copy", false);
            globalDefocus = true;
        }

        // New capture lists add role and ownership rules on top of the entries written so far.
        if (list.isNewCaptureList()) {
            if (list.isAdvisorUser()) {
                if (list.isAdvisorObserver()) { //Advisor Observer
                    bundle.putBoolean("edit", false);
                    bundle.putBoolean("copy", false);
                    globalDefocus = true;
                }
            } else if (list.isContractorUser()) {
                // Contractors may copy only when the list lets contractors create; this write
                // replaces any earlier copy value, including a false from the list status check.
                // Delete stays only for deficiencies created at level 2 on such lists.
                bundle.putBoolean("copy", list.allowContractorsToCreate());

                if (!list.allowContractorsToCreate() || deficiency.getCreationLevel() != 2) { //A contractors should be able to delete a defect created by him
                    bundle.putBoolean("delete", false);
                }

            } else if (list.isSubcontractorUser()) {
                bundle.putBoolean("delete", false);
                bundle.putBoolean("copy", false);

                // The user's role in the deficiency's subcontractors group; role 3 loses edit and,
                // through globalDefocus, delete and revert.
                int userGroupLevel = TB_DeficiencyGroup.getDeficiencyGroupUserRole(sql_h, deficiency.getSubContractorsGroupID());

                if (userGroupLevel == 3) { //subgroup capture privilege
                    bundle.putBoolean("edit", false);
                    globalDefocus = true;
                }
            }

            // When the deficiency's current level differs from the user's level (a null level
            // never matches): owners and coordinators lose only delete, a contractor on a level 3
            // deficiency loses only delete, and anyone else loses edit and, through globalDefocus,
            // delete and revert.
            if (!list.getUserLevel().equals(deficiency.getCurrentLevel())) {
                if (list.isAdvisorOwner() || list.isAdvisorCoordinator()) {
                    bundle.putBoolean("delete", false);
                } else if (list.isContractorUser() && deficiency.getCurrentLevel() != null && deficiency.getCurrentLevel() == 3) {
                    bundle.putBoolean("delete", false);
                } else {
                    bundle.putBoolean("edit", false);
                    globalDefocus = true;
                }
            }

            // The same synchronization rules as for user types 0 and 3, except that status 4
            // withholds only revert here.
            switch (synchronizationStatus) {
                case 0:
                    bundle.putBoolean( (deficiencyID < 0) ? "revert" : "delete" , false);
                    break;
                case 1:
                    bundle.putBoolean("revert", false);
                    break;
                case 2:
                    bundle.putBoolean(((deficiencyID < 0)? "revert" : "delete"), false);
                    break;
                case 3:
                    bundle.putBoolean("delete", false);
                    bundle.putBoolean("edit", false);
                    bundle.putBoolean("copy", false);
                    bundle.putBoolean("export", false);
                    break;
                case 4:
                    bundle.putBoolean("revert", false);
                    break;
            }

        }

        // Applied last, so no earlier write can leave delete or revert allowed once editing is
        // locked.
        if (globalDefocus) {
            bundle.putBoolean("delete", false);
            bundle.putBoolean("revert", false);
        }
        return bundle;
    }

    /**
     * Status spinner rules keyed on the user type. Type 2 gets a single status: 0 for deficiency
     * statuses 0 to 2, 3 for status 3, none for other statuses, always with position 0. Every
     * other type gets statuses 1, 0, 2, 3, with position 3 or 2 for status 0 and 1 or 2 for status
     * 1 (the first value when lastStatusSignalAfterSave is set), and 0 for any other status.
     */
    public static Bundle getCaptureStatusBundleOld(Context context, Integer usertype, DeficiencyList list, Deficiency deficiency, boolean lastStatusSignalAfterSave) {
        Bundle bundle = new Bundle();

        ArrayList<Integer> array = new ArrayList<>();
        int position = 0;

        if (usertype == 2) {
            switch (deficiency.getStatus()) {
                case 0:
                case 1:
                case 2:
                    array.add(0);
                    break;
                case 3:
                    array.add(3);
                    break;
            }

        } else {
            switch (deficiency.getStatus()) {
                case 0:
                    position = (lastStatusSignalAfterSave ? 3 : 2);
                    break;
                case 1:
                    position = (lastStatusSignalAfterSave ? 1 : 2);
                    break;
            }
            array.add(1);
            array.add(0);
            array.add(2);
            array.add(3);
        }

        bundle.putInt("position", position);
        bundle.putIntegerArrayList("statuses", array);
        return bundle;
    }


    /**
     * Defines the options of the captureStatus spinner
     *
     * @param context            app context
     * @param captureList        current list
     * @param captureDeficiency  object
     * @param lastStatusSignalAfterSave a flag signalling an acion after saving
     * @return bundle with the selected position and all available statuses
     */
    public static Bundle getCaptureStatusBundleNew(Context context, DeficiencyList captureList, Deficiency captureDeficiency, boolean lastStatusSignalAfterSave) {

        // Statuses and position depend on the list role. Advisors get 1 and 3 when the original
        // status is 0, 2 or 3, else 1 and 4. Contractors get 1 and 4 for new deficiencies and for
        // those created at level 2 with no subcontractors group, else 1, 0 and 2. Subcontractors
        // get 1, 0 and 2, and any other role gets an empty list with position 0.
        Bundle bundle = new Bundle();

        int position = 0;
        // A null or negative subcontractors group ID counts as no group, while 0 counts as a
        // group.
        boolean subContractorsGroup = (captureDeficiency.getSubContractorsGroupID() == null || captureDeficiency.getSubContractorsGroupID() < 0);
        boolean isOpenOrClosed = (captureDeficiency.getStatusOriginal() == 2 || captureDeficiency.getStatusOriginal() == 0 || captureDeficiency.getStatusOriginal() == 3);
        ArrayList<Integer> array = new ArrayList<>();

        if (captureList.isAdvisorUser()) {
            if (isOpenOrClosed) {
                position = lastStatusSignalAfterSave ? 0 : 1;
                array.add(1);
                array.add(3);

            } else {
                // After a save the position is -1 when no contractors group is set, else 0;
                // without a save it is 1.
                position = lastStatusSignalAfterSave ? ((captureDeficiency.getContractorsGroupID() == null) ? -1 : 0) : 1;
                array.add(1);
                array.add(4);
            }
        } else if (captureList.isContractorUser()) {
            if (captureDeficiency.isNew() || (captureDeficiency.getCreationLevel() == 2 && subContractorsGroup)) {
                // After a save the position is -2 when the subcontractors group ID is null, else
                // 0, so a new deficiency with group ID -5 gives 0; without a save it is 1.
                position = lastStatusSignalAfterSave ? (captureDeficiency.getSubContractorsGroupID() == null ? -2 : 0) : 1;
                array.add(1);
                array.add(4);
            } else {
                if (lastStatusSignalAfterSave) {
                    // After a save, status 1 follows the same -2 or 0 rule and any other status
                    // gives 1; without a save the position is 2.
                    position = (captureDeficiency.getStatus() == 1) ? (captureDeficiency.getSubContractorsGroupID() == null ? -2 : 0) : 1;
                } else {
                    position = 2;
                }
                array.add(1);
                array.add(0);
                array.add(2);
            }
        } else if (captureList.isSubcontractorUser()) {
            array.add(1);
            array.add(0);
            array.add(2);
            position = lastStatusSignalAfterSave ? 1 : 2;
        }

        bundle.putInt("position", position);
        bundle.putIntegerArrayList("statuses", array);

        return bundle;
    }


    /**
     * Issues new posts synchronization request
     *
     * @param context           app context
     * @param serverAddress     server address
     * @param sql_h             database wrapper
     * @param h                 android ui handler (UI Thread)
     * @param captureDeficiency the deficiency currently active
     * @return the synchronization task
     */
    public static ServerSynchronizeTask
    synchronizeDeficiencyPosts(Context context, String serverAddress, SQLiteDatabase sql_h, Handler h, Deficiency captureDeficiency, SynchronizeFinishRunnable finishRunnable) {
        // Builds, without starting, the task that fetches the posts of the given deficiency.
        return new ServerSynchronizeTask(context, h, new DeficiencyListSynchronization.DeficiencyListGetPostsSynchronizeRunnable(serverAddress, sql_h, context, captureDeficiency), finishRunnable);
    }

    /**
     * the code for posting new messages for an existing deficiency
     *
     * @param context           app context
     * @param serverAddress     serverAddress
     * @param sql_h             database wrapper
     * @param h                 ui handler (for the current ui thread)
     * @param postID         id of the post
     * @param captureDeficiency object of deficiency to post message to
     * @param uuidStorageID          uuid storage id of the post
     * @param message           text of the message
     * @return the synchronization task
     */
    public static ServerSynchronizeTask
    synchronizeDeficiencyNewPost(Context context, String serverAddress, SQLiteDatabase sql_h, Handler h, Integer postID, Deficiency captureDeficiency, Integer uuidStorageID, String message, SynchronizeFinishRunnable finishRunnable) {
        // The post ID, UUID storage ID and message text go to the runnable together with the
        // deficiency.
        return new ServerSynchronizeTask(context, h, new DeficiencyListSynchronization.DeficiencyListPostMessageSynchronizeRunnable(serverAddress, sql_h, context, postID, captureDeficiency, uuidStorageID, message), finishRunnable);
    }

    /**
     * Same as the message task, carrying a file path and a files ID instead of text.
     */
    public static ServerSynchronizeTask
    synchronizeDeficiencyNewPostFile(Context context, String serverAddress, SQLiteDatabase sql_h, Handler h, Integer postID, Deficiency captureDeficiency, Integer uuidStorageID, String filePath, Integer filesID, SynchronizeFinishRunnable finishRunnable) {
        return new ServerSynchronizeTask(context, h, new DeficiencyListSynchronization.DeficiencyListPostFileSynchronizeRunnable(serverAddress, sql_h, context, postID, captureDeficiency, uuidStorageID, filePath, filesID), finishRunnable);
    }

    /**
     * Passes the list ID, all fields, the filter and its items map to the filter runnable.
     */
    public static ServerSynchronizeTask
    synchronizeNewDeficiencyListFilter(Context context, String serverAddress, SQLiteDatabase sql_h, Handler h, int deficiencyListID, List<DeficiencyListField> allFields, DeficiencyListFilter filter, HashMap<Integer, List<DeficiencyListFilterItem>> items, SynchronizeFinishRunnable finishRunnable) {
        return new ServerSynchronizeTask(context, h, new DeficiencyListSynchronization.DeficiencyListFilterSynchronizeRunnable(serverAddress, sql_h, context, deficiencyListID, filter, allFields, items), finishRunnable);
    }

    public static ServerSynchronizeTask
    synchronizeDeficiencyListFilterDelete(Context context, String serverAddress, SQLiteDatabase sql_h, Handler h, DeficiencyListFilter filter, SynchronizeFinishRunnable finishRunnable) {
        return new ServerSynchronizeTask(context, h, new DeficiencyListSynchronization.DeficiencyListFilterDeleteSynchronizeRunnable(serverAddress, sql_h, context, filter), finishRunnable);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one; no finish runnable is given, and results go through the receiver handed to the
     * runnable.
     */
    public static ServerSynchronizeTask
    synchronizeDeficiencyListExportData(Context context, String serverAddress, SQLiteDatabase sql_h, ResultReceiver receiver, Integer deficiencyListID, String tmpPath, FragmentManager fm) {
        return new ServerSynchronizeTask(context, new Handler(), new DeficiencyListSynchronization.DeficiencyListExportDataSynchronizeRunnable(serverAddress, fm, sql_h, context, deficiencyListID, tmpPath, receiver), null);
    }

    public static ServerSynchronizeTask
    synchronizeDeficiencyListGetFilesSize(Context context, String url, SQLiteDatabase db, Handler handler, HashMap<String, Object> dataBundle, Integer deficiencyListID, HashMap<Integer, Integer> locationHash, SynchronizeFinishRunnable finishRunnable) {
        return new ServerSynchronizeTask(context, handler, new DeficiencyListSynchronization.DeficiencyListGetFilesSizeSynchronizeRunnable(url, db, context, dataBundle, deficiencyListID, locationHash), finishRunnable);
    }

    public static ServerSynchronizeTask
    synchronizeDeficiencyListGetFilesData(Context context, String url, SQLiteDatabase db, Handler handler, int resolutionOption, HashMap<String, Object> dataHash, Integer deficiencyListID, ProgressTracker tracker, SynchronizeFinishRunnable finishRunnable) {
        // deficiencyListID is unboxed here, so a null ID throws NullPointerException before the
        // task exists.
        return new ServerSynchronizeTask(context, handler, new DeficiencyListSynchronization.DeficiencyListFilesLoadRunnable(context, url, resolutionOption, deficiencyListID.intValue(), dataHash, tracker), finishRunnable);
    }

    /**
     * Two static helpers: one parses a numeric image ID from a URI, the other works out a grid
     * column count from the display width.
     */
    public static class DeficiencyMarkerDrawHelper {
        /**
         * Takes the last path segment, cuts it at the first dot and parses what comes before:
         * "a/b/42.png" and "a/b/42" both give 42. Text that is not an integer, a segment like
         * ".png", or a null URI all end in the catch and give null.
         */
        public static Integer splitUri(String imageURI) {
            try {
                String[] array = imageURI.split("/");
                int image_id = Integer.valueOf(array[array.length - 1].split("\\.")[0]);
                return image_id;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Divides the display width less 20 pixels by padding minus 8, with integer division:
         * width 1080 and padding 100 give 1060 / 92 = 11. A padding of 8 makes the divisor zero
         * and throws ArithmeticException, and a padding below 8 gives a negative count.
         */
        public static int getNumberOfGridColumns(int padding, Context context) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int w = 20;
            int totalSize = windowManager.getDefaultDisplay().getWidth() - w;
            return totalSize / (padding + 2 - 10);
        }
    }
}
