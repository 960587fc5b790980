package dk.brivelia.app.desktop.general;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.database.TB_Directory;
import dk.brivelia.app.desktop.database.TB_DistributionList;
import dk.brivelia.app.desktop.database.TB_DistributionListLink;
import dk.brivelia.app.desktop.database.TB_DocListing;
import dk.brivelia.app.desktop.database.TB_DocListingAccess;
import dk.brivelia.app.desktop.database.TB_File;
import dk.brivelia.app.desktop.database.TB_Group;
import dk.brivelia.app.desktop.database.TB_ProjectCompany;
import dk.brivelia.app.desktop.database.TB_ProjectUser;
import dk.brivelia.general.HelperFunc;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes records parsed from JSON, each handed over as ContentValues, into SQLite rows through the
 * TB_ table classes. It also exposes the hashes and timestamps collected along the way.
 */
public class JsonStreamingProcessor {

    private boolean mOutdated;

    private HashMap<String, Integer> mCgiNumberIDs = new HashMap<String, Integer>();
    private String mValuesTimeStamp;
    private String mDefinitionsTimeStamp;

    private HashMap<String, Integer> mFilesHash = new HashMap<String, Integer>();
    private HashMap<String, Object> bundle;

    /**
     * Picks the target table by TBClass. An md5 record only stores its hash. Every other record is
     * built from scratch, keyed by its server "ID", and written with doUpdate. A failed write or
     * an unknown class throws IOException, so the caller's processing stops at the first bad
     * record.
     */
    private void processProjectGetData(SQLiteDatabase db, Class<?> TBClass, ContentValues object, boolean processMD5) throws IOException {
        Boolean inserted = true;
        Boolean result = true;

        if (processMD5) {
            // An md5 record writes no row. Its hash is kept for getValuesTimeStamp.
            mValuesTimeStamp = object.getAsString("md5");
        }
        else if (TBClass == TB_Directory.class) {
            // getAsInteger returns null for a missing key, and unboxing that into int throws
            // NullPointerException before anything is written. Each branch below has the same rule
            // for "ID".
            int NEW_serverId = object.getAsInteger("ID");

            TB_Directory tbObject = new TB_Directory();
            tbObject.setValue(TB_Directory.COL_SERVER_ID, NEW_serverId);
            tbObject.setValue(TB_Directory.COL_PROJECT_ID, object.getAsInteger("Project_ID"));
            tbObject.setValue(TB_Directory.COL_NAME, object.getAsString("Name"));
            tbObject.setValue(TB_Directory.COL_PARENT_DIRECTORY_ID, object.getAsInteger("ParentDirectory_ID"));
            tbObject.setValue(TB_Directory.COL_DIRECTORY_LEVEL, object.getAsInteger("DirectoryLevel"));
            tbObject.setValue(TB_Directory.COL_TYPE, object.getAsInteger("Type"));
            tbObject.setValue(TB_Directory.COL_COMMENT, object.getAsString("Comment"));

            result = tbObject.doUpdate(db);

            if (result == false) {
                throw new IOException("TB_Directory update failed.");
            }
        }
        else if (TBClass == TB_DocListing.class) {
            int NEW_serverId = object.getAsInteger("ID");

            TB_DocListing tbObject = new TB_DocListing();
            tbObject.setValue(TB_DocListing.COL_SERVER_ID, NEW_serverId);
            tbObject.setValue(TB_DocListing.COL_PROJECT_ID, object.getAsInteger("Project_ID"));
            tbObject.setValue(TB_DocListing.COL_NAME, object.getAsString("Name"));
            tbObject.setValue(TB_DocListing.COL_DESCRIPTION, object.getAsString("Description"));
            tbObject.setValue(TB_DocListing.COL_DOCREGISTER_ID, object.getAsInteger("DocRegister_ID"));
            tbObject.setValue(TB_DocListing.COL_ACCESS_OPEN, object.getAsBoolean("AccessOpen"));
            tbObject.setValue(TB_DocListing.COL_ARCHIVE, object.getAsBoolean("Archive"));
            tbObject.setValue(TB_DocListing.COL_SORTING_NUMBER, object.getAsInteger("SortingNumber"));
            tbObject.setValue(TB_DocListing.COL_ALLOW_PUBLIC, object.getAsBoolean("AllowPublic"));
            tbObject.setValue(TB_DocListing.COL_USER_HAS_ACCESS, object.getAsBoolean("UserHasAccess"));

            result = tbObject.doUpdate(db);

            if (result == false) {
                throw new IOException("TB_DocListing update failed.");
            }
        }
        else if (TBClass == TB_DistributionList.class) {
            int NEW_serverId = object.getAsInteger("ID");

            TB_DistributionList tbObject = new TB_DistributionList();
            tbObject.setValue(TB_DistributionList.COL_SERVER_ID, NEW_serverId);
            tbObject.setValue(TB_DistributionList.COL_PROJECT_ID, object.getAsInteger("Project_ID"));
            tbObject.setValue(TB_DistributionList.COL_NAME, object.getAsString("Name"));
            tbObject.setValue(TB_DistributionList.COL_DESCRIPTION, object.getAsString("Description"));
            tbObject.setValue(TB_DistributionList.COL_STATUS, object.getAsInteger("Status"));
            tbObject.setValue(TB_DistributionList.COL_TENDER, object.getAsBoolean("Tender"));
            tbObject.setValue(TB_DistributionList.COL_IS_PUBLIC, object.getAsBoolean("IsPublic"));
            tbObject.setValue(TB_DistributionList.COL_LIST_ACCESS, object.getAsBoolean("Access"));

            result = tbObject.doUpdate(db);

            if (result == false) {
                throw new IOException("TB_DistributionList update failed.");
            }
        }
        else if (TBClass == TB_DistributionListLink.class) {
            int NEW_serverId = object.getAsInteger("ID");

            TB_DistributionListLink tbObject = new TB_DistributionListLink();
            tbObject.setValue(TB_DistributionListLink.COL_SERVER_ID, NEW_serverId);
            tbObject.setValue(TB_DistributionListLink.COL_COORDINATOR_DL_ID, object.getAsInteger("Coordinator_DistributionList_ID"));
            tbObject.setValue(TB_DistributionListLink.COL_RECEIVER_DL_ID, object.getAsInteger("Reciever_DistributionList_ID"));

            result = tbObject.doUpdate(db);

            if (result == false) {
                throw new IOException("TB_DistributionListLink update failed.");
            }
        }
        else if (TBClass == TB_Group.class) {
            int NEW_serverId = object.getAsInteger("ID");

            TB_Group tbObject = new TB_Group();
            // Unlike the other branches, this one uses literal column names, so a rename in
            // TB_Group has to be repeated here.
            tbObject.setValue("ID", NEW_serverId);
            tbObject.setValue("Project_ID", object.getAsInteger("Project_ID"));
            tbObject.setValue("Groupname", object.getAsString("Groupname"));
            tbObject.setValue("Webmaster", object.getAsBoolean("Webmaster"));

            result = tbObject.doUpdate(db);

            if (result == false) {
                throw new IOException("TB_Group update failed.");
            }
        }
        else if (TBClass == TB_ProjectUser.class) {
            int NEW_serverId = object.getAsInteger("ID");

            TB_ProjectUser tbObject = new TB_ProjectUser();
            tbObject.setValue(TB_ProjectUser.COL_SERVER_ID, NEW_serverId);
            tbObject.setValue(TB_ProjectUser.COL_USER_ID, object.getAsInteger("User_ID"));
            tbObject.setValue(TB_ProjectUser.COL_PROJECTCOMPANY_ID, object.getAsInteger("ProjectCompany_ID"));
            tbObject.setValue(TB_ProjectUser.COL_MODUL_WORKSPACE, object.getAsBoolean("ModulWorkspace"));
            tbObject.setValue(TB_ProjectUser.COL_MODUL_DOCREGISTER, object.getAsBoolean("ModulDocRegister"));
            tbObject.setValue(TB_ProjectUser.COL_MODUL_DISTRIBUTION, object.getAsBoolean("ModulDistribution"));

            // These columns may not exist in an older database schema. They are set only when
            // present, so the update never names a column the table lacks.
            if (SQL.columnExists(db, TB_ProjectUser.TABLENAME, TB_ProjectUser.COL_PROJECT_ADMIN)) {
                tbObject.setValue(TB_ProjectUser.COL_PROJECT_ADMIN, object.getAsBoolean("ProjectAdmin"));
                tbObject.setValue(TB_ProjectUser.COL_ALLOW_DISTRIBUTION_INVITE, object.getAsBoolean("AllowDistInvite"));
                tbObject.setValue(TB_ProjectUser.COL_DISTRIBUTION_COORDINATOR, object.getAsBoolean("DistributionCoordinator"));
                tbObject.setValue(TB_ProjectUser.COL_DISTRIBUTION_ADMIN, object.getAsBoolean("DistributionAdmin"));
            }

            // This group is checked on its own, so a table that has the admin columns but not
            // these still gets updated.
            if (SQL.columnExists(db, TB_ProjectUser.TABLENAME, TB_ProjectUser.COL_MODUL_PROJECTINFO)) {
                tbObject.setValue(TB_ProjectUser.COL_MODUL_PROJECTINFO, object.getAsBoolean("ModulProjectInformation"));
                tbObject.setValue(TB_ProjectUser.COL_MODUL_PROJECTADMIN, object.getAsBoolean("ModulProjectAdmin"));
                tbObject.setValue(TB_ProjectUser.COL_MODUL_COMMUNICATION, object.getAsBoolean("ModulCommunication"));
                tbObject.setValue(TB_ProjectUser.COL_MODUL_LOG, object.getAsBoolean("ModulLog"));
                tbObject.setValue(TB_ProjectUser.COL_MODUL_GANTT, object.getAsBoolean("ModulGantt"));
                tbObject.setValue(TB_ProjectUser.COL_MODUL_RESPONSIBILITYAREA, object.getAsBoolean("ModulResponsibilityArea"));
                tbObject.setValue(TB_ProjectUser.COL_DOCREGISTER_ADMIN, object.getAsBoolean("DocRegisterAdmin"));
                tbObject.setValue(TB_ProjectUser.COL_LOG_BY_EMAIL, object.getAsBoolean("LogByEmail"));
                tbObject.setValue(TB_ProjectUser.COL_DOCREGISTER_EMAIL_SERVICE, object.getAsBoolean("DocRegisterEmailService"));
                tbObject.setValue(TB_ProjectUser.COL_DISTRIBUTION_EMAIL_SERVICE, object.getAsBoolean("DistributionEmailService"));
                tbObject.setValue(TB_ProjectUser.COL_DISTRIBUTION_PUBLIC_EMAIL_SERVICE, object.getAsBoolean("DistributionPublicEmailService"));
                tbObject.setValue(TB_ProjectUser.COL_VERSIONSET_EMAIL_SERVICE, object.getAsBoolean("VersionsetEmailService"));
                tbObject.setValue(TB_ProjectUser.COL_GROUP_ACCESS, object.getAsString("GroupAccess"));
                tbObject.setValue(TB_ProjectUser.COL_DISTRIBUTION_ACCESS, object.getAsString("DistributionAccess"));
            }

            // inserted starts as true and is never changed, so every received user is stored with
            // COL_RECEIVED set to true.
            if (SQL.columnExists(db, TB_ProjectUser.TABLENAME, TB_ProjectUser.COL_RECEIVED)) {
                tbObject.setValue(TB_ProjectUser.COL_RECEIVED, inserted);
            }

            result = tbObject.doUpdate(db);

            if (result == false) {
                throw new IOException("TB_ProjectUser update failed.");
            }
        }
        else if (TBClass == TB_ProjectCompany.class) {
            int NEW_serverId = object.getAsInteger("ID");

            TB_ProjectCompany tbObject = new TB_ProjectCompany();
            tbObject.setValue(TB_ProjectCompany.COL_SERVER_ID, NEW_serverId);
            tbObject.setValue(TB_ProjectCompany.COL_COMPANY_ID, object.getAsInteger("Company_ID"));
            tbObject.setValue(TB_ProjectCompany.COL_PROJECT_ID, object.getAsInteger("Project_ID"));

            // This branch does not throw on failure itself. The shared check after the chain turns
            // a false result into "Object processing failed".
            result = tbObject.doUpdate(db);
        }
        else if (TBClass == TB_DocListingAccess.class) {
            int NEW_serverId = object.getAsInteger("ID");

            // When the table has no server id column, the record is skipped entirely and result
            // stays true, so no exception is raised.
            if (SQL.columnExists(db, TB_DocListingAccess.TABLENAME, TB_DocListingAccess.COL_SERVER_ID)) {
                TB_DocListingAccess tbObject = new TB_DocListingAccess();
                tbObject.setValue(TB_DocListingAccess.COL_SERVER_ID, NEW_serverId);
                tbObject.setValue(TB_DocListingAccess.COL_DOCLISTING_ID, object.getAsInteger("DocListing_ID"));
                tbObject.setValue(TB_DocListingAccess.COL_PROJECTUSER_ID, object.getAsInteger("ProjectUser_ID"));
                tbObject.setValue(TB_DocListingAccess.COL_DISTRIBUTION_ADMIN, object.getAsBoolean("DistributionAdmin"));
                tbObject.setValue(TB_DocListingAccess.COL_DOCLISTING_ADMIN, object.getAsBoolean("DocListingAdmin"));
                // Every access record received is stored with read access set to true.
                tbObject.setValue(TB_DocListingAccess.COL_READ_ACCESS, inserted);

                if (SQL.columnExists(db, TB_DocListingAccess.TABLENAME, TB_DocListingAccess.COL_RECEIVED)) {
                    tbObject.setValue(TB_ProjectUser.COL_RECEIVED, inserted);
                }

                result = tbObject.doUpdate(db);
            }
        } else {
            // Any class not listed above aborts processing of the whole stream.
            throw new IOException("Invalid class: " + TBClass.getName());
        }

        // Catches the branches that leave result for a common check instead of throwing their own
        // message.
        if (result == false) {
            throw new IOException("Object processing failed");
        }
    }

