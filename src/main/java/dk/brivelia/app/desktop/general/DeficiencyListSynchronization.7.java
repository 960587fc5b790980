package dk.brivelia.app.desktop.general;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import dk.brivelia.general.async.ProgressTracker;
import dk.brivelia.general.asynctask.SynchronizeBackgroundRunnable;
import java.util.ArrayList;

/**
 * The outer class declares no members of its own and only groups the nested runnable.
 */
public class DeficiencyListSynchronization {

	/**
	 * Holds the key constants for the deficiency list tables together with the parameters of one
	 * synchronization run. The constructor arguments are stored as given and are not checked.
	 */
	public static class DeficiencyListValuesSynchronizeRunnable extends SynchronizeBackgroundRunnable {
		/**
		 * Each value is a key string that is matched exactly, case included. A constant name can
		 * be renamed freely, but changing a value changes which key is looked up.
		 */
		public static final String JSON_COL_DEFINITIONS_TIMESTAMP = "DefinitionsTS";

		public static final String JSON_COL_EXTRA_TABLE = "Extra_table";
		
		public static final String JSON_COL_DEFICIENCY_UPDATE_DATE = "UpdateDate";
		public static final String JSON_COL_DEFICIENCY_SYNC_DATE = "SyncDate";
		
		/**
		 * "UUID" is also the value of the marker, status log and deficiency UUID keys. "ID",
		 * "Deleted", "SortNumber" and "DeficiencyList_ID" repeat across tables the same way. Equal
		 * constants are interchangeable, so which table a key belongs to comes from the object it
		 * is read from, not from which constant is used.
		 */
		public static final String JSON_COL_DEFICIENCY_FILE_UUID = "UUID";
		/**
		 * The marker table key is lower case with a dl_ prefix, the same pattern as the group and
		 * field tables.
		 */
		public static final String JSON_COL_DEFICIENCY_MARKER_TABLE = "dl_deficiency_marker_table";
		public static final String JSON_COL_DEFICIENCY_MARKER_UUID = "UUID";
		public static final String JSON_COL_DEFICIENCY_MARKER_X = "X";
		public static final String JSON_COL_DEFICIENCY_MARKER_Y = "Y";
		public static final String JSON_COL_DEFICIENCY_MARKER_NUMBER = "Number";
		public static final String JSON_COL_DEFICIENCY_MARKER_DELETED = "Deleted";
		public static final String JSON_COL_DEFICIENCY_MARKER_DEFICIENCY_ID = "Deficiency_ID";
		public static final String JSON_COL_DEFICIENCY_MARKER_ID = "ID";
		
		/**
		 * The numbered slot keys use zero-based suffixes. There are Money 0-2, Integer 0-9,
		 * UrlTemplate 0-2, TextArea 0-9 and Text 0-19, which is 3 + 10 + 3 + 10 + 20 = 46 keys. A
		 * new slot takes the next suffix, for example ValueMoney_3.
		 */
		public static final String JSON_COL_DEFICIENCY_MONEY_0 = "ValueMoney_0";
		public static final String JSON_COL_DEFICIENCY_MONEY_1 = "ValueMoney_1";
		public static final String JSON_COL_DEFICIENCY_MONEY_2 = "ValueMoney_2";
		
		public static final String JSON_COL_DEFICIENCY_INTEGER_0 = "ValueInteger_0";
		public static final String JSON_COL_DEFICIENCY_INTEGER_1 = "ValueInteger_1";
		public static final String JSON_COL_DEFICIENCY_INTEGER_2 = "ValueInteger_2";
		public static final String JSON_COL_DEFICIENCY_INTEGER_3 = "ValueInteger_3";
		public static final String JSON_COL_DEFICIENCY_INTEGER_4 = "ValueInteger_4";
		public static final String JSON_COL_DEFICIENCY_INTEGER_5 = "ValueInteger_5";
		public static final String JSON_COL_DEFICIENCY_INTEGER_6 = "ValueInteger_6";
		public static final String JSON_COL_DEFICIENCY_INTEGER_7 = "ValueInteger_7";
		public static final String JSON_COL_DEFICIENCY_INTEGER_8 = "ValueInteger_8";
		public static final String JSON_COL_DEFICIENCY_INTEGER_9 = "ValueInteger_9";
		
