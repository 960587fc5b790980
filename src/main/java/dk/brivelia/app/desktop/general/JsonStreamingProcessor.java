package dk.brivelia.app.desktop.general;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_PhotoList;
import dk.brivelia.app.desktop.database.TB_PhotoListMetaField;
import dk.brivelia.app.desktop.database.TB_PhotoListMetaOption;
import dk.brivelia.app.desktop.database.TB_PhotoListMetaValue;
import dk.brivelia.app.desktop.database.TB_PhotoListRegistration;
import dk.brivelia.app.desktop.database.TB_PhotoListRegistrationPicture;
import dk.brivelia.app.desktop.database.TB_UUIDStorage;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.general.async.ProgressTracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.HashMap;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Streams a JSON response with Jackson and hands each object to a handler chosen by the
 * hierarchy's process type. Child arrays are read inside their parent object, so child objects are
 * always dispatched before their parent's own handler runs. The once-per-root cleanup and the
 * boost check rely on that order.
 */
public class JsonStreamingProcessor {
    //region variables
    private int objectsProcessed;
    private int objectsCount;
    private HashMap<String, Object> bundle;
    private String extraData;
    private Bundle progressBundle;
    private Context context;
    private static final String TAG = "JsonStreamingProcessor";
    private boolean mOldRootObjectHandled = false;
    private String mDefinitionsTimeStamp;
    private String mValuesTimeStamp;
    private boolean mOutdated;
    private HashMap<String, Integer> mCgiNumberIDs = new HashMap<>();
    private HashMap<String, Integer> mFilesHash = new HashMap<>();
    private ProgressTracker onProgressListener;
    private boolean performBoost = false;
    private boolean examineBoost = true;

    //endregion
    public synchronized void setOnProgressListener(ProgressTracker pl) {
        onProgressListener = pl;
    }

    //region Constructor, getters and setters
    public boolean receivedChanges() {
        // True only when more than one object was counted and, if a listener is set, more than one
        // was processed. Without a listener the count alone decides.
        return objectsCount > 1 && (objectsProcessed > 1 || onProgressListener == null);
    }

    public String getExtaData() {
        return extraData;
    }

    /**
     * Constructor.
     *
     * @param context Context
     */
    public JsonStreamingProcessor(Context context) {
        this.context = context;
    }

    /**
     * Constructor.
     *
     * @param context Context
     * @param bundle  Bundle
     */
    public JsonStreamingProcessor(Context context, HashMap<String, Object> bundle) {
        this.context = context;
        this.bundle = bundle;
    }

    /**
     * Constructor.
     *
     * @param context            Context
     * @param bundle             Bundle
     * @param onProgressListener On load completed listener
     */
    public JsonStreamingProcessor(Context context, HashMap<String, Object> bundle, ProgressTracker onProgressListener) {
        this(context, bundle);
        this.onProgressListener = onProgressListener;
        progressBundle = new Bundle();
    }


    /**
     * Constructor.
     *
     * @param context            Context
     * @param bundle             Bundle
     * @param db                 The Database
     * @param onProgressListener On load completed listener
     */
    public JsonStreamingProcessor(Context context, HashMap<String, Object> bundle, SQLiteDatabase db, ProgressTracker onProgressListener) {
        this(context, bundle, onProgressListener);
    }

    /**
     * Getter
     *
     * @return Bundle
     */
    public HashMap<String, Object> getBundle() {
        return bundle;
    }
    //endregion