    /**
     * Search results carry only TB_File records. Each file is written and its name is mapped to
     * its server id in bundle.
     */
    private void processProjectSearch(SQLiteDatabase db, Class<?> TBClass, ContentValues object, boolean processMD5) throws IOException {
        boolean ok = true;

        // An md5 record in a search result is accepted and writes nothing.
        if (processMD5) {
        } else if (TBClass == TB_File.class) {
            int serverID = object.getAsInteger("ID");
            String filename = object.getAsString("Name");

            TB_File tbObject = new TB_File();
            tbObject.setValue(TB_File.COL_SERVER_ID, serverID);
            tbObject.setValue(TB_File.COL_NAME, filename);
            tbObject.setValue(TB_File.COL_DIRECTORY_ID, object.getAsInteger("Directory_ID"));
            tbObject.setValue(TB_File.COL_TYPE, object.getAsString("Type"));
            tbObject.setValue(TB_File.COL_SIZE, object.getAsInteger("Size"));
            tbObject.setValue(TB_File.COL_VERSION, object.getAsInteger("Version"));
            tbObject.setValue(TB_File.COL_ACTIVE, object.getAsInteger("Active"));
            tbObject.setValue(TB_File.COL_LOCKED, object.getAsInteger("Locked"));
            tbObject.setValue(TB_File.COL_MDATE, object.getAsString("Mdate"));
            tbObject.setValue(TB_File.COL_THUMBNAIL, object.getAsInteger("Thumbnail"));
            tbObject.setValue(TB_File.COL_REFERENCE, object.getAsString("Ref"));

            // Older responses may omit "Discontinued". Then no value is set for that column,
            // rather than writing false.
            if (object.containsKey("Discontinued")) {
                tbObject.setValue(TB_File.COL_DISCONTINUED, object.getAsBoolean("Discontinued"));
            }

            // Milliseconds since the epoch, as returned by Date.getTime().
            tbObject.setValue(TB_File.COL_LAST_RETRIEVED_DATE, new Date().getTime());

            // Each file seen in this search is stored with COL_TO_BE_DELETED cleared and
            // COL_UPDATED set to 1.
            tbObject.setValue(TB_File.COL_TO_BE_DELETED, 0);
            tbObject.setValue(TB_File.COL_UPDATED, 1);

            ok = tbObject.doUpdate(db);
            if (!ok) {
                throw new IOException("TB_Directory update failed.");
            }

            // Keyed by file name, so when two files share a name, the later record's server id
            // replaces the earlier one.
            bundle.put(filename, serverID);
        } else {
            throw new IOException("Invalid class: " + TBClass.getName());
        }

        if (!ok) {
            throw new IOException("Object processing failed");
        }
    }