		public static final String JSON_COL_DEFICIENCY_URL_TEMPLATE_0 = "ValueUrlTemplate_0";
		public static final String JSON_COL_DEFICIENCY_URL_TEMPLATE_1 = "ValueUrlTemplate_1";
		public static final String JSON_COL_DEFICIENCY_URL_TEMPLATE_2 = "ValueUrlTemplate_2";
		
		public static final String JSON_COL_DEFICIENCY_TEXTAREA_0 = "ValueTextArea_0";
		public static final String JSON_COL_DEFICIENCY_TEXTAREA_1 = "ValueTextArea_1";
		public static final String JSON_COL_DEFICIENCY_TEXTAREA_2 = "ValueTextArea_2";
		public static final String JSON_COL_DEFICIENCY_TEXTAREA_3 = "ValueTextArea_3";
		public static final String JSON_COL_DEFICIENCY_TEXTAREA_4 = "ValueTextArea_4";
		public static final String JSON_COL_DEFICIENCY_TEXTAREA_5 = "ValueTextArea_5";
		public static final String JSON_COL_DEFICIENCY_TEXTAREA_6 = "ValueTextArea_6";
		public static final String JSON_COL_DEFICIENCY_TEXTAREA_7 = "ValueTextArea_7";
		public static final String JSON_COL_DEFICIENCY_TEXTAREA_8 = "ValueTextArea_8";
		public static final String JSON_COL_DEFICIENCY_TEXTAREA_9 = "ValueTextArea_9";
		
		/**
		 * Twenty text keys, one more than the highest suffix, so ValueText_19 is the twentieth.
		 */
		public static final String JSON_COL_DEFICIENCY_TEXT_0 = "ValueText_0";
		public static final String JSON_COL_DEFICIENCY_TEXT_1 = "ValueText_1";
		public static final String JSON_COL_DEFICIENCY_TEXT_2 = "ValueText_2";
		public static final String JSON_COL_DEFICIENCY_TEXT_3 = "ValueText_3";
		public static final String JSON_COL_DEFICIENCY_TEXT_4 = "ValueText_4";
		public static final String JSON_COL_DEFICIENCY_TEXT_5 = "ValueText_5";
		public static final String JSON_COL_DEFICIENCY_TEXT_6 = "ValueText_6";
		public static final String JSON_COL_DEFICIENCY_TEXT_7 = "ValueText_7";
		public static final String JSON_COL_DEFICIENCY_TEXT_8 = "ValueText_8";
		public static final String JSON_COL_DEFICIENCY_TEXT_9 = "ValueText_9";
		public static final String JSON_COL_DEFICIENCY_TEXT_10 = "ValueText_10";
		public static final String JSON_COL_DEFICIENCY_TEXT_11 = "ValueText_11";
		public static final String JSON_COL_DEFICIENCY_TEXT_12 = "ValueText_12";
		public static final String JSON_COL_DEFICIENCY_TEXT_13 = "ValueText_13";
		public static final String JSON_COL_DEFICIENCY_TEXT_14 = "ValueText_14";
		public static final String JSON_COL_DEFICIENCY_TEXT_15 = "ValueText_15";
		public static final String JSON_COL_DEFICIENCY_TEXT_16 = "ValueText_16";
		public static final String JSON_COL_DEFICIENCY_TEXT_17 = "ValueText_17";
		public static final String JSON_COL_DEFICIENCY_TEXT_18 = "ValueText_18";
		public static final String JSON_COL_DEFICIENCY_TEXT_19 = "ValueText_19";
		
		public static final String JSON_COL_DEFICIENCY_INCLUDE_IN_REPORTS = "IncludeInReports";
		public static final String JSON_COL_DEFICIENCY_POST_COUNTER = "PostCounter";
		public static final String JSON_COL_DEFICIENCY_POST_NEWEST_DATE = "PostNewestDate";
		public static final String JSON_COL_DEFICIENCY_POST_UNREAD_COUNTER = "UnreadPosts";
		
		public static final String JSON_COL_DEFICIENCY_LATITUDE_LONGITUDE = "LatitudeLongitude";
		
