/*
 * Builds, migrates and empties the local SQLite database, and wires up server sync tasks.
 * Android's SQLiteOpenHelper drives the schema side: it calls onCreate or onUpgrade the first time
 * a handle is requested, and each table's work is delegated to its own TB_ class. clearDatabase
 * and cleanCache are static and keep no state of their own. clearDatabase works on a database
 * handle passed in by the caller. cleanCache gets its handles from DesktopApp and also deletes
 * folders on disk, two named constants rows and four preference files. The four synchronize
 * methods take no database action themselves; each only pairs a GeneralSynchronization runnable
 * with a ServerSynchronizeTask.
 */
package dk.brivelia.app.desktop.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Log;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.general.GeneralSynchronization;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

import java.io.File;
import java.util.HashMap;

/**
 * Opens and maintains the app's SQLite file "brivelia.db". It creates every table on first open
 * and upgrades each table when the schema version rises. It can empty all tables or only the
 * cached parts. It also builds the server synchronization tasks that work on this database. A new
 * table must be added to onCreate, onUpgrade and clearDatabase, and to cleanCache if it holds
 * cached data, or it will be missing from one of these paths.
 */
public class BO_LocalDatabase extends SQLiteOpenHelper {

    /** Database name. */
    private static final String DATABASE_NAME = "brivelia.db";
    /** Database version 274 */
    public static final int DATABASE_VERSION_274 = 241;
    /** Database version 284 */
    public static final int DATABASE_VERSION_284 = 245;
    /** Database version 2841 */
    public static final int DATABASE_VERSION_2841 = 246;
    /** Database version 271 */
    public static final int DATABASE_VERSION_271 = 240;
    /** Database version 280 */
    public static final int DATABASE_VERSION_280 = 243;
    /** Database version 279 */
    public static final int DATABASE_VERSION_279 = 242;
    /** Database version 283 */
    public static final int DATABASE_VERSION_283 = 244;
    /** Database version 285 */
    public static final int DATABASE_VERSION_285 = 248;
    /** Database version 286 */
    public static final int DATABASE_VERSION_286 = 249;
    /** Database version 288 */
    public static final int DATABASE_VERSION_288 = 250;
    /** Database version 289 */
    public static final int DATABASE_VERSION_289 = 251;
    /** Database version 290 */
    public static final int DATABASE_VERSION_290 = 252;
    /** Database version 292 */
    public static final int DATABASE_VERSION_292 = 253;
    /** Database version 294 */
    public static final int DATABASE_VERSION_294 = 254;
    /** Database version 295 */
    public static final int DATABASE_VERSION_295 = 255;
    /** Database version 297 */
    public static final int DATABASE_VERSION_297 = 257;
    /** Database version 298 */
    public static final int DATABASE_VERSION_298 = 258;
    /** Database version 310 */
    public static final int DATABASE_VERSION_310 = 260;
    /** Database version 330 */
    public static final int DATABASE_VERSION_330 = 330;
    /** Database version 365 */
    public static final int DATABASE_VERSION_365 = 365;

    /** Database version 367 */
    public static final int DATABASE_VERSION_367 = 367;

    /** Database version 372 */
    public static final int DATABASE_VERSION_372 = 372;

    /**
     * SQLiteOpenHelper stores this number in the file and compares it on every open. A lower
     * stored number triggers onUpgrade with both values, and an equal one triggers nothing. A
     * higher one goes to onDowngrade, which this class does not override, so the framework default
     * throws. Pointing this at a new, larger constant is what makes each installed copy run
     * onUpgrade once on its next open.
     */
    private static final int DATABASE_VERSION = DATABASE_VERSION_372;

    /**
     * Log tag used by onCreate, onUpgrade, clearDatabase and the three catch blocks in cleanCache.
     */
    private static final String TAG = "BO_LocalDatabase";