    /**
     * Process JSON response
     *
     * @param inputStream Input stream to be parsed
     * @param hierarchy   Hierarchy used to process the Json
     * @param db          The database
     * @return The new status.
     */
    public int processJSON(InputStream inputStream, JsonHierarchy hierarchy, SQLiteDatabase db) {

        Log.i(TAG, "process JSON");
        JsonFactory jsonFactory = new JsonFactory();
        JsonParser jp;
        boolean success = true;
        // The boost decision is made again for each response, at its first child object.
        this.performBoost = false;
        this.examineBoost = true;


        try {
            jp = jsonFactory.createJsonParser(new InputStreamReader(inputStream, "UTF-8"));
            // These lenient features accept single quotes, bare field names, raw control
            // characters in strings and numbers with leading zeros. Without them Jackson rejects
            // such input.
            jp.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
            jp.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
            jp.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
            jp.configure(JsonParser.Feature.ALLOW_NUMERIC_LEADING_ZEROS, true);
            // An empty stream leaves the current token null, which reaches the "Wrong start
            // symbol" throw and gives status 3.
            jp.nextToken();

            if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                processArrayOfObjects(jp, hierarchy, db, true);
            } else {
                if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                    processObject(jp, hierarchy, db, true);
                } else {
                    throw new JsonParseException("Wrong start symbol", jp.getCurrentLocation());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Status 2 means the whole response was parsed and stored. Status 3 means any failure.
        if (success) {
            return 2;
        }
        return 3;

    }


    /**
     * Process subtree that begins with array [
     *
     * @param jp        JSon parser
     * @param hierarchy The hierarchy/branch
     * @param db        The database
     * @param root      boolean
     * @throws JsonParseException
     * @throws IOException
     */
    private void processArrayOfObjects(JsonParser jp, JsonHierarchy hierarchy, SQLiteDatabase db ,boolean root) throws JsonParseException, IOException {
        if (jp.getCurrentToken() != JsonToken.START_ARRAY)
            throw new JsonParseException("Array start tag is missing", jp.getCurrentLocation());
        // Moves onto the first element, or straight onto END_ARRAY for an empty array.
        jp.nextValue();
        // Only processObject advances the parser in this loop. It leaves the parser on the token
        // after the object, so every element is expected to be an object.
        while (jp.getCurrentToken() != JsonToken.END_ARRAY) {
            if (jp.getCurrentToken() == null) {
                throw new JsonParseException("Array close tag is missing", jp.getCurrentLocation());
            }
            if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                processObject(jp, hierarchy, db ,root);
            }
        }
    }