    /**
     * The getters return the live maps, not copies, so a caller's changes show up in this
     * processor.
     */
    public HashMap<String, Integer> getFilesHash() {
        return mFilesHash;
    }

    public HashMap<String, Integer> getCgiNumberIdsHash() {
        return mCgiNumberIDs;
    }

    public String getValuesTimeStamp() {
        return mValuesTimeStamp;
    }

    public String getDefinitionsTimeStamp() {
        return mDefinitionsTimeStamp;
    }

    public boolean isOutdated() {
        return mOutdated;
    }

    /**
     * Compares the stored "Contacts" hash with md5Contacts and writes it only when they differ.
     * "ContactsUpdated" is refreshed in both cases. md5Contacts must not be null, since equals is
     * called on it.
     */
    private void proceedMD5(SQLiteDatabase db, String md5Contacts) {

        // Collect current Md5
        TB_Constants md5 = new TB_Constants();
        md5.setValue(TB_Constants.COL_NAME, "Contacts");

        String currentMd5 = "";
        // When no "Contacts" row is found, currentMd5 keeps its initial value and the new hash
        // counts as changed.
        if (md5.get(db)) {
            currentMd5 = (String) md5.getValue(TB_Constants.COL_VALUE);
        }

        // A fresh object is used so that the row read above does not carry over into the write
        // below.
        md5 = new TB_Constants();
        if (!md5Contacts.equals(currentMd5)) {
            md5.setValue(TB_Constants.COL_NAME, "Contacts");
            // The row is read before COL_VALUE is set, so the loaded value does not overwrite the
            // new hash.
            md5.get(db);

            // Store the value
            md5.setValue(TB_Constants.COL_VALUE, md5Contacts);

            md5.doUpdate(db);
        }
        // Receives either the object just written or an empty one. Both are safe to pass, because
        // storeLastUpdatedDate resets the name before use.
        storeLastUpdatedDate(db, md5);
    }

