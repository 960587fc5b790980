/*
 * Gathers the app's shared integer codes, string keys, request parameter and command names,
 * storage paths and format patterns as static fields of one class with no methods, so other code
 * compares against or sends these values instead of literals. Integer codes are grouped by where
 * they are read: activity request and result codes, screen and list types, loader ids, modes, menu
 * positions and negative pseudo ids. Several numbers repeat across groups, so a value only has
 * meaning next to the constants it is compared with. String values are the exact text that is
 * looked up or sent, so editing a value, unlike renaming a constant, changes behaviour. Every
 * field is final except the eight picture file-name templates. The colour array, built with
 * android.graphics.Color.rgb (the only use of that import), holds 15 opaque colours from pure red
 * at index 0 to white at index 14; its reference is final but its slots stay writable.
 */
package dk.brivelia.app.desktop.general;

import android.graphics.Color;

public class BriveliaConstants {

    /**
     * Request and result codes in this class use the numbers 1 to 16, and 7 is held by both
     * CAPTURE_REQUEST_CODE and REGISTRATION_EDIT_RESULT_CODE. A Java switch cannot carry two case
     * labels with the same constant value, so one onActivityResult switch cannot list both as
     * separate cases.
     */
    public static final int BARCODE_SCAN_REQUEST_CODE = 8;
    public static final int CAPTURE_REQUEST_CODE = 7;
    /**
     * 2 * 60 * 1000 = 120,000 milliseconds, i.e. two minutes; the product is folded at compile
     * time and fits easily in an int.
     */
    public static final int LOCATION_TIME_DELTA = 2*60*1000; // time interval in miliseconds to recheck location
    // responses from server
    public static final int RCD_OK = 200;
    /**
     * The outcome codes RESULT_NONE to RESULT_PASSWORD_CHANGED run 0 to 11, each used once. They
     * are a separate numbering from RCD_OK's 200, the HTTP success status, so the two are never
     * equal. RESULT_NONE is 0, the default of an int field or array slot that was never assigned.
     */
    public static final int RESULT_NONE = 0;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_DATA_UPDATED = 2;
    public static final int RESULT_JSON_ERROR = 3;
    public static final int RESULT_NO_CHANGES = 4;
    public static final int RESULT_INVALID_SESSION = 5;
    public static final int RESULT_TIMEOUT = 6;
    public static final int RESULT_OK = 7;
    public static final int RESULT_OUTDATED = 8;
    public static final int RESULT_SERVER_PROBLEM = 9;
    public static final int RESULT_NO_SERVER_CONNECTION = 10;
    public static final int RESULT_PASSWORD_CHANGED = 11;
    //strings
    public static final String PROTOCOL = "https://";
    /**
     * PROTOCOL ends in "://" and the host constants carry neither a scheme nor a trailing slash.
     * PROTOCOL + SERVER therefore yields scheme and host with nothing between them, and any path
     * has to be appended with its own leading slash.
     */
    public static final String SERVER = "www.server.example";
    public static final String SERVER_NORWAY = "www.server-norway.example";
    /**
     * Integer.MAX_VALUE minus 1 to 5 gives 2147483646 down to 2147483642, far above every other
     * int constant in this class, so these five never equal any of them. Adding 2 or more to
     * SYNCHRONIZATION_SUMMARY wraps to a negative int.
     */
    public static final int SYNCHRONIZATION_SUMMARY = Integer.MAX_VALUE - 1;
    public static final int SYNCHRONIZATION_DEFINITIONS = Integer.MAX_VALUE - 2;
    public static final int SYNCHRONIZATION_FIELD_LISTS = Integer.MAX_VALUE - 3;
    public static final int SYNCHRONIZATION_REGISTRATION = Integer.MAX_VALUE - 4;
    public static final int SYNCHRONIZATION_TASKS = Integer.MAX_VALUE - 5;
	/**
	 * 1024 * 32 = 32,768.
	 */
	public static final int SYNCHRONIZATION_DATA_MIN_SIZE = 1024 * 32;
    // null code for intent parameters
    public static final int INTENT_NONE = 0;
    /**
     * With INTENT_NONE at 0, the intent codes cover 0 to 9, each value used once.
     */
    public static final int INTENT_PHONE = 1;
    public static final int INTENT_SMS = 2;
    public static final int INTENT_EMAIL = 3;
    public static final int INTENT_LOCATE = 4;
    public static final int INTENT_DOWNLOAD_FILE = 5;
    public static final int INTENT_DOWNLOAD_PDF = 6;
    public static final int INTENT_VIEW_FILE_ORG = 7;
    public static final int INTENT_VIEW_FILE_PDF = 8;
    public static final int INTENT_COMPARE_FILE_VERSIONS = 9;
    /**
     * Contact list codes use 1 to 7, with PROJECT_USER_LIST's 7 declared before
     * DEFICIENCYLIST_LIST's 6. Single-item codes use 10 to 14, search is 15 and sync is 16, so 8
     * and 9 are unused in this group.
     */
    public static final int CONTACTS_MAIN_LIST = 1;
    public static final int CONTACTS_PERSON_LIST = 2;
    public static final int CONTACTS_COMPANY_LIST = 3;
    public static final int CONTACTS_PROJECT_LIST = 4;
    public static final int CONTACTS_FAVORITE_LIST = 5;
    public static final int CONTACTS_PROJECT_USER_LIST = 7;
    public static final int CONTACTS_DEFICIENCYLIST_LIST = 6;
    public static final int CONTACTS_PERSON = 10;
    public static final int CONTACTS_COMPANY = 11;
    public static final int CONTACTS_PROJECT = 12;
    public static final int CONTACTS_PERSON_CHOOSE = 13;
    public static final int CONTACTS_DEFICIENCYLIST = 14;
    // search
    public static final int CONTACTS_SEARCH = 15;
    //sync
    public static final int CONTACTS_SYNC = 16;
    //projects
    public static final int PROJECTS_PROJECTS_LIST = 1;
    /**
     * Project screen codes share one numeric range with the file-info and directory-list codes
     * further down. The gaps here at 5, 9, 10 and 11 are WORKSPACE_FILE_INFO,
     * USER_SPACE_DIRECTORY_LIST, ARCHIVES_PROJECTS_LIST and COMPANY_SPACE_DIRECTORY_LIST, and 16
     * to 20 are the other *_FILE_INFO codes.
     */
    public static final int PROJECTS_MODULE_LIST = 2;
    public static final int PROJECTS_WORKSPACE_DIRECTORY_LIST = 3;
    public static final int PROJECTS_PROJECT = 4;
    public static final int PROJECTS_DOCREGISTER_DOCLISTING_LIST = 6;
    public static final int PROJECTS_DOCREGISTER_DOCLISTING_FOLDER_LIST = 7;
    public static final int PROJECTS_DOCREGISTER_DOCLISTING_FOLDER_FILE_LIST = 8;
	public static final int PROJECTS_DISTRIBUTIONSPACE_DISTRIBUTION_LIST = 12;
    public static final int PROJECTS_DISTRIBUTIONSPACE_DISTRIBUTION_DOCLISTING_LIST = 13;
    public static final int PROJECTS_DISTRIBUTIONSPACE_DISTRIBUTION_DOCLISTING_FOLDER_LIST = 14;
	public static final int PROJECTS_DISTRIBUTIONSPACE_DISTRIBUTION_DOCLISTING_FOLDER_FILE_LIST = 15;
	/**
	 * The search codes 30 to 32 continue that range above PROJECT_USER_LIST's 29 and the
	 * versionset codes 24 to 28, with PROJECT_VERSIONSETS at 23 just below them.
	 */
	public static final int PROJECT_SEARCH_WORKSPACE= 30;
	public static final int PROJECT_SEARCH_PUBLICATION_SPACE = 31;
	public static final int PROJECT_SEARCH_DISTRIBUTION_SPACE = 32;
	public static final int PROJECT_VERSIONSETS = 23;
	public static final int PROJECT_USER_LIST = 29;
	//versionsets
	public static final int VERSIONSET_MODULES = 24;
	public static final int VERSIONSET_MODULE_WORKSPACE = 25;
	public static final int VERSIONSET_MODULE_PUBLICATIONSPACE = 26;
	public static final int VERSIONSET_WORKSPACE_FILEINFO = 27;
	public static final int VERSIONSET_PUBLICATIONSPACE_FILEINFO = 28;
	//photolists
	public static final int PHOTOLIST_PHOTOLISTS_LIST = 21;
	/**
	 * The photo list codes take 21 to 24. These are the same numbers as
	 * PUBLICATION_SPACE_ALL_FILES_INFO, DISTRIBUTION_SPACE_ALL_FILES_INFO, PROJECT_VERSIONSETS and
	 * VERSIONSET_MODULES. A switch holds only one label per value, so code that receives codes
	 * from both groups has to know which group a value came from.
	 */
	public static final int PHOTOLIST_LOCATIONS_LIST = 22;
	public static final int PHOTOLIST_REGISTRATIONS_LIST = 23;
	public static final int PHOTOLIST_SINGLE_REGISTRATION = 24;
	/**
	 * Layout and sort order are separate two-value settings, each 0 or 1. A stored 0 means SMALL
	 * or DESC depending on which setting it belongs to.
	 */
	public static final int PHOTOLIST_REGISTRATION_LIST_TYPE_SMALL = 0;
	public static final int PHOTOLIST_REGISTRATION_LIST_TYPE_LARGE = 1;
	public static final int PHOTOLIST_REGISTRATION_ORDER_BY_DESC = 0;
	public static final int PHOTOLIST_REGISTRATION_ORDER_BY_ASC = 1;
    // activity parameters indicating type of file
    public static final int DISTRIBUTION_SPACE_FILE_INFO = 17;
    public static final int PUBLICATION_SPACE_FILE_INFO = 16;
    public static final int WORKSPACE_FILE_INFO = 5;
    public static final int USER_SPACE_FILE_INFO = 18;
    public static final int COMPANY_SPACE_FILE_INFO = 19;
    public static final int NOTIFICATION_FILE_INFO = 20;
    public static final int COMPANY_SPACE_DIRECTORY_LIST = 11;
    public static final int USER_SPACE_DIRECTORY_LIST = 9;
    public static final int ARCHIVES_PROJECTS_LIST = 10;
    // Projects list choices
    public static final int AREA_WORK_SPACE = 1;
    public static final int AREA_PUBLISHING_SPACE = 2;
    public static final int AREA_DISTRIBUTION_SPACE = 3;
    public static final int AREA_PERSONAL_SPACE = 4;
    public static final int AREA_COMPANY_SPACE = 5;
    public static final int AREA_TENDER_SPACE = 6;
    /**
     * 5 is also AREA_COMPANY_SPACE. A comparison against either constant therefore accepts both
     * areas, and a switch cannot carry both as separate cases.
     */
    public static final int AREA_NOTIFICATION_SPACE = 5;
    public static final int AREA_VERSIONSET = 7;
    /**
     * 21 and 22 continue the file-info numbering after the *_FILE_INFO codes 16 to 20.
     */
    public static final int PUBLICATION_SPACE_ALL_FILES_INFO = 21;
    public static final int DISTRIBUTION_SPACE_ALL_FILES_INFO = 22;
    /**
     * Both encodings name UTF-8, which every Java platform is required to support. Charset.forName
     * or URLEncoder.encode given either value never fails for an unknown charset.
     */
    public static final String ENCODING_SERVER = "UTF-8";
    public static final String ENCODING_MOBILE = "UTF-8";
    //defficiencylist widget
    public static final int DEFICIENCYLIST_SPINNER_ADD_OPTION_ID = -1;
    /**
     * ADD_OPTION_ID above is -1 and BLANK is -2. GENERIC_LIST_ALL_ITEMS_ID also uses -1 and
     * DEFICIENCY_LIST_BLUEPRINT_ITEM_ID -2, while the generic list ids -1, -3 and -4 skip -2.
     * These ids only mean something together with the list they came from.
     */
    public static final int DEFICIENCYLIST_SPINNER_BLANK_OPTION_ID = -2;
	/**
	 * A single space rather than an empty string, so length() is 1 and isEmpty() is false, but
	 * trim() turns it into an empty string.
	 */
	public static final String DEFICIENCYLIST_SPINNER_BLANK_VALUE = " ";
    public static final int GENERIC_LIST_ALL_ITEMS_ID = -1;
	public static final int GENERIC_LIST_AWAITS_SYNCHRONIZATION = -3;
    public static final int GENERIC_LIST_ADDITIONAL_NOTIFICATION_ITEM_ID = -4;
    public static final int DEFICIENCY_LIST_BLUEPRINT_ITEM_ID = -2;
	public static final int DEFICIENCY_STATUS_CHANGE_REQUEST_CODE = 9;
	public static final int DEFICIENCY_STATUS_ATTACHMENT_CHANGE_REQUEST_CODE = 10;
	public static final int DEFICIENCY_STATUS_PICTURE_EDIT_RESULT_CODE = 12;
    public static final int DEFLIST_CAPTURE_RESULT_CODE = 5;
	//Deficiency Edit View Parameters
	public static final int GENERAL_ADAPTER_SINGLE_ITEM = 1;
	public static final int GENERAL_ADAPTER_NEW_ITEM = 2;
	//Deficiency Marker offsets
	public static final int GENERAL_SMALL_DEFICIENCY_MARKER_OFFSET = 45;
	public static final int DEFICIENCY_MARKER_LONG_TOUCH_SENSITIVITY = 50;
    /**
     * Deadline states, image sources and the alert levels below each use 0, 1 and 2, with the NONE
     * member at 2 in all three groups.
     */
    public static final int DEFICIENCY_DEADLINE_PASSED = 0;
    public static final int DEFICIENCY_DEADLINE_WARNING = 1;
    public static final int DEFICIENCY_DEADLINE_NONE = 2;
    public static final int IMAGE_SOURCE_CAMERA = 0;
    public static final int IMAGE_SOURCE_GALLERY = 1;
    public static final int IMAGE_SOURCE_NONE = 2;
	/**
	 * Boolean fields have two text forms, "1"/"0" and "true"/"false". A check against one pair
	 * misses the other form, e.g. "true".equals(BOOLEAN_FIELD_VALUE_TRUE) is false.
	 */
	public static final String BOOLEAN_FIELD_VALUE_TRUE = "1";
	public static final String BOOLEAN_FIELD_VALUE_FALSE = "0";
	public static final String BOOLEAN_FIELD_VALUE_TRUE_STR = "true";
	public static final String BOOLEAN_FIELD_VALUE_FALSE_STR = "false";
	/**
	 * "-!-" has no regular-expression metacharacters, so String.split(STRING_SEPARATOR) splits on
	 * the literal text: "a-!-b" gives ["a", "b"]. The picture templates below use the different
	 * token -!id!-, which does not contain this separator.
	 */
	public static final String STRING_SEPARATOR = "-!-";
	/**
	 * Matches a whole number token. (?<=^| ) needs the start or a space before it, \d+ takes the
	 * digits, (\.\d+)? allows a fraction with at least one digit, and (?=$| ) needs the end or a
	 * space after. In "12 3.5 4x -7" it finds 12 and 3.5; 4x fails because x follows, -7 because
	 * '-' precedes, and a lone "3." fails because the dot needs a digit.
	 */
	public static final String DECIMAL_STR_PATTERN = "(?<=^| )\\d+(\\.\\d+)?(?=$| )";
	//date time formats
	public static final String DATETIME_FORMAT = " HH:mm";
	/**
	 * Both time patterns start with a space, so 14:05 is written as " 14:05" and, in the 12-hour
	 * form, " 02:05 PM". Here aa is the AM/PM marker, and its text depends on the formatter's
	 * locale.
	 */
	public static final String DATETIME_FORMAT_12H = " hh:mm aa";
	/**
	 * Two-digit day of month, short month name, four-digit year, 24-hour time with seconds, and
	 * the time-zone name. MMM and z are locale dependent, so parsing text written under another
	 * locale can fail.
	 */
	public static final String DATETIME_GMT_FORMAT = "dd MMM yyyy HH:mm:ss z";
	public static final int LOGIN_RESULT_CODE = 6;
	/**
	 * The grid constants state no unit. The single-registration cell of 320 by 240 keeps a 4:3
	 * ratio.
	 */
	public static final int GRID_HORIZONTAL_SPACING = 5;
	public static final int GRID_VERTICAL_SPACING = 5;
	public static final int GRID_MARGIN = 10;
	public static final int GRID_ITEM_PL_WIDTH = 80;
	public static final int GRID_ITEM_WIDTH = 320;
	public static final int GRID_ITEM_SINGLE_REG_WIDTH = 320;
    public static final int GRID_ITEM_SINGLE_REG_HEIGHT = 240;
	/**
	 * Loader ids 1 to 21 are each used once. When ids go to one LoaderManager, initLoader with an
	 * id already in use returns the existing loader instead of creating one, so ids must stay
	 * distinct among the loaders of one screen.
	 */
	public static final int LOADER_DEFICIENCY_LISTS = 1;
	public static final int LOADER_DEFICIENCIES = 2;
	public static final int LOADER_DOWNLOADS_LISTS = 3;
	public static final int LOADER_PHOTO_LISTS = 4;
	public static final int LOADER_PHOTO_LIST_REGISTRATIONS = 5;
	public static final int LOADER_FILE_SHORTCUTS = 6;
	public static final int LOADER_EMAIL_POOL = 7;
	public static final int LOADER_SUBDIRS_AND_FILES = 8;
	public static final int LOADER_USER_COMPANY_DIR = 9;
	public static final int LOADER_DOCLISTING_LIST = 10;
	public static final int LOADER_DOCLISTING_FILES = 11;
	public static final int LOADER_DISTRIBUTION_LIST = 12;
	public static final int LOADER_DISTRIBUTION_FILES = 13;
	public static final int LOADER_PROJECTS = 14;
	public static final int LOADER_VERSIONSETS = 15;
	public static final int LOADER_VERSIONSET_CONTENT = 16;
	public static final int LOADER_TENDERS = 17;
	public static final int LOADER_TENDER_CONTRACTS = 18;
	public static final int LOADER_TENDER_CONTRACT_FOLDERS = 19;
	public static final int LOADER_TENDER_CONTRACT_DOCS = 20;
	public static final int LOADER_SEARCH = 21;
    //options for deficiencylist menu items
    public static final int DETAILED_MODE = 1;
    /**
     * OVERVIEW_MODE below is 0 and the detailed modes are 1 and 2, so mode != OVERVIEW_MODE covers
     * both detailed modes.
     */
    public static final int DETAILED_MODE_EDIT = 2;
    public static final int OVERVIEW_MODE = 0;
	//alert levels
    public static final int ALERT_LEVEL_1 = 0;
	public static final int ALERT_LEVEL_2 = 1;
	public static final int ALERT_LEVEL_NONE = 2;
	public static final int UNSYNCED_REGISTRATION_ALERT_LEVEL_COUNT = 5;
	//demo limits
	public static final int DEFICIENCYLIST_DEMO_MAX_DEFICIENCY_NUMBER = 20;
	public static final int PHOTOLIST_DEMO_MAX_REGISTRATION_NUMBER = 10;