		/**
		 * The key sent is "Level3Group_ID", not a subcontractor name. Matching depends only on
		 * this string.
		 */
		public static final String JSON_COL_DEFICIENCY_SUBCONTRACTORS_GROUP_ID = "Level3Group_ID";
		
		public static final String JSON_COL_DEFICIENCY_GROUP_TABLE = "dl_group_table";
		public static final String JSON_COL_DEFICIENCY_GROUP_DEFICIENCCYLIST_ID = "DeficiencyList_ID";
		public static final String JSON_COL_DEFICIENCY_GROUP_NAME = "Name";
		public static final String JSON_COL_DEFICIENCY_GROUP_COMPANY_NAME = "CompanyName";
		public static final String JSON_COL_DEFICIENCY_GROUP_SORT_NUMBER = "SortNumber";
		public static final String JSON_COL_DEFICIENCY_GROUP_ID = "ID";
		public static final String JSON_COL_DEFICIENCY_GROUP_PARENT_GROUP_ID = "ParentGroup_ID";
		public static final String JSON_COL_DEFICIENCY_GROUP_LEVEL = "Level";
		public static final String JSON_COL_DEFICIENCY_GROUP_USER_ROLE = "UserRole";
		public static final String JSON_COL_DEFICIENCY_GROUP_DELETED = "Deleted";
		
		public static final String JSON_COL_DEFICIENCY_STATUS_COMMENT = "StatusComment";
		public static final String JSON_COL_DEFICIENCY_PREVIOUS_STATUS = "PreviousStatus";
		
		/**
		 * Status file rows point at a status log row through "DeficiencyStatusLog_ID", and that
		 * key's value differs from this table's own key.
		 */
		public static final String JSON_COL_DEFICIENCY_STATUSFILE_TABLE = "DeficiencyStatusFile_table";
		public static final String JSON_COL_DEFICIENCY_STATUSFILE_ID = "ID";
		public static final String JSON_COL_DEFICIENCY_STATUSFILE_FILES_ID = "Files_ID";
		public static final String JSON_COL_DEFICIENCY_STATUSFILE_STATUSLOG_ID = "DeficiencyStatusLog_ID";
		public static final String JSON_COL_DEFICIENCY_STATUSFILE_FILE_TYPE = "FileType";
		public static final String JSON_COL_DEFICIENCY_STATUSFILE_FILE_EXTENSION = "FileExtension";
		
		/**
		 * Status log rows point at a deficiency through "Deficiency_ID", the same string the
		 * marker table uses for its deficiency reference.
		 */
		public static final String JSON_COL_DEFICIENCY_STATUSLOG_TABLE = "DeficiencyStatusLog_table";
		public static final String JSON_COL_DEFICIENCY_STATUSLOG_DEFICIENCY_ID = "Deficiency_ID";
		public static final String JSON_COL_DEFICIENCY_STATUSLOG_ID = "ID";
		public static final String JSON_COL_DEFICIENCY_STATUSLOG_UUID = "UUID";
		public static final String JSON_COL_DEFICIENCY_STATUSLOG_STATUS = "Status";
		public static final String JSON_COL_DEFICIENCY_STATUSLOG_CREATED_BY_USER = "CreatedByUser";
		public static final String JSON_COL_DEFICIENCY_STATUSLOG_CREATIONDATE = "CreationDate";
		public static final String JSON_COL_DEFICIENCY_STATUSLOG_CREATED_BY_COMPANY = "CreatedByCompany";
		public static final String JSON_COL_DEFICIENCY_STATUSLOG_COMMENT = "Comment";
		public static final String JSON_COL_DEFICIENCY_STATUSLOG_NEW_OWNER = "NewOwner";
		
		/**
		 * This table key starts with a capital letter, like the two status tables, while the dl_
		 * tables are lower case. The exact case has to be kept.
		 */
		public static final String JSON_COL_DEFICIENCY_TABLE = "Deficiency_table";
		public static final String JSON_COL_DEFICIENCY_ID = "ID";
		public static final String JSON_COL_DEFICIENCY_UUID = "UUID";
		public static final String JSON_COL_DEFICIENCY_X = "X";
		public static final String JSON_COL_DEFICIENCY_Y = "Y";
		public static final String JSON_COL_DEFICIENCY_STATUS = "Status";
		