    private void storeLastUpdatedDate(SQLiteDatabase db, TB_Constants md5) {
        // COL_VALUE holds strings, so the time is stored as its decimal form, for example
        // "1500000000000".
        Long dateLong = new Date().getTime();
        md5.setValue(TB_Constants.COL_NAME, "ContactsUpdated");
        md5.get(db);
        md5.setValue(TB_Constants.COL_VALUE, String.valueOf(dateLong));
        md5.doUpdate(db);
    }

    /**
     * A tree describing the expected JSON shape. Each node maps field names to child nodes and may
     * name the TB_ class its objects are written to, plus the process type that handles them.
     */
    public static class JsonHierarchy {
        public HashMap<String, JsonHierarchy> getFields() {
            return mFields;
        }

        public Class<?> getTBClass() {
            return mTBClass;
        }

        public int getProcessType() {
            return mProcessType;
        }

        public JsonHierarchy() {
        }

        public JsonHierarchy(HashMap<String, JsonHierarchy> fields, int ProcessType) {
            this.mFields = fields;
            this.mProcessType = ProcessType;
        }

        public JsonHierarchy(Class<?> TBClass, HashMap<String, JsonHierarchy> fields, int ProcessType) {
            this.mFields = fields;
            this.mTBClass = TBClass;
            this.mProcessType = ProcessType;
        }

