package dk.brivelia.app.desktop.general;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_DeficiencyFile;
import dk.brivelia.app.desktop.database.TB_DeficiencyList;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFilter;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFilterItem;
import dk.brivelia.app.desktop.database.TB_DeficiencyPost;
import dk.brivelia.app.desktop.database.TB_DeficiencyStatusFile;
import dk.brivelia.app.desktop.database.TB_DistributionFile;
import dk.brivelia.app.desktop.database.TB_DistributionList;
import dk.brivelia.app.desktop.database.TB_DistributionListDocListingFolder;
import dk.brivelia.app.desktop.database.TB_DocListingFile;
import dk.brivelia.app.desktop.database.TB_DocListingFolder;
import dk.brivelia.app.desktop.database.TB_File;
import dk.brivelia.app.desktop.database.TB_PhotoList;
import dk.brivelia.app.desktop.database.TB_ScribbleUser;
import dk.brivelia.app.desktop.database.TB_Tender;
import dk.brivelia.app.desktop.database.TB_TenderContract;
import dk.brivelia.app.desktop.database.TB_VersionSetFile;
import dk.brivelia.app.desktop.database.entity.DeficiencyFile;
import dk.brivelia.app.desktop.database.entity.DeficiencyStatusFile;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Handlers all take the same arguments. A bundle row carries summary values that go into bundle,
 * and any other row is one object written to the database. Unexpected classes and failed writes
 * are reported as IOException.
 */
public class JsonStreamingProcessor {
    private Context context;

    /**
     * Ids seen while processing, keyed by field name or by the id as a string. Later rows
     * overwrite earlier entries under the same key.
     */
    private HashMap<String, Integer> mCgiNumberIDs = new HashMap<>();

    /**
     * Starts null and is never assigned in this class. Every handler that puts into it needs it
     * set first, or the put throws NullPointerException.
     */
    private HashMap<String, Object> bundle = null;

    /**
     * Accepts only the bundle row. A per-object row under this handler is rejected.
     */
    private void processNewSnapshotData(SQLiteDatabase wdb, Class<?> objectClass, ContentValues data, boolean isBundle) throws IOException {
        if (!isBundle) {
            throw new IOException("Invalid token: " + objectClass.getName());
        }

        // getAsInteger returns null when "id" is absent or not convertible, and unboxing that into
        // int throws NullPointerException.
        int snapshotID = data.getAsInteger("id");
        mCgiNumberIDs.put("ID", snapshotID);
    }

    /**
     * Bundle rows are ignored. Only TB_ScribbleUser rows are accepted, and each must update
     * successfully.
     */
    private void processParticipationList(SQLiteDatabase wdb, Class<?> objectClass, ContentValues data, boolean isBundle) throws IOException {
        if (!isBundle) {
            boolean updated = false;
            if (objectClass == TB_ScribbleUser.class) {
                int userID = data.getAsInteger("ID");
                TB_ScribbleUser su = new TB_ScribbleUser();
                su.setValue("ID", userID);
                // Keyed by the decimal text of the id, for example 42 is stored as "42" -> 42, so
                // a repeated user id keeps a single entry.
                mCgiNumberIDs.put(String.valueOf(userID), userID);
                su.setValue("User_ID", data.getAsInteger("User_ID"));
                su.setValue("Name", data.getAsString("Name"));
                su.setValue("Email", data.getAsString("Email"));
                updated = su.doUpdate(wdb);
            } else {
                throw new IOException("Invalid class: " + objectClass.getName());
            }

            if (!updated) {
                throw new IOException("Object processing failed");
            }
        }
    }

