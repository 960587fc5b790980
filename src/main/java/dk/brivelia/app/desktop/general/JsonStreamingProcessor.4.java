package dk.brivelia.app.desktop.general;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_Company;
import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.database.TB_DeficiencyFile;
import dk.brivelia.app.desktop.database.TB_DeficiencyList;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFieldList;
import dk.brivelia.app.desktop.database.TB_DeficiencyListUser;
import dk.brivelia.app.desktop.database.TB_DeficiencyStatusFile;
import dk.brivelia.app.desktop.database.TB_DeficiencyStatusLog;
import dk.brivelia.app.desktop.database.TB_Group;
import dk.brivelia.app.desktop.database.TB_Project;
import dk.brivelia.app.desktop.database.TB_ProjectCompany;
import dk.brivelia.app.desktop.database.TB_ProjectUser;
import dk.brivelia.app.desktop.database.TB_ScribbleData;
import dk.brivelia.app.desktop.database.TB_ScribblePicture;
import dk.brivelia.app.desktop.database.TB_ScribbleSnapshot;
import dk.brivelia.app.desktop.database.TB_ScribbleUser;
import dk.brivelia.app.desktop.database.TB_User;
import dk.brivelia.app.desktop.database.TB_VersionSet;
import dk.brivelia.app.desktop.entity.DeficiencyListStatusLogItem;

import java.io.IOException;
import java.util.HashMap;

/*
 * Processes incoming JSON records: for each record type the values are stored
 * in the local database for deficiency lists, contacts, projects, and scribble data.
 */
public class JsonStreamingProcessor {

	/**
	 * Shared map of IDs collected during parsing. It holds "<cgi>_<field>" option IDs, the last
	 * seen "Deficiency_ID", and the new scribble data "ID".
	 */
	private HashMap<String, Integer> mCgiNumberIDs = new HashMap<>();
	private HashMap<String, Integer> mFilesHash = new HashMap<>();
	private boolean mOutdated;
	private String mDefinitionsTimeStamp;
	private HashMap<String, Object> bundle;
	private Context context;
	
	/**
	 * Root carries the outdated flag and definitions timestamp. Nested records must be field
	 * lists, and anything else throws.
	 */
	private void processDeficiencyListNewFieldLists(SQLiteDatabase database, Class<?> className, ContentValues values, boolean root) throws IOException {
		if(root) {
			// getAsBoolean returns null for a missing or unconvertible value, and unboxing that
			// null throws NullPointerException.
			mOutdated = values.getAsBoolean("outdated");
			// The definitions timestamp is refreshed only for up-to-date data. When outdated, the
			// previously kept value stays.
			if(!mOutdated){
				mDefinitionsTimeStamp = values.getAsString("mdf");
			}
		} else {
			if(className == TB_DeficiencyListFieldList.class) {
				final int cgiNumber = values.getAsInteger("cgi_number");
				final int optionID = values.getAsInteger("option_id");
				final int mobileID = values.getAsInteger("mobile_id");
				final int fieldID = values.getAsInteger("field_id");
                final int orderNumber = values.getAsInteger("order_number");
				// Key is cgi number and field ID joined by an underscore, for example cgi 12 and
				// field 7 give "12_7". A repeated pair overwrites the earlier option ID. Purely
				// numeric keys like this cannot collide with the "Deficiency_ID" and "ID" keys
				// stored in the same map.
				mCgiNumberIDs.put(cgiNumber+"_"+fieldID, optionID);
				TB_DeficiencyListFieldList object = new TB_DeficiencyListFieldList();
				// The row is addressed by the mobile ID, not by the server option ID.
				object.setValue("ID", mobileID);
                object.setValue("SortNumber", orderNumber);
				object.setValue("SynchronizationStatus", 1);
				// A failed update stops processing instead of continuing with a partial field
				// list.
				if(!object.doUpdate(database)) {
					throw new IOException("TB_DeficiencyListFieldList update failed.");
				}
			} else {
				throw new IOException("Invalid class: "+className.getName());
			}
		}
	}