    public static final int FIREBASE_NOTIFICATION_ID = 3;

	/**
	 * If passed to getSharedPreferences, each of these strings names the stored preference file.
	 * Changing a value leaves data saved under the old name unread.
	 */
	public static final String LOGIN_PREFERNCES = "LoginPreferences";
	public static final String DEFICIENCYLIST_PREFERENCES = "DeficiencyListPreferences";
	public static final String PHOTOLIST_ALERT_LEVEL = "PhotoListAlertLevel";
	public static final String DEFICIENCYLIST_ALERT_LEVEL = "DeficiencyListAlertLevel";
	public static final String GENERIC_LIST_PREFERENCES = "GenericListPreferences";
	public static final String PHOTO_REG_GENERIC_PREFERENCES = "PhotoRegistrationsGenericPreferences";
	public static final String DEFICIENCYLIST_GENERIC_PREFERENCES = "DeficiencyListGenericPreferences";
	public static final String TENDER_GENERIC_PREFERENCES = "TenderGenericPreferences";
	/**
	 * Ends in an underscore; appending 12 gives "DeficiencyListTemplatePref_12".
	 */
	public static final String DEFICIENCYLIST_TEMPLATE_PREF = "DeficiencyListTemplatePref_";
	public static final String CAPTURE_PREFERENCES = "CapturePreferences";
	public static final String CAPTURE_SCREEN_ORIENTATION_PREFERENCES = "CaptureScreenOrientationPreferences";
	//capture activity
    public static final int CAPTURE_TOOLBAR_MODE_DEFAULT = 0;
    /**
     * Toolbar modes use 0 to 5 once each but are declared out of numeric order: VIEWER is 2,
     * BLUEPRINT 3, BLUEPRINT_NEWDEF 4 and SNAPSHOT 5.
     */
    public static final int CAPTURE_TOOLBAR_MODE_EXPANDED = 1;
    public static final int CAPTURE_TOOLBAR_MODE_BLUEPRINT = 3;
    public static final int CAPTURE_TOOLBAR_MODE_BLUEPRINT_NEWDEF = 4;
    public static final int CAPTURE_TOOLBAR_MODE_VIEWER = 2;
    public static final int CAPTURE_TOOLBAR_MODE_SNAPSHOT = 5;
	/**
	 * These result codes join the 1 to 16 numbering noted at BARCODE_SCAN_REQUEST_CODE.
	 * DEFLIST_CAPTURE_RESULT_CODE (5) and LOGIN_RESULT_CODE (6) fill the numbers between
	 * PHOTOLIST_CAPTURE_RESULT_CODE's 4 and 7.
	 */
	public static final int REGISTRATION_ADD_NEW_PICTURE_RESULT_CODE = 1;
	public static final int REGISTRATION_ADD_NEW_AUDIO_RESULT_CODE = 2;
	public static final int REGISTRATION_ADD_NEW_VIDEO_RESULT_CODE = 3;
	public static final int REGISTRATION_ADD_NEW_PICTURE_EDIT_RESULT_CODE = 13;
	public static final int REGISTRATION_EDIT_RESULT_CODE = 7;
	public static final int PHOTOLIST_CAPTURE_RESULT_CODE = 4;
	public static final int USER_SELECT_RESULT_CODE = 14;
	public static final int USER_SELECT_SYNC_RESULT_CODE = 15;
	public static final int USER_EDIT_RESULT_CODE = 16;
	public static final int REGISTRATION_PICK_FILE_RESULT_CODE = 11;
	//single registration modes
	public static final int REGISTRATIONLIST_SINGLE_REGISTRATION_VIEW = 0;
	/**
	 * The single-registration modes run from VIEW at 0 to TEMPLATE at 4, each value used once.
	 * getIntExtra called with a default of 0 and no extra present returns 0, which then reads as
	 * VIEW.
	 */
	public static final int REGISTRATIONLIST_SINGLE_REGISTRATION_CREATE = 1;
	public static final int REGISTRATIONLIST_SINGLE_REGISTRATION_EDIT = 2;
	public static final int REGISTRATIONLIST_SINGLE_REGISTRATION_COPY = 3;
	public static final int REGISTRATIONLIST_SINGLE_REGISTRATION_TEMPLATE = 4;
	//databse version
	public static final float DATABASE_UPDATE_PROCEDURE_INTRODUCTION_VERSION = 239.0f;
	// client version
	public static final float THIS_CLIENT_VERSION = 3.75f;
	/**
	 * THIS_CLIENT_VERSION above is this name with the second dot removed (3.7.5 becomes 3.75). The
	 * two are separate literals, so changing one leaves the other as it was. 3.75 is 3 + 3/4 and
	 * exact in a float, so equality and ordering comparisons against it do not round.
	 */
	public static final String THIS_CLIENT_VERSION_NAME = "3.7.5";
    //image temp file uri filed name
	public static String PHOTOLIST_TEMP_PICTURE_FORMAT = "pl_-!id!-.jpg";
	/**
	 * Like PHOTOLIST_TEMP_PICTURE_FORMAT above, these templates lack final, so any class can
	 * reassign them at run time and every reader then sees the new value. Each contains the token
	 * -!id!-: replaced by 42, PHOTOLIST_TEMP_PICTURE_FORMAT gives "pl_42.jpg" and
	 * DEFICIENCYLIST_THUMBNAIL_MEDIUM_PICTURE_FORMAT gives "42.thumb.medium.jpg".
	 */
	public static String DEFICIENCYLIST_TEMP_PICTURE_FORMAT = "dl_-!id!-.jpg";
	public static String DEFICIENCYLIST_TEMP_FULL_PICTURE_FORMAT = "-!id!-.full.jpg";
	public static String DEFICIENCYLIST_STATUSLOG_LARGE_PICTURE_FORMAT = "-!id!-.large.jpg";
	public static String DEFICIENCYLIST_THUMBNAIL_LARGE_PICTURE_FORMAT = "-!id!-.thumb.large.jpg";
	public static String DEFICIENCYLIST_THUMBNAIL_MEDIUM_PICTURE_FORMAT = "-!id!-.thumb.medium.jpg";
	public static String DEFICIENCYLIST_TEMP_THUMBNAIL_LARGE_PICTURE_FORMAT = "dl_-!id!-.thumb.large.jpg";
	public static String DEFICIENCYLIST_TEMP_THUMBNAIL_MEDIUM_PICTURE_FORMAT = "dl_-!id!-.thumb.medium.jpg";
	//deficiency registration contextmenu options
	public static final int CONTEXT_MENU_DOWNLOAD_HIRES = 0;
	/**
	 * Menu values restart at 0 for each menu. DOWNLOAD_HIRES above, DOWNLOAD_PICTURES and
	 * CHANGE_IMAGE are all 0, and LOWRES and EXPORT are both 1, so a value identifies an item only
	 * together with the menu it came from.
	 */
	public static final int CONTEXT_MENU_DOWNLOAD_LOWRES = 1;
	public static final int CONTEXT_MENU_DOWNLOAD_PICTURES = 0;
	public static final int CONTEXT_MENU_EXPORT = 1;
	public static final int CONTEXT_MENU_CHANGE_IMAGE = 0;
	//media actions
	public static final int MEDIA_ACTION_OPEN_WITH = 0;
	public static final int MEDIA_ACTION_DELETE = 1;
	public static final int POPUP_GAP_SIZE = 4;
	//status log thumbnails
	public static final int STATUS_LOG_THUMBNAIL_WIDTH = 160;
	//scribble thumbnails
	public static final int SCRIBBLE_THUMBNAIL_WIDTH = 120;
	//audio constraints
	public static final int AUDIO_DURATION_LIMIT = 1800000;
	/**
	 * 1024 * 1024 * 10 = 10,485,760, the same ceiling as VIDEO_SIZE_LIMIT. AUDIO_DURATION_LIMIT
	 * states no unit while VIDEO_DURATION_LIMIT is in seconds, so the two durations cannot be
	 * compared directly.
	 */
	public static final int AUDIO_SIZE_LIMIT = 1024*1024*10;
	//video constraints
	public static final int VIDEO_SIZE_LIMIT = 1024*1024*10;
	public static final int VIDEO_DURATION_LIMIT = 120; // limit in seconds
	/**
	 * These extensions have no leading dot, unlike the ".jpg" already inside the picture
	 * templates, so a file name is built as name + "." + IMAGE_FILE_EXTENSION.
	 */
	public static final String IMAGE_FILE_EXTENSION = "jpg";
	public static final String VIDEO_FILE_EXTENSION = "mp4";
	//registration export file names
	public static final String REGISTRATION_EXPORT_LOCATIONPICTURE_FILENAME = "location";
	public static final String REGISTRATION_EXPORT_STATUSPICTURE_FILENAME = "status";
	//content provider identifier
	public static final String FILE_PROVIDER = "dk.brivelia.fileprovider";
	//storage paths
	public static final String STORAGE_DEFICIENCYLIST_DIR = "DeficiencyList/";
	/**
	 * Each directory name here ends in a slash, which lets the *_STORE_PATH constants join them
	 * without adding one. STORAGE_TEMPORARY_DIR and STORAGE_DOWNLOADS_FILESHORTCUT_DIR are the
	 * exceptions.
	 */
	public static final String STORAGE_PICTURESTORAGE_DIR = "PictureStorage/";
	public static final String STORAGE_DOWNLOADS_DIR = "downloads/";
	public static final String STORAGE_SAFETYROUND_DIR = "SafetyRound/";
	/**
	 * There is no trailing slash here either. TEMPORARY_PHOTO_STORE_PATH adds it, giving
	 * "/Android/data/dk.brivelia.app.desktop/tmp/".
	 */
	public static final String STORAGE_TEMPORARY_DIR = "tmp";
	/**
	 * The compile-time concatenation gives "downloads/fsc", and DOWNLOADS_FILESHORTCUT_STORE_PATH
	 * appends the closing "/" itself.
	 */
	public static final String STORAGE_DOWNLOADS_FILESHORTCUT_DIR = STORAGE_DOWNLOADS_DIR + "fsc";