		public static final String JSON_COL_DEFICIENCY_RELEASED_FOR_ENTREPRENEUR = "ReleasedForEntrepreneur";
				
		/**
		 * "MaxTS" is a separate key from "DefinitionsTS" above, and "ElementsCount" is separate
		 * from any per-table key. Keeping the three distinct avoids reading one timestamp in place
		 * of another.
		 */
		public static final String JSON_COL_VALUES_TIMESTAMP = "MaxTS";
		public static final String JSON_COL_VALUES_OBJECT_COUNT = "ElementsCount";
		
		public static final String JSON_COL_DL_FIELD_TABLE = "dl_field_table";
		public static final String JSON_COL_DL_FIELD_ID = "ID";
		public static final String JSON_COL_DL_FIELD_DL_ID = "DeficiencyList_ID";
		public static final String JSON_COL_DL_FIELD_MASTER_FIELD_ID = "DeficiencyListField_ID";
		public static final String JSON_COL_DL_FIELD_DATATYPE = "DataType";
		public static final String JSON_COL_DL_FIELD_NAME = "Name";
		public static final String JSON_COL_DL_FIELD_DETAILS = "Details";
		public static final String JSON_COL_DL_FIELD_MANDATORY = "Mandatory";
		public static final String JSON_COL_DL_FIELD_OVERVIEW = "Overview";
		public static final String JSON_COL_DL_FIELD_ENABLE_TIME = "EnableTime";
		public static final String JSON_COL_DL_FIELD_DEFAULT_VALUE = "DefaultValue";
		public static final String JSON_COL_DL_FIELD_REUSE_LAST_ENTRY= "ReuseLastEntry";
		public static final String JSON_COL_DL_FIELD_SORT_NUMBER = "SortNumber";
		public static final String JSON_COL_DL_FIELD_SYSTEM = "System";
		public static final String JSON_COL_DL_FIELD_SYSTEM_NAME = "SystemName";
		public static final String JSON_COL_DL_FIELD_SYSTEM_TYPE = "SystemType";
		public static final String JSON_COL_DL_FIELD_LIST_COLOR = "Color";
		public static final String JSON_COL_DL_FIELD_DELETED = "Deleted";
		public static final String JSON_COL_DL_FIELD_DISABLE_ADD = "DisableAdd";
		public static final String JSON_COL_DL_FIELD_EDITABLE_FOR_ENTREPRENEUR = "EntrepreneurEditable";
		public static final String JSON_COL_DL_FIELD_EDITABLE_FOR_LEVEL2 = "Level2Editable";
		public static final String JSON_COL_DL_FIELD_EDITABLE_FOR_LEVEL3 = "Level3Editable";
		public static final String JSON_COL_DL_FIELD_VISIBLE_FOR_ENTREPRENEUR = "EntrepreneurVisible";
		
		public static final String JSON_COL_DL_FIELD_LIST_TABLE = "dl_field_list_table";
		public static final String JSON_COL_DL_FIELD_LIST_ID = "ID";
		public static final String JSON_COL_DL_FIELD_LIST_TEXT = "Text";
		public static final String JSON_COL_DL_FIELD_LIST_DEFICIENCY_FIELD_ID = "DeficiencyField_ID";
		public static final String JSON_COL_DL_FIELD_LIST_SORT_NUMBER = "SortNumber";
		public static final String JSON_COL_DL_FIELD_LIST_MASTER_VALUE = "MasterValue";
		public static final String JSON_COL_DL_FIELD_LIST_DELETED = "Deleted";
		public static final String JSON_COL_DL_FIELD_LIST_UUID = "UUID";
		
		public static final String JSON_COL_DL_ENTERPRISE_TABLE = "dl_enterprise_table";
		public static final String JSON_COL_DL_ENTERPRISE_ID = "ID";
		public static final String JSON_COL_DL_ENTERPRISE_DL_ID = "DeficiencyList_ID";
		public static final String JSON_COL_DL_ENTERPRISE_ENTERPRISE = "Enterprise";
		public static final String JSON_COL_DL_ENTERPRISE_SORT_NUMBER = "SortNumber";
		public static final String JSON_COL_DL_ENTERPRISE_USER_ROLE = "UserRole";
		public static final String JSON_COL_DL_ENTERPRISE_DELETED = "Deleted";
		public static final String JSON_COL_DL_ENTERPRISE_ENTREPRENEUR = "Entrepreneur";
		