    /**
     * Root only refreshes the outdated flag. Nested records fill the file map, update status logs,
     * or update status files.
     */
    private void processDeficiencyListNewDeficiencies(SQLiteDatabase database, Class<?> className, ContentValues values, boolean root) throws IOException {
        if (root) {
            mOutdated = values.getAsBoolean("outdated");
        } else {
            if (className == TB_DeficiencyFile.class) {
                final int fileID = values.getAsInteger("Files_ID");
                final String name = values.getAsString("Name");
                // A repeated file name overwrites the earlier file ID.
                mFilesHash.put(name, fileID);
            } else if (className == TB_DeficiencyStatusLog.class) {
                final int deficiencyID = values.getAsInteger("Deficiency_ID");
                DeficiencyListStatusLogItem item = new DeficiencyListStatusLogItem();
                item.setStatusLogID(values.getAsInteger("ID"));
                item.setDeficiencyID(deficiencyID);
                TB_DeficiencyStatusLog.update(database, item);
                // Only the last processed deficiency ID is kept under this key.
                mCgiNumberIDs.put("Deficiency_ID", deficiencyID);
            } else if (className == TB_DeficiencyStatusFile.class) {

                final Integer serverID = values.getAsInteger("ID");
                final Integer fileServerID = values.getAsInteger("Files_ID");
                final Integer statusLogID = values.getAsInteger("DeficiencyStatusLog_ID");

                // StatusLogToUpdateID must already be stored as a decimal string. Integer.valueOf
                // throws NumberFormatException on null or non-numeric text. The log ID is passed
                // on boxed, so a missing DeficiencyStatusLog_ID arrives as null rather than
                // failing here.
                final String statusLogID_server = TB_Constants.getValue(database, "StatusLogToUpdateID");

                TB_DeficiencyStatusFile.update(database, serverID.intValue(), Integer.valueOf(statusLogID_server).intValue(), fileServerID.intValue(), statusLogID, null, null);
            } else {
                throw new IOException("Invalid class: " + className.getName());
            }
        }
    }