    /**
     * Constructor.
     * @param context Context.
     */
    public BO_LocalDatabase(Context context) {
        // No cursor factory is given, so the framework's default cursor is used. Nothing is opened
        // here: SQLiteOpenHelper opens the file, and runs onCreate or onUpgrade if needed, on the
        // first request for a readable or writable database.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The framework calls this only for a file with no schema version yet, and onUpgrade also
     * calls it directly for very old files. SQLiteOpenHelper runs it inside a transaction and sets
     * the version only after it returns. If any doCreate throws, every table created before it is
     * rolled back and the next open starts over from an empty file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate called");
        // Create table
        TB_Session.doCreate(db);
        // Create table
        TB_Company instTBCompany = new TB_Company();
        // TB_Session is created through a static call with no instance. Every other table is
        // created through a fresh instance that is used for this single doCreate call and then
        // discarded.
        instTBCompany.doCreate(db);
        // Create table
        TB_User instTBUser = new TB_User();
        instTBUser.doCreate(db);
        // Create table
        TB_Project instTBProject = new TB_Project();
        instTBProject.doCreate(db);
        // Create table
        TB_ProjectUser instTBProjectUser = new TB_ProjectUser();
        instTBProjectUser.doCreate(db);
        // Create table
        TB_ProjectCompany instTBProjectCompany = new TB_ProjectCompany();
        instTBProjectCompany.doCreate(db);
        // Create table
        TB_Group instTBGroup = new TB_Group();
        instTBGroup.doCreate(db);
        // Create table
        TB_Constants instTBConstants = new TB_Constants();
        // Rows of this table are also touched by cleanCache, which looks up two of them by name
        // and deletes each one on its own instead of emptying the table.
        instTBConstants.doCreate(db);
        // Create table
        TB_Directory instTBDirectory = new TB_Directory();
        instTBDirectory.doCreate(db);
        // Create table
        TB_File instTBFile = new TB_File();
        instTBFile.doCreate(db);
        // Create table
        TB_IFF instTBIFF = new TB_IFF();
        instTBIFF.doCreate(db);
        // Create table
        TB_FileDownload instTBFileDownload = new TB_FileDownload();
        instTBFileDownload.doCreate(db);
        // Create table
        TB_DocListing instTBDocListing = new TB_DocListing();
        instTBDocListing.doCreate(db);
        // Create table
        TB_DocListingFolder instTBDocListingFolder = new TB_DocListingFolder();
        instTBDocListingFolder.doCreate(db);
        // Create table
        TB_DocListingFile instTBDocListingFile = new TB_DocListingFile();
        instTBDocListingFile.doCreate(db);
        // Create table
        TB_DocListingAccess instTBDocListingAccess = new TB_DocListingAccess();
        instTBDocListingAccess.doCreate(db);
        // Create table
        TB_EmailPool instTBEmailPool = new TB_EmailPool();
        instTBEmailPool.doCreate(db);
        // Create table
        TB_FileShortcut instTBFileShortcut = new TB_FileShortcut();
        instTBFileShortcut.doCreate(db);
        // Create table
        TB_Favorite instTBFavorite = new TB_Favorite();
        instTBFavorite.doCreate(db);
        // Create table
        TB_DistributionList instTBDistributionList = new TB_DistributionList();
        instTBDistributionList.doCreate(db);
        // Create table
        TB_DistributionListLink instTBDistributionListLink = new TB_DistributionListLink();
        instTBDistributionListLink.doCreate(db);
        // Create table
        TB_DistributionListDocListing instTBDistributionListDocListing = new TB_DistributionListDocListing();
        instTBDistributionListDocListing.doCreate(db);
        // Create table
        TB_DistributionListDocListingFolder instTBDistributionListDocListingFolder = new TB_DistributionListDocListingFolder();
        instTBDistributionListDocListingFolder.doCreate(db);
        // Create table
        TB_DistributionFile instTBDistributionFile = new TB_DistributionFile();
        instTBDistributionFile.doCreate(db);
        // Create table
        TB_PhotoList instTBPhotoList = new TB_PhotoList();
        instTBPhotoList.doCreate(db);
        // Create table
        TB_PhotoListRegistration instTBPhotoListRegistration = new TB_PhotoListRegistration();
        instTBPhotoListRegistration.doCreate(db);
        // Create table
        TB_PhotoListRegistrationPicture instTBPhotoListRegistrationPicture = new TB_PhotoListRegistrationPicture();
        instTBPhotoListRegistrationPicture.doCreate(db);
        // Create table
        TB_PhotoListMetaField instTBPhotoListMetaField = new TB_PhotoListMetaField();
        instTBPhotoListMetaField.doCreate(db);
        // Create table
        TB_PhotoListMetaOption instTBPhotoListMetaOption = new TB_PhotoListMetaOption();
        instTBPhotoListMetaOption.doCreate(db);
        // Create table
        TB_PhotoListMetaValue instTBPhotoListMetaValue = new TB_PhotoListMetaValue();
        instTBPhotoListMetaValue.doCreate(db);
        // Create table
        TB_DeficiencyList instTBDeficiencyList = new TB_DeficiencyList();
        instTBDeficiencyList.doCreate(db);
        // Create table
        TB_DeficiencyListUser instTBDeficiencyListUser = new TB_DeficiencyListUser();
        instTBDeficiencyListUser.doCreate(db);
        // Create table
        TB_DeficiencyListField instTBDeficiencyListField = new TB_DeficiencyListField();
        instTBDeficiencyListField.doCreate(db);
        // Create table
        TB_DeficiencyListLocationField instTBDeficiencyListLocationField = new TB_DeficiencyListLocationField();
        instTBDeficiencyListLocationField.doCreate(db);
        // Create table
        TB_DeficiencyListFieldList instTBDeficiencyListFieldList = new TB_DeficiencyListFieldList();
        instTBDeficiencyListFieldList.doCreate(db);
        // Create table
        TB_DeficiencyListLocationPicture instTBDeficiencyListLocationPicture = new TB_DeficiencyListLocationPicture();
        instTBDeficiencyListLocationPicture.doCreate(db);
        // Create table
        TB_DeficiencyListLocationSection instTBDeficiencyListLocationSection = new TB_DeficiencyListLocationSection();
        instTBDeficiencyListLocationSection.doCreate(db);
        // Create table
        TB_DeficiencyListLocationContainer instTBDeficiencyListLocationContainer = new TB_DeficiencyListLocationContainer();
        instTBDeficiencyListLocationContainer.doCreate(db);
        // Create table
        TB_DeficiencyListLocationContainerField instTBDeficiencyListLocationContainerField = new TB_DeficiencyListLocationContainerField();
        instTBDeficiencyListLocationContainerField.doCreate(db);
        // Create table
        TB_DeficiencyEnterprise instTBDeficiencyEnterprise = new TB_DeficiencyEnterprise();
        instTBDeficiencyEnterprise.doCreate(db);
        // Create table
        TB_Deficiency instTBDeficiency = new TB_Deficiency();
        instTBDeficiency.doCreate(db);
        // Create table
        TB_DeficiencyFile instTBDeficiencyFile = new TB_DeficiencyFile();
        instTBDeficiencyFile.doCreate(db);
        // Create table
        TB_DeficiencyValueSynchronizationStatus instTBDeficiencyValueSynchronizationStatus = new TB_DeficiencyValueSynchronizationStatus();
        instTBDeficiencyValueSynchronizationStatus.doCreate(db);
        // Create table
        TB_DeficiencyMarker instTBDeficiencyMarker = new TB_DeficiencyMarker();
        instTBDeficiencyMarker.doCreate(db);
        // Create table
        TB_DeficiencyGroup instTBDeficiencyGroup = new TB_DeficiencyGroup();
        instTBDeficiencyGroup.doCreate(db);
        // Create table
        TB_DeficiencyListFilter instTBDeficiencyListFilter = new TB_DeficiencyListFilter();
        instTBDeficiencyListFilter.doCreate(db);
        // Create table
        TB_DeficiencyListFilterItem instTBDeficiencyListFilterItem = new TB_DeficiencyListFilterItem();
        instTBDeficiencyListFilterItem.doCreate(db);
        // Create table
        TB_ScribblePicture instTBScribblePicture = new TB_ScribblePicture();
        instTBScribblePicture.doCreate(db);
        // Create table
        TB_ScribbleUser instTBScribbleUser = new TB_ScribbleUser();
        instTBScribbleUser.doCreate(db);
        // Create table
        TB_ScribbleData instTBScribbleData = new TB_ScribbleData();
        instTBScribbleData.doCreate(db);
        // Create table
        TB_ScribbleSnapshot instTBScribbleSnapshot = new TB_ScribbleSnapshot();
        instTBScribbleSnapshot.doCreate(db);
        // Create table
        TB_DeficiencyStatusLog instTBDeficiencyStatusLog = new TB_DeficiencyStatusLog();
        instTBDeficiencyStatusLog.doCreate(db);
        // Create table
        TB_DeficiencyStatusFile instTBDeficiencyStatusFile = new TB_DeficiencyStatusFile();
        instTBDeficiencyStatusFile.doCreate(db);
        // Create table
        TB_UUIDStorage instTBUUIDStorage = new TB_UUIDStorage();
        instTBUUIDStorage.doCreate(db);
        // Create table
        TB_DeficiencyPost instTBDeficiencyPost = new TB_DeficiencyPost();
        instTBDeficiencyPost.doCreate(db);
        // Create table
        TB_DeficiencyListFolder instTBDeficiencyListFolder = new TB_DeficiencyListFolder();
        instTBDeficiencyListFolder.doCreate(db);
        // Create table
        TB_VersionSet instTBVersionSet = new TB_VersionSet();
        instTBVersionSet.doCreate(db);
        // Create table
        TB_VersionSetFile instTBVersionSetFile = new TB_VersionSetFile();
        instTBVersionSetFile.doCreate(db);
        // Create table
        TB_Tender instTBTender = new TB_Tender();
        instTBTender.doCreate(db);
        // Create table
        TB_TenderContract instTBTenderContract = new TB_TenderContract();
        instTBTenderContract.doCreate(db);
        // Create table
        TB_SafetyRound instTBSafetyRound = new TB_SafetyRound();
        instTBSafetyRound.doCreate(db);
        // Create table
        TB_SafetyRoundDrawing instTBSafetyRoundDrawing = new TB_SafetyRoundDrawing();
        instTBSafetyRoundDrawing.doCreate(db);
        // Create table
        TB_SafetyRoundDrawingArea instTBSafetyRoundDrawingArea = new TB_SafetyRoundDrawingArea();
        instTBSafetyRoundDrawingArea.doCreate(db);
        // Create table
        TB_SafetyRoundMeasure instTBSafetyRoundMeasure = new TB_SafetyRoundMeasure();
        instTBSafetyRoundMeasure.doCreate(db);
        // Create table
        TB_SafetyRoundMeasureAttachment instTBSafetyRoundMeasureAttachment = new TB_SafetyRoundMeasureAttachment();
        instTBSafetyRoundMeasureAttachment.doCreate(db);
        // Create table
        TB_SafetyRoundMeasurePoint instTBSafetyRoundMeasurePoint = new TB_SafetyRoundMeasurePoint();
        instTBSafetyRoundMeasurePoint.doCreate(db);
        // Create table
        TB_SafetyRoundMeasureTrade instTBSafetyRoundMeasureTrade = new TB_SafetyRoundMeasureTrade();
        instTBSafetyRoundMeasureTrade.doCreate(db);
        // Create table
        TB_SafetyRoundMeasureStatusLog instTBSafetyRoundMeasureStatusLog = new TB_SafetyRoundMeasureStatusLog();
        instTBSafetyRoundMeasureStatusLog.doCreate(db);
        // Create table
        TB_SafetyRoundMeasureStatusLogAttachment instTBSafetyRoundMeasureStatusLogAttachment = new TB_SafetyRoundMeasureStatusLogAttachment();
        instTBSafetyRoundMeasureStatusLogAttachment.doCreate(db);
        // Create table
        TB_SafetyRoundProject instTBSafetyRoundProject = new TB_SafetyRoundProject();
        instTBSafetyRoundProject.doCreate(db);
        // Create table
        TB_SafetyRoundTrade instTBSafetyRoundTrade = new TB_SafetyRoundTrade();
        instTBSafetyRoundTrade.doCreate(db);
        // Create table
        TB_SafetyRoundMarker instTBSafetyRoundMarker = new TB_SafetyRoundMarker();
        instTBSafetyRoundMarker.doCreate(db);
        // Create table
        TB_MasterProject instTBMasterProject = new TB_MasterProject();
        instTBMasterProject.doCreate(db);
        // Create table
        TB_MasterProjectApplication instTBMasterProjectApplication = new TB_MasterProjectApplication();
        // On installs that were already at version 239 or higher, this method never runs again, so
        // a table added here reaches those installs only through the matching doUpgrade call in
        // onUpgrade.
        instTBMasterProjectApplication.doCreate(db);
    }