    /**
     * Process object that is enclosed by { }
     *
     * @param jp        JSon parser
     * @param hierarchy The hierarchy/branch
     * @param db        The database
     * @param root      boolean
     * @throws JsonParseException
     * @throws IOException
     */
    private void processObject(JsonParser jp, JsonHierarchy hierarchy, SQLiteDatabase db ,boolean root) throws JsonParseException, IOException {

        HashMap<String, JsonHierarchy> fields = hierarchy.getFields();
        ContentValues values = new ContentValues(fields.size());
        boolean hasChild = false;


        // nextValue steps over FIELD_NAME tokens, so jt is the value itself and getCurrentName
        // gives its field.
        while (jp.nextValue() != JsonToken.END_OBJECT) {
            JsonToken jt = jp.getCurrentToken();
            if (jt == null)
                throw new JsonParseException("Object close tag is missing", jp.getCurrentLocation());
            String currentField = jp.getCurrentName();

            // Fields the hierarchy does not list are dropped.
            if (!hierarchy.exists(currentField)) {
                continue;
            }

            // The child value must be an array, or processArrayOfObjects throws. Its objects are
            // dispatched now, before this object. The parser is left on END_ARRAY, which the next
            // nextValue steps over.
            if (hierarchy.hasChild(currentField)) {
                JsonHierarchy childField = hierarchy.getChildFields(currentField);
                this.processArrayOfObjects(jp, childField, db, false);
                hasChild = true;
                continue;
            }

            // Scalars are kept as text and converted by getAsInteger or getAsBoolean on read. A
            // JSON null leaves the key out, so a handler that reads it into an int or boolean
            // throws NullPointerException and fails the whole run.
            switch (jt) {
                case VALUE_NULL:
                    break;
                default:
                    values.put(currentField, jp.getText());
                    break;
            }
        }
        // Steps past END_OBJECT so the caller's loop sees the next element or END_ARRAY.
        jp.nextValue();

        // Dispatch happens only after every field is read. The handler therefore sees the full
        // values, and any child rows are already written.
        switch (hierarchy.getProcessType()) {

            case 1:
                processPhotoListDefinitions(db, hierarchy.getTBClass(), values, root, hasChild);
                break;
            case 2:
                processPhotoListValues(db, hierarchy.getTBClass(), values, root, hasChild);
                break;
            case 3:
                processPhotoListNewMetaOptions(db, hierarchy.getTBClass(), values, root);
                break;
            case 4:
                processPhotoListNewRegistrations(db, hierarchy.getTBClass(), values, root);
                break;
            case 5:
                processDeficiencyListDefinitions(db, hierarchy.getTBClass(), values, root);
                break;
            case 6:
                processDeficiencyListValues(db, hierarchy.getTBClass(), values, root);
                break;
            case 7:
                processDeficiencyListNewFieldLists(db, hierarchy.getTBClass(), values, root);
                break;
            case 8:
                processDeficiencyListNewDeficiencies(db, hierarchy.getTBClass(), values, root);
                break;
            case 9:
                processContacts(db, hierarchy.getTBClass(), values, root);
                break;
            case 10:
                processScribblePictures(db, hierarchy.getTBClass(), values, root);
                break;
            case 11:
                processScribbleNewScribbleData(db, hierarchy.getTBClass(), values, root);
                break;
            case 12:
                processScribbleData(db, hierarchy.getTBClass(), values, root);
                break;
            case 13:
                processNewScribbleDataID(db, hierarchy.getTBClass(), values, root);
                break;
            case 14:
                processScribbleSnapshots(db, hierarchy.getTBClass(), values, root);
                break;
            case 15:
                processNewSnapshotData(db, hierarchy.getTBClass(), values, root);
                break;
            case 16:
                processParticipationList(db, hierarchy.getTBClass(), values, root);
                break;
            case 17:
                processPhotoListImageUpdate(db, hierarchy.getTBClass(), values, root);
                break;
            case 18:
                processDeficiencyListImageUpdate(db, hierarchy.getTBClass(), values, root);
                break;
            case 19:
                processDeficiencyPosts(db, hierarchy.getTBClass(), values, root);
                break;
            case 20:
                processVersionSetContent(db, hierarchy.getTBClass(), values, root);
                break;
            case 21:
                processTendersData(db, hierarchy.getTBClass(), values, root);
                break;
            case 22:
                processTenderDocumentsData(db, hierarchy.getTBClass(), values, root);
                break;
            case 23:
                processDeficiencyListFilesPreloadData(db, hierarchy.getTBClass(), values, root);
                break;
            case 24:
                processDeficiencyListFiltersData(db, hierarchy.getTBClass(), values, root);
                break;
            case 25:
                processSafetyRoundProjects(db, hierarchy.getTBClass(), values, root);
                break;
            case 26:
                processSafetyRoundData(db, hierarchy.getTBClass(), values, root);
                break;
            case 27:
                processSafetyRoundCreate(db, hierarchy.getTBClass(), values, root);
                break;

            case 28:
                processMasterProjectProjects(db, hierarchy.getTBClass(), values, root);
                break;

            case 29:
                processMasterProjectApplications(db, hierarchy.getTBClass(), values, root);
                break;
                
            case 30:
                processVersions(db, hierarchy.getTBClass(), values, root);
                break;
            case 31:
                processProjectGetData(db, hierarchy.getTBClass(), values, root);
                break;

            case 32:
                processProjectSearch(db, hierarchy.getTBClass(), values, root);
                break;
            default:
                throw new IOException("Unknown process type: " + hierarchy.getProcessType());

        }

        // Resetting after each root object makes the first child of the next root object repeat
        // its one-time cleanup.
        if (root) {
            mOldRootObjectHandled = false;
        }
    }