	/**
	 * Root handles the MD5 or last-updated date and datachanged. Every nested record type is
	 * upserted, and a failure throws.
	 */
	private void processContacts(SQLiteDatabase database, Class<?> className, ContentValues values, boolean root) throws IOException {
		if(root) {
			Boolean datachanged = values.getAsBoolean("datachanged");
			Log.i("JsonStreamingProcessor", "Contacts datachanged = "+datachanged);
			final String MD5 = values.getAsString("md5");
			
			if(MD5 != null){
				proceedMD5(database, MD5);
			} else {
				TB_Constants constants = new TB_Constants();
				storeLastUpdatedDate(database, constants);
			} 
			// bundle has no initializer here and must be assigned before a contacts root record
			// arrives. datachanged is stored as received and may be null.
			bundle.put("datachanged", datachanged);
			
		} else {
			boolean proceeded;
			if(className == TB_User.class) {
				final int serverID = values.getAsInteger("ID");
				TB_User object = new TB_User();
				object.setValue(TB_User.COL_SERVER_ID, serverID);
				object.setValue(TB_User.COL_COMPANY_ID, values.getAsInteger("Company_ID"));
				object.setValue(TB_User.COL_FIRSTNAME, values.getAsString("FirstName"));
				object.setValue(TB_User.COL_LASTNAME, values.getAsString("LastName"));
				object.setValue(TB_User.COL_COMPANYPHONE, values.getAsString("CompanyPhone"));
				object.setValue(TB_User.COL_MOBILEPHONE, values.getAsString("MobilePhone"));
				object.setValue(TB_User.COL_EMAIL, values.getAsString("Email"));
				object.setValue(TB_User.COL_TITLE, values.getAsString("Title"));
				proceeded = object.doUpdate(database);
			} else if(className == TB_Company.class) {
				final int serverID = values.getAsInteger("ID");
				TB_Company object = new TB_Company();
				object.setValue(TB_Company.COL_SERVER_ID, serverID);
				object.setValue(TB_Company.COL_COMPANY, values.getAsString("Company"));
				object.setValue(TB_Company.COL_STREET, values.getAsString("Street"));
				object.setValue(TB_Company.COL_CITY, values.getAsString("City"));
				object.setValue(TB_Company.COL_ZIP, values.getAsString("Zip"));
				object.setValue(TB_Company.COL_PHONE, values.getAsString("Phone"));
				object.setValue(TB_Company.COL_FAX, values.getAsString("Fax"));
				object.setValue(TB_Company.COL_EMAIL, values.getAsString("Email"));
				object.setValue(TB_Company.COL_CVR, values.getAsString("CVR"));
				object.setValue(TB_Company.COL_POSTBOX, values.getAsString("PostBox"));
				object.setValue(TB_Company.COL_COUNTRY, values.getAsString("Country"));
				object.setValue(TB_Company.COL_WWW, values.getAsString("WWW"));
				proceeded = object.doUpdate(database);
			} else if(className == TB_Group.class) {
				final int serverID = values.getAsInteger("ID");

				TB_Group object = new TB_Group();
				// Groups are written only when the ProjectGroup table has an ID column. Otherwise
				// the record is skipped but counted as processed, so the sync continues.
				if(SQL.columnExists(database, "ProjectGroup", "ID")) {
					object.setValue("ID", serverID);
					object.setValue("Project_ID", values.getAsInteger("Project_ID"));
					object.setValue("Groupname", values.getAsString("Groupname"));
					object.setValue("Webmaster", values.getAsBoolean("Webmaster"));
					proceeded = object.doUpdate(database);
				} else {
					proceeded = true;
				}
			} else if(className == TB_Project.class) {
				final int serverID = values.getAsInteger("ID");
				// Online is unboxed, so a record without it throws NullPointerException. Online
				// false removes the project locally instead of updating it.
				final boolean delete = !values.getAsBoolean("Online");
				@SuppressWarnings("unchecked")
				HashMap<Integer, Integer> recievedServerIDs = (HashMap<Integer, Integer>)bundle.get("recieved_ids");
				recievedServerIDs.put(serverID, 1);
				bundle.put("recieved_ids", recievedServerIDs);
				
				
				TB_Project object = new TB_Project();
				object.setValue(TB_Project.COL_SERVER_ID, serverID);
				if(!delete) {
					object.setValue(TB_Project.COL_PROJECTTITLE, values.getAsString("ProjectTitle"));
					object.setValue(TB_Project.COL_PN, values.getAsString("PN"));
					object.setValue(TB_Project.COL_ARCHIVE, values.getAsBoolean("Archive"));
					object.setValue(TB_Project.COL_TYPE, values.getAsInteger("Type"));
					// Optional columns are set only when the local schema has them, so the update
					// does not reference a column the table lacks.
					if(SQL.columnExists(database, TB_Project.TABLENAME, TB_Project.COL_MODULES)){
						object.setValue(TB_Project.COL_MODULES, values.getAsString("Modules"));
					}
					if(SQL.columnExists(database, TB_Project.TABLENAME, TB_Project.COL_ALLOW_DIST_DOWNLOAD)) {
						object.setValue(TB_Project.COL_ALLOW_DIST_DOWNLOAD, values.getAsBoolean("EnableVersionsDistirubtionDownload"));
					}
					proceeded = object.doUpdate(database);
				} else {
					// The outcome of the delete is not checked. A delete always counts as
					// processed.
					object.doDelete(database, context);
					proceeded = true;
				}
			} else if(className == TB_ProjectUser.class) {
				final int serverID = values.getAsInteger("ID");
				TB_ProjectUser object = new TB_ProjectUser();
				object.setValue(TB_ProjectUser.COL_SERVER_ID, serverID);
				object.setValue(TB_ProjectUser.COL_USER_ID, values.getAsInteger("User_ID"));
				object.setValue(TB_ProjectUser.COL_PROJECTCOMPANY_ID, values.getAsInteger("ProjectCompany_ID"));
				object.setValue(TB_ProjectUser.COL_MODUL_WORKSPACE, values.getAsBoolean("ModulWorkspace"));
				object.setValue(TB_ProjectUser.COL_MODUL_DOCREGISTER, values.getAsBoolean("ModulDocRegister"));
				object.setValue(TB_ProjectUser.COL_MODUL_DISTRIBUTION, values.getAsBoolean("ModulDistribution"));
				// All four admin and distribution flags depend on the existence of the
				// ProjectAdmin column alone.
				if(SQL.columnExists(database, TB_ProjectUser.TABLENAME, TB_ProjectUser.COL_PROJECT_ADMIN)){
					object.setValue(TB_ProjectUser.COL_PROJECT_ADMIN, values.getAsBoolean("ProjectAdmin"));
                    object.setValue(TB_ProjectUser.COL_ALLOW_DISTRIBUTION_INVITE, values.getAsBoolean("AllowDistInvite"));
                    object.setValue(TB_ProjectUser.COL_DISTRIBUTION_COORDINATOR, values.getAsBoolean("DistributionCoordinator"));
                    object.setValue(TB_ProjectUser.COL_DISTRIBUTION_ADMIN, values.getAsBoolean("DistributionAdmin"));
				}
				proceeded = object.doUpdate(database);
			} else if(className == TB_ProjectCompany.class) {
				final int serverID = values.getAsInteger("ID");
				TB_ProjectCompany object = new TB_ProjectCompany();
				object.setValue(TB_ProjectCompany.COL_SERVER_ID, serverID);
				object.setValue(TB_ProjectCompany.COL_COMPANY_ID, values.getAsInteger("Company_ID"));
				object.setValue(TB_ProjectCompany.COL_PROJECT_ID, values.getAsInteger("Project_ID"));
				proceeded = object.doUpdate(database);
			} else if(className == TB_DeficiencyList.class) {
				final int serverID = values.getAsInteger("ID");
				TB_DeficiencyList object = new TB_DeficiencyList();
				object.setValue("ID", serverID);
				object.setValue("Name", values.getAsString("Name"));
				object.setValue("Workflow", values.getAsBoolean("Workflow"));

				proceeded = object.doUpdate(database);
			} else if(className == TB_DeficiencyListUser.class) {
				final int serverID = values.getAsInteger("ID");
				TB_DeficiencyListUser object = new TB_DeficiencyListUser();
				object.setValue("ID", serverID);
				object.setValue("User_ID", values.getAsInteger("User_ID"));
				object.setValue("DeficiencyList_ID", values.getAsInteger("DeficiencyList_ID"));
				proceeded = object.doUpdate(database);
			} else if(className == TB_VersionSet.class) {
				final int serverID = values.getAsInteger("ID");
				TB_VersionSet object = new TB_VersionSet();
				object.setValue(TB_VersionSet.COL_SERVER_ID, serverID);
				object.setValue(TB_VersionSet.COL_PROJECT_ID, values.getAsInteger("Project_ID"));
				object.setValue(TB_VersionSet.COL_NAME, values.getAsString("Name"));
				object.setValue(TB_VersionSet.COL_DESCRIPTION, values.getAsString("Description"));
				proceeded = object.doUpdate(database);
			} else {
				throw new IOException("Invalid class: "+className.getName());
			}
			// Any update returning false aborts the whole stream with an IOException.
			if(!proceeded) {
				throw new IOException("Object processing failed");
			}
		}
	}