	//legacy storage path
	public static final String MISSPELLED_DOWNLOADS_FOLDER_PATH = "/Android/data/dk.brivelia.app.dekstop/";	
	/**
	 * Every *_STORE_PATH starts and ends with a slash, so a file name can be appended directly.
	 * These are compile-time constants, which javac copies into the classes that use them. A
	 * changed directory name therefore reaches a path only in classes that are recompiled too.
	 */
	public static final String DOWNLOADS_STORE_PATH = "/Android/data/dk.brivelia.app.desktop/" + STORAGE_DOWNLOADS_DIR;
	public static final String DOWNLOADS_FILESHORTCUT_STORE_PATH = "/Android/data/dk.brivelia.app.desktop/" + STORAGE_DOWNLOADS_FILESHORTCUT_DIR + "/";
	/**
	 * Resolves to "/Android/data/dk.brivelia.app.desktop/downloads/DeficiencyList/". The
	 * deficiency list, safety round and picture storage folders all sit under downloads/.
	 */
	public static final String STORAGE_DEFICIENCYLIST_STORE_PATH = "/Android/data/dk.brivelia.app.desktop/" + STORAGE_DOWNLOADS_DIR + STORAGE_DEFICIENCYLIST_DIR; 
	public static final String STORAGE_SAFETYROUND_STORE_PATH = "/Android/data/dk.brivelia.app.desktop/" + STORAGE_DOWNLOADS_DIR + STORAGE_SAFETYROUND_DIR; 
	public static final String TEMPORARY_PHOTO_STORE_PATH = "/Android/data/dk.brivelia.app.desktop/" + STORAGE_TEMPORARY_DIR + "/";
	public static final String STORAGE_PICTURESTORAGE_STORE_PATH = "/Android/data/dk.brivelia.app.desktop/" + STORAGE_DOWNLOADS_DIR + STORAGE_PICTURESTORAGE_DIR;
	//localytics id
	public static final String LOCALYTICS_KEY = "YOUR_LOCALYTICS_KEY";		
	//Data synchronization
	public static final long CONTACTS_UPDATE_INTERVAL_MINUTES = 30;
	/**
	 * The intervals are long, so multiplying by 60 * 1000 happens in long arithmetic: CONTACTS' 30
	 * minutes is 1,800,000 ms and MODULES' 5 minutes is 300,000 ms.
	 */
	public static final long MODULES_UPDATE_INTERVAL_MINUTES = 5;
	// constant table keys
	public static final String CONSTANT_TABLE_LOGGED_IN = "LoggedIn";
	/**
	 * Stored keys are matched as exact text, so changing a value leaves rows saved under the old
	 * key unread.
	 */
	public static final String CONSTANT_TABLE_LICENSE_ACCEPTED = "LicenseAccepted";
	public static final String CONSTANT_TABLE_LATEST_CLIENT_VERSION = "LatestClientVersion";
	public static final String CONSTANT_TABLE_MIN_CLIENT_VERSION = "MinimalClientVersion";
    /**
     * The stored key is "Contacts", without the MD5 wording of the constant, whereas the
     * notifications hash uses "NotificationsMD5". A lookup by literal text must use "Contacts".
     */
    public static final String CONSTANT_TABLE_CONTACTS_MD5 = "Contacts";
    public static final String CONSTANT_TABLE_CONTACTS_LAST_UPDATED = "ContactsUpdated";
    public static final String CONSTANT_TABLE_NOTIFICATIONS_MD5 = "NotificationsMD5";
    public static final String CONSTANT_TABLE_NOTIFICATIONS_LAST_UPDATED = "NotificationsUpdated";
    public static final String CONSTANT_TABLE_VERSION_NOTIFICATION = "VersionNotification";
    public static final String CONSTANT_TABLE_STATUS_LOG_TO_UPDATE = "StatusLogToUpdateID";
    public static final String CONSTANT_TABLE_SCRIBBLE_ACTIVE_PICTURE_ID = "ScribbleActivePictureID";
	public static final String CONSTANT_TABLE_SCRIBBLE_UPDATER_IDENTITY = "ScribbleUpdaterIdentity";
	public static final String CONSTANT_TABLE_SCRIBBLE_ACTIVE_PICTURE_LOCKED = "ScribbleActivePictureLocked";
	public static final String CONSTANT_TABLE_SCRIBBLE_USERS_MD5 = "ScribbleUsersMD5";
	public static final String CONSTANT_TABLE_SCRIBBLE_TIMESTAMP = "ScribbleTimestamp";
	public static final String CONSTANT_TABLE_SCRIBBLE_TIMESTAMP_TO_COMPARE = "ScribbleTimestampTC";
	public static final String CONSTANT_TABLE_SCRIBBLE_GUIDE = "ShowScribbleHowTo";
	public static final String CONSTANT_TABLE_SCRIBBLE_NETWORK_CONNECTION_ESTABLISHED = "ScribbleNetworkConnectionHasBeenEstablished";
	