    /**
     * isBundle is not consulted, so every row reaching this handler must be a TB_PhotoList update.
     */
    private void processPhotoListImageUpdate(SQLiteDatabase wdb, Class<?> objectClass, ContentValues data, boolean isBundle) throws IOException{

        if (objectClass != TB_PhotoList.class){
            throw new IOException("Invalid class: " + objectClass.getName());
        }

        Integer ID = data.getAsInteger("list_id");
        Integer newImageID = data.getAsInteger("image_id");

        // These keys are shared with the deficiency list image handler and are overwritten per
        // row, so only the last processed list and image ids remain.
        mCgiNumberIDs.put("list_id", ID);
        mCgiNumberIDs.put("image_id", newImageID);

        TB_PhotoList pl = new TB_PhotoList();
        pl.setValue("ID", ID);
        pl.setValue("Image_ID", newImageID);
        boolean updated = pl.doUpdate(wdb);

        if (!updated) {
            throw new IOException("TB_PhotoList update failed.");
        }
    }

    /**
     * isBundle is not consulted, so every row reaching this handler must be a TB_DeficiencyList
     * update.
     */
    private void processDeficiencyListImageUpdate(SQLiteDatabase wdb, Class<?> objectClass, ContentValues data, boolean isBundle) throws IOException {
        if (objectClass != TB_DeficiencyList.class) {
            throw new IOException("Invalid class: " + objectClass.getName());
        }

        Integer ID = data.getAsInteger("list_id");
        Integer newImageID = data.getAsInteger("image_id");

        mCgiNumberIDs.put("list_id", ID);
        mCgiNumberIDs.put("image_id", newImageID);

        TB_DeficiencyList l = new TB_DeficiencyList();
        l.setValue("ID", ID);
        l.setValue("Image_ID", newImageID);
        boolean updated = l.doUpdate(wdb);

        if (!updated) {
            throw new IOException("TB_DeficiencyList update failed.");
        }
    }

    private void processDeficiencyPosts(SQLiteDatabase wdb, Class<?> objectClass, ContentValues data, boolean isBundle) throws IOException {
        boolean updated = true;
        if (isBundle) {
            // Save the newest timestamp, post date and counters.
            String incrementalTimestamp = data.getAsString("MaxTS");
            Integer last_post_count = data.getAsInteger("PostCounter");
            String last_post_timestamp = data.getAsString("PostNewestDate");
            Integer last_counter_based_on_thread = data.getAsInteger("ThreadsCount");

            bundle.put("MaxTS", incrementalTimestamp);
            bundle.put("PostCounter", last_post_count);
            bundle.put("PostNewestDate", last_post_timestamp);
            bundle.put("ThreadsCount",last_counter_based_on_thread);
        }else {

            if (objectClass != TB_DeficiencyPost.class) {
                throw new IOException("Invalid class: " + objectClass.getName());
            }

            // Read once because it is both stored on the post and recorded in bundle.
            Integer fileId = data.getAsInteger("Files_ID");

            TB_DeficiencyPost dp = new TB_DeficiencyPost();
            dp.setValue("ID", data.getAsInteger("ID"));
            dp.setValue("Deficiency_ID", data.getAsInteger("Deficiency_ID"));
            dp.setValue("Date", data.getAsString("Date"));
            dp.setValue("Message", data.getAsString("Message"));
            dp.setValue("Files_ID", fileId);
            dp.setValue("FileType", data.getAsInteger("FileType"));
            // Stream keys and column names differ here: "Files_Extension", "Files_Name", "User"
            // and "Company" go to FilesExtension, FilesName, UserName and CompanyName.
            dp.setValue("FilesExtension", data.getAsString("Files_Extension"));
            dp.setValue("FilesName", data.getAsString("Files_Name"));
            dp.setValue("UserName", data.getAsString("User"));
            dp.setValue("CompanyName", data.getAsString("Company"));
            dp.setValue("SynchronizationStatus", 1);

            // Only posts with an attachment touch bundle, so "Files_ID" ends up as the last
            // non-null file id in the stream.
            if (fileId != null) {
                bundle.put("Files_ID", fileId);
            }

            updated = dp.doUpdate(wdb);

            if (!updated) {
                throw new IOException("TB_DeficiencyPost update failed.");
            }
        }
    }