    /**
     * Root records are ignored. Deleted pictures are removed and the rest are upserted.
     */
    private void processScribblePictures(SQLiteDatabase database, Class<?> className, ContentValues values, boolean root) throws IOException {
        if(!root) {
            if(className == TB_ScribblePicture.class) {
                final int serverID = values.getAsInteger("ID");
                final boolean delete = values.getAsBoolean("Deleted");

                TB_ScribblePicture object = new TB_ScribblePicture();
                object.setValue("ID", serverID);
                boolean proceeded;
                if(!delete) {
                    object.setValue("URL", values.getAsString("URL"));
                    object.setValue("FileName", values.getAsString("FileName"));
                    object.setValue("Width", values.getAsInteger("Width"));
                    object.setValue("Height", values.getAsInteger("Height"));
                    // This branch runs only when Deleted is false, so the stored value is always
                    // false.
                    object.setValue("Deleted", values.getAsBoolean("Deleted"));
                    object.setValue("CreationDate", values.getAsString("CreationDate"));
                    object.setValue("CreatedBy", values.getAsString("CreatedBy"));
                    object.setValue("ThumbnailCounter", values.getAsInteger("ThumbnailCounter"));
                    object.setValue("ImageCounter", values.getAsInteger("ImageCounter"));
                    object.setValue("Owner", values.getAsBoolean("Owner"));
                    object.setValue("LastRequestDate", values.getAsString("LastRequestDate"));
                    object.setValue("LastMarkupDate", values.getAsString("LastMarkupDate"));
                    proceeded = object.doUpdate(database);
                } else {
                    // The delete result is ignored, and a deleted picture always counts as
                    // processed.
                    object.doDelete(database, context);
                    proceeded = true;
                }
                if(!proceeded) {
                    throw new IOException("Object processing failed");
                }
            } else {
                throw new IOException("Invalid class: "+className.getName());
            }
        }
    }