    /**
     * Runs inside the framework's transaction when the stored version is below DATABASE_VERSION;
     * newVersion always equals that constant. For example, a file stored at 365 and opened by this
     * build arrives with oldVersion 365 and newVersion 372 and takes the per-table branch. A file
     * stored at 200 takes the onCreate branch instead. In the per-table branch, each table class
     * receives the version pair and decides for itself which steps apply.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade called");
        // Very old databases are created from scratch
        if (oldVersion < 239) {
            // This branch makes no doUpgrade call, so only the doCreate steps of onCreate act on
            // the old file.
            onCreate(db);
        } else {
            // One SQLProgrammability built on this database is handed to every doUpgrade below, so
            // all table migrations in this pass share that object. TB_Session's static doUpgrade
            // is the only call that does not receive it.
            SQLProgrammability instSQLProgrammability = new SQLProgrammability(db);

            // Upgrade table
            TB_Session.doUpgrade(db, oldVersion, newVersion);
            // Upgrade table
            TB_Company instTBCompany = new TB_Company();
            // The last argument is the table name the migration is given. Some calls pass the
            // class's TABLENAME constant and others pass a literal string, which is handed over
            // exactly as written.
            instTBCompany.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_Company.TABLENAME);
            // Upgrade table
            TB_User instTBUser = new TB_User();
            instTBUser.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_User.TABLENAME);
            // Upgrade table
            TB_Project instTBProject = new TB_Project();
            instTBProject.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_Project.TABLENAME);
            // Upgrade table
            TB_ProjectUser instTBProjectUser = new TB_ProjectUser();
            instTBProjectUser.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_ProjectUser.TABLENAME);
            // Upgrade table
            TB_ProjectCompany instTBProjectCompany = new TB_ProjectCompany();
            instTBProjectCompany.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_ProjectCompany.TABLENAME);
            // Upgrade table
            TB_Group instTBGroup = new TB_Group();
            // This call passes the literal "ProjectGroup" rather than a TABLENAME constant, so
            // renaming the table inside TB_Group does not change what this call receives. The
            // rename has to be repeated in this string.
            instTBGroup.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "ProjectGroup");
            // Upgrade table
            TB_Constants instTBConstants = new TB_Constants();
            instTBConstants.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_Constants.TABLENAME);
            // Upgrade table
            TB_Directory instTBDirectory = new TB_Directory();
            instTBDirectory.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_Directory.TABLENAME);
            // Upgrade table
            TB_File instTBFile = new TB_File();
            instTBFile.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_File.TABLENAME);
            // Upgrade table
            TB_IFF instTBIFF = new TB_IFF();
            instTBIFF.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_IFF.TABLENAME);
            // Upgrade table
            TB_FileDownload instTBFileDownload = new TB_FileDownload();
            instTBFileDownload.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_FileDownload.TABLENAME);
            // Upgrade table
            TB_DocListing instTBDocListing = new TB_DocListing();
            instTBDocListing.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_DocListing.TABLENAME);
            // Upgrade table
            TB_DocListingFolder instTBDocListingFolder = new TB_DocListingFolder();
            instTBDocListingFolder.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_DocListingFolder.TABLENAME);
            // Upgrade table
            TB_DocListingFile instTBDocListingFile = new TB_DocListingFile();
            instTBDocListingFile.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_DocListingFile.TABLENAME);
            // Upgrade table
            TB_DocListingAccess instTBDocListingAccess = new TB_DocListingAccess();
            instTBDocListingAccess.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_DocListingAccess.TABLENAME);
            // Upgrade table
            TB_EmailPool instTBEmailPool = new TB_EmailPool();
            instTBEmailPool.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_EmailPool.TABLENAME);
            // Upgrade table
            TB_FileShortcut instTBFileShortcut = new TB_FileShortcut();
            instTBFileShortcut.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_FileShortcut.TABLENAME);
            // Upgrade table
            TB_Favorite instTBFavorite = new TB_Favorite();
            instTBFavorite.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_Favorite.TABLENAME);
            // Upgrade table
            TB_DistributionList instTBDistributionList = new TB_DistributionList();
            instTBDistributionList.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_DistributionList.TABLENAME);
            // Upgrade table
            TB_DistributionListLink instTBDistributionListLink = new TB_DistributionListLink();
            instTBDistributionListLink.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_DistributionListLink.TABLENAME);
            // Upgrade table
            TB_DistributionListDocListing instTBDistributionListDocListing = new TB_DistributionListDocListing();
            instTBDistributionListDocListing.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_DistributionListDocListing.TABLENAME);
            // Upgrade table
            TB_DistributionListDocListingFolder instTBDistributionListDocListingFolder = new TB_DistributionListDocListingFolder();
            instTBDistributionListDocListingFolder.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_DistributionListDocListingFolder.TABLENAME);
            // Upgrade table
            TB_DistributionFile instTBDistributionFile = new TB_DistributionFile();
            instTBDistributionFile.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_DistributionFile.TABLENAME);
            // Upgrade table
            TB_PhotoList instTBPhotoList = new TB_PhotoList();
            // From here down to the master project tables, most names are literals, and none of
            // them is linked to its table class. Check which style a table uses before changing
            // its name, and change both places when it is a literal.
            instTBPhotoList.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "PhotoList");
            // Upgrade table
            TB_PhotoListRegistration instTBPhotoListRegistration = new TB_PhotoListRegistration();
            instTBPhotoListRegistration.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "PhotoListRegistration");
            // Upgrade table
            TB_PhotoListRegistrationPicture instTBPhotoListRegistrationPicture = new TB_PhotoListRegistrationPicture();
            instTBPhotoListRegistrationPicture.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "PhotoListRegistrationPicture");
            // Upgrade table
            TB_PhotoListMetaField instTBPhotoListMetaField = new TB_PhotoListMetaField();
            instTBPhotoListMetaField.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "PhotoListMetaField");
            // Upgrade table
            TB_PhotoListMetaOption instTBPhotoListMetaOption = new TB_PhotoListMetaOption();
            instTBPhotoListMetaOption.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "PhotoListMetaOption");
            // Upgrade table
            TB_PhotoListMetaValue instTBPhotoListMetaValue = new TB_PhotoListMetaValue();
            instTBPhotoListMetaValue.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "PhotoListMetaValue");
            // Upgrade table
            TB_DeficiencyList instTBDeficiencyList = new TB_DeficiencyList();
            instTBDeficiencyList.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "DeficiencyList");
            // Upgrade table
            TB_DeficiencyListUser instTBDeficiencyListUser = new TB_DeficiencyListUser();
            instTBDeficiencyListUser.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "DeficiencyListUser");
            // Upgrade table
            TB_DeficiencyListField instTBDeficiencyListField = new TB_DeficiencyListField();
            instTBDeficiencyListField.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "DeficiencyListField");
            // Upgrade table
            TB_DeficiencyListLocationField instTBDeficiencyListLocationField = new TB_DeficiencyListLocationField();
            instTBDeficiencyListLocationField.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "DeficiencyListLocationField");
            // Upgrade table
            TB_DeficiencyListFieldList instTBDeficiencyListFieldList = new TB_DeficiencyListFieldList();
            instTBDeficiencyListFieldList.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "DeficiencyListFieldList");
            // Upgrade table
            TB_DeficiencyListLocationPicture instTBDeficiencyListLocationPicture = new TB_DeficiencyListLocationPicture();
            instTBDeficiencyListLocationPicture.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "DeficiencyListLocationPicture");
            // Upgrade table
            TB_DeficiencyListLocationSection instTBDeficiencyListLocationSection = new TB_DeficiencyListLocationSection();
            instTBDeficiencyListLocationSection.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "DeficiencyListLocationSection");
            // Upgrade table
            TB_DeficiencyListLocationContainer instTBDeficiencyListLocationContainer = new TB_DeficiencyListLocationContainer();
            instTBDeficiencyListLocationContainer.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "DeficiencyListLocationContainer");
            // Upgrade table
            TB_DeficiencyListLocationContainerField instTBDeficiencyListLocationContainerField = new TB_DeficiencyListLocationContainerField();
            instTBDeficiencyListLocationContainerField.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "DeficiencyListLocationContainerField");
            // Upgrade table
            TB_DeficiencyEnterprise instTBDeficiencyEnterprise = new TB_DeficiencyEnterprise();
            instTBDeficiencyEnterprise.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "DeficiencyEnterprise");
            // Upgrade table
            TB_Deficiency instTBDeficiency = new TB_Deficiency();
            instTBDeficiency.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "Deficiency");
            // Upgrade table
            TB_DeficiencyFile instTBDeficiencyFile = new TB_DeficiencyFile();
            instTBDeficiencyFile.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "DeficiencyFile");
            // Upgrade table
            TB_DeficiencyValueSynchronizationStatus instTBDeficiencyValueSynchronizationStatus = new TB_DeficiencyValueSynchronizationStatus();
            instTBDeficiencyValueSynchronizationStatus.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "DeficiencyValueSynchronizationStatus");
            // Upgrade table
            TB_DeficiencyMarker instTBDeficiencyMarker = new TB_DeficiencyMarker();
            instTBDeficiencyMarker.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "DeficiencyMarker");
            // Upgrade table
            TB_DeficiencyGroup instDeficiencyGroup = new TB_DeficiencyGroup();
            instDeficiencyGroup.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "DeficiencyGroup");
            // Upgrade table
            TB_DeficiencyListFilter instTBDeficiencyListFilter = new TB_DeficiencyListFilter();
            // This call passes "DeficiencyFilter" for TB_DeficiencyListFilter, while the next call
            // takes TB_DeficiencyListFilterItem.TABLENAME. Both styles sit side by side even
            // within one pair of related tables.
            instTBDeficiencyListFilter.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "DeficiencyFilter");
            // Upgrade table
            TB_DeficiencyListFilterItem instTBDeficiencyListFilterItem = new TB_DeficiencyListFilterItem();
            instTBDeficiencyListFilterItem.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_DeficiencyListFilterItem.TABLENAME);
            // Upgrade table
            TB_ScribblePicture instTBScribblePicture = new TB_ScribblePicture();
            instTBScribblePicture.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "ScribblePicture");
            // Upgrade table
            TB_ScribbleUser instTBScribbleUser = new TB_ScribbleUser();
            instTBScribbleUser.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "ScribbleUser");
            // Upgrade table
            TB_ScribbleData instTBScribbleData = new TB_ScribbleData();
            instTBScribbleData.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "ScribbleData");
            // Upgrade table
            TB_ScribbleSnapshot instTBScribbleSnapshot = new TB_ScribbleSnapshot();
            instTBScribbleSnapshot.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "ScribbleSnapshot");
            // Upgrade table
            TB_DeficiencyStatusLog instTBDeficiencyStatusLog = new TB_DeficiencyStatusLog();
            instTBDeficiencyStatusLog.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "DeficiencyStatusLog");
            // Upgrade table
            TB_DeficiencyStatusFile instTBDeficiencyStatusFile = new TB_DeficiencyStatusFile();
            instTBDeficiencyStatusFile.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "DeficiencyStatusFile");
            // Upgrade table
            TB_UUIDStorage instTBUUIDStorage = new TB_UUIDStorage();
            instTBUUIDStorage.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "UUIDStorage");
            // Upgrade table
            TB_DeficiencyPost instTBDeficiencyPost = new TB_DeficiencyPost();
            instTBDeficiencyPost.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "DeficiencyPost");
            // Upgrade table
            TB_DeficiencyListFolder instTBDeficiencyListFolder = new TB_DeficiencyListFolder();
            instTBDeficiencyListFolder.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "DeficiencyListFolder");
            // Upgrade table
            TB_VersionSet instTBVersionSet = new TB_VersionSet();
            instTBVersionSet.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_VersionSet.TABLENAME);
            // Upgrade table
            TB_VersionSetFile instTBVersionSetFile = new TB_VersionSetFile();
            instTBVersionSetFile.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_VersionSetFile.TABLENAME);
            // Upgrade table
            TB_Tender instTBTender = new TB_Tender();
            instTBTender.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_Tender.TABLENAME);
            // Upgrade table
            TB_TenderContract instTBTenderContract = new TB_TenderContract();
            instTBTenderContract.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_TenderContract.TABLENAME);
            // Upgrade table
            TB_SafetyRound instTBSafetyRound = new TB_SafetyRound();
            instTBSafetyRound.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_SafetyRound.TABLENAME);
            // Upgrade table
            TB_SafetyRoundDrawing instTBSafetyRoundDrawing = new TB_SafetyRoundDrawing();
            instTBSafetyRoundDrawing.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_SafetyRoundDrawing.TABLENAME);
            // Upgrade table
            TB_SafetyRoundDrawingArea instTBSafetyRoundDrawingArea = new TB_SafetyRoundDrawingArea();
            instTBSafetyRoundDrawingArea.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_SafetyRoundDrawingArea.TABLENAME);
            // Upgrade table
            TB_SafetyRoundMeasure instTBSafetyRoundMeasure = new TB_SafetyRoundMeasure();
            instTBSafetyRoundMeasure.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_SafetyRoundMeasure.TABLENAME);
            // Upgrade table
            TB_SafetyRoundMeasureAttachment instTBSafetyRoundMeasureAttachment = new TB_SafetyRoundMeasureAttachment();
            instTBSafetyRoundMeasureAttachment.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_SafetyRoundMeasureAttachment.TABLENAME);
            // Upgrade table
            TB_SafetyRoundMeasurePoint instTBSafetyRoundMeasurePoint = new TB_SafetyRoundMeasurePoint();
            instTBSafetyRoundMeasurePoint.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_SafetyRoundMeasurePoint.TABLENAME);
            // Upgrade table
            TB_SafetyRoundMeasureTrade instTBSafetyRoundMeasureTrade = new TB_SafetyRoundMeasureTrade();
            instTBSafetyRoundMeasureTrade.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_SafetyRoundMeasureTrade.TABLENAME);
            // Upgrade table
            TB_SafetyRoundMeasureStatusLog instTBSafetyRoundMeasureStatusLog = new TB_SafetyRoundMeasureStatusLog();
            instTBSafetyRoundMeasureStatusLog.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_SafetyRoundMeasureStatusLog.TABLENAME);
            // Upgrade table
            TB_SafetyRoundMeasureStatusLogAttachment instTBSafetyRoundMeasureStatusLogAttachment = new TB_SafetyRoundMeasureStatusLogAttachment();
            instTBSafetyRoundMeasureStatusLogAttachment.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_SafetyRoundMeasureStatusLogAttachment.TABLENAME);
            // Upgrade table
            TB_SafetyRoundProject instTBSafetyRoundProject = new TB_SafetyRoundProject();
            instTBSafetyRoundProject.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_SafetyRoundProject.TABLENAME);
            // Upgrade table
            TB_SafetyRoundTrade instTBSafetyRoundTrade = new TB_SafetyRoundTrade();
            instTBSafetyRoundTrade.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_SafetyRoundTrade.TABLENAME);
            // Upgrade table
            TB_SafetyRoundMarker instTBSafetyRoundMarker = new TB_SafetyRoundMarker();
            instTBSafetyRoundMarker.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, TB_SafetyRoundMarker.TABLENAME);
            // Upgrade table
            TB_MasterProject instTBMasterProject = new TB_MasterProject();
            instTBMasterProject.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "MasterProject");
            // Upgrade table
            TB_MasterProjectApplication instTBMasterProjectApplication = new TB_MasterProjectApplication();
            // The call order matches onCreate, so when a migration runs, every table listed before
            // it has already had its doUpgrade run in this pass. A new table belongs here in the
            // same position it has in onCreate.
            instTBMasterProjectApplication.doUpgrade(db, instSQLProgrammability, oldVersion, newVersion, "MasterProjectApplication");

        }
    }

    /**
     * Clear ALL tables
     * @param db Database.
     */
    public static void clearDatabase(SQLiteDatabase db) {
        // Deletes the rows of every table listed below, using the database the caller hands in. No
        // transaction is opened here, so if one clear throws, the tables before it are already
        // empty and the ones after it are untouched.
        Log.d(TAG, "clearDatabase called");
        // Clear all tables
        TB_Session.clear(db);
        // Every clear gets a throwaway instance, except TB_Session, which is cleared through a
        // static call, the same way onCreate and onUpgrade treat it.
        new TB_Company().clear(db);
        new TB_User().clear(db);
        new TB_Project().clear(db);
        new TB_ProjectUser().clear(db);
        new TB_ProjectCompany().clear(db);
        new TB_Group().clear(db);
        new TB_Constants().clear(db);
        new TB_Directory().clear(db);
        new TB_IFF().clear(db);
        new TB_File().clear(db);
        new TB_FileDownload().clear(db);
        new TB_DocListing().clear(db);
        new TB_DocListingFolder().clear(db);
        new TB_DocListingFile().clear(db);
        new TB_DocListingAccess().clear(db);
        new TB_EmailPool().clear(db);
        new TB_FileShortcut().clear(db);
        new TB_Favorite().clear(db);
        new TB_DistributionList().clear(db);
        new TB_DistributionListLink().clear(db);
        new TB_DistributionListDocListing().clear(db);
        new TB_DistributionListDocListingFolder().clear(db);
        new TB_DistributionFile().clear(db);
        // Only rows are removed here. Unlike cleanCache, this method deletes no folders, touches
        // no preferences and does not reset MD5 values, so anything stored on disk for these photo
        // lists stays in place.
        new TB_PhotoList().clear(db);
        new TB_PhotoListRegistration().clear(db);
        new TB_PhotoListRegistrationPicture().clear(db);
        new TB_PhotoListMetaField().clear(db);
        new TB_PhotoListMetaOption().clear(db);
        new TB_PhotoListMetaValue().clear(db);
        new TB_DeficiencyList().clear(db);
        new TB_DeficiencyListUser().clear(db);
        new TB_DeficiencyListField().clear(db);
        new TB_DeficiencyListLocationField().clear(db);
        new TB_DeficiencyListFieldList().clear(db);
        new TB_DeficiencyListLocationPicture().clear(db);
        new TB_DeficiencyListLocationSection().clear(db);
        new TB_DeficiencyListLocationContainer().clear(db);
        new TB_DeficiencyListLocationContainerField().clear(db);
        new TB_DeficiencyEnterprise().clear(db);
        new TB_Deficiency().clear(db);
        new TB_DeficiencyFile().clear(db);
        new TB_DeficiencyValueSynchronizationStatus().clear(db);
        new TB_DeficiencyMarker().clear(db);
        new TB_DeficiencyGroup().clear(db);
        new TB_DeficiencyListFilter().clear(db);
        new TB_DeficiencyListFilterItem().clear(db);
        // Status files are cleared before status logs here, while onCreate creates the log table
        // first. Each clear is a separate call, so this order only decides which table is already
        // empty if a later call fails.
        new TB_DeficiencyStatusFile().clear(db);
        new TB_DeficiencyStatusLog().clear(db);
        new TB_UUIDStorage().clear(db);
        new TB_DeficiencyPost().clear(db);
        new TB_DeficiencyListFolder().clear(db);
        new TB_VersionSet().clear(db);
        new TB_VersionSetFile().clear(db);
        new TB_Tender().clear(db);
        new TB_TenderContract().clear(db);
        new TB_ScribblePicture().clear(db);
        new TB_ScribbleUser().clear(db);
        new TB_ScribbleData().clear(db);
        new TB_ScribbleSnapshot().clear(db);
        new TB_SafetyRound().clear(db);
        new TB_SafetyRoundDrawing().clear(db);
        new TB_SafetyRoundDrawingArea().clear(db);
        new TB_SafetyRoundMeasure().clear(db);
        new TB_SafetyRoundMeasureAttachment().clear(db);
        new TB_SafetyRoundMeasurePoint().clear(db);
        new TB_SafetyRoundMeasureTrade().clear(db);
        new TB_SafetyRoundMeasureStatusLog().clear(db);
        new TB_SafetyRoundMeasureStatusLogAttachment().clear(db);
        new TB_SafetyRoundProject().clear(db);
        new TB_SafetyRoundTrade().clear(db);
        new TB_SafetyRoundMarker().clear(db);
        new TB_MasterProject().clear(db);
        // The list walks the same tables that onCreate creates, the session, company, user and
        // project tables included. After it returns, every table still exists with no rows, unlike
        // after cleanCache, which leaves several of them filled.
        new TB_MasterProjectApplication().clear(db);
    }