        private int mProcessType;
        private HashMap<String, JsonHierarchy> mFields;
        private Class<?> mTBClass;

        /**
         * A field mapped to null exists but has no child. hasChild is false for such primitive
         * fields, while exists is true.
         */
        public boolean hasChild(String primitiveFieldName) {
            return (mFields.get(primitiveFieldName) != null);
        }

        /**
         * True for every listed field, including primitive ones whose mapped node is null.
         */
        public boolean exists(String fieldName) {
            return mFields.containsKey(fieldName);
        }

        public JsonHierarchy getChildFields(String name) {
            return mFields.get(name);
        }

        /**
         * Process types are compared as plain ints, so each value must stay unique. Values already
         * in use should not be renumbered.
         */
        public static final int PROCESS_TYPE_PHOTOLIST_DEFINITIONS = 1;
        public static final int PROCESS_TYPE_PHOTOLIST_VALUES = 2;
        public static final int PROCESS_TYPE_PHOTOLIST_NEW_META_OPTIONS = 3;
        public static final int PROCESS_TYPE_PHOTOLIST_NEW_REGISTRATION = 4;

        public static final int PROCESS_TYPE_DEFICIENCYLIST_DEFINITIONS = 5;
        public static final int PROCESS_TYPE_DEFICIENCYLIST_VALUES = 6;
        public static final int PROCESS_TYPE_DEFICIENCYLIST_NEW_FIELD_LISTS = 7;
        public static final int PROCESS_TYPE_DEFICIENCYLIST_NEW_DEFICIENCIES = 8;