    /**
     * A root object with children is a full definition and is inserted fresh; its old rows were
     * removed when its first child was dispatched. A root object without children only updates the
     * count, access type and image of an existing list.
     */
    private void processPhotoListDefinitions(SQLiteDatabase db, Class<?> classRef, ContentValues values, boolean root, boolean hasChild) throws IOException {
        if (root) {
            if (classRef == TB_PhotoList.class) {
                // Both id and image_id must be present, or unboxing throws.
                int imageId = values.getAsInteger("image_id");
                int photoListId = values.getAsInteger("id");

                if (!hasChild) {
                    TB_PhotoList photoList = new TB_PhotoList();
                    photoList.setValue("ID", photoListId);
                    photoList.setValue("NumberOfRegistrations", values.getAsInteger("rc"));
                    photoList.setValue("AccessType", values.getAsInteger("ut"));
                    photoList.setValue("Image_ID", imageId);
                    photoList.setValue("ToBeDeleted", false);
                    if (!photoList.doUpdate(db)) {
                        throw new IOException("Can't update photo list with id: " + photoListId);
                    }

                } else {
                    // The definitions time stamp is taken only from root objects that carry
                    // children.
                    mDefinitionsTimeStamp = values.getAsString("TimeStamp");
                    long result = TB_PhotoList.insert(
                            db, context,
                            values.getAsInteger("id"),
                            values.getAsString("name"),
                            values.getAsInteger("rc"),
                            values.getAsInteger("ut"),
                            mDefinitionsTimeStamp, null,
                            values.getAsBoolean("demo"),
                            imageId);
                    if (result == -1) {
                        throw new IOException("PhotoList insert failed.");
                    }
                }
            } else {
                throw new IOException("Invalid class: " + classRef.getName());
            }
        } else {
            // Runs once per root object, on the first child dispatched under it, and that object
            // must carry PhotoList_ID. The stored list and its dependents are cleared before the
            // new fields are inserted. The list row itself is inserted afterwards, when the root
            // is dispatched.
            if (!mOldRootObjectHandled) {
                int photoListId = values.getAsInteger("PhotoList_ID");
                // true when the photo list is not stored locally yet
                boolean delete = false;
                Cursor c = TB_PhotoList.getPhotoList(db, photoListId);
                c.moveToFirst();
                if (c.getCount() == 0) {
                    delete = true;
                }
                c.close();
                // A list that is not stored locally has nothing to delete.
                if (!delete && (!TB_PhotoList.deleteCascade(db, context, photoListId, false, false, false))) {
                    throw new IOException("PhotoList cascade delete failed.");
                }
                mOldRootObjectHandled = true;
            }
            if (classRef == TB_PhotoListMetaField.class) {
                long result = TB_PhotoListMetaField.insert(
                        db,
                        values.getAsInteger("ID"),
                        values.getAsInteger("PhotoList_ID"),
                        values.getAsString("Name"),
                        values.getAsInteger("DataType"),
                        values.getAsBoolean("Active"),
                        values.getAsInteger("OrderNumber"),
                        values.getAsInteger("SystemType"),
                        values.getAsBoolean("IsLocation"),
                        values.getAsBoolean("IncludedInMobile"),
                        values.getAsBoolean("IncludedInMobileDetail")
                );
                if (result == -1) {
                    throw new IOException("PhotoListMetaField insert failed.");
                }
            } else if (classRef == TB_PhotoListMetaOption.class) {
                boolean success;
                TB_PhotoListMetaOption photoListMetaOption = new TB_PhotoListMetaOption();
                photoListMetaOption.setValue("ID", values.getAsInteger("ID"));
                photoListMetaOption.setValue("PhotoListMetaField_ID", values.getAsInteger("PhotoListMetaField_ID"));
                photoListMetaOption.setValue("Value", values.getAsString("Value"));
                photoListMetaOption.setValue("OrderNumber", values.getAsInteger("OrderNumber"));
                photoListMetaOption.setValue("Synchronized", 1);
                //skip options whose UUID is stored locally
                if (TB_UUIDStorage.exists(db, values.getAsString("UUID"))) {
                    return; //and dont update it
                }
                success = photoListMetaOption.doUpdate(db);
                if (!success) {
                    throw new IOException("PhotoListMetaOption insert failed.");
                }
            } else {
                throw new IOException("Invalid class: " + classRef.getName());
            }
        }
    }