    /**
     * Create synchronization task.
     * @param context
     * @param login name of user.
     * @param db writable DB
     * @param handler Handler callback for when the thread is ready
     * @param onSynchronizeFinished Runnable callback for when the thread is ready.
     * @return ServerSynchronizeTask.
     */
    public static ServerSynchronizeTask synchronizeContactsValues(Context context, String login,
                                                                  SQLiteDatabase db,
                                                                  Handler handler,
                                                                  SynchronizeFinishRunnable onSynchronizeFinished) {
        // Builds the task around a ContactsSynchronizeRunnable that holds the db handle, context
        // and login. The handler and onSynchronizeFinished go to the task itself, not to the
        // runnable. This method only builds and returns the task; it reads and writes nothing in
        // the database.
        return new ServerSynchronizeTask(context,
                handler,
                new GeneralSynchronization.ContactsSynchronizeRunnable(db, context, login),
                onSynchronizeFinished);
    }

    /**
     * Create synchronization task.
     * @param context
     * @param login name of user.
     * @param db writable DB
     * @param handler Handler callback for when the thread is ready
     * @param onSynchronizeFinished Runnable callback for when the thread is ready.
     * @return ServerSynchronizeTask.
     */
    public static ServerSynchronizeTask synchronizeVersionValues(Context context,
                                                           String login,
                                                           SQLiteDatabase db,
                                                           Handler handler,
                                                           SynchronizeFinishRunnable onSynchronizeFinished) {
        // Same wiring as synchronizeContactsValues, with only the runnable type changed. Note the
        // runnable's argument order is db, context, login, whereas this method takes context,
        // login and then db.
        return new ServerSynchronizeTask(context,
                handler,
                new GeneralSynchronization.VersionsSynchronizeRunnable(db, context, login),
                onSynchronizeFinished);
    }

