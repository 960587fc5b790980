package dk.brivelia.app.desktop.general;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.database.TB_DeficiencyList;
import dk.brivelia.app.desktop.database.TB_MasterProject;
import dk.brivelia.app.desktop.database.TB_MasterProjectApplication;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureAttachment;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureStatusLogAttachment;
import dk.brivelia.app.desktop.database.TB_SafetyRoundProject;
import dk.brivelia.app.desktop.database.TB_Tender;
import dk.brivelia.app.desktop.database.TB_TenderContract;

import java.io.IOException;
import java.util.HashMap;

public class JsonStreamingProcessor {

    /**
     * Maps an attachment Name to its Files_ID for the safety round being created. A repeated Name
     * overwrites the earlier Files_ID.
     */
    private HashMap<String, Integer> mFilesHash = new HashMap<>();
    private boolean mOutdated;
    private String mValuesTimeStamp;
    private Context context;

    private void processSafetyRoundCreate(SQLiteDatabase db, Class<?> cls, ContentValues content, boolean isMeta) throws IOException {

        // Meta content must carry "outdated". A null Boolean cannot be unboxed into the primitive
        // field.
        if (isMeta) {
            // Get Meta
            mOutdated = content.getAsBoolean("outdated");
        } else if (cls == TB_SafetyRoundMeasureAttachment.class) {

            // Attachment
            Integer Files_ID = content.getAsInteger("Files_ID");
            String Name = content.getAsString("Name");
            mFilesHash.put(Name, Files_ID);
        } else if (cls == TB_SafetyRoundMeasureStatusLogAttachment.class) {

            // Attachment
            Integer Files_ID = content.getAsInteger("Files_ID");
            String Name = content.getAsString("Name");
            mFilesHash.put(Name, Files_ID);
        } else {
            // Any record type other than the two attachment tables aborts the whole stream.
            throw new IOException("Invalid class: " + cls.getName());
        }
    }

    private void processMasterProjectProjects(SQLiteDatabase db, Class<?> cls, ContentValues content, boolean isMeta) throws IOException {

        // Starts true so that meta records and deletes pass the final check. Only doUpdate results
        // can turn it false.
        boolean ok = true;

        // Meta records carry nothing this handler stores, so they are skipped.
        if (!isMeta) {
            if (cls == TB_MasterProject.class) {

                // Update or delete project
                TB_MasterProject table = new TB_MasterProject();
                // "ID" and "Active" are unboxed into primitives, so both keys must be present and
                // non-null.
                int ID = content.getAsInteger("ID");
                // Only exactly 1 counts as active. Any other value takes the delete branch.
                Boolean active = content.getAsInteger("Active") == 1;
                table.setValue("ID", ID);
                String Name = content.getAsString("Name");
                String internal_Name = content.getAsString("InternalName");
                String Number = content.getAsString("Number");
                String internal_Number = content.getAsString("InternalNumber");
                if (active) {
                    table.setValue("CaseAdminUserID", content.getAsInteger("CaseAdmin_User_ID"));
                    table.setValue("CaseAdmin", content.getAsString("CaseAdmin"));
                    table.setValue("CaseOwnerCompanyID", content.getAsInteger("CaseOwner_Company_ID"));
                    table.setValue("CaseOwner", content.getAsString("CaseOwner"));
                    table.setValue("Name", Name);
                    table.setValue("Number", Number);
                    table.setValue("InternalName", internal_Name);
                    table.setValue("InternalNumber", internal_Number);
                    // Sorting prefers the internal name and falls back to the public one. With
                    // InternalName null and Name "Alpha", SortName becomes "Alpha".
                    table.setValue("SortName", (internal_Name != null ? internal_Name : Name));
                    table.setValue("SortNumber", (internal_Number != null ? internal_Number : Number));
                    table.setValue("CPN", content.getAsString("CPN"));
                    table.setValue("NumberOfCapture", content.getAsInteger("CaptureCount"));
                    table.setValue("NumberOfSafetyRound", content.getAsInteger("SafetyRoundCount"));
                    table.setValue("NumberOfProject", content.getAsInteger("ProjectCount"));
                    table.setValue("NumberOfTender", content.getAsInteger("TenderCount"));
                    table.setValue("Latitude", content.getAsString("Latitude"));
                    table.setValue("Longitude", content.getAsString("Longitude"));
                    table.setValue("Country", content.getAsString("Country"));
                    table.setValue("City", content.getAsString("City"));
                    table.setValue("Zip", content.getAsString("Zip"));
                    table.setValue("Street", content.getAsString("Street"));
                    table.setValue("Property", content.getAsString("Property"));
                    table.setValue("Active", active);
                    ok = table.doUpdate(db);
                } else {
                    // The delete result is not checked, so a delete never trips the failure check
                    // below.
                    table.doDelete(db, context);
                }

            } else {
                throw new IOException("Invalid class: " + cls.getName());
            }
        }

        if (!ok)
            throw new IOException("Object processing failed");
    }