    /**
     * Root objects are registrations: deleted ones are removed with their dependents, and others
     * are written as synchronized. Child objects are meta values and pictures of a registration.
     * Locally unsynchronized rows are never overwritten.
     */
    private void processPhotoListValues(SQLiteDatabase db, Class<?> classRef, ContentValues values, boolean root, boolean hasChild) throws IOException {
        if (root) {
            if (classRef == TB_PhotoListRegistration.class) {
                boolean deleted = values.getAsBoolean("deleted");
                int reg_id = values.getAsInteger("id");
                if (deleted) {
                    if (!TB_PhotoListRegistration.deleteCascade(db, context, String.valueOf(reg_id), true, true, true)) {
                        throw new IOException("Registration cascade deletion failed");
                    }
                } else {
                    Integer reg_pl_id = values.getAsInteger("pl_id");

                    String uuid = values.getAsString("uuid");
                    boolean success = true;

                    TB_PhotoListRegistration photoListRegistration = new TB_PhotoListRegistration();
                    photoListRegistration.setValue("ID", reg_id);
                    photoListRegistration.setValue("PhotoList_ID", reg_pl_id);
                    photoListRegistration.setValue("Synchronized", 1);

                    // With boost on, rows are inserted without the unsynced and UUID checks.
                    // Otherwise the update is skipped when the local registration has unsynced
                    // changes or its uuid is in TB_UUIDStorage, so the local copy is kept.
                    if (performBoost) {
                        success = photoListRegistration.doInsert(db);
                    } else if (!TB_PhotoListRegistration.isUnsynced(db, reg_id)
                            && !TB_UUIDStorage.exists(db, uuid)) {
                        success = photoListRegistration.doUpdate(db);
                    }

                    if (!success) {
                        throw new IOException("PhotoListRegistration insert failed.");
                    }

                    String tmp_stamp = values.getAsString("TimeStamp");
                    //keep the latest time stamp
                    Comparator<String> c = String.CASE_INSENSITIVE_ORDER;
                    // This value is kept across processJSON calls on the same instance. String
                    // order matches time order only when all stamps share one fixed-width format.
                    // A missing TimeStamp after the first one makes compare throw.
                    if (this.mValuesTimeStamp == null) {
                        this.mValuesTimeStamp = tmp_stamp;
                    } else {
                        this.mValuesTimeStamp = c.compare(this.mValuesTimeStamp, tmp_stamp) >= 0 ? this.mValuesTimeStamp : tmp_stamp;
                    }
                }
            } else {
                throw new IOException("Invalid class: " + classRef.getName());
            }
        } else {
            // Checked once per processJSON call, at its first child object. Boost is on when the
            // PhotoListRegistration table has no rows at that point.
            if (examineBoost) {
                performBoost = SQL.isEmpty(db, "PhotoListRegistration");
                examineBoost = false;
            }

            // Once per root object: if its registration is synchronized locally, its dependents
            // are cascade-deleted so the server's values and pictures replace them. The flag is
            // set even when the first child is of another class, and then that root gets no
            // cleanup.
            if (!mOldRootObjectHandled) {


                if (classRef == TB_PhotoListMetaValue.class || classRef == TB_PhotoListRegistrationPicture.class) {

                    int reg_id = 0;

                    if (classRef == TB_PhotoListMetaValue.class) {
                        reg_id = values.getAsInteger("reg_id");
                    } else if (classRef == TB_PhotoListRegistrationPicture.class) {
                        reg_id = values.getAsInteger("PhotoListRegistration_ID");
                    }
                    if (TB_PhotoListRegistration.isSynchronized(db, reg_id)) {
                        if (!TB_PhotoListRegistration.deleteCascade(db, context, String.valueOf(reg_id), false, false, false))
                            throw new IOException("PhotoListRegistration cascade delete failed.");
                    }
                }
                mOldRootObjectHandled = true;
            }
            if (classRef == TB_PhotoListRegistrationPicture.class) {
                boolean success = true;
                boolean deleted = values.getAsBoolean("Deleted");
                int files_id = values.getAsInteger("Files_ID");
                int picture_id = values.getAsInteger("ID");
                // For a deleted picture only its files and thumbnails for Files_ID are removed
                // here; no row is written.
                if (deleted) {
                    PictureStorageManager.getInstance(context).deletePhotoListPictureAndThumbnails(files_id);
                } else {
                    TB_PhotoListRegistrationPicture tb = new TB_PhotoListRegistrationPicture();
                    tb.setValue("Deleted", 0);
                    tb.setValue("Files_ID", files_id);
                    tb.setValue("ID", picture_id);
                    tb.setValue("Orientation", values.getAsInteger("Orientation"));
                    tb.setValue("PhotoListRegistration_ID", values.getAsInteger("PhotoListRegistration_ID"));
                    tb.setValue("SynchronizationStatus", 1);
                    String uuid = values.getAsString("uuid");

                    // A locally unsynchronized picture is left untouched, and success stays true.
                    if (!TB_PhotoListRegistrationPicture.isUnsynchronized(db, picture_id)) {
                        if (performBoost) {
                            success = tb.doInsert(db);
                        } else {
                            if (TB_UUIDStorage.exists(db, uuid)) {
                                return;
                            }
                            success = tb.doUpdate(db);
                        }

                    }
                    if (!success)
                        throw new IOException("PhotoListRegistrationPicture insert failed.");
                }
            } else if (classRef == TB_PhotoListMetaValue.class) {
                int value_id = values.getAsInteger("id");
                TB_PhotoListMetaValue tb = new TB_PhotoListMetaValue();
                tb.setValue("ID", value_id);
                tb.setValue("PhotoListRegistration_ID", values.getAsInteger("reg_id"));
                tb.setValue("PhotoListMetaField_ID", values.getAsInteger("field_id"));
                tb.setValue("SynchronizationStatus", 1);

                boolean success = true;

                // A meta value is stored either as an option reference or as free text, never
                // both.
                if (values.containsKey("option_id")) {
                    tb.setValue("PhotoListMetaOption_ID", values.getAsInteger("option_id"));
                } else {
                    tb.setValue("Value", values.getAsString("value"));
                }

                // Same rule as for pictures, but without the UUID check.
                if (!TB_PhotoListMetaValue.isUnsynchronized(db, value_id)) {
                    if (performBoost) {
                        success = tb.doInsert(db);
                    } else {
                        success = tb.doUpdate(db);
                    }

                }
                if (!success) {
                    throw new IOException("PhotoListMetaValue insert failed.");
                }
            } else {
                throw new IOException("Invalid class: " + classRef.getName());
            }
        }
    }

