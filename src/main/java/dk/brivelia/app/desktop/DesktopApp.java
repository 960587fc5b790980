/*
 * Holds process-wide state for the app. When the process starts it sets up crash reporting and the
 * local database, trims stored pictures, and builds maps from file extensions to icon resources.
 * Screens share the signed-in user and company through it; both are loaded lazily from the
 * database and cached until resetApplication clears them. It also carries the current project,
 * project company, project user, file, distribution list, document listing, module name and token,
 * which screens pass to each other through its setters and getters. The static getDatabase works
 * only after onCreate has created the database helper.
 */
package dk.brivelia.app.desktop;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.DefaultTokenCacheStore;

import dk.brivelia.app.desktop.database.BO_LocalDatabase;
import dk.brivelia.app.desktop.database.TB_Company;
import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.TB_DistributionList;
import dk.brivelia.app.desktop.database.TB_DocListing;
import dk.brivelia.app.desktop.database.TB_File;
import dk.brivelia.app.desktop.database.TB_Project;
import dk.brivelia.app.desktop.database.TB_ProjectCompany;
import dk.brivelia.app.desktop.database.TB_ProjectUser;
import dk.brivelia.app.desktop.database.TB_User;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilter;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.service.AndroidReportSender;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

// add some settings for automated bug report to server via http post
@ReportsCrashes(httpMethod = HttpSender.Method.POST, mode = ReportingInteractionMode.TOAST, resToastText = R.string.acra_toast_text)

public class DesktopApp extends Application {

	private static final String TAG = "DesktopApp";

	/**
	 * Cached signed-in user. While it stays null, getApplicationUser queries the database again on
	 * every call, so a user row saved later is picked up.
	 */
	private TB_User tbUser;
	private String moduleName;
	/**
	 * Cached company of the cached user. It is filled by getApplicationCompany and cleared
	 * together with the user by resetApplication.
	 */
	private TB_Company tbCompany;
	ComponentName schedulerName = null;
	boolean doBackgroundRunNow = false;

	private TB_Project tbProject;
	private TB_ProjectCompany tbProjectCompany;
	private TB_ProjectUser tbProjectUser;
	private TB_File tbFile;
	private TB_DistributionList tbDistributionList;
	private TB_DocListing tbDocListing;
	public DefaultTokenCacheStore tokenCacheStore;
	/**
	 * Written by both setTokenCacheStore and setLocalToken and read back by getLocalToken; the
	 * token is held in memory only.
	 */
	private AuthenticationResult localToken;

    // Reference to database
    private static BO_LocalDatabase localDB = null;

	/**
	 * Every listed extension maps to 1, even when no icon resource exists for it, so this map only
	 * tells whether an extension is in the list.
	 */
	public HashMap<String, Integer> iconExtension = new HashMap<>();
	public HashMap<String, Drawable> iconExtensionDrawable = new HashMap<>();
	/**
	 * Resource IDs found by reflection. An extension with no "ext_" resource is absent from this
	 * map and from iconExtensionDrawable.
	 */
	public HashMap<String, Integer> iconExtensionDrawableId = new HashMap<>();
	/**
	 * Filled from the "icon_ext_" resources. An extension can have a file icon yet be missing here
	 * if only this second lookup fails.
	 */
	public HashMap<String, Integer> iconExtensionDeficiencyListId = new HashMap<>();

	/**
	 * Each entry is the suffix of drawable resource names, in lower case and without the dot; for
	 * example "pdf" pairs with "ext_pdf" and "icon_ext_pdf".
	 */
	public String ext[] = { "3gp", "aaa", "ai", "avi", "bat", "bmp", "doc",
			"docx", "dot", "dotx", "dwf", "dwg", "dxf", "eps", "exe", "gif",
			"htm", "html", "ifc", "rvt", "ini", "jpeg", "jpg", "js", "kof",
			"log", "lwp", "mdb", "mov", "mp3", "mp4", "mpeg", "mpp", "mwp",
			"odg", "odp", "ods", "pdf", "plt", "png", "pps", "ppsx", "ppt",
			"pptx", "ps", "psd", "rar", "qt", "sam", "tif", "tit", "txt",
			"waw", "wk1", "wma", "wpd", "xls", "xlsx", "xml", "xxx", "zip" };
 
