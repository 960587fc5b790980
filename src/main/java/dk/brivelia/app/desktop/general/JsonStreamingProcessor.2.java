package dk.brivelia.app.desktop.general;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_DeficiencyList;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFolder;

import java.io.IOException;

/**
 * Writes parsed deficiency list and folder entries to the local database, one ContentValues record
 * per call.
 */
public class JsonStreamingProcessor {
    private boolean performBoost = false;
    /**
     * Starts true so that the first write on this instance runs the field-table check, after which
     * it stays false.
     */
    private boolean examineBoost = true;

    /**
     * Does nothing when performUpdates is true. Throws IOException for any entry class other than
     * the two handled here, or when the insert or update reports failure.
     */
    private void processDeficiencyListDefinitions(SQLiteDatabase database, final Class<?> entryClass, final ContentValues values, boolean performUpdates) throws IOException {
        // Definitions are only written when no updates are being performed
        if (!performUpdates) {

            if (examineBoost) {
                // Check only once whether the field table is empty
                performBoost = SQL.isEmpty(database, "DeficiencyListField");
                examineBoost = false;
            }

            // Outcome of the insert or update
            boolean result;
            if (entryClass == TB_DeficiencyList.class) {
                // Unboxing to int throws NullPointerException when the values hold no ID, so every
                // list record must carry one.
                final int ID = values.getAsInteger("ID");

                final TB_DeficiencyList dList = new TB_DeficiencyList();

                // Generic values
                dList.setValue("ID", ID);
                dList.setValue("DN", values.getAsString("DN"));
                dList.setValue("NumberOfDeficiencies", values.getAsInteger("DeficiencyCount"));
                dList.setValue("NumberOfDeficienciesOriginal", values.getAsInteger("DeficiencyOriginalCount"));
                dList.setValue("NumberOfDeficienciesVisible", values.getAsInteger("DeficiencyVisibleCount"));
                dList.setValue("NumberOfCompletedDeficiencies", values.getAsInteger("DeficiencyCompletedCount"));
                dList.setValue("NumberOfAwaitingDeficiencies", values.getAsInteger("DeficiencyAwaitingCount"));
                dList.setValue("NumberOfDeniedDeficiencies", values.getAsInteger("DeficiencyDeniedCount"));
                dList.setValue("NumberOfApprovedDeficiencies", values.getAsInteger("DeficiencyApprovedCount"));
                dList.setValue("NumberOfDraftDeficiencies", values.getAsInteger("DeficiencyDraftCount"));
                dList.setValue("UserType", values.getAsInteger("UserType"));
                dList.setValue("HasUnreadPosts", values.getAsInteger("UnreadedThreadsCount"));

                dList.setValue("Workflow", values.getAsBoolean("Workflow"));
                dList.setValue("DeadlineDays", values.getAsInteger("DeadlineDays"));
                dList.setValue("DeadlineTime", values.getAsString("DeadlineTime"));
                dList.setValue("DeadlineHighlightBefore", values.getAsInteger("DeadlineHighlight"));
                dList.setValue("DeadlineHighlightBeforeNumberOfDays", values.getAsInteger("DeadlineHighlightDays"));
                dList.setValue("MobileAccess", values.getAsInteger("MobileAccess"));
                dList.setValue("ListType", values.getAsInteger("ListType"));
                dList.setValue("UserLevel", values.getAsInteger("Level"));

                dList.setValue("AllowContractorsToCreateRegistrations", values.getAsBoolean("AllowContractorsToCreateRegistrations"));

                dList.setValue("Level1Name", values.getAsString("Level1Name"));
                dList.setValue("Level2Name", values.getAsString("Level2Name"));
                dList.setValue("Level3Name", values.getAsString("Level3Name"));

                // Uses -1 when the key is absent. A key that is present but holds a value
                // getAsInteger cannot convert would still fail on intValue().
                dList.setValue("Folder_ID", values.containsKey("Folder_ID") ? values.getAsInteger("Folder_ID").intValue() : -1);
                dList.setValue("Image_ID", values.getAsInteger("Image_ID"));

                // Find previous entry if one exists
                final Cursor cursor = database.rawQuery("SELECT * FROM DeficiencyList WHERE ID=" + ID, null);
                // With no row, moveToFirst() returns false and the cursor stays empty, so the
                // count check below decides the branch.
                cursor.moveToFirst();

                // There was no prior entry
                if (cursor.getCount() == 0) {
                    // Received status of a new entry
                    dList.setValue("ReceivedStatus", 3);

                    // Generic values
                    dList.setValue("Name", values.getAsString("Name"));
                    // The timestamps start empty only for new rows. The update branch does not set
                    // them.
                    dList.setValue("DefinitionsTimestamp", "");

                    dList.setValue("Status", values.getAsInteger("Status"));

                    dList.setValue("ValuesTimestamp", "");
                    result = dList.doInsert(database);
                }
                // Prior entry was found
                else {
                    // Received status of an existing entry
                    dList.setValue("ReceivedStatus", 2);

                    // Generic values
                    dList.setValue("Name", values.getAsString("Name"));
                    dList.setValue("Status", values.getAsInteger("Status"));

                    // ReceivedStatus is 2 here and 3 for a new row, so later code can tell updated
                    // lists from new ones.
                    result = dList.doUpdate(database);
                }

                // Reached only when the insert or update returns normally.
                cursor.close();
            }
            // Update deficiency list folder entry
            else if (entryClass == TB_DeficiencyListFolder.class) {
                final TB_DeficiencyListFolder folder = new TB_DeficiencyListFolder();

                // Category 1 is kept, any other category is stored as 0
                int category = 0;
                // A missing Category throws NullPointerException. For example, Category 2 is
                // stored as 0.
                if (values.getAsInteger("Category").intValue() == 1) category = 1;

                // Set values
                folder.setValue("ID", values.getAsInteger("ID"));
                folder.setValue("ParentFolder_ID", values.getAsInteger("ParentFolder_ID"));
                folder.setValue("Files_ID", values.getAsInteger("Files_ID"));
                folder.setValue("Name", values.getAsString("Name"));
                folder.setValue("Category", category);
                folder.setValue("NumberOfDeficiencies", values.getAsInteger("NumberOfDeficiencies"));
                folder.setValue("NumberOfVisibleDeficiencies", values.getAsInteger("NumberOfVisibleDeficiencies"));
                folder.setValue("NumberOfCompletedDeficiencies", values.getAsInteger("NumberOfCompletedDeficiencies"));
                folder.setValue("NumberOfAwaitingDeficiencies", values.getAsInteger("NumberOfAwaitingDeficiencies"));
                folder.setValue("NumberOfDeniedDeficiencies", values.getAsInteger("NumberOfDeniedDeficiencies"));
                folder.setValue("NumberOfApprovedDeficiencies", values.getAsInteger("NumberOfApprovedDeficiencies"));
                folder.setValue("NumberOfDraftDeficiencies", values.getAsInteger("NumberOfDraftDeficiencies"));
                folder.setValue("NumberOfOverdueDeficiencies", values.getAsInteger("NumberOfOverdueDeficiencies"));
                folder.setValue("NumberOfUnreadPosts", values.getAsInteger("NumberOfUnreadPosts"));

                // Folders are only ever updated here, never inserted. If no matching row exists, a
                // false result ends in the IOException below.
                result = folder.doUpdate(database);
            } else {
                throw new IOException("Invalid class: " + entryClass.getName());
            }

            // If the insert or update failed
            if (!result) throw new IOException("Object processing failed");
        }
    }
}