    /**
     * The bundle row records md5 and the change flag. Other rows are either version-set entries or
     * the files they reference, each written as its own update.
     */
    private void processVersionSetContent(SQLiteDatabase wdb, Class<?> objectClass, ContentValues data, boolean isBundle) throws IOException {
        boolean updated = true;

        if (isBundle) {
            String md5 = data.getAsString("md5");
            Boolean dataChanged = data.getAsBoolean("datachanged");
            bundle.put("md5", md5);
            bundle.put("datachanged", dataChanged);
        } else {
            if (objectClass == TB_VersionSetFile.class) {

                TB_VersionSetFile vsf = new TB_VersionSetFile();

                vsf.setValue(TB_VersionSetFile.COL_SERVER_ID,       data.getAsInteger("ID"));
                vsf.setValue(TB_VersionSetFile.COL_VERSIONSET_ID,   data.getAsInteger("VersionSet_ID"));
                vsf.setValue(TB_VersionSetFile.COL_FILES_ID,        data.getAsInteger("Files_ID"));
                vsf.setValue(TB_VersionSetFile.COL_DIRECTORY_ID,    data.getAsInteger("Directory_ID"));
                vsf.setValue(TB_VersionSetFile.COL_DIRECTORY_PATH,  data.getAsString("DirectoryPath"));
                vsf.setValue(TB_VersionSetFile.COL_VERSION,         data.getAsInteger("Version"));
                vsf.setValue(TB_VersionSetFile.COL_SOURCE,          data.getAsInteger("Source"));

                updated = vsf.doUpdate(wdb);

                if(!updated){
                    throw new IOException("TB_VersionSetFile update failed.");
                }

            } else if (objectClass == TB_File.class){

                TB_File nf = new TB_File();
                nf.setValue(TB_File.COL_SERVER_ID,      data.getAsInteger("ID"));
                nf.setValue(TB_File.COL_DIRECTORY_ID,   data.getAsInteger("Directory_ID"));
                nf.setValue(TB_File.COL_NAME,           data.getAsString("Name"));
                nf.setValue(TB_File.COL_TYPE,           data.getAsString("Type"));
                nf.setValue(TB_File.COL_SIZE,           data.getAsInteger("Size"));
                nf.setValue(TB_File.COL_VERSION,        data.getAsInteger("Version"));
                nf.setValue(TB_File.COL_LOCKED,         data.getAsInteger("Locked"));
                nf.setValue(TB_File.COL_ACTIVE,         data.getAsInteger("Active"));
                nf.setValue(TB_File.COL_MDATE,          data.getAsString("Mdate"));
                nf.setValue(TB_File.COL_THUMBNAIL,      data.getAsInteger("Thumbnail"));
                nf.setValue(TB_File.COL_REFERENCE,      data.getAsString("Ref"));
                // Last retrieved time in milliseconds since the epoch, taken when the row is
                // processed.
                nf.setValue(TB_File.COL_LAST_RETRIEVED_DATE, new Date().getTime());
                // Every file arriving in this stream is stored with TO_BE_DELETED 0 and UPDATED 1.
                nf.setValue(TB_File.COL_TO_BE_DELETED,  0);
                nf.setValue(TB_File.COL_UPDATED,        1);


                // Add file to TB_File
                updated = nf.doUpdate(wdb);

                if(!updated){
                    throw new IOException("TB_VersionSetFile update failed.");
                }

            } else {
                throw new IOException("Invalid class: " + objectClass.getName());
            }
        }
    }