    /**
     * Create synchronization task.
     * @param context
     * @param login name of user.
     * @param notificationToken notification token.
     * @param deviceToken device token.
     * @param keys keys to send.
     * @param db writable DB
     * @param handler Handler callback for when the thread is ready
     * @param onSynchronizeFinished Runnable callback for when the thread is ready.
     * @return ServerSynchronizeTask.
     */
    public static ServerSynchronizeTask synchronizeFirebaseToken(Context context,
                                                                 String login,
                                                                 String notificationToken,
                                                                 String deviceToken,
                                                                 final HashMap<String, Boolean> keys,
                                                                 SQLiteDatabase db,
                                                                 Handler handler,
                                                                 SynchronizeFinishRunnable onSynchronizeFinished) {
        // The runnable receives deviceToken before notificationToken, the opposite of this
        // method's parameter order. A change to either signature must keep each token paired with
        // the right slot. The keys map is passed on as the same reference; final only stops this
        // method from reassigning it.
        return new ServerSynchronizeTask(context,
                handler,
                new GeneralSynchronization.FirebaseTokenUpdateSynchronizeRunnable(db, context, login, deviceToken, notificationToken, keys),
                onSynchronizeFinished);
    }

    /**
     * Create synchronization task.
     * @param context
     * @param login name of user.
     * @param login_email e-mail of user.
     * @param db writable DB
     * @param handler Handler callback for when the thread is ready
     * @param onSynchronizeFinished Runnable callback for when the thread is ready.
     * @return ServerSynchronizeTask.
     */
    public static ServerSynchronizeTask synchronizeResendPassword(Context context,
                                                                 String login,
                                                                 String login_email,
                                                                 SQLiteDatabase db,
                                                                 Handler handler,
                                                                 SynchronizeFinishRunnable onSynchronizeFinished) {
        // The runnable gets db and context first, then the login and its e-mail in that order. As
        // with the other three methods, the task is only built and returned here.
        return new ServerSynchronizeTask(context,
                handler,
                new GeneralSynchronization.LoginResendPasswordSynchronizeRunnable(db, context,login, login_email),
                onSynchronizeFinished);
    }