    /**
     * Root records are ignored. Deleted users are removed and the rest are upserted.
     */
    private void processScribbleUsers(SQLiteDatabase database, Class<?> className, ContentValues values, boolean root) throws IOException {
        if(!root) {
            if(className == TB_ScribbleUser.class) {
                final int serverID = values.getAsInteger("ID");
                final boolean delete = values.getAsBoolean("Deleted");
                TB_ScribbleUser object = new TB_ScribbleUser();
                object.setValue("ID", serverID);
                boolean proceeded;
                if(!delete) {
                    object.setValue("User_ID", values.getAsInteger("User_ID"));
                    object.setValue("ScribblePicture_ID", values.getAsInteger("ScribblePicture_ID"));
                    object.setValue("Language_ID", values.getAsInteger("Language_ID"));
                    object.setValue("UserKey", values.getAsString("UserKey"));
                    object.setValue("Owner", values.getAsBoolean("Owner"));
                    object.setValue("Name", values.getAsString("Name"));
                    object.setValue("Email", values.getAsString("Email"));
                    object.setValue("Color", values.getAsString("Color"));
                    object.setValue("CreationDate", values.getAsString("CreationDate"));
                    object.setValue("Deleted", values.getAsBoolean("Deleted"));
                    object.setValue("Activated", values.getAsBoolean("Activated"));
                    object.setValue("AllowMarkup", values.getAsBoolean("AllowMarkup"));
                    object.setValue("AllowInvite", values.getAsBoolean("AllowInvite"));
                    proceeded = object.doUpdate(database);
                } else {
                    // The delete result is ignored, and a deleted user always counts as processed.
                    object.doDelete(database, context);
                    proceeded = true;
                }
                if(!proceeded) {
                    throw new IOException("Object processing failed");
                }
            } else {
                throw new IOException("Invalid class: "+className.getName());
            }
        }
    }

    /**
     * Root records are ignored. A picture record also becomes the active picture that later
     * scribble data attaches to.
     */
    private void processScribbleNewScribbleData(SQLiteDatabase database, Class<?> className, ContentValues values, boolean root) throws IOException {
        if(!root) {
            if(className == TB_ScribblePicture.class) {
                // This deletion runs before the incoming picture is stored.
                TB_ScribblePicture.deleteItem(database, -1);
                processScribblePictures(database, className, values, root);
                // This is set only after the picture row has been stored, so a failed store leaves
                // the previous active picture in place. processScribbleData later parses this
                // string back into an integer.
                TB_Constants.setValue(database, "ScribbleActivePictureID", String.valueOf(values.getAsInteger("ID")));
            } else if(className == TB_ScribbleUser.class) {
                processScribbleUsers(database, className, values, root);
            } else {
                throw new IOException("Invalid class: "+className.getName());
            }
        }
    }

    private void processNewScribbleDataID(SQLiteDatabase database, Class<?> className, ContentValues values, boolean root) throws IOException {
        if(root){
            final int id = values.getAsInteger("id");
            // The root id is stored under "ID" in the shared map. Any nested record is rejected.
            mCgiNumberIDs.put("ID", id);
        } else {
            throw new IOException("Invalid token: "+className.getName());
        }
    }