    private void processTendersData(SQLiteDatabase wdb, Class<?> objectClass, ContentValues data, boolean isBundle) throws IOException {
        boolean updated = true;

        if (isBundle) {
            String md5 = data.getAsString("md5");
            Boolean dataChanged = data.getAsBoolean("datachanged");
            // Kept as the raw string from the stream; it is not parsed here.
            String tendersToDelete = data.getAsString("data_tenders_to_delete");
            bundle.put("md5", md5);
            bundle.put("datachanged", dataChanged);
            bundle.put("data_tenders_to_delete",tendersToDelete);
        } else {
            if (objectClass == TB_Tender.class) {

                TB_Tender tender = new TB_Tender();
                tender.setValue(TB_Tender.COL_SERVER_ID,            data.getAsInteger("ID"));
                tender.setValue(TB_Tender.COL_PROJECT_ID,           data.getAsInteger("Project_ID"));
                tender.setValue(TB_Tender.COL_PROJECTUSER_ID,       data.getAsInteger("ProjectUser_ID"));
                tender.setValue(TB_Tender.COL_DOCLISTING_ID,        data.getAsInteger("DocListing_ID"));
                tender.setValue(TB_Tender.COL_NAME,                 data.getAsString("Name"));
                tender.setValue(TB_Tender.COL_TN,                   data.getAsString("TN"));
                tender.setValue(TB_Tender.COL_START_DATE,           data.getAsString("StartDate"));
                tender.setValue(TB_Tender.COL_END_DATE,             data.getAsString("EndDate"));
                tender.setValue(TB_Tender.COL_MULTIPLE_CONTRACTS,   data.getAsBoolean("MultipleContracts"));
                tender.setValue(TB_Tender.COL_TENDER_USER_TYPE,     data.getAsInteger("TenderUserType"));

                updated = tender.doUpdate(wdb);
                if(!updated){
                    throw new IOException("TB_Tender update failed.");
                }

            } else if (objectClass == TB_TenderContract.class){

                TB_TenderContract contract = new TB_TenderContract();
                contract.setValue(TB_TenderContract.COL_SERVER_ID,              data.getAsInteger("ID"));
                contract.setValue(TB_TenderContract.COL_TENDER_ID,              data.getAsInteger("Tender_ID"));
                contract.setValue(TB_TenderContract.COL_DISTRIBUTIONLIST_ID,    data.getAsInteger("DistributionList_ID"));
                contract.setValue(TB_TenderContract.COL_NAME,                   data.getAsString("Name"));

                updated = contract.doUpdate(wdb);

                if(!updated){
                    throw new IOException("TB_TenderContract update failed.");
                }

            } else {
                throw new IOException("Invalid class: " + objectClass.getName());
            }
        }
    }