	/**
	 * Scribble pseudo ids pair up by value: CREATE and NEW are both -1, BLANK and CONNECT both -2,
	 * and OFFLINE is -3. A test against one member of a pair also matches the other.
	 */
	public static final int SCRIBBLE_CREATE_ID = -1;
	public static final int SCRIBBLE_BLANK_SCRIBBLE_ID = -2;
	public static final int SCRIBBLE_CONNECT_ID = -2;
	public static final int SCRIBBLE_OFFLINE_SCRIBBLE_ID = -3;
    public static final int SCRIBBLE_NEW_SCRIBBLE_ID = -1;
    public static final String SCRIBBLE_PREFERENCES = "ScribblePreferences";
    public static final String SCRIBBLE_BLANK_CANVAS = "blank";
	public static final String SCRIBBLE_ID_PARAMETER = "scribbleID";
	public static final String SCRIBBLE_URI_PARAMETER = "photoUri";
	public static final String SLIDER_TYPE_PARAMETER = "slider_type";
	public static final String SCRIBBLE_SKIP_SYNC = "skipSync";
	public static final String SCRIBBLE_ENABLE_SINGLE_CONTACT_SELECTION = "enable_single_mode";

					//options shown for scribble slider menu item
					public static final int SCRIBBLE_CREATE_INDEX = 0;
					/**
					 * CREATE_INDEX above (0) and CONNECT_INDEX (1) differ from SCRIBBLE_CREATE_ID
					 * (-1) and SCRIBBLE_CONNECT_ID (-2), so an index cannot stand in where an id
					 * is compared.
					 */
					public static final int SCRIBBLE_CONNECT_INDEX = 1;