	/**
	 * Root stores scribble timestamp, users MD5, user key and lock state. Nested data and users
	 * attach to the active picture.
	 */
	private void processScribbleData(SQLiteDatabase database, Class<?> className, ContentValues values, boolean root) throws IOException {
        if(root) {
            TB_Constants.setValue(database, "ScribbleTimestamp", values.getAsString("timestamp"));
            TB_Constants.setValue(database, "ScribbleUsersMD5", values.getAsString("usersMD5"));
            TB_ScribbleUser.setUserKey(database, values.getAsString("UserKey"));
            // String.valueOf takes the Object overload for a Boolean, so true and false are stored
            // as "true" and "false". A missing Locked value is stored as the text "null".
            TB_Constants.setValue(database, "ScribbleActivePictureLocked", String.valueOf(values.getAsBoolean("Locked")));
        } else {
            // The active picture ID is read once per record and parsed below. It is written only
            // by processScribbleNewScribbleData, so a picture record must be handled before any
            // data or user record. Otherwise Integer.valueOf gets null or text and throws
            // NumberFormatException.
            final String activePictureID = TB_Constants.getValue(database, "ScribbleActivePictureID");

            boolean exported;
            if(className == TB_ScribbleData.class) {
                TB_ScribbleData object = new TB_ScribbleData();
                object.setValue("ID", values.getAsInteger("ID"));
                object.setValue("CreatedBy_ScribbleUser_ID", values.getAsInteger("CreatedBy_ScribbleUser_ID"));
                object.setValue("ScribblePicture_ID", Integer.valueOf(activePictureID));
                object.setValue("ClientElementIdentity", values.getAsString("ClientElementIdentity"));
                object.setValue("Command", values.getAsString("Command"));
                object.setValue("Value", values.getAsString("Value"));
                object.setValue("Color", values.getAsString("Color"));
                object.setValue("Weight", values.getAsInteger("Weight"));
                object.setValue("Text", values.getAsString("Text"));
                // The local TimeStamp column takes the incoming ModifiedAt value.
                object.setValue("TimeStamp", values.getAsString("ModifiedAt"));
                object.setValue("CreationDate", values.getAsString("CreationDate"));
                exported = object.doUpdate(database);
            }
            else if(className == TB_ScribbleUser.class) {
                TB_ScribbleUser object = new TB_ScribbleUser();
                object.setValue("ID", values.getAsInteger("ID"));
                object.setValue("User_ID", values.getAsInteger("User_ID"));
                // The user is bound to the current active picture, not to any picture ID in the
                // record.
                object.setValue("ScribblePicture_ID", Integer.valueOf(activePictureID));
                object.setValue("Name", values.getAsString("Name"));
                object.setValue("Email", values.getAsString("Email"));
                object.setValue("Color", values.getAsString("Color"));
                object.setValue("Owner", values.getAsBoolean("Owner"));
                object.setValue("Deleted", values.getAsBoolean("Deleted"));
                object.setValue("Activated", values.getAsBoolean("Activated"));
                object.setValue("AllowMarkup", values.getAsBoolean("AllowMarkup"));
                object.setValue("AllowInvite", values.getAsBoolean("AllowInvite"));
                exported = object.doUpdate(database);
            } else {
                throw new IOException("Invalid class: "+className.getName());
            }
			if(!exported){
				throw new IOException("Object processing failed");
			}
        }
    }

    /**
     * Root is only logged. Nested records must be snapshots.
     */
    private void processScribbleSnapshots(SQLiteDatabase database, Class<?> className, ContentValues values, boolean root) throws IOException {
        boolean exported;
        if(root){
            Log.i("JsonStreamingProcessor", "Root element parsed");
        }
        else if(className == TB_ScribbleSnapshot.class) {
            TB_ScribbleSnapshot object = new TB_ScribbleSnapshot();
            object.setValue("ID", values.getAsInteger("ID"));
            // Snapshots are inserted, not updated, and only their ID is stored.
            exported = object.doInsert(database);
            if(!exported) {
                throw new IOException("Object processing failed");
            }
        }
        else {
            throw new IOException("Invalid class: "+className.getName());
        }
    }

}