    private void processTenderDocumentsData(SQLiteDatabase wdb, Class<?> objectClass, ContentValues data, boolean isBundle) throws IOException {

        if (isBundle) {
            String md5 = data.getAsString("md5");
            bundle.put("md5", md5);

            Boolean dataChanged = data.getAsBoolean("datachanged");
            bundle.put("datachanged", dataChanged);

        } else {
            // Despite the TB_TenderContract tag, each row here describes one tender document and
            // is fanned out into five tables: file, distribution list, list-to-folder link,
            // distribution file and doc listing file.
            if (objectClass == TB_TenderContract.class) {

                TB_File f = new TB_File();
                f.setValue(TB_File.COL_SERVER_ID,       data.getAsInteger("Files_ID"));
                f.setValue(TB_File.COL_TYPE,            data.getAsString("Files_Type"));
                f.setValue(TB_File.COL_VERSION,         data.getAsInteger("Files_Version"));
                f.setValue(TB_File.COL_SIZE,            data.getAsInteger("Files_Size"));
                f.setValue(TB_File.COL_REFERENCE,       data.getAsString("Ref"));
                f.setValue(TB_File.COL_NAME,            data.getAsString("Files_Name"));
                // Read as a Long here, while the version-set handler reads Mdate as a String into
                // the same column.
                f.setValue(TB_File.COL_MDATE,           data.getAsLong("Files_Mdate"));

                TB_DistributionList dl = new TB_DistributionList();
                dl.setValue(TB_DistributionList.COL_SERVER_ID,  data.getAsInteger("DistributionList_ID"));

                TB_DistributionListDocListingFolder dlf = new TB_DistributionListDocListingFolder();
                Integer dl_id = data.getAsInteger("DistributionList_ID");
                Integer dlf_id = data.getAsInteger("DocListingFolder_ID");
                dlf.setValue(TB_DistributionListDocListingFolder.COL_DISTRIBUTIONLIST_ID,      dl_id);
                dlf.setValue(TB_DistributionListDocListingFolder.COL_DOCLISTING_FOLDER_ID,    dlf_id);

                TB_DistributionFile df = new TB_DistributionFile();
                df.setValue(TB_DistributionFile.COL_SERVER_ID,                  data.getAsInteger("DistributionFile_ID"));
                df.setValue(TB_DistributionFile.COL_DISTRIBUTIONLIST_ID,        data.getAsInteger("DistributionList_ID"));
                df.setValue(TB_DistributionFile.COL_DOCLISTING_FILE_ID,         data.getAsInteger("DocListingFile_ID"));

                TB_DocListingFile dlfx = new TB_DocListingFile();
                dlfx.setValue(TB_DocListingFile.COL_SERVER_ID,                  data.getAsInteger("DocListingFile_ID"));
                dlfx.setValue(TB_DocListingFile.COL_DOCLISTING_FOLDER_ID,       data.getAsInteger("DocListingFolder_ID"));
                dlfx.setValue(TB_DocListingFile.COL_FILES_ID,                   data.getAsInteger("Files_ID"));

                // Overwritten per row, so bundle keeps the distribution list id of the last
                // document processed.
                bundle.put("DistributionList_ID", dl_id);

                // Writes run in that fixed order and the first failure throws; rows already
                // written for this entry are not rolled back here.
                if (!f.doUpdate(wdb)) throw new IOException("TB_File update failed.");
                if (!dl.doUpdate(wdb)) throw new IOException("TB_DistributionList update failed.");
                if (!dlf.doInnerUpdate(wdb, dl_id, dlf_id)) throw new IOException("TB_DistributionListDocListingFolder update failed.");
                if (!df.doInnerUpdate(wdb)) throw new IOException("TB_DistributionFile update failed.");
                if (!dlfx.doUpdate(wdb)) throw new IOException("TB_DocListingFile update failed.");

            } else if (objectClass == TB_DocListingFolder.class) {

                TB_DocListingFolder dlf = new TB_DocListingFolder();
                dlf.setValue(TB_DocListingFolder.COL_SERVER_ID,         data.getAsInteger("ID"));
                dlf.setValue(TB_DocListingFolder.COL_NAME,              data.getAsString("Name"));
                dlf.setValue(TB_DocListingFolder.COL_DOCLISTING_ID,     data.getAsInteger("DocListing_ID"));

                // Only set the parent folder when that column exists in the database.
                if (SQL.columnExists(wdb, TB_DocListingFolder.TABLENAME, TB_DocListingFolder.COL_PARENT_FOLDER_ID)){
                    dlf.setValue(TB_DocListingFolder.COL_PARENT_FOLDER_ID,  data.getAsInteger("ParentDocListingFolder_ID"));
                }

                if (!dlf.doUpdate(wdb)) throw new IOException("TB_DocListingFolder update failed.");

            } else {
                throw new IOException("Invalid class: " + objectClass.getName());
            }
        }
    }