    @Override
    public void onCreate() {

		// Initialize ACRA for error reporting
		ACRA.init(this);

		// The sender gets the server address from the saved configuration, so crash reports go to
		// whichever server was configured when the process started.
		AndroidReportSender reportSender = new AndroidReportSender(this,
				ConfigurationFragment.getServer(this));
		ACRA.getErrorReporter().setReportSender(reportSender);

        super.onCreate();

		Log.d(TAG, "onCreate Called");

		// The helper is stored in a static field so that the static getDatabase can reach it
		// without an instance of this class.
		localDB = new BO_LocalDatabase(this);

		// Clean up local picture storage
        try {

            PictureStorageManager psm = PictureStorageManager.getInstance(this);

			// Only attempt cleanup if connected to server
			if(BO_ServerComm.isConnected(this.getApplicationContext())) {

				// Skip storage cleanup while there are unsynced deficiencies in the local database
				Cursor ndCursor = TB_Deficiency.getUnsyncedDeficiencies(localDB.getReadableDatabase(), null);

				// moveToFirst returns true when the query yields at least one row. A single
				// unsynced deficiency is therefore enough to skip trimming, which keeps pictures
				// that have not yet reached the server.
				if(ndCursor.moveToFirst()) {

					Log.e(TAG, "Suspended PSMs manageStorageSize call, since there is unsynced deficiencies in local database");


				} else {

					// Trim local picture storage
					psm.manageStorageSize();

				}

				ndCursor.close();

			}

            // Cleanup temporary picture folder
            psm.deleteTemporaryDirectory();

        } catch (IOException e) {
            // A failure anywhere in the cleanup is only printed, so startup continues and the icon
            // maps are still built.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

		Resources res = getResources();

		Drawable drw;

		
		// For "pdf", the loop marks iconExtension first, then reads the static int fields
		// R.drawable.ext_pdf and R.drawable.icon_ext_pdf; getInt takes null because the fields are
		// static. If the first field is missing, the exception leaves the try block at once, so
		// none of the other three maps get an entry for that extension.
		for (int i = 0; i < ext.length; i++) {
			iconExtension.put(ext[i], 1);

			String extFileName = "ext_" + ext[i];
			String extDeficiencyName = "icon_ext_" + ext[i];

			try {

				Field field = R.drawable.class.getField(extFileName);
				int fileIconID = field.getInt(null);

				iconExtensionDrawableId.put(ext[i], fileIconID);
				drw = res.getDrawable(fileIconID);
				iconExtensionDrawable.put(ext[i], drw);

				Field deficiencyField = R.drawable.class.getField(extDeficiencyName);
				int deficiencyIconID = deficiencyField.getInt(null);
				iconExtensionDeficiencyListId.put(ext[i], deficiencyIconID);

				
			} catch (NoSuchFieldException e) {
				Log.d(TAG, "onCreate " + e);
			} catch (IllegalAccessException e) {
				Log.d(TAG, "onCreate " + e);
			}
		}
    	Log.d(TAG, "starting service");
	}

	public DesktopApp() {
	}

	/**
	 * Joins the first and last name with one space; when there is no user, the result is a single
	 * space " ".
	 */
	public String getUserName() {
		String firstName = "";
		String lastName = "";
		TB_User u = getApplicationUser();
		if (u != null) {
			firstName = (String) u.getValue(TB_User.COL_FIRSTNAME);
			lastName = (String) u.getValue(TB_User.COL_LASTNAME);
		}
		return firstName + " " + lastName;
	}

	public Integer getUserID() {
		TB_User u = getApplicationUser();

		// Returns null rather than a number when no user row exists, so callers must check before
		// unboxing.
		return u != null ? (Integer) u.getValue(TB_User.COL_SERVER_ID) : null;
	}

	public String getUserCompanyName() {
		String companyName = "";
		TB_Company c = getApplicationCompany();
		if (c != null) {
			companyName = (String) c.getValue(TB_Company.COL_COMPANY);
		}
		return companyName;
	}

	public String getUserEmail() {
		String email = "";
		TB_User u = getApplicationUser();
		if (u != null) {
			email = (String) u.getValue(TB_User.COL_EMAIL);
		}
		return email;
	}

	//  This method is for use in emulated process environments.  It will never be called on a
	//  production Android device, where processes are removed by simply killing them; no user code (including this callback)
	//  is executed when the process is killed
    @Override
    public void onTerminate() {
        Log.d(TAG, "APPLICATION onTerminate");
        super.onTerminate();
    }

    public SQLiteDatabase getReadableDatabase() {
        return localDB.getReadableDatabase();
    }
    
    public SQLiteDatabase getWriteableDatabase() {
        return localDB.getWritableDatabase();
    }

    public void setProject(TB_Project p) {
        this.tbProject = p;
    }
    

    public TB_Project getProject() {
        return tbProject;
    }
    

    public void setProjectCompany(TB_ProjectCompany pc) {
        this.tbProjectCompany = pc;
    }

    public TB_ProjectCompany getProjectCompany() {
        return tbProjectCompany;
    }
 
    public void setProjectUser(TB_ProjectUser pu) {
        this.tbProjectUser = pu;
    }
 
    public TB_ProjectUser getProjectUser() {
        return tbProjectUser;
    }

    public void setFile(TB_File f) {
        this.tbFile = f;
    }

    public TB_File getFile() {
        return tbFile;
    }
	
	/**
	 * Clears only the user and company. The next getApplicationUser or getApplicationCompany call
	 * reloads them from the database, while the project, file and list selections stay as they
	 * were.
	 */
	public void resetApplication() {
		tbUser = null;
		tbCompany = null;
	}

    public TB_User getApplicationUser() {

        if(tbUser == null) {
			tbUser = TB_User.getApplicationUser(localDB.getReadableDatabase());
			if(tbUser == null) {
				Log.i(TAG, "tb user is null");
			}
		}
        return tbUser;
    }

	/**
	 * Loads the user first when needed, then looks up the company by the user's company server ID.
	 * If no matching row exists, the cache is set back to null so a later call tries again instead
	 * of keeping an empty record.
	 */
	public TB_Company getApplicationCompany() {

		if(tbUser == null) {
			getApplicationUser();
			if(tbUser == null) {
				return null;
			}
		}

		if(tbUser != null && tbCompany == null) {

			int companyID = (Integer) tbUser.getValue(TB_User.COL_COMPANY_ID);

			tbCompany = new TB_Company();
			tbCompany.setValue(TB_Company.COL_SERVER_ID, companyID);

			if (!tbCompany.get(getReadableDatabase())) {
				tbCompany = null;
				return null;
			}

		}

		return tbCompany;
	}

	public ArrayList<DeficiencyListFilter> getActiveDeficiencyListFilters(Context context, SQLiteDatabase readableDatabase) {

		// Filters are stored as one JSON array string under "PreferenceActivesFilters" in a
		// private preferences file. When that key is absent, an empty list is returned instead of
		// null.
		SharedPreferences savedPrefs = context.getSharedPreferences("DeficiencyListGenericPreferences", Context.MODE_PRIVATE);
		ArrayList<DeficiencyListFilter> filterList = new ArrayList<>();

		String payload;
		if(savedPrefs.contains("PreferenceActivesFilters")) {
            payload = savedPrefs.getString("PreferenceActivesFilters", "");
			filterList = DeficiencyListFilter.fromJsonArray(payload);

		}

		return filterList;

	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String name) {
		moduleName = name;
	}
	
	public void setDistributionList(TB_DistributionList distributionList) {
		this.tbDistributionList = distributionList;
	}

	public TB_DistributionList getDistributionList() {
		return tbDistributionList;
	}
	
	public void setDocListing(TB_DocListing docListing) {
		this.tbDocListing = docListing;
	}

	public TB_DocListing getDocListing() {
		return tbDocListing;
	}

	/**
	 * Gets the sqlite database
	 * @return readable sqlite database
	 */
	public static SQLiteDatabase getDatabase() {
		// Relies on localDB having been set by onCreate.
		return localDB.getReadableDatabase();
	}

	public void quit() {
		// Kills the current process at once; no activity or application callback runs afterwards,
		// so anything not yet saved is lost.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public DefaultTokenCacheStore getTokenCacheStore() {
		return tokenCacheStore;
	}
	
	public void setTokenCacheStore(AuthenticationResult result) {
		// Writes localToken; the tokenCacheStore field is not touched.
		localToken = result;
	}
	
	public AuthenticationResult getLocalToken() {
		return localToken;
	}

	/**
	 * Saves token in memory
	 * @param localToken - Token to save
	 */
	public void setLocalToken(AuthenticationResult localToken) {
		// Delegates to setTokenCacheStore, so both setters have the same effect.
		setTokenCacheStore(localToken);
	}
}