					public static final int SCRIBBLE_SNAPSHOT_COUNT = 4;

    //text field scale factor
	public static final float SCRIBBLE_TEXT_SCALE_X = 0.9f;
	
	/**
	 * If SCRIBBLE_TEXT_SCALE_X above goes to Paint.setTextScaleX, 0.9 draws glyphs at 90% of their
	 * normal width. The client and server default text sizes differ, 46 against 32.
	 */
	public static final int SCRIBBLE_TEXT_DEFAULT_SIZE = 46;
	public static final int SCRIBBLE_SERVER_TEXT_DEFAULT_SIZE = 32;
	//tolerances
    public static final int TOUCH_TOLERANCE = 4;
    public static final int SWIPE_TOLERANCE = 50;
    //scribble min points count that will be preserved, sensitivity checked roughly
    public static final int SCRIBBLE_MIN_LINE_POINTS_COUNT = 10; 
    public static final int SCRIBBLE_MIN_LINE_LENGHT = 75; 
    public static final int SCRIBBLE_MIN_ARROW_LENGHT = 100; 
    public static final int SCRIBBLE_MIN_RECT_DIAGONAL = 75;
	public static final String SCRIBBLE_PICTURE_DATE_FORMAT = "dd.MM.yy H:mm";
	/**
	 * Read as SimpleDateFormat patterns, H is the hour 0 to 23 without padding and yy a two-digit
	 * year, so 9:05 prints as "9:05". This pattern adds seconds and S, the milliseconds, which a
	 * single S prints unpadded (7 ms as "7"). Two elements stamped in the same millisecond get the
	 * same text.
	 */
	public static final String SCRIBBLE_ELEMENT_IDENTITY_DATE_FORMAT = "dd.MM.yy H:mm:ss.S";
	/**
	 * FIREBASE_NOTIFICATION_ID (3) differs from these two. If they are used as
	 * NotificationManager.notify ids, each replaces only an earlier notification posted with its
	 * own id.
	 */
	public static final int UPLOAD_NOTIFICATION_ID = 1;
	public static final int UPLOAD_RESULT_ID = 2;
	//color samples to be used as defaults for item editing
	public static final int[] CAPTURE_COLOR_SAMPLES = {Color.rgb(0xFF, 0x00, 0x00), Color.rgb(0xFF, 0x66, 0x66), Color.rgb(0xFF, 0x66, 0x00), 
			Color.rgb(0xFF, 0xCC, 0x00), Color.rgb(0xCC, 0xFF, 0x00), Color.rgb(0x66, 0xFF, 0x00), 
			Color.rgb(0x00, 0xFF, 0xCC), Color.rgb(0x00, 0x99, 0xCC), Color.rgb(0x00, 0x00, 0xFF), 
			Color.rgb(0x00, 0x00, 0x99), Color.rgb(0xFF, 0x00, 0xFF), Color.rgb(0xFF, 0xCC, 0xFF), 
			Color.rgb(0x00, 0x00, 0x00), Color.rgb(0x99, 0x99, 0x99), Color.rgb(0xFF, 0xFF, 0xFF)};
	//newline offset px
	public static final int TEXT_NEWLINE_VERTICAL_OFFSET = 4;
    /* OBSERVER PATTERN CONSTANTS */
    // activity to activity observer listeners provide information in bundle with this below parameter that informs about command type (defined by activity itself
    public static final String CONDITIONAL_LIST_OBSERVER_COMMAND = "ObserverCommand";
    // ... and optionally can provide "selected" field in this.symbol notation
    public static final String CONDITIONAL_LIST_OBSERVER_SELECTED_FIELD = "SelectedField";
	// ...and optionally can provide "selectedValue" that corresponds to Option id
	public static final String CONDITIONAL_LIST_OBSERVER_SELECTED_VALUE = "SelectedValue";
    // ... and optionally can provide "this" field in this.symbol notation
    public static final String CONDITIONAL_LIST_OBSERVER_THIS_FIELD = "ThisField";
    // ... and optionally can provide id of object (e.g. dialog 
    public static final String CONDITIONAL_LIST_OBSERVER_SENDER_TAG = "SenderTag";
    /* JSON Communication */
	public static final String MOBILE_JSON_CONTROLLER_ALIAS = "json";
	public static final String MOBILE_CONTROLLER_ALIAS = "mc";
	/**
	 * This is a cookie name. MOBILE_COMM_PARAMETER_SESSIONKEY below is a request parameter with
	 * different text, "sessionkey", so the two are not interchangeable.
	 */
	public static final String MOBILE_COOKIE_SESSIONKEY = "SESSION_ID";
	//parameters
	public static final String MOBILE_COMM_PARAMETER_COMMAND = "cmd";
	/**
	 * Parameter values are the exact keys sent, and several constants share one key. "version" is
	 * used by FILE_VERSION and VERSION; "mdf" by TIMESTAMP, MP_TIMESTAMP and SCRIBBLE_TIMESTAMP;
	 * "userid" by USER_ID and SCRIBBLE_ACTIVE_USER_ID; "email" by EMAIL and SCRIBBLE_EMAIL. If
	 * parameters are gathered in a map, putting both members of a pair keeps only the last value.
	 */
	public static final String MOBILE_COMM_PARAMETER_LOG = "do_log";
	public static final String MOBILE_COMM_PARAMETER_USERNAME = "username";
	public static final String MOBILE_COMM_PARAMETER_PASSWORD = "password";
	public static final String MOBILE_COMM_PARAMETER_MD5 = "md5";
	public static final String MOBILE_COMM_PARAMETER_PROJECT_ID = "projectid";
	/**
	 * PROJECT_ID sends "projectid" and PROJECTID sends "pid": near-identical constant names,
	 * different keys.
	 */
	public static final String MOBILE_COMM_PARAMETER_PROJECTID = "pid";
	public static final String MOBILE_COMM_PARAMETER_PERSONAL_FILES = "personal";
	public static final String MOBILE_COMM_PARAMETER_SYNC_CHAIN = "sync_chain";
	public static final String MOBILE_COMM_PARAMETER_MODUL = "modul";
	public static final String MOBILE_COMM_PARAMETER_COORDINATOR = "coordinatorparentid";
	public static final String MOBILE_COMM_PARAMETER_DIRECTORY_ID = "directoryid";
	public static final String MOBILE_COMM_PARAMETER_DOCLISTING_FOLDER_ID = "doclistingfolderid";
	public static final String MOBILE_COMM_PARAMETER_FOLDER_ID = "folder_id";
	public static final String MOBILE_COMM_PARAMETER_FILTER = "filter";
	public static final String MOBILE_COMM_PARAMETER_ID = "id";
	public static final String MOBILE_COMM_PARAMETER_FILE_ID = "fileid";
	public static final String MOBILE_COMM_PARAMETER_FILE_VERSION = "version";
	public static final String MOBILE_COMM_PARAMETER_VERSION = "version";
	public static final String MOBILE_COMM_PARAMETER_COMPARE = "compare";
	public static final String MOBILE_COMM_PARAMETER_FILE_AREA = "filearea";
	public static final String MOBILE_COMM_PARAMETER_LIST_ID = "list_id";
	/**
	 * The key sent is "list_image", not a word matching the constant's name.
	 */
	public static final String MOBILE_COMM_PARAMETER_FILE = "list_image";
	public static final String MOBILE_COMM_PARAMETER_USER_ID = "userid";
	public static final String MOBILE_COMM_PARAMETER_EMAIL = "email";
	public static final String MOBILE_COMM_PARAMETER_NAME = "name";
	public static final String MOBILE_COMM_PARAMETER_DOCLISTING_ID = "doclistingid";
	public static final String MOBILE_COMM_PARAMETER_DISTRIBUTIONLIST_ID = "distributionlistid";
	public static final String MOBILE_COMM_PARAMETER_TIMESTAMP = "mdf";
	public static final String MOBILE_COMM_PARAMETER_FCM_TOKEN = "token";
	public static final String MOBILE_COMM_PARAMETER_FCM_ACTIVE = "active";
	public static final String MOBILE_COMM_PARAMETER_FCM_DEVICE_ID = "device_id";
	//capture type
	public static final String MOBILE_COMM_PARAMETER_CAPTURE_TYPE = "capture_type";
	public static final String MOBILE_COMM_PARAMETER_CLIENT_TYPE = "client_type";
	public static final String MOBILE_COMM_PARAMETER_DOWNLOAD_TYPE = "downloadtype";
	public static final String MOBILE_COMM_PARAMETER_FID = "fid";
	public static final String MOBILE_COMM_PARAMETER_DELETE_CURRENT_IMAGE = "delete_current_image";
	public static final String MOBILE_COMM_PARAMETER_MP_CASE_ID = "cp_id";
	public static final String MOBILE_COMM_PARAMETER_MP_TIMESTAMP = "mdf";
	// special
	public static final String MOBILE_COMM_PARAMETER_SOURCE_TYPE = "source_type";
	// scribble
	public static final String MOBILE_COMM_PARAMETER_SCRIBBLE_FILE = "scribblefile";
	public static final String MOBILE_COMM_PARAMETER_SCRIBBLE_USERKEY = "userkey";
	public static final String MOBILE_COMM_PARAMETER_SCRIBBLE_PICTURE_ID = "pictureid";
	public static final String MOBILE_COMM_PARAMETER_SCRIBBLE_COLOR = "color";
	public static final String MOBILE_COMM_PARAMETER_SCRIBBLE_LOCK = "lock";
	public static final String MOBILE_COMM_PARAMETER_SCRIBBLE_MARKUP_ID = "markupid";
	public static final String MOBILE_COMM_PARAMETER_SCRIBBLE_TEXT = "text";
	public static final String MOBILE_COMM_PARAMETER_SCRIBBLE_VALUE = "value";
	public static final String MOBILE_COMM_PARAMETER_SCRIBBLE_TIMESTAMP = "mdf";
	public static final String MOBILE_COMM_PARAMETER_SCRIBBLE_USERLIST_MD5 = "userlist_mdf5";
	public static final String MOBILE_COMM_PARAMETER_SCRIBBLE_ALLOW_DRAW = "allow_draw";
	public static final String MOBILE_COMM_PARAMETER_SCRIBBLE_ALLOW_INVITE= "allow_invite";
	public static final String MOBILE_COMM_PARAMETER_SCRIBBLE_INVITED_USER_ID= "scribbleuser_id";
	public static final String MOBILE_COMM_PARAMETER_SCRIBBLE_INVITE_MESSAGE= "message";
	public static final String MOBILE_COMM_PARAMETER_SCRIBBLE_EMAIL= "email";
	public static final String MOBILE_COMM_PARAMETER_SCRIBBLE_WEIGHT= "weight";
	public static final String MOBILE_COMM_PARAMETER_SCRIBBLE_UPDATER_IDENTITY = "updater_identity";
	public static final String MOBILE_COMM_PARAMETER_SCRIBBLE_COMMAND = "command";
	public static final String MOBILE_COMM_PARAMETER_SCRIBBLE_ELEMENT_IDENTITY = "clientelementidentity";
	// macthing project users
	public static final String MOBILE_COMM_PARAMETER_PROJECTUSER_ID = "projectuserid";
	public static final String MOBILE_COMM_PARAMETER_SYNC_PROJECTUSER_ID = "sync_projectuserid";
	public static final String MOBILE_COMM_PARAMETER_EDIT_PROJECTUSER_ID = "edit_projectuserid";
	public static final String MOBILE_COMM_PARAMETER_SCRIBBLE_EDITED_USER_ID = "edited_userid";
	public static final String MOBILE_COMM_PARAMETER_SESSIONKEY = "sessionkey";
	public static final String MOBILE_COMM_PARAMETER_DATA = "data";
	public static final String MOBILE_COMM_PARAMETER_SCRIBBLE_ACTIVE_USER_ID = "userid";
	public static final String MOBILE_COMM_SUBDIR = "subdir";
	public static final String MOBILE_COMM_PARAMETER_VERSIONSET_ID = "versionset_id";
	public static final String MOBILE_COMM_PARAMETER_TENDER_ID = "tender_id";
	public static final String MOBILE_COMM_PARAMETER_TENDER_CONTRACT_ID = "tender_contract_id";
	/**
	 * From here to MOBILE_COMM_TENDER_DOCUMENTS_GET every value is a dotted string starting with
	 * "mobile.", and no two of these command values are equal.
	 */
	public static final String MOBILE_COMM_REPORT_CRASH = "mobile.report";
	public static final String MOBILE_COMM_RESEND_PASSWORD = "mobile.login.resendpassword";
	public static final String MOBILE_COMM_SERVICE_LOGIN = "mobile.login";
	public static final String MOBILE_COMM_CLIENT_VERSION_REQUIRED = "mobile.client.version.required";
	public static final String MOBILE_COMM_ACCEPT_LICENSE = "mobile.accept.license";
	public static final String MOBILE_COMM_SCRIBBLE_LIST = "mobile.scribble.list";
	public static final String MOBILE_COMM_SCRIBBLE_LOCK = "mobile.scribble.lock";
	public static final String MOBILE_COMM_SCRIBBLE_PARTICIPATION_LIST = "mobile.scribble.participation.list";
	public static final String MOBILE_COMM_SCRIBBLE_ACCESS_REMOVE = "mobile.scribble.access.remove";
	public static final String MOBILE_COMM_SCRIBBLE_PERMISSIONS_EDIT = "mobile.scribble.permissions.edit";
	public static final String MOBILE_COMM_SCRIBBLE_NEW_UPLOAD = "mobile.scribble.new.upload";
	public static final String MOBILE_COMM_SCRIBBLE_MARKUP_GET = "mobile.scribble.markup.get";
	public static final String MOBILE_COMM_SCRIBBLE_MARKUP_UPDATE = "mobile.scribble.markup.update";
	public static final String MOBILE_COMM_SCRIBBLE_MARKUP_INSERT = "mobile.scribble.markup.insert";
	public static final String MOBILE_COMM_SCRIBBLE_CLEAR = "mobile.scribble.markup.clear";
	public static final String MOBILE_COMM_SCRIBBLE_REMOVE = "mobile.scribble.markup.remove";
	public static final String MOBILE_COMM_SCRIBBLE_INVITE = "mobile.scribble.invite";
	public static final String MOBILE_COMM_SCRIBBLE_SET_COLOR = "mobile.scribble.setcolor";
	public static final String MOBILE_COMM_SCRIBBLE_SNAPSHOT_TAKE = "mobile.scribble.snapshot.take";
	public static final String MOBILE_COMM_SCRIBBLE_SNAPSHOT_DELETE = "mobile.scribble.snapshot.delete";
	public static final String MOBILE_COMM_SCRIBBLE_SNAPSHOT_LIST = "mobile.scribble.snapshot.list";
	// defininicylist
	public static final String MOBILE_COMM_DEFICIENCYLIST_GET_DEFICIENCIES = "mobile.deficiencylist.get.deficiencies";
	public static final String MOBILE_COMM_DEFICIENCYLIST_GET_DEFICIENCIES3 = "mobile.deficiencylist.get.deficiencies3";
	public static final String MOBILE_COMM_DEFICIENCYLIST_GET_POSTS = "mobile.deficiencylist.get.posts";
	public static final String MOBILE_COMM_DEFICIENCYLIST_GET_LIST = "mobile.deficiencylist.get.lists";
	public static final String MOBILE_COMM_DEFICIENCYLIST_SUMMARY = "mobile.deficiencylist.summary";
	public static final String MOBILE_COMM_DEFICIENCYLIST_FILES_GET_SIZE = "mobile.deficiencylist.pictures.get.size";
	public static final String MOBILE_COMM_DEFICIENCYLIST_UPDATE_DEFICIENCY = "mobile.deficiencylist.deficiency.update";
	public static final String MOBILE_COMM_DEFICIENCYLIST_UPDATE_DEFICIENCY3 = "mobile.deficiencylist.deficiency.update3";
	public static final String MOBILE_COMM_DEFICIENCYLIST_INSERT_CUSTOM_FIELD_LISTS = "mobile.deficiencylist.insert.custom.options";
	public static final String MOBILE_COMM_DEFICIENCYLIST_DELETE_DEFICIENCY = "mobile.deficiencylist.deficiency.delete";
	public static final String MOBILE_COMM_DEFICIENCYLIST_POST_MESSAGE = "mobile.deficiencylist.post.message";
	public static final String MOBILE_COMM_DEFICIENCYLIST_POST_FILE = "mobile.deficiencylist.post.file";
	public static final String MOBILE_COMM_DEFICIENCYLIST_IMAGE_UPDATE = "mobile.deficiencylist.image.update";
	public static final String MOBILE_COMM_DEFICIENCYLIST_EXPORT_DATA = "mobile.deficiencylist.deficiency.export";
	public static final String MOBILE_COMM_DEFICIENCYLIST_FILTER_UPDATE = "mobile.deficiencylist.filter.update";
	public static final String MOBILE_COMM_DEFICIENCYLIST_FILTER_DELETE = "mobile.deficiencylist.filter.delete";
	// safety round
	public static final String MOBILE_COMM_SAFETYROUND_EXPORT_DATA = "mobile.safetyround.export";
	public static final String MOBILE_COMM_SAFETYROUND_GET_PROJECTS = "mobile.safetyround.project.read";
	public static final String MOBILE_COMM_SAFETYROUND_GET_PROJECT_DATA = "mobile.safetyround.project.data.read";
	public static final String MOBILE_COMM_SAFETYROUND_CREATE = "mobile.safetyround.create";
	public static final String MOBILE_COMM_SAFETYROUND_TASK_CREATE = "mobile.safetyround.task.create";
	public static final String MOBILE_COMM_UPDATE_FIREBASE_TOKEN = "mobile.update.fcm.token";
	//registrations
	public static final String MOBILE_COMM_PHOTOLIST_IMAGE_UPDATE = "mobile.photolist.image.update";
	public static final String MOBILE_COMM_PHOTOLIST_GET_LIST = "mobile.photolist.get.lists";
	public static final String MOBILE_COMM_PHOTOLIST_GET_REGISTRATIONS = "mobile.photolist.get.registrations";
	public static final String MOBILE_COMM_PHOTOLIST_INSERT_CUSTOM_OPTIONS = "mobile.photolist.insert.custom.options";
	public static final String MOBILE_COMM_PHOTOLIST_INSERT_REGISTRATION = "mobile.photolist.insert.registration";
	public static final String MOBILE_COMM_PHOTOLIST_UPDATE_REGISTRATION = "mobile.photolist.registration.update";
	public static final String MOBILE_COMM_PHOTOLIST_DELETE_REGISTRATION = "mobile.photolist.registration.delete";
	public static final String MOBILE_COMM_NOTIFICATION_LIST_GET = "mobile.notification.list";
	public static final String MOBILE_COMM_MASTER_PROJECT_GET = "mobile.case.projects";
	public static final String MOBILE_COMM_MASTER_PROJECT_APPLICATIONS_GET = "mobile.case.applications";
	public static final String MOBILE_COMM_USER_ADD = "mobile.projectuser.add";
	public static final String MOBILE_COMM_USER_INVITE = "mobile.projectuser.invite";
	public static final String MOBILE_COMM_USER_UPDATE = "mobile.projectuser.update";
	public static final String MOBILE_COMM_COMPANY_CONTACTS_GET = "mobile.company.users";
	public static final String MOBILE_COMM_DIRECTORY_GET = "mobile.directory";
	public static final String MOBILE_COMM_COMPANY_PERSONAL_DIRECTORY_GET = "mobile.company.personal.directory";
	public static final String MOBILE_COMM_PROJECT_GET_DATA = "mobile.project.data.get";
	public static final String MOBILE_COMM_DISTRIBUTION_GET = "mobile.distributionlist";
	public static final String MOBILE_COMM_DISTRIBUTION_SEARCH = "mobile.distributionlist.search";
	public static final String MOBILE_COMM_DISTRIBUTION_DOCLISTING_GET = "mobile.distributionlist.doclisting";
	public static final String MOBILE_COMM_DISTRIBUTION_DOCLISTING_FOLDER_GET = "mobile.distributionlist.doclistingfolder";
	public static final String MOBILE_COMM_DISTRIBUTION_DOCLISTING_FOLDER_FILE_GET = "mobile.distributionlist.doclistingfolder.files";
	public static final String MOBILE_COMM_DISTRIBUTION_DOCLISTING_FOLDER_ALL_FILES_GET = "mobile.distributionlist.allfiles";
	public static final String MOBILE_COMM_DOCLISTING_GET = "mobile.doclisting";
	public static final String MOBILE_COMM_DOCLISTING_SEARCH = "mobile.doclisting.search";
	public static final String MOBILE_COMM_DOCLISTING_FOLDER_GET = "mobile.doclisting.folder";
	public static final String MOBILE_COMM_DOCLISTING_FOLDER_FILE_GET = "mobile.doclisting.folder.file";
	public static final String MOBILE_COMM_DOWNLOAD_FILESHORTCUT = "mobile.download.fileshortcut";
	public static final String MOBILE_COMM_FILE_THUMBNAIL = "mobile.file.thumbnail";
	public static final String MOBILE_COMM_DOWNLOAD_FILE = "mobile.download.file";
	public static final String MOBILE_COMM_UPLOAD_FILE = "mobile.file.upload";
	public static final String MOBILE_COMM_UPLOAD_FILE_PERMISSION = "mobile.file.upload.permission";
	public static final String MOBILE_COMM_LEADTOOLS_COMPARE = "mobile.leadtools.compare";
	public static final String MOBILE_COMM_VERSIONSET_CONTENT_GET = "mobile.versionsets.files";
	public static final String MOBILE_COMM_HOOPS_VIEWER = "mobile.hoops.viewer";
	public static final String MOBILE_COMM_IFF_GET = "mobile.iff";
	public static final String MOBILE_COMM_NOTIFICATION_FILESHORTCUTS_GET = "mobile.notification.fileshortcuts";
	public static final String MOBILE_COMM_TENDERS_GET = "mobile.tender.get.tenders";
	public static final String MOBILE_COMM_TENDER_DOCUMENTS_GET = "mobile.tender.get.tender.documents";
	/**
	 * These four values are plain words, not dotted "mobile." commands, even though they share the
	 * MOBILE_COMM_ prefix.
	 */
	public static final String MOBILE_COMM_EXT = "ext";
	public static final String MOBILE_COMM_IMAGE_ID = "image_id";
	public static final String MOBILE_COMM_DEF_LIST_ID = "def_list_id";
	public static final String MOBILE_COMM_SUFFIX = "suffix";
	/**
	 * Intent extras are looked up by exact string, so each key must match the barcode scanner's
	 * own key text character for character.
	 */
	public static final String ZXING_SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
	public static final String ZXING_SCAN_RESULT = "SCAN_RESULT";
	public static final String ZXING_ERROR_INFO = "ERROR_INFO";
	public static final String ZXING_SCAN_MODES = "SCAN_MODES";