    /**
     * The root carries the outdated flag, and the definitions time stamp advances only when not
     * outdated. Children are dispatched first, so option rows are already written, regardless of
     * the flag, when mOutdated is set.
     */
    private void processPhotoListNewMetaOptions(SQLiteDatabase db, Class<?> classRef, ContentValues values, boolean root) throws IOException {
        if (root) {
            if (classRef == TB_PhotoList.class) {
                mOutdated = values.getAsBoolean("outdated");
                if (!mOutdated) {
                    mDefinitionsTimeStamp = values.getAsString("mdf");
                }
            } else {
                throw new IOException("Invalid class: " + classRef.getName());
            }
        } else {
            if (classRef == TB_PhotoListMetaOption.class) {
                boolean success;
                int cgi_number = values.getAsInteger("cgi_number");
                int id = values.getAsInteger("option_id");
                int field_id = values.getAsInteger("field_id");
                int orderNumber = values.getAsInteger("order_number");
                String value = values.getAsString("value");

                // The key joins cgi_number and field_id with an underscore. For example,
                // cgi_number 3 and field_id 17 give "3_17", which maps to option_id. The map is
                // never cleared here, and a repeated key keeps the latest id.
                mCgiNumberIDs.put(String.valueOf(cgi_number) + "_" + field_id, id);

                TB_PhotoListMetaOption photoListMetaOption = new TB_PhotoListMetaOption();
                photoListMetaOption.setValue("ID", id);
                photoListMetaOption.setValue("PhotoListMetaField_ID", field_id);
                photoListMetaOption.setValue("OrderNumber", orderNumber);
                photoListMetaOption.setValue("Synchronized", 1);
                photoListMetaOption.setValue("Value", value);
                success = photoListMetaOption.doUpdate(db);

                if (!success) {
                    throw new IOException("TB_PhotoListMetaOption update failed.");
                }
            } else {
                throw new IOException("Invalid class: " + classRef.getName());
            }
        }
    }

    /**
     * The root only sets mOutdated, and that happens after its children are recorded. Each child
     * maps a file name to its id, and a repeated name keeps the last id.
     */
    private void processPhotoListNewRegistrations(SQLiteDatabase db, Class<?> classRef, ContentValues values, boolean root) throws IOException {
        if (root) {
            if (classRef == TB_PhotoList.class) {
                mOutdated = values.getAsBoolean("outdated");
            } else {
                throw new IOException("Invalid class: " + classRef.getName());
            }
        } else {
            if (classRef == TB_PhotoListRegistrationPicture.class) {
                int id = values.getAsInteger("id");
                String name = values.getAsString("name");
                mFilesHash.put(name, id);
            } else {
                throw new IOException("Invalid class: " + classRef.getName());
            }
        }
    }
}