    /**
     * What should be cleaned in the cache.
     * @param desktopApp DesktopApp instance.
     * @param context
     */
    public static void cleanCache(DesktopApp desktopApp, Context context) {
        // Clear cache tables
        new TB_IFF().clear(desktopApp.getWriteableDatabase());
        // Each of these clears asks DesktopApp for the writable database again rather than keeping
        // one handle. All sixteen clears here, the MD5 resets, the downloads delete and the two
        // constants deletions run before the try block. An exception from any of them therefore
        // leaves cleanCache at once, and none of the later steps run.
        new TB_File().clear(desktopApp.getWriteableDatabase());
        new TB_Directory().clear(desktopApp.getWriteableDatabase());
        new TB_DocListing().clear(desktopApp.getWriteableDatabase());
        new TB_DocListingFolder().clear(desktopApp.getWriteableDatabase());
        new TB_DocListingFile().clear(desktopApp.getWriteableDatabase());
        new TB_DocListingAccess().clear(desktopApp.getWriteableDatabase());
        new TB_EmailPool().clear(desktopApp.getWriteableDatabase());
        new TB_FileShortcut().clear(desktopApp.getWriteableDatabase());
        new TB_DistributionList().clear(desktopApp.getWriteableDatabase());
        new TB_DistributionListLink().clear(desktopApp.getWriteableDatabase());
        new TB_DistributionListDocListing().clear(desktopApp.getWriteableDatabase());
        new TB_DistributionListDocListingFolder().clear(desktopApp.getWriteableDatabase());
        new TB_DistributionFile().clear(desktopApp.getWriteableDatabase());
        new TB_FileDownload().clear(desktopApp.getWriteableDatabase());
        new TB_VersionSetFile().clear(desktopApp.getWriteableDatabase());
        // Clean MD5 sums
        TB_VersionSet.cleanMD5(desktopApp.getWriteableDatabase());
        // The version set and project tables keep their rows; only cleanMD5 is run on them. This
        // is the one place in cleanCache where a table is changed without being cleared.
        TB_Project.cleanMD5(desktopApp.getWriteableDatabase());

        // Files on disc. Cache folder.
        String downloadDirectoryPath = Storage.getFilesDir(context, "/Android/data/dk.brivelia.app.desktop/downloads/");
        // Storage.getFilesDir resolves the downloads path for this context, and the whole folder
        // is passed to deleteDir. There is no exists check here, unlike the cache folder further
        // down, so deleteDir is called even when the folder is absent.
        File downloadDirectory = new File(downloadDirectoryPath);
        Storage.deleteDir(downloadDirectory);

        // Clean 1/2 - remove notification constants from constants table
        TB_Constants primeInstance = new TB_Constants();
        // A TB_Constants instance acts as the lookup key: COL_NAME is set to the name, and get,
        // run on the readable handle, reports whether such a row exists. Only when it does is
        // doDelete run on the writable handle with the same instance.
        primeInstance.setValue(TB_Constants.COL_NAME, "NotificationsMD5");
        boolean exists = primeInstance.get(desktopApp.getReadableDatabase());
        if (exists) {
            primeInstance.doDelete(desktopApp.getWriteableDatabase(), context);
        }
        // Clean 2/2 - remove notification constants from constants table
        primeInstance = new TB_Constants();
        // The second name repeats the same check-then-delete steps on a new instance. If either
        // row is missing, its delete is skipped and no error is raised.
        primeInstance.setValue(TB_Constants.COL_NAME, "NotificationsUpdated");
        exists = primeInstance.get(desktopApp.getReadableDatabase());
        if (exists) {
            primeInstance.doDelete(desktopApp.getWriteableDatabase(), context);
        }
        // Everything from here to the end is guarded. An exception in any step is logged and
        // swallowed, and every later step in this block is skipped. For example, a failure while
        // reading photo lists leaves all later tables, folders and preferences as they were.
        try {
            PictureStorageManager scribblePictureStorageManager = PictureStorageManager.getInstance(context);
            // Delete temporary files
            scribblePictureStorageManager.deleteTemporaryDirectory();
            // Readable and writable handles are each taken once here and reused for the rest of
            // the block, unlike the repeated getWriteableDatabase calls above.
            SQLiteDatabase db = desktopApp.getReadableDatabase();
            SQLiteDatabase dbw = desktopApp.getWriteableDatabase();
            // The photo list rows must be read before TB_PhotoList is cleared below, because their
            // IDs are the only input deletePhotoListDir gets. Clearing first would leave those
            // folders on disk with nothing left in this code to find them by.
            Cursor photoListCursor = TB_PhotoList.getPhotoList(db, null);
            // Delete the picture folder of each photo list
            while (photoListCursor.moveToNext()) {
                // getColumnIndex looks the column up by name, so the cursor must contain a column
                // named "ID". The int is turned into its decimal string, so 17 becomes "17", and
                // that string is the folder key handed to the storage manager.
                int idPhotoList = photoListCursor.getInt(photoListCursor.getColumnIndex("ID"));
                scribblePictureStorageManager.deletePhotoListDir(String.valueOf(idPhotoList));
            }
            // Release resources
            photoListCursor.close();
            // Delete tables...
            new TB_PhotoListRegistrationPicture().clear(dbw);
            // All six photo list tables are emptied only after every per-list folder has been
            // deleted, with TB_PhotoList itself last in the run.
            new TB_PhotoListRegistration().clear(dbw);
            new TB_PhotoListMetaValue().clear(dbw);
            new TB_PhotoListMetaOption().clear(dbw);
            new TB_PhotoListMetaField().clear(dbw);
            new TB_PhotoList().clear(dbw);

            // Clear deficiencylist dirs
            Cursor deficiencyListCursor = TB_DeficiencyList.getDeficiencyLists(dbw, null, 2);
            while (deficiencyListCursor.moveToNext()) {
                int idDeficiencyList = deficiencyListCursor.getInt(deficiencyListCursor.getColumnIndex("ID"));
                scribblePictureStorageManager.deleteDeficiencyListDir(String.valueOf(idDeficiencyList));
            }
            // Close
            deficiencyListCursor.close();
            // Delete tables...
            new TB_DeficiencyFile().clear(dbw);
            // TB_DeficiencyList is cleared near the end of this run, only after the per-list
            // folders were deleted using its IDs above.
            new TB_Deficiency().clear(dbw);
            new TB_DeficiencyListLocationContainerField().clear(dbw);
            new TB_DeficiencyListLocationContainer().clear(dbw);
            new TB_DeficiencyListLocationPicture().clear(dbw);
            new TB_DeficiencyListLocationSection().clear(dbw);
            new TB_DeficiencyEnterprise().clear(dbw);
            new TB_DeficiencyListFieldList().clear(dbw);
            new TB_DeficiencyListLocationField().clear(dbw);
            new TB_DeficiencyListField().clear(dbw);
            new TB_DeficiencyListFolder().clear(dbw);
            new TB_DeficiencyList().clear(dbw);
            new TB_DeficiencyValueSynchronizationStatus().clear(dbw);
            new TB_DeficiencyPost().clear(dbw);
            new TB_DeficiencyMarker().clear(dbw);
            new TB_DeficiencyGroup().clear(dbw);
            new TB_DeficiencyListFilterItem().clear(dbw);
            new TB_DeficiencyListFilter().clear(dbw);

            // Delete cache folder
            File cacheFilesDir = new File(Storage.getFilesDir(context, "/Android/data/dk.brivelia.app.dekstop/"));
            // Unlike the downloads folder, this one is checked with exists before deleteDir, so an
            // absent folder is simply skipped.
            if (cacheFilesDir.exists()) {
                Storage.deleteDir(cacheFilesDir);
            }
            // Delete tables...
            // Scribbles tables
            new TB_ScribblePicture().clear(dbw);
            new TB_ScribbleData().clear(dbw);
            new TB_ScribbleUser().clear(dbw);
            new TB_ScribbleSnapshot().clear(dbw);
            // The scribble folder is removed after its four tables are emptied, and the safety
            // round folder further down follows the same pattern. Both go through the
            // PictureStorageManager obtained at the top of this block.
            scribblePictureStorageManager.deleteScribbletDir();


            // Delete status log tables
            new TB_DeficiencyStatusLog().clear(dbw);
            // The status log and status file tables are cleared here, after the deficiency tables
            // above, so both survive if any earlier step in the block throws.
            new TB_DeficiencyStatusFile().clear(dbw);
            // Drop contents of UUID table
            new TB_UUIDStorage().clear(dbw);
            // Delete tenders tables
            new TB_Tender().clear(dbw);
            // The tender, safety round and master project tables below are also emptied by
            // clearDatabase. Here they are cleared only when every step above them succeeded.
            new TB_TenderContract().clear(dbw);
            // Delete Safetyrounds table
            new TB_SafetyRound().clear(dbw);
            new TB_SafetyRoundDrawing().clear(dbw);
            new TB_SafetyRoundDrawingArea().clear(dbw);
            new TB_SafetyRoundMeasure().clear(dbw);
            new TB_SafetyRoundMeasureAttachment().clear(dbw);
            new TB_SafetyRoundMeasurePoint().clear(dbw);
            new TB_SafetyRoundMeasureTrade().clear(dbw);
            new TB_SafetyRoundMeasureStatusLog().clear(dbw);
            new TB_SafetyRoundMeasureStatusLogAttachment().clear(dbw);
            new TB_SafetyRoundProject().clear(dbw);
            new TB_SafetyRoundTrade().clear(dbw);
            new TB_SafetyRoundMarker().clear(dbw);
            // Delete master project tables
            new TB_MasterProject().clear(dbw);
            new TB_MasterProjectApplication().clear(dbw);
            // deleteSafetyRoundDir runs only if every clear above it finished, since any exception
            // jumps straight to the catch blocks.
            scribblePictureStorageManager.deleteSafetyRoundDir();

            // Delete preferences
            SharedPreferences deftaskPrefs = context.getSharedPreferences("DeficiencyListGenericPreferences", 32768);
            // Four named preference files are opened, each with the same mode value passed
            // unchanged. Each is then emptied on its own.
            SharedPreferences deficiencyListPreferences = context.getSharedPreferences("DeficiencyListPreferences", 32768);
            SharedPreferences photoregPrefs = context.getSharedPreferences("PhotoRegistrationsGenericPreferences", 32768);
            SharedPreferences generalListPrefs = context.getSharedPreferences("GenericListPreferences", 32768);
            // Clear the preferences
            SharedPreferences.Editor deftaskEditor = deftaskPrefs.edit();
            // clear on an editor marks every key in that file for removal. The removal takes
            // effect only when commit runs on the same editor, and commit writes synchronously
            // before returning.
            deftaskEditor.clear();
            deftaskEditor.commit();
            SharedPreferences.Editor deficiencyListEditor = deficiencyListPreferences.edit();
            deficiencyListEditor.clear();
            deficiencyListEditor.commit();
            SharedPreferences.Editor photoregEditor = photoregPrefs.edit();
            photoregEditor.clear();
            photoregEditor.commit();
            SharedPreferences.Editor generalListEditor = generalListPrefs.edit();
            generalListEditor.clear();
            generalListEditor.commit();

        } catch (SQLiteDatabaseCorruptException e) {
            // The catches go from the most specific type to the most general.
            // SQLiteDatabaseCorruptException derives from SQLException, so it has to come first
            // for Java to accept the order. All three branches log and print the same way.
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            // Any other exception from the guarded block ends up here. cleanCache then returns
            // normally, so its caller gets no sign that the clean stopped partway.
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }
}