    /**
     * Preference file name and the key inside it; reading the stored token needs both.
     */
    public static final String FIREBASE_PREFERENCES = "FirebasePreferences";
    public static final String FIREBASE_TOKEN_KEY = "firebase_token";

    /**
     * Firebase Analytics event names may contain only letters, digits and underscores, must start
     * with a letter and may be at most 40 characters long; "menu_click" meets all three rules.
     */
    public static final String FIREBASE_ANALYTICS_BUTTON_PRESS = "menu_click";

    public static final String SEND_LOG_LOGCAT_CMD = "logcat -d";
    public static final String SEND_LOG_LOGCAT_MAIN_CMD = "logcat Main_Activity:I *:S -d";
    public static final String SEND_LOG_LOGCAT_NEW_REG_CMD = "logcat DeficiencyListNewDeficiency_Activity:I *:S -d";

    /**
     * String.format places arguments by position: %1$s goes after the scheme, %2$s into listId and
     * %3$s into regId. format does no URL encoding of the arguments.
     */
    public static final String DEFICIENCY_CUSTOM_URL_TEMPLATE = "https://%1$s?listId=%2$s&regId=%3$s";

    /**
     * With String.equals the match is exact and case-sensitive, so "too_old" would not match.
     */
    public static final String SESSION_KEY_TOO_OLD = "TOO_OLD";
}