    private void processDeficiencyListFilesPreloadData(SQLiteDatabase wdb, Class<?> objectClass, ContentValues data, boolean isBundle) throws IOException {

        if (isBundle) {
            // Both totals are kept as strings, exactly as received.
            String totalSizeHiRes = data.getAsString("TotalSize_HiRes");
            String totalSizeLowRes = data.getAsString("TotalSize_LowRes");

            bundle.put("TotalSize_HiRes", totalSizeHiRes);
            bundle.put("TotalSize_LowRes", totalSizeLowRes);
        } else {
            if (objectClass == TB_DeficiencyFile.class) {
                DeficiencyFile tmpDefFile = new DeficiencyFile(
                        wdb,
                        new TB_DeficiencyFile(),
                        data.getAsInteger("ID"),
                        data.getAsInteger("Files_ID"),
                        data.getAsInteger("FileType"),
                        data.getAsString("Extension")
                );

                // Precondition: bundle must already hold a LinkedList under "DeficiencyFiles"
                // before the first file row arrives, otherwise add throws NullPointerException.
                LinkedList<DeficiencyFile> filesList = (LinkedList<DeficiencyFile>) bundle.get("DeficiencyFiles");
                filesList.add(tmpDefFile);
                bundle.put("DeficiencyFiles", filesList);

            } else if (objectClass == TB_DeficiencyStatusFile.class) {
                DeficiencyStatusFile tmpDefFile = new DeficiencyStatusFile(
                        wdb,
                        new TB_DeficiencyFile(),
                        data.getAsInteger("ID"),
                        data.getAsInteger("Files_ID"),
                        data.getAsInteger("FileType"),
                        data.getAsString("FileExtension")
                );

                // Same precondition as above, for "DeficiencyStatusFiles". Status rows read the
                // extension from "FileExtension", not "Extension".
                LinkedList<DeficiencyStatusFile> statusFilesList = (LinkedList<DeficiencyStatusFile>) bundle.get("DeficiencyStatusFiles");
                statusFilesList.add(tmpDefFile);
                bundle.put("DeficiencyStatusFiles", statusFilesList);
            } else {
                throw new IOException("Invalid class: " + objectClass.getName());
            }
        }
    }

    /**
     * Bundle rows carry nothing and pass through. Filter rows either update or delete, and filter
     * item rows always update.
     */
    private void processDeficiencyListFiltersData(SQLiteDatabase wdb, Class<?> objectClass, ContentValues data, boolean isBundle) throws IOException {
        boolean updated = true;

        if (!isBundle) {
            if (objectClass == TB_DeficiencyListFilter.class){ // This object is eligible for deletion.
                TB_DeficiencyListFilter filter = new TB_DeficiencyListFilter();
                int id = data.getAsInteger("ID");
                // Only a value of exactly 1 means deleted; 0, 2 or any other number takes the
                // update path. A missing "Deleted" key throws NullPointerException on unboxing.
                Boolean deleted = data.getAsInteger("Deleted") == 1;

                filter.setValue("ID", id);

                if (!deleted){ // Update

                    // Fields available in a FILTER
                    filter.setValue("DeficiencyList_ID",         data.getAsInteger("DeficiencyList_ID"));
                    filter.setValue("Name",                       data.getAsString("Name"));
                    // Always false here, because this branch only runs when the row is not
                    // deleted.
                    filter.setValue("Deleted",                    deleted);
                    filter.setValue("Type",                       data.getAsInteger("Type"));
                    filter.setValue("Synchronized",               1);

                    updated = filter.doUpdate(wdb);

                } else { // This filter should be deleted from the client database.

                    // Let the filter delete itself.
                    filter.doDelete(wdb, this.context);

                }

            } else if (objectClass == TB_DeficiencyListFilterItem.class) { // List filter item update

                TB_DeficiencyListFilterItem item = new TB_DeficiencyListFilterItem();

                // Fields available in a FILTER ITEM:
                item.setValue("ID",  data.getAsInteger("ID"));
                // The stream's "DeficiencyListFilter_ID", "DeficiencyListField_ID" and
                // "DeficiencyListFieldDatatype" are stored under DeficiencyFilter_ID,
                // DeficiencyField_ID and DeficiencyFieldDatatype.
                item.setValue("DeficiencyFilter_ID",           data.getAsInteger("DeficiencyListFilter_ID"));
                item.setValue("DeficiencyField_ID",            data.getAsInteger("DeficiencyListField_ID"));
                item.setValue("DeficiencyFieldDatatype",       data.getAsInteger("DeficiencyListFieldDatatype"));
                item.setValue("Operator",                      data.getAsInteger("Operator"));
                item.setValue("Value",                         data.getAsString("Value"));

                updated = item.doUpdate(wdb);

            } else {
                throw new IOException("Invalid class: " + objectClass.getName());
            }
        }

        // updated starts true, so bundle rows and deletion rows always pass this check.
        if(!updated){
            throw new IOException("Object processing failed");
        }
    }


}