        public static final int PROCESS_TYPE_CONTACTS = 9;

        // Scribble
        public static final int PROCESS_TYPE_SCRIBBLE_PICTURES = 10;
        public static final int PROCESS_TYPE_SCRIBBLE_NEW_SCRIBBLE = 11;
        public static final int PROCESS_TYPE_SCRIBBLE_MARKUP = 12;
        public static final int PROCESS_TYPE_SCRIBBLE_NEW_ITEM_ID = 13;
        public static final int PROCESS_TYPE_SCRIBBLE_SNAPSHOTS = 14;
        public static final int PROCESS_TYPE_SCRIBBLE_SNAPSHOT_TAKE = 15;
        public static final int PROCESS_TYPE_SCRIBBLE_PARTICIPATION_LIST = 16;

        public static final int PROCESS_TYPE_PHOTOLIST_IMAGE_UPDATE = 17;

        public static final int PROCESS_TYPE_DEFICIENCYLIST_IMAGE_UPDATE = 18;
        public static final int PROCESS_TYPE_DEFICIENCYLIST_GET_POSTS = 19;

        public static final int PROCESS_TYPE_VERSIONSET_GET_CONTENT = 20;

        public static final int PROCESS_TYPE_TENDER_GET_TENDERS = 21;
        public static final int PROCESS_TYPE_TENDER_GET_TENDER_DOCUMENTS = 22;
        public static final int PROCESS_TYPE_DEFICIENCY_LIST_FILES_DOWNLOAD = 23;
        public static final int PROCESS_TYPE_DEFICIENCYLIST_FILTERS = 24;

        public static final int PROCESS_TYPE_SAFETYROUND_PROJECTS = 25;
        public static final int PROCESS_TYPE_SAFETYROUND_DATA = 26;
        public static final int PROCESS_TYPE_SAFETYROUND_CREATE = 27;

        public static final int PROCESS_TYPE_MASTERPROJECT_GET_PROJECTS = 28;
        public static final int PROCESS_TYPE_MASTERPROJECT_GET_APPLICATIONS = 29;
        public static final int PROCESS_TYPE_VERSIONS = 30;

        public static final int PROCESS_TYPE_PROJECT_GET_DATA = 31;
        public static final int PROCESS_TYPE_PROJECT_SEARCH = 32;
    }

    public String getAsUnistring(ContentValues object, String key) {
        return HelperFunc.asciiToString(object.getAsString(key));
    }

    /**
     * Logs one processed record. The text always starts with "Null", followed by the class name
     * when one is set, for example "NullTB_File: {". Each key is followed directly by its value
     * with no separator.
     */
    private static void PrintObject(JsonHierarchy json, ContentValues values) {
        StringBuilder stringBuilder = new StringBuilder("Null");
        if (json.getTBClass() != null) {
            stringBuilder.append(json.getTBClass().getSimpleName());
        }
        stringBuilder.append(": {\n");
        for (Map.Entry<String, Object> key : values.valueSet()) {
            stringBuilder.append("\t").append(key.getKey()).append(key.getValue()).append("\n");
        }
        stringBuilder.append("}");

        Log.i("Processed objects", stringBuilder.toString());
    }

}