		public static final String JSON_COL_DL_FILTER_TABLE = "dl_filter_table";
		public static final String JSON_COL_DL_FILTER_ID = "ID";
		public static final String JSON_COL_DL_FILTER_DL_ID = "DeficiencyList_ID";
		public static final String JSON_COL_DL_FILTER_NAME = "Name";
		public static final String JSON_COL_DL_FILTER_DELETED = "Deleted";
		public static final String JSON_COL_DL_FILTER_TYPE = "Type";
		
		public static final String JSON_COL_DL_FILTER_ITEM_TABLE = "dl_filter_item_table";
		public static final String JSON_COL_DL_FILTER_ITEM_ID = "ID";
		public static final String JSON_COL_DL_FILTER_ITEM_FILTER_ID = "DeficiencyListFilter_ID";
		public static final String JSON_COL_DL_FILTER_ITEM_FIELD_DATATYPE = "DeficiencyListFieldDatatype";
		public static final String JSON_COL_DL_FILTER_ITEM_FIELD_ID = "DeficiencyListField_ID";
		public static final String JSON_COL_DL_FILTER_ITEM_OPERATOR = "Operator";
		public static final String JSON_COL_DL_FILTER_ITEM_VALUE = "Value";
		
		public static final String JSON_COL_DL_LOCATION_PICTURE_TABLE = "dl_location_picture_table";
		public static final String JSON_COL_DL_LOCATION_PICTURE_ID = "ID";
		public static final String JSON_COL_DL_LOCATION_PICTURE_NAME = "Name";
		public static final String JSON_COL_DL_LOCATION_PICTURE_DL_ID = "DeficiencyList_ID";
		public static final String JSON_COL_DL_LOCATION_PICTURE_FILES_ID = "Files_ID";
		public static final String JSON_COL_DL_LOCATION_PICTURE_WIDTH = "Width";
		public static final String JSON_COL_DL_LOCATION_PICTURE_HEIGHT = "Height";
		public static final String JSON_COL_DL_LOCATION_PICTURE_ZOOM_LEVEL_COUNT = "ZoomLevelCount";
		public static final String JSON_COL_DL_LOCATION_PICTURE_THUMBNAIL_SIZE = "ThumbnailSize";
		public static final String JSON_COL_DL_LOCATION_PICTURE_SIZE = "Size";
		public static final String JSON_COL_DL_LOCATION_PICTURE_DELETED = "Deleted";
		
		public static final String JSON_COL_DL_LOCATION_SECTION_TABLE = "dl_location_section_table";
		public static final String JSON_COL_DL_LOCATION_SECTION_ID = "ID";
		/**
		 * A section row refers to a location picture through "DeficiencyListLocationPicture_ID".
		 * The container table below uses the same string for its picture reference.
		 */
		public static final String JSON_COL_DL_LOCATION_SECTION_DL_LP_ID = "DeficiencyListLocationPicture_ID";
		public static final String JSON_COL_DL_LOCATION_SECTION_GEOMETRY = "Geometry";
		public static final String JSON_COL_DL_LOCATION_SECTION_THUMBNAIL_SIZE = "ThumbnailSize";
		public static final String JSON_COL_DL_LOCATION_SECTION_DELETED = "Deleted";		
		public static final String JSON_COL_DL_LOCATION_SECTION_TIMESTAMP = "TimeStamp";
		public static final String JSON_COL_DL_LOCATION_SECTION_NAME = "Name";
		public static final String JSON_COL_DL_LOCATION_SECTION_X = "X";
		public static final String JSON_COL_DL_LOCATION_SECTION_Y = "Y";
		public static final String JSON_COL_DL_LOCATION_SECTION_WIDTH = "Width";
		public static final String JSON_COL_DL_LOCATION_SECTION_HEIGHT = "Height";
		