    private void processMasterProjectApplications(SQLiteDatabase db, Class<?> cls, ContentValues content, boolean isMeta) throws IOException {

        boolean ok = true;

        if (isMeta) {
            // The "mdf" value from the meta record is kept as the values timestamp for this sync.
            mValuesTimeStamp = content.getAsString("mdf");
        } else if (cls == TB_DeficiencyList.class) {

            // Insert/update deficiency list
            int ID = content.getAsInteger("ID");
            TB_DeficiencyList del = new TB_DeficiencyList();
            del.setValue("ID", ID);
            del.setValue("DN", content.getAsString("DN"));
            del.setValue("NumberOfDeficiencies", content.getAsInteger("DeficiencyCount"));
            del.setValue("NumberOfDeficienciesOriginal", content.getAsInteger("DeficiencyOriginalCount"));
            del.setValue("NumberOfDeficienciesVisible", content.getAsInteger("DeficiencyVisibleCount"));
            del.setValue("NumberOfCompletedDeficiencies", content.getAsInteger("DeficiencyCompletedCount"));
            del.setValue("NumberOfAwaitingDeficiencies", content.getAsInteger("DeficiencyAwaitingCount"));
            del.setValue("NumberOfDeniedDeficiencies", content.getAsInteger("DeficiencyDeniedCount"));
            del.setValue("NumberOfApprovedDeficiencies", content.getAsInteger("DeficiencyApprovedCount"));
            del.setValue("NumberOfDraftDeficiencies", content.getAsInteger("DeficiencyDraftCount"));
            del.setValue("UserType", content.getAsInteger("UserType"));
            del.setValue("HasUnreadPosts", content.getAsInteger("UnreadedThreadsCount"));
            del.setValue("Workflow", content.getAsBoolean("Workflow"));
            del.setValue("DeadlineDays", content.getAsInteger("DeadlineDays"));
            del.setValue("DeadlineTime", content.getAsString("DeadlineTime"));
            del.setValue("DeadlineHighlightBefore", content.getAsInteger("DeadlineHighlight"));
            del.setValue("DeadlineHighlightBeforeNumberOfDays", content.getAsInteger("DeadlineHighlightDays"));
            del.setValue("MobileAccess", content.getAsInteger("MobileAccess"));
            del.setValue("ListType", content.getAsInteger("ListType"));
            del.setValue("UserLevel", content.getAsInteger("Level"));
            del.setValue("AllowContractorsToCreateRegistrations", content.getAsBoolean("AllowContractorsToCreateRegistrations"));
            del.setValue("Level1Name", content.getAsString("Level1Name"));
            del.setValue("Level2Name", content.getAsString("Level2Name"));
            del.setValue("Level3Name", content.getAsString("Level3Name"));
            // Folder_ID falls back to -1 only when the key is absent. A key that is present with a
            // null value throws on intValue().
            del.setValue("Folder_ID", (content.containsKey("Folder_ID") ? content.getAsInteger("Folder_ID").intValue() : -1));
            del.setValue("Image_ID", content.getAsInteger("Image_ID"));

            // Check whether insert or update
            Cursor c = db.rawQuery("SELECT * FROM DeficiencyList WHERE ID=" + ID, null);
            c.moveToFirst();
            // getCount decides the branch. The moveToFirst result is never used.
            if (c.getCount() == 0) {
                // Not found, insert it
                del.setValue("ReceivedStatus", 3);
                del.setValue("Name", content.getAsString("Name"));
                del.setValue("DefinitionsTimestamp", "");
                del.setValue("Status", content.getAsInteger("Status"));
                del.setValue("ValuesTimestamp", "");
                ok = del.doInsert(db);
            } else {
                // Found, update it
                del.setValue("ReceivedStatus", 2);
                del.setValue("Name", content.getAsString("Name"));
                del.setValue("Status", content.getAsInteger("Status"));
                ok = del.doUpdate(db);
            }
            // The cursor is closed only after the insert or update has run.
            c.close();
        } else if (cls == TB_SafetyRoundProject.class){

            // Do Safety Round update or delete
            TB_SafetyRoundProject table = new TB_SafetyRoundProject();
            int ID = content.getAsInteger("ID");
            // "Deleted" must be present, because the null check below unboxes it.
            Boolean is_deleted = content.getAsBoolean("Deleted");
            // Rows are matched on the server ID column, not on a local key.
            table.setValue(TB_SafetyRoundProject.COL_SERVER_ID, ID);
            if (!is_deleted) {
                table.setValue(TB_SafetyRoundProject.COL_SN, content.getAsString("SN"));
                table.setValue(TB_SafetyRoundProject.COL_NAME, content.getAsString("Name"));
                table.setValue(TB_SafetyRoundProject.COL_CITY, content.getAsString("City"));
                table.setValue(TB_SafetyRoundProject.COL_COUNTRY, content.getAsString("Country"));
                table.setValue(TB_SafetyRoundProject.COL_CREATION_DATE, content.getAsString("CreationDate"));
                table.setValue(TB_SafetyRoundProject.COL_CREATED_BY, content.getAsString("CreatedBy"));
                table.setValue(TB_SafetyRoundProject.COL_FILES_ID, content.getAsInteger("Files_ID"));
                table.setValue(TB_SafetyRoundProject.COL_ACCESS_TYPE, content.getAsInteger("AccessType"));
                table.setValue(TB_SafetyRoundProject.COL_LAST_LOGIN_DATE, content.getAsString("LastLoginDate"));
                table.setValue(TB_SafetyRoundProject.COL_N_MEASURES, content.getAsInteger("NumberOfMeasures"));
                table.setValue(TB_SafetyRoundProject.COL_N_DEF_MEASURES, content.getAsInteger("NumberOfDefaultMeasures"));
                table.setValue(TB_SafetyRoundProject.COL_N_NONE_MEASURES, content.getAsInteger("NumberOfNoneMeasures"));
                table.setValue(TB_SafetyRoundProject.COL_N_MODERATE_MEASURES, content.getAsInteger("NumberOfModerateMeasures"));
                table.setValue(TB_SafetyRoundProject.COL_N_SEVERE_MEASURES, content.getAsInteger("NumberOfSevereMeasures"));
                table.setValue(TB_SafetyRoundProject.COL_DEFINITIONS_TIMESTAMP, content.getAsString("TimeStamp"));
                ok = table.doUpdate(db);
            } else {
                // As with master projects, the delete result is not checked.
                table.doDelete(db, context);
            }
        } else if (cls == TB_Tender.class) {
            TB_Tender table = new TB_Tender();
            table.setValue(TB_Tender.COL_SERVER_ID, content.getAsInteger("ID"));
            table.setValue(TB_Tender.COL_PROJECT_ID, content.getAsInteger("Project_ID"));
            table.setValue(TB_Tender.COL_PROJECTUSER_ID, content.getAsInteger("ProjectUser_ID"));
            table.setValue(TB_Tender.COL_DOCLISTING_ID, content.getAsInteger("DocListing_ID"));
            table.setValue(TB_Tender.COL_NAME, content.getAsString("Name"));
            table.setValue(TB_Tender.COL_TN, content.getAsString("TN"));
            table.setValue(TB_Tender.COL_START_DATE, content.getAsString("StartDate"));
            table.setValue(TB_Tender.COL_END_DATE, content.getAsString("EndDate"));
            table.setValue(TB_Tender.COL_MULTIPLE_CONTRACTS, content.getAsBoolean("MultipleContracts"));
            table.setValue(TB_Tender.COL_TENDER_USER_TYPE, content.getAsInteger("TenderUserType"));
            ok = table.doUpdate(db);
            // Fails at once with a table-specific message, before the generic check at the end.
            if (!ok) throw new IOException("TB_Tender update failed.");
        } else if (cls == TB_TenderContract.class) {
            TB_TenderContract table = new TB_TenderContract();
            table.setValue(TB_TenderContract.COL_SERVER_ID, content.getAsInteger("ID"));
            table.setValue(TB_TenderContract.COL_TENDER_ID, content.getAsInteger("Tender_ID"));
            table.setValue(TB_TenderContract.COL_NAME, content.getAsString("Name"));
            table.setValue(TB_TenderContract.COL_DISTRIBUTIONLIST_ID, content.getAsInteger("DistributionList_ID"));
            ok = table.doUpdate(db);
            // Fails at once with a table-specific message, before the generic check at the end.
            if (!ok) throw new IOException("TB_TenderContract update failed.");
        } else if (cls == TB_MasterProjectApplication.class) {
            // Master Project application information
            TB_MasterProjectApplication table = new TB_MasterProjectApplication();
            int ID = content.getAsInteger("ID");
            // "Deleted" must be present, because the test below unboxes it.
            Boolean is_deleted = content.getAsBoolean("Deleted");
            table.setValue("ID", ID);
            if (!is_deleted) {
                table.setValue("CaseProject_ID", content.getAsInteger("CaseProject_ID"));
                table.setValue("DociaNumber", content.getAsString("DociaNumber"));
                // Always false here, because this branch runs only for rows that are not deleted.
                table.setValue("Deleted", is_deleted);
                ok = table.doUpdate(db);
            } else {
                table.doDelete(db, context);
            }
        } else {
            throw new IOException("Invalid class: " + cls.getName());
        }

        // Reached with ok false only when a doUpdate or doInsert failed. Meta records and deletes
        // leave it true.
        if (!ok)
            throw new IOException("Object processing failed");
    }

    private void processVersions(SQLiteDatabase db, Class<?> cls, ContentValues content, boolean isMeta) throws IOException {

        // Only the meta record carries version information. Object records are ignored.
        if (isMeta) {
            // Meta info
            TB_Constants.setValue(db, "MinimalClientVersion", content.getAsString("minimum_client_version_required"));
            TB_Constants.setValue(db, "LatestClientVersion", content.getAsString("latest_client_version"));
            TB_Constants.setValue(db, "LicenseAccepted", content.getAsString("license_accepted"));
        }
    }
}