		public static final String JSON_COL_DL_LOCATION_FIELD_TABLE = "dl_location_field_table";
		public static final String JSON_COL_DL_LOCATION_FIELD_ID = "ID";
		public static final String JSON_COL_DL_LOCATION_FIELD_DL_ID = "DeficiencyList_ID";
		public static final String JSON_COL_DL_LOCATION_FIELD_DL_LIST_FIELD_ID = "DeficiencyListField_ID";
		public static final String JSON_COL_DL_LOCATION_FIELD_SORT_NUMBER = "SortNumber";
		public static final String JSON_COL_DL_LOCATION_FIELD_DELETED = "Deleted";
		
		public static final String JSON_COL_DL_LOCATION_CONTAINER_TABLE = "dl_location_container_table";
		public static final String JSON_COL_DL_LOCATION_CONTAINER_ID = "ID";
		public static final String JSON_COL_DL_LOCATION_CONTAINER_DL_ID = "DeficiencyList_ID";
		/**
		 * A container refers to both a section and a picture, each through its own key.
		 */
		public static final String JSON_COL_DL_LOCATION_CONTAINER_DL_LOCATION_SECTION_ID = "DeficiencyListLocationSection_ID";
		public static final String JSON_COL_DL_LOCATION_CONTAINER_DL_LOCATION_PICTURE_ID = "DeficiencyListLocationPicture_ID";
		public static final String JSON_COL_DL_LOCATION_CONTAINER_DELETED = "Deleted";
		
		public static final String JSON_COL_DL_LOCATION_CONTAINER_FIELD_TABLE = "dl_location_container_field_table";
		public static final String JSON_COL_DL_LOCATION_CONTAINER_FIELD_ID = "ID";
		/**
		 * Container field rows refer to a container through this key.
		 */
		public static final String JSON_COL_DL_LOCATION_CONTAINER_FIELD_DL_LOCATION_CONTAINER_ID =  "DeficiencyListLocationContainer_ID";
		/**
		 * The constant name ends in DL_FIELD_ID, but the key is "DeficiencyListFieldList_ID".
		 * Match on the string, not the name.
		 */
		public static final String JSON_COL_DL_LOCATION_CONTAINER_FIELD_DL_FIELD_ID = "DeficiencyListFieldList_ID";
		public static final String JSON_COL_DL_LOCATION_CONTAINER_FIELD_DELETED = "Deleted";
		
		private String server;
		private SQLiteDatabase db;
		private Context context;
		/**
		 * Stored as given; neither int is range-checked here.
		 */
		private int deficiencyListId;		
		private ArrayList<String> deficiencyIDs;
		private boolean captureListOpen;
		private int deficiencyListType;
		private ProgressTracker onProgressListener;
		private JsonStreamingProcessor processor;
		
		/**
		 * The constructor never sets processor, so it is null right after construction.
		 * setOnProgressListener depends on its null check because of this.
		 */
		public DeficiencyListValuesSynchronizeRunnable(String server,
                                                       SQLiteDatabase db,
                                                       int deficiencyListId,
                                                       int deficiencyListType,
                                                       ArrayList<String> deficiencyIDs,
                                                       boolean captureListOpen,
                                                       Context context,
                                                       ProgressTracker onProgressListener) {
			this.server = server;
			this.db = db;
			this.context = context;	
			this.deficiencyListId = deficiencyListId;
			this.deficiencyListType = deficiencyListType;
			// The caller's list reference is stored, not copied, so later changes the caller makes
			// to that list are visible through this field.
			this.deficiencyIDs = deficiencyIDs;
			this.captureListOpen = captureListOpen;
			this.onProgressListener = onProgressListener;
		}
		
		/**
		 * Can be called before or after the processor is assigned. The field and the processor
		 * both end up holding the same listener whenever the processor is non-null.
		 */
		public void setOnProgressListener(ProgressTracker onProgressListener) {
			this.onProgressListener = onProgressListener;

			// The processor can still be null when a listener is set. In that case only the field
			// above changes, and this check keeps the call from throwing. Once a processor exists,
			// the new listener is pushed into it as well, so progress reaches the replacement
			// instead of any earlier listener. A null argument is stored and forwarded unchanged.
			if(processor != null) {
				processor.setOnProgressListener(onProgressListener);
			}
		}

	}

}
