/*
 * Streams a JSON response with Jackson and writes the records it describes into the local SQLite
 * database, with one handler for each kind of response. processJSON opens a lenient parser and
 * hands the top-level object, or each object of a top-level array, to processObject. processObject
 * collects the scalar fields that a JsonHierarchy names into ContentValues, walks nested arrays of
 * child objects first, and only then passes the collected values to the handler chosen by the
 * hierarchy's process type. Each handler gets a root flag that separates the top-level object,
 * which usually carries timestamps, hashes, counts or an outdated flag, from the nested records it
 * inserts, updates or deletes through the table classes. Results return to the caller through the
 * shared bundle map and through fields read by the getters, while per-run flags tie the order of
 * calls together and any exception becomes a failure status.
 */
package dk.brivelia.app.desktop.general;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_Company;
import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.TB_DeficiencyEnterprise;
import dk.brivelia.app.desktop.database.TB_DeficiencyFile;
import dk.brivelia.app.desktop.database.TB_DeficiencyGroup;
import dk.brivelia.app.desktop.database.TB_DeficiencyList;
import dk.brivelia.app.desktop.database.TB_DeficiencyListField;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFieldList;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFilter;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFilterItem;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFolder;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationContainer;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationContainerField;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationField;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationPicture;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationSection;
import dk.brivelia.app.desktop.database.TB_DeficiencyListUser;
import dk.brivelia.app.desktop.database.TB_DeficiencyMarker;
import dk.brivelia.app.desktop.database.TB_DeficiencyPost;
import dk.brivelia.app.desktop.database.TB_DeficiencyStatusFile;
import dk.brivelia.app.desktop.database.TB_DeficiencyStatusLog;
import dk.brivelia.app.desktop.database.TB_Directory;
import dk.brivelia.app.desktop.database.TB_DistributionFile;
import dk.brivelia.app.desktop.database.TB_DistributionList;
import dk.brivelia.app.desktop.database.TB_DistributionListDocListingFolder;
import dk.brivelia.app.desktop.database.TB_DistributionListLink;
import dk.brivelia.app.desktop.database.TB_DocListing;
import dk.brivelia.app.desktop.database.TB_DocListingAccess;
import dk.brivelia.app.desktop.database.TB_DocListingFile;
import dk.brivelia.app.desktop.database.TB_DocListingFolder;
import dk.brivelia.app.desktop.database.TB_File;
import dk.brivelia.app.desktop.database.TB_Group;
import dk.brivelia.app.desktop.database.TB_MasterProject;
import dk.brivelia.app.desktop.database.TB_MasterProjectApplication;
import dk.brivelia.app.desktop.database.TB_PhotoList;
import dk.brivelia.app.desktop.database.TB_PhotoListMetaField;
import dk.brivelia.app.desktop.database.TB_PhotoListMetaOption;
import dk.brivelia.app.desktop.database.TB_PhotoListMetaValue;
import dk.brivelia.app.desktop.database.TB_PhotoListRegistration;
import dk.brivelia.app.desktop.database.TB_PhotoListRegistrationPicture;
import dk.brivelia.app.desktop.database.TB_Project;
import dk.brivelia.app.desktop.database.TB_ProjectCompany;
import dk.brivelia.app.desktop.database.TB_ProjectUser;
import dk.brivelia.app.desktop.database.TB_SafetyRound;
import dk.brivelia.app.desktop.database.TB_SafetyRoundDrawing;
import dk.brivelia.app.desktop.database.TB_SafetyRoundDrawingArea;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMarker;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureAttachment;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasurePoint;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureStatusLog;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureStatusLogAttachment;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureTrade;
import dk.brivelia.app.desktop.database.TB_SafetyRoundProject;
import dk.brivelia.app.desktop.database.TB_SafetyRoundTrade;
import dk.brivelia.app.desktop.database.TB_ScribbleData;
import dk.brivelia.app.desktop.database.TB_ScribblePicture;
import dk.brivelia.app.desktop.database.TB_ScribbleSnapshot;
import dk.brivelia.app.desktop.database.TB_ScribbleUser;
import dk.brivelia.app.desktop.database.TB_Tender;
import dk.brivelia.app.desktop.database.TB_TenderContract;
import dk.brivelia.app.desktop.database.TB_UUIDStorage;
import dk.brivelia.app.desktop.database.TB_User;
import dk.brivelia.app.desktop.database.TB_VersionSet;
import dk.brivelia.app.desktop.database.TB_VersionSetFile;
import dk.brivelia.app.desktop.database.entity.DeficiencyFile;
import dk.brivelia.app.desktop.database.entity.DeficiencyStatusFile;
import dk.brivelia.app.desktop.entity.DeficiencyListStatusLogItem;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.async.ProgressTracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * An instance keeps results between calls. The ID map, the file map, the timestamps, the outdated
 * flag and the processed counter are never cleared by this class, so an instance reused for a
 * second processJSON call still holds the first call's entries. Only the two boost flags are reset
 * at the start of each call. Handlers are private and run only from processObject, so a handler
 * always sees values that were already gathered for exactly one JSON object.
 */
public class JsonStreamingProcessor {
    //region variables
    private int objectsProcessed;
    /**
     * Total element count announced by the server through a TB_Constants child record, read from
     * ElementsCount in deficiency list values and from elements_count in safety round data. It is
     * the denominator sent with progress reports, and receivedChanges compares it with
     * objectsProcessed, the counter declared just above. That counter only grows, by one per
     * counted object and only while a progress listener is set.
     */
    private int objectsCount;
    /**
     * Caller-owned map that works as both input and output. Some handlers need entries the caller
     * put in beforehand: an Integer under DeficiencyList_ID, a HashMap<Integer, Integer> under
     * recieved_ids, and LinkedLists under DeficiencyFiles and DeficiencyStatusFiles. A missing or
     * wrongly typed entry throws and the run ends with the failure status. Other handlers write
     * results into it, such as md5 hashes, datachanged flags, post counters, file IDs and file
     * names mapped to server IDs.
     */
    private HashMap<String, Object> bundle;
    private String extraData;
    /**
     * Reused for every progress callback. The keys object_count and processed_count are
     * overwritten before each report, so a listener that keeps the bundle sees later values
     * change. Only the constructors that take a listener create it.
     */
    private Bundle progressBundle;
    /**
     * Passed to the cascade deletes, to the doDelete calls of the table classes and to
     * PictureStorageManager. No handler uses it for anything else.
     */
    private Context context;
    private static final String TAG = "JsonStreamingProcessor";
    /**
     * Makes the first-child cleanup in the two photo list handlers run only once per root object.
     * The first child record of a root sets it. processObject clears it after each root object's
     * handler has run, so the first child of the next root object cleans up again. Child objects
     * never clear it.
     */
    private boolean mOldRootObjectHandled = false;
    /**
     * Definitions timestamp returned by getDefinitionsTimeStamp. Depending on the handler it comes
     * from TimeStamp, mdf or DefinitionsTS. A handler that gets no new value leaves the previous
     * one in place, including one left over from an earlier call on the same instance.
     */
    private String mDefinitionsTimeStamp;
    /**
     * Values timestamp returned by getValuesTimeStamp. The photo list values handler keeps the
     * greatest TimeStamp it has seen. Other handlers simply overwrite it, with MaxTS, ts or mdf,
     * and the project data handler stores its md5 string here.
     */
    private String mValuesTimeStamp;
    /**
     * Set from the outdated key by the handlers that process upload replies and incremental
     * downloads, and returned by isOutdated. When a response omits the key, the last value set
     * stays.
     */
    private boolean mOutdated;
    /**
     * Keyed results collected during a run and returned by getCgiNumberIdsHash. Keys take one of
     * three forms: cgi_number and field_id joined by an underscore and mapped to a server option
     * ID; fixed names such as ID, list_id, image_id and Deficiency_ID; or a scribble user ID
     * written as text. A later put with the same key replaces the earlier value.
     */
    private HashMap<String, Integer> mCgiNumberIDs = new HashMap<>();
    /**
     * Maps a file name from an upload reply to the server file ID and is returned by getFilesHash.
     * Several handlers fill the same map, and two files with the same name keep only the ID that
     * came last.
     */
    private HashMap<String, Integer> mFilesHash = new HashMap<>();
    /**
     * Optional progress listener. While it is null, the deficiency list values and safety round
     * data handlers neither count nor report, so objectsProcessed stays put. That is why
     * receivedChanges treats a null listener as if objects had been processed.
     */
    private ProgressTracker onProgressListener;
    /**
     * When true, handlers store received rows with plain inserts and skip the checks for
     * unsynchronized local changes and for UUIDs already stored. It is only set true after a check
     * found the target table empty, which means there is no local state to protect. processJSON
     * resets it to false at the start of every call.
     */
    private boolean performBoost = false;
    /**
     * Limits the emptiness check behind performBoost to once per processJSON call. The first child
     * object that reaches a handler which checks (photo list values, deficiency list definitions
     * or deficiency list values) runs the check and clears this flag, so later objects reuse that
     * result.
     */
    private boolean examineBoost = true;

    //endregion
    public synchronized void setOnProgressListener(ProgressTracker pl) {
        // The assignment is synchronized on the instance, while progress reports lock the listener
        // object itself. Reports write into progressBundle, which only the constructors that take
        // a listener create, so a listener set here needs an instance built with one of those
        // constructors.
        onProgressListener = pl;
    }

    //region Constructor, getters and setters
    public boolean receivedChanges() {
        // True when the server announced more than one element and either more than one object was
        // counted or no listener was set. Example: objectsCount 5 with a listener and
        // objectsProcessed 0 gives false. The same count with no listener gives true. An
        // objectsCount of 0 or 1 always gives false.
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
        // Leaves bundle and progressBundle null. An instance built this way can only run handlers
        // that never touch the bundle, such as the photo list, scribble, safety round and master
        // project handlers.
        this.context = context;
    }

    /**
     * Constructor.
     *
     * @param context Context
     * @param bundle  Bundle
     */
    public JsonStreamingProcessor(Context context, HashMap<String, Object> bundle) {
        // Keeps a reference to the caller's map rather than a copy, so the handlers' results show
        // up in the caller's own map.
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
        // Reuses the two-argument constructor for the context and the bundle, then adds the
        // listener and the bundle used for its reports.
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
        // Delegates to the listener constructor. The database used for writes is the one passed to
        // processJSON.
        this(context, bundle, onProgressListener);
    }

    /**
     * Getter
     *
     * @return Bundle
     */
    public HashMap<String, Object> getBundle() {
        // Returns the same map the caller passed in, holding whatever the handlers have added so
        // far.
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

        // Returns 2 when the whole stream was parsed and every handler finished, and 3 when
        // anything threw. That includes parse errors, failed writes reported as IOException, and
        // runtime exceptions such as unboxing a missing value or a bad bundle entry. This method
        // opens no transaction of its own, so whether rows written before a failure survive
        // depends on how the caller handles the database. The input stream is closed in both
        // cases.
        Log.i(TAG, "process JSON");
        JsonFactory jsonFactory = new JsonFactory();
        JsonParser jp;
        boolean success = true;
        // Resets the boost flags for each run, so an emptiness result from an earlier call on the
        // same instance is not reused.
        this.performBoost = false;
        this.examineBoost = true;


        try {
            // Decodes the stream as UTF-8. The four features make the parser accept single-quoted
            // strings, unquoted field names, raw control characters inside strings and numbers
            // with leading zeros, all of which strict JSON rejects.
            jp = jsonFactory.createJsonParser(new InputStreamReader(inputStream, "UTF-8"));
            jp.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
            jp.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
            jp.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
            jp.configure(JsonParser.Feature.ALLOW_NUMERIC_LEADING_ZEROS, true);
            // Moves onto the first token. Only an array of objects or a single object is accepted
            // at the top level. Any other start, including an empty stream, where the current
            // token is null, throws and gives status 3.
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
            // Catches Exception as a whole, so a NullPointerException, a ClassCastException or a
            // NumberFormatException from a handler also leads to status 3. The stack trace is
            // printed and nothing is rethrown to the caller.
            e.printStackTrace();
            success = false;
        } finally {
            try {
                // Closes the caller's stream whether parsing succeeded or not, so the caller must
                // not read it after this call.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Only these two values are ever returned.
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
        // Expects the parser on START_ARRAY and leaves it on the matching END_ARRAY. Each object
        // element goes to processObject, which moves the parser past the object's closing brace,
        // and that move is what advances this loop. A stream that ends inside the array gives a
        // null token and throws.
        if (jp.getCurrentToken() != JsonToken.START_ARRAY)
            throw new JsonParseException("Array start tag is missing", jp.getCurrentLocation());
        // Steps onto the first element, or straight onto END_ARRAY when the array is empty. In
        // that case nothing is processed and no handler runs for this array.
        jp.nextValue();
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

        // Starts with the parser on START_OBJECT, reads up to the matching END_OBJECT and then
        // moves one token further, so the caller sees the next element. Scalar fields named in the
        // hierarchy are kept as text, and fields it does not name are skipped together with
        // anything nested inside them. Fields mapped to a child hierarchy are walked as arrays of
        // child objects with root false, and all of that happens before this object's own handler
        // runs. So for every root object, all of its child records are written first and its
        // metadata comes last.
        HashMap<String, JsonHierarchy> fields = hierarchy.getFields();
        // Every value is stored as the token text. Handlers convert it back with getAsInteger or
        // getAsBoolean, which parse that text. A number sent as 12 is stored as the string 12 and
        // read back as 12. Text that is not a whole number reads back as null, which throws
        // wherever it is unboxed to an int.
        ContentValues values = new ContentValues(fields.size());
        // Only the two photo list handlers receive this flag. They use it to tell a full
        // definition that carries nested arrays from a bare summary update.
        boolean hasChild = false;


        // nextValue skips FIELD_NAME tokens and stops on each value, so getCurrentName below gives
        // the name of the field that the value belongs to.
        while (jp.nextValue() != JsonToken.END_OBJECT) {
            JsonToken jt = jp.getCurrentToken();
            if (jt == null)
                throw new JsonParseException("Object close tag is missing", jp.getCurrentLocation());
            // At the top level of a value inside an array the name would be null, but this loop
            // only runs inside an object, where every value has a field name.
            String currentField = jp.getCurrentName();

            // exists only checks for the key, so a field mapped to null in the hierarchy still
            // counts as wanted and is read as a scalar.
            if (!hierarchy.exists(currentField)) {
                // Skips a whole nested object or array that the hierarchy does not ask for. For a
                // scalar it does nothing, and the loop simply moves on to the next field.
                jp.skipChildren();
                continue;
            }

            // True only when the field maps to a non-null hierarchy. The value must then be an
            // array, because processArrayOfObjects throws on any other token. The parser comes
            // back on the array's END_ARRAY and the loop continues with the next field.
            if (hierarchy.hasChild(currentField)) {
                JsonHierarchy childField = hierarchy.getChildFields(currentField);
                this.processArrayOfObjects(jp, childField, db, false);
                hasChild = true;
                continue;
            }

            switch (jt) {
                // A JSON null leaves the key out of the values entirely. Handlers then see
                // containsKey as false and getAs... as null, which throws wherever the value is
                // unboxed to a primitive.
                case VALUE_NULL:
                    break;
                default:
                    // getText gives the literal text of numbers and of true or false, and the
                    // unescaped content of strings.
                    values.put(currentField, jp.getText());
                    break;
            }
        }
        // Moves past END_OBJECT so the enclosing array loop, or the top level, sees the next
        // token. After the last root object this token is null.
        jp.nextValue();

        // Each case equals one of the PROCESS_TYPE constants in JsonHierarchy. The handler
        // receives the table class of the hierarchy this object was parsed with, together with the
        // root flag. For a nested object both come from the child hierarchy, whose own process
        // type picks the handler in the same way as for the root.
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
            // An unknown type ends the run with status 3. Any child records of this object were
            // already written by then.
            default:
                throw new IOException("Unknown process type: " + hierarchy.getProcessType());

        }

        // Cleared after the root handler, so the first child of the next root object runs its
        // cleanup again.
        if (root) {
            mOldRootObjectHandled = false;
        }
    }

    /**
     * Root objects must be TB_PhotoList. A root without children only refreshes the registration
     * count, access type and image of a stored list. A root with children records its TimeStamp as
     * the definitions timestamp and inserts the list through TB_PhotoList.insert. Children are
     * meta fields and meta options. Before the first of them is written, a list already stored
     * locally is passed to deleteCascade, so the children and the final root insert rebuild the
     * list from the response. Any failed write throws IOException.
     */
    private void processPhotoListDefinitions(SQLiteDatabase db, Class<?> classRef, ContentValues values, boolean root, boolean hasChild) throws IOException {
        if (root) {
            if (classRef == TB_PhotoList.class) {
                // Both IDs are unboxed before the branch, so a root object without image_id or id
                // throws and ends the run with status 3.
                int imageId = values.getAsInteger("image_id");
                int photoListId = values.getAsInteger("id");

                if (!hasChild) {
                    TB_PhotoList photoList = new TB_PhotoList();
                    photoList.setValue("ID", photoListId);
                    photoList.setValue("NumberOfRegistrations", values.getAsInteger("rc"));
                    photoList.setValue("AccessType", values.getAsInteger("ut"));
                    photoList.setValue("Image_ID", imageId);
                    photoList.setValue("ToBeDeleted", false);
                    // A false result from doUpdate ends the run. The message carries the list ID
                    // to help trace which root failed.
                    if (!photoList.doUpdate(db)) {
                        throw new IOException("Can't update photo list with id: " + photoListId);
                    }

                } else {
                    // The definitions timestamp is only taken from roots with children, so a bare
                    // summary update leaves it as it was.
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
                    // insert returns -1 on failure, and that is turned into an IOException.
                    if (result == -1) {
                        throw new IOException("PhotoList insert failed.");
                    }
                }
            } else {
                throw new IOException("Invalid class: " + classRef.getName());
            }
        } else {
            // Runs once per root object. Children come before their root, so this cleanup happens
            // before any child of the list is stored and before the root insert.
            if (!mOldRootObjectHandled) {
                int photoListId = values.getAsInteger("PhotoList_ID");
                // true when the photo list is not stored locally yet
                boolean delete = false;
                // The photo list ID comes from the child's own PhotoList_ID key, so the first
                // child must carry it. An empty cursor means the list is not stored yet and there
                // is nothing to remove.
                Cursor c = TB_PhotoList.getPhotoList(db, photoListId);
                c.moveToFirst();
                if (c.getCount() == 0) {
                    delete = true;
                }
                c.close();
                // Only a list that exists locally goes through deleteCascade. A false result from
                // it ends the run.
                if (!delete && (!TB_PhotoList.deleteCascade(db, context, photoListId, false, false, false))) {
                    throw new IOException("PhotoList cascade delete failed.");
                }
                mOldRootObjectHandled = true;
            }
            // Meta fields are inserted rather than updated, because the cascade delete above has
            // already cleared the list's old data.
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
                // Options are written with doUpdate and marked synchronized. An option whose UUID
                // is found in TB_UUIDStorage makes the method return early without error, before
                // the update and before the success check.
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

    private void processPhotoListValues(SQLiteDatabase db, Class<?> classRef, ContentValues values, boolean root, boolean hasChild) throws IOException {
        if (root) {
            if (classRef == TB_PhotoListRegistration.class) {
                // deleted and id are unboxed, so every root registration must carry both keys.
                boolean deleted = values.getAsBoolean("deleted");
                int reg_id = values.getAsInteger("id");
                if (deleted) {
                    // A deleted registration goes through deleteCascade with all three flags true,
                    // and the timestamp handling below is skipped for it.
                    if (!TB_PhotoListRegistration.deleteCascade(db, context, String.valueOf(reg_id), true, true, true)) {
                        throw new IOException("Registration cascade deletion failed");
                    }
                } else {
                    // pl_id is kept as an Integer, so a missing value is stored as null instead of
                    // throwing.
                    Integer reg_pl_id = values.getAsInteger("pl_id");

                    String uuid = values.getAsString("uuid");
                    boolean success = true;

                    TB_PhotoListRegistration photoListRegistration = new TB_PhotoListRegistration();
                    photoListRegistration.setValue("ID", reg_id);
                    photoListRegistration.setValue("PhotoList_ID", reg_pl_id);
                    photoListRegistration.setValue("Synchronized", 1);

                    // performBoost is only decided in the child branch. A registration that comes
                    // after some child in the same run can therefore use the plain insert. A run
                    // whose first registrations have no children takes the checked update path
                    // until a child has been seen.
                    if (performBoost) {
                        success = photoListRegistration.doInsert(db);
                    } else if (!TB_PhotoListRegistration.isUnsynced(db, reg_id)
                            && !TB_UUIDStorage.exists(db, uuid)) {
                        // When the registration has unsynchronized local changes, or its UUID is
                        // already stored, nothing is written and success stays true. Local edits
                        // are kept without failing the run.
                        success = photoListRegistration.doUpdate(db);
                    }

                    if (!success) {
                        throw new IOException("PhotoListRegistration insert failed.");
                    }

                    String tmp_stamp = values.getAsString("TimeStamp");
                    //keep the latest time stamp
                    Comparator<String> c = String.CASE_INSENSITIVE_ORDER;
                    // Keeps the larger of the stored and the received stamp under case-insensitive
                    // string order, which follows time order only while all stamps share one
                    // format and width. Example: stored 0005 and received 0012 compare as 0005 <
                    // 0012, so 0012 is kept. A later 0009 then leaves 0012 in place.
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
            // Checks once per run whether the registration table is empty. If it is, every later
            // write in this handler skips the checks for local state.
            if (examineBoost) {
                performBoost = SQL.isEmpty(db, "PhotoListRegistration");
                examineBoost = false;
            }

            // Runs before the first child of each root registration, which is also before the root
            // itself is written.
            if (!mOldRootObjectHandled) {


                // Only meta values and pictures trigger the cleanup, and each carries the
                // registration ID under a different key. A registration that is not synchronized
                // locally is kept, so unsynchronized local values and pictures survive. The flag
                // is set afterwards in every case.
                if (classRef == TB_PhotoListMetaValue.class || classRef == TB_PhotoListRegistrationPicture.class) {

                    int reg_id = 0;

                    if (classRef == TB_PhotoListMetaValue.class) {
                        reg_id = values.getAsInteger("reg_id");
                    } else if (classRef == TB_PhotoListRegistrationPicture.class) {
                        reg_id = values.getAsInteger("PhotoListRegistration_ID");
                    }
                    // A registration that is synchronized locally goes through deleteCascade with
                    // all flags false, so the values and pictures that follow replace its old
                    // children.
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
                // For a deleted picture this only calls
                // PictureStorageManager.deletePhotoListPictureAndThumbnails for Files_ID. No row
                // is written here.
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

                    // A picture with unsynchronized local changes is skipped and success stays
                    // true. When boosting it is inserted. Otherwise a stored UUID returns early,
                    // before the success check, and any other case is updated.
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
                // id is unboxed here, so a meta value without it ends the run.
                int value_id = values.getAsInteger("id");
                TB_PhotoListMetaValue tb = new TB_PhotoListMetaValue();
                tb.setValue("ID", value_id);
                tb.setValue("PhotoListRegistration_ID", values.getAsInteger("reg_id"));
                tb.setValue("PhotoListMetaField_ID", values.getAsInteger("field_id"));
                tb.setValue("SynchronizationStatus", 1);

                boolean success = true;

                // A meta value either points to a predefined option or carries free text. Only one
                // of the two columns is set, chosen by whether option_id arrived with a non-null
                // value.
                if (values.containsKey("option_id")) {
                    tb.setValue("PhotoListMetaOption_ID", values.getAsInteger("option_id"));
                } else {
                    tb.setValue("Value", values.getAsString("value"));
                }

                // Meta values check only for unsynchronized local changes, not for a stored UUID.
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
     * Handles the reply to newly created meta options. The root tells whether the definitions are
     * outdated, and only a current one supplies the mdf definitions timestamp. Each child records
     * the server option ID in mCgiNumberIDs under its cgi_number and field pair, then updates the
     * local option row with that ID, its order and value, marked synchronized.
     */
    private void processPhotoListNewMetaOptions(SQLiteDatabase db, Class<?> classRef, ContentValues values, boolean root) throws IOException {
        if (root) {
            if (classRef == TB_PhotoList.class) {
                // outdated is unboxed to a boolean field, so the root must carry it.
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

                // Example: cgi_number 7 with field_id 42 gives the key 7_42, mapped to option_id.
                // A second option with the same pair overwrites the first.
                mCgiNumberIDs.put(String.valueOf(cgi_number) + "_" + field_id, id);

                TB_PhotoListMetaOption photoListMetaOption = new TB_PhotoListMetaOption();
                photoListMetaOption.setValue("ID", id);
                photoListMetaOption.setValue("PhotoListMetaField_ID", field_id);
                photoListMetaOption.setValue("OrderNumber", orderNumber);
                photoListMetaOption.setValue("Synchronized", 1);
                photoListMetaOption.setValue("Value", value);
                // A false result from doUpdate ends the run. Unlike the definitions handler, there
                // is no UUID check here.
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
     * Handles the reply to uploaded registrations. The root only sets the outdated flag. Each
     * picture child maps its name to its server ID in mFilesHash, and no database row is written.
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
                // A later picture with the same name replaces the earlier ID.
                mFilesHash.put(name, id);
            } else {
                throw new IOException("Invalid class: " + classRef.getName());
            }
        }
    }

    /**
     * Does nothing for the root object. Throws IOException for any entry class other than
     * the two handled here, or when the insert or update reports failure.
     */
    private void processDeficiencyListDefinitions(SQLiteDatabase database, final Class<?> entryClass, final ContentValues values, boolean root) throws IOException {
        // Definitions are only written for records below the root object
        if (!root) {

            // The emptiness of the field table is checked here on the first child of the run. The
            // result is shared with every later handler of the same run, because examineBoost is
            // then cleared.
            if (examineBoost) {
                // Check only once whether the field table is empty
                performBoost = SQL.isEmpty(database, "DeficiencyListField");
                examineBoost = false;
            }

            // Outcome of the insert or update
            boolean result;
            // A list is looked up by ID with a direct query to decide between insert and update.
            // Folders are always written with doUpdate.
            if (entryClass == TB_DeficiencyList.class) {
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

                // A Folder_ID that is missing, or sent as JSON null, is stored as -1.
                dList.setValue("Folder_ID", values.containsKey("Folder_ID") ? values.getAsInteger("Folder_ID").intValue() : -1);
                dList.setValue("Image_ID", values.getAsInteger("Image_ID"));

                // Find previous entry if one exists
                final Cursor cursor = database.rawQuery("SELECT * FROM DeficiencyList WHERE ID=" + ID, null);
                // Only the row count is used. The cursor's content is never read.
                cursor.moveToFirst();

                // There was no prior entry
                if (cursor.getCount() == 0) {
                    // Received status of a new entry
                    dList.setValue("ReceivedStatus", 3);

                    // Generic values
                    dList.setValue("Name", values.getAsString("Name"));
                    // Only an inserted list gets empty definition and value timestamps. The update
                    // branch sets neither of them.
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

                    // Name and Status are set in both branches, so they are written whether the
                    // list is new or not.
                    result = dList.doUpdate(database);
                }

                cursor.close();
            }
            // Update deficiency list folder entry
            else if (entryClass == TB_DeficiencyListFolder.class) {
                final TB_DeficiencyListFolder folder = new TB_DeficiencyListFolder();

                // Category 1 is kept, any other category is stored as 0
                int category = 0;
                // Example: Category 2 is stored as 0 and Category 1 stays 1. A missing Category
                // unboxes null and throws.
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

                // A folder's counters and parent link are all replaced by the received values.
                result = folder.doUpdate(database);
            } else {
                throw new IOException("Invalid class: " + entryClass.getName());
            }

            // If the insert or update failed
            if (!result) throw new IOException("Object processing failed");
        }
    }

    /**
     * Writes one incremental values download of a deficiency list. The heading, which is the root,
     * carries either just an outdated flag or the definitions and max timestamps plus the original
     * deficiency count. Child records cover deficiencies and their files, status logs and status
     * files, field definitions, locations, enterprises, filters, markers and groups. Each child is
     * inserted, replaced, updated or deleted and then counted for progress. A TB_Constants child
     * carries only the total element count.
     */
    private void processDeficiencyListValues(SQLiteDatabase db, Class<?> objectClass, ContentValues values, boolean isHeading) throws IOException {

        if (isHeading) {

            // A heading with an outdated key sets only the flag. Timestamps and the count come
            // only from a heading without that key.
            if (values.containsKey("outdated")) {

                if (values.getAsBoolean("outdated")) {
                    mOutdated = true;
                } else {
                    mOutdated = false;
                }

            } else {

                // Both timestamps are simply overwritten, and a missing key leaves null.
                mDefinitionsTimeStamp = values.getAsString("DefinitionsTS");
                mValuesTimeStamp = values.getAsString("MaxTS");

                int originalCount = values.getAsInteger("DeficiencyOriginalCount");
                // bundle must hold an Integer under DeficiencyList_ID. The heading is handled
                // after all children, so this count update is the last write of the run.
                int deficiencyListID = (Integer) bundle.get("DeficiencyList_ID");

                // Both numbers are ints, so the statement text holds only digits. Example:
                // originalCount 12 for list 3 sets row 3 to 12.
                db.execSQL("UPDATE DeficiencyList SET NumberOfDeficienciesOriginal = " + originalCount + " WHERE ID = " + deficiencyListID);

            }

        } else {

            // Each deficiency-type record builds its own column map here. The other record types
            // fill their table objects through setValue instead.
            ContentValues newValues = new ContentValues();

            boolean success = true;

            // Emptiness is checked for this one list. When the list has no deficiencies stored,
            // every write of the run uses plain inserts and skips the unsynchronized and UUID
            // checks.
            if (examineBoost) {
                performBoost = TB_Deficiency.isEmpty(db, (Integer) bundle.get("DeficiencyList_ID"));
                examineBoost = false;
            }

            if (objectClass == TB_Deficiency.class) {

                TB_Deficiency object = new TB_Deficiency();

                // Deleted and ID are required. A deleted deficiency is removed through
                // deleteCascade, whose result becomes success.
                boolean deleted = values.getAsBoolean("Deleted");
                int ID = values.getAsInteger("ID"); // The ID must exist.

                if (deleted) {

                    String IDStr = String.valueOf(ID);
                    success = TB_Deficiency.deleteCascade(db, context, IDStr, true, true, true);

                } else {

                    Integer x = values.getAsInteger("X");
                    Integer y = values.getAsInteger("Y");

                    newValues.put("ID", ID);
                    newValues.put("DeficiencyList_ID", values.getAsInteger("DeficiencyList_ID"));
                    // Missing coordinates are stored as -1.
                    newValues.put("X", x == null ? -1 : x);
                    newValues.put("Y", y == null ? -1 : y);
                    // Marked as synchronized, so a later check for unsynchronized local changes
                    // will not protect this row.
                    newValues.put("SynchronizationStatus", 1); // The object has just been received.

                    String UUID = values.getAsString("UUID");

                    newValues.put("DisplayID", values.getAsInteger("DisplayID"));
                    newValues.put("CreateDate", values.getAsString("CreateDate"));
                    newValues.put("UpdateDate", values.getAsString("UpdateDate"));
                    newValues.put("SyncDate", values.getAsString("SyncDate"));
                    newValues.put("LatitudeLongitude", values.getAsString("LatitudeLongitude"));

                    newValues.put("Capitalisation", values.getAsString("Capitalisation"));

                    newValues.put("Status", values.getAsInteger("Status"));
                    // The received status goes into both Status and OriginalStatus.
                    newValues.put("OriginalStatus", values.getAsInteger("Status"));

                    // Optional columns are probed with SQL.columnExists for every record, so a
                    // database schema without them still accepts the row.
                    if (SQL.columnExists(db, "Deficiency", "PreviousStatus")) {
                        newValues.put("PreviousStatus", values.getAsInteger("PreviousStatus"));
                    }

                    newValues.put("StatusComment", values.getAsString("StatusComment"));
                    newValues.put("DeficiencyEnterprise_ID", values.getAsInteger("DeficiencyEnterprise_ID"));

                    // Boolean flags go into newValues as Boolean objects, and a missing flag is
                    // put as null.
                    newValues.put("ReleasedForEntrepreneur", values.getAsBoolean("ReleasedForEntrepreneur"));

                    newValues.put("CreatedByContractor", values.getAsBoolean("CreatedByContractor"));
                    newValues.put("IncludeInReports", values.getAsBoolean("IncludeInReports"));
                    newValues.put("Deadline", values.getAsString("Deadline"));

                    newValues.put("PostCounter", values.getAsInteger("PostCounter"));
                    newValues.put("PostUnread", values.getAsInteger("UnreadPosts"));
                    newValues.put("PostNewestDate", values.getAsString("PostNewestDate"));

                    newValues.put("CurrentLevel", values.getAsInteger("CurrentLevel"));
                    newValues.put("CreationLevel", values.getAsInteger("CreationLevel"));

                    newValues.put("Level2Group_ID", values.getAsInteger("Level2Group_ID"));
                    newValues.put("Level3Group_ID", values.getAsInteger("Level3Group_ID"));

                    newValues.put("CreatedBy", values.getAsString("CreatedBy"));

                    // Numbered value columns are copied only when the server sent them with a
                    // non-null value, so newValues holds exactly the keys present in this record.
                    // Text areas cover indexes 0 to 9, and keys outside the listed indexes are
                    // ignored.
                    if (values.containsKey("ValueTextArea_0")) {
                        newValues.put("ValueTextArea_0", values.getAsString("ValueTextArea_0"));
                    }

                    if (values.containsKey("ValueTextArea_1")) {
                        newValues.put("ValueTextArea_1", values.getAsString("ValueTextArea_1"));
                    }

                    if (values.containsKey("ValueTextArea_2")) {
                        newValues.put("ValueTextArea_2", values.getAsString("ValueTextArea_2"));
                    }

                    if (values.containsKey("ValueTextArea_3")) {
                        newValues.put("ValueTextArea_3", values.getAsString("ValueTextArea_3"));
                    }

                    if (values.containsKey("ValueTextArea_4")) {
                        newValues.put("ValueTextArea_4", values.getAsString("ValueTextArea_4"));
                    }

                    if (values.containsKey("ValueTextArea_5")) {
                        newValues.put("ValueTextArea_5", values.getAsString("ValueTextArea_5"));
                    }

                    if (values.containsKey("ValueTextArea_6")) {
                        newValues.put("ValueTextArea_6", values.getAsString("ValueTextArea_6"));
                    }

                    if (values.containsKey("ValueTextArea_7")) {
                        newValues.put("ValueTextArea_7", values.getAsString("ValueTextArea_7"));
                    }

                    if (values.containsKey("ValueTextArea_8")) {
                        newValues.put("ValueTextArea_8", values.getAsString("ValueTextArea_8"));
                    }

                    if (values.containsKey("ValueTextArea_9")) {
                        newValues.put("ValueTextArea_9", values.getAsString("ValueTextArea_9"));
                    }

                    // Single-line text values cover indexes 0 to 19 and are copied as strings.
                    if (values.containsKey("ValueText_0")) {
                        newValues.put("ValueText_0", values.getAsString("ValueText_0"));
                    }

                    if (values.containsKey("ValueText_1")) {
                        newValues.put("ValueText_1", values.getAsString("ValueText_1"));
                    }

                    if (values.containsKey("ValueText_2")) {
                        newValues.put("ValueText_2", values.getAsString("ValueText_2"));
                    }

                    if (values.containsKey("ValueText_3")) {
                        newValues.put("ValueText_3", values.getAsString("ValueText_3"));
                    }

                    if (values.containsKey("ValueText_4")) {
                        newValues.put("ValueText_4", values.getAsString("ValueText_4"));
                    }

                    if (values.containsKey("ValueText_5")) {
                        newValues.put("ValueText_5", values.getAsString("ValueText_5"));
                    }

                    if (values.containsKey("ValueText_6")) {
                        newValues.put("ValueText_6", values.getAsString("ValueText_6"));
                    }

                    if (values.containsKey("ValueText_7")) {
                        newValues.put("ValueText_7", values.getAsString("ValueText_7"));
                    }

                    if (values.containsKey("ValueText_8")) {
                        newValues.put("ValueText_8", values.getAsString("ValueText_8"));
                    }

                    if (values.containsKey("ValueText_9")) {
                        newValues.put("ValueText_9", values.getAsString("ValueText_9"));
                    }

                    if (values.containsKey("ValueText_10")) {
                        newValues.put("ValueText_10", values.getAsString("ValueText_10"));
                    }

                    if (values.containsKey("ValueText_11")) {
                        newValues.put("ValueText_11", values.getAsString("ValueText_11"));
                    }

                    if (values.containsKey("ValueText_12")) {
                        newValues.put("ValueText_12", values.getAsString("ValueText_12"));
                    }

                    if (values.containsKey("ValueText_13")) {
                        newValues.put("ValueText_13", values.getAsString("ValueText_13"));
                    }

                    if (values.containsKey("ValueText_14")) {
                        newValues.put("ValueText_14", values.getAsString("ValueText_14"));
                    }

                    if (values.containsKey("ValueText_15")) {
                        newValues.put("ValueText_15", values.getAsString("ValueText_15"));
                    }

                    if (values.containsKey("ValueText_16")) {
                        newValues.put("ValueText_16", values.getAsString("ValueText_16"));
                    }

                    if (values.containsKey("ValueText_17")) {
                        newValues.put("ValueText_17", values.getAsString("ValueText_17"));
                    }

                    if (values.containsKey("ValueText_18")) {
                        newValues.put("ValueText_18", values.getAsString("ValueText_18"));
                    }

                    if (values.containsKey("ValueText_19")) {
                        newValues.put("ValueText_19", values.getAsString("ValueText_19"));
                    }

                    // Integer values cover indexes 0 to 9. A value that does not parse as a whole
                    // number is put as null.
                    if (values.containsKey("ValueInteger_0")) {
                        newValues.put("ValueInteger_0", values.getAsInteger("ValueInteger_0"));
                    }

                    if (values.containsKey("ValueInteger_1")) {
                        newValues.put("ValueInteger_1", values.getAsInteger("ValueInteger_1"));
                    }

                    if (values.containsKey("ValueInteger_2")) {
                        newValues.put("ValueInteger_2", values.getAsInteger("ValueInteger_2"));
                    }

                    if (values.containsKey("ValueInteger_3")) {
                        newValues.put("ValueInteger_3", values.getAsInteger("ValueInteger_3"));
                    }

                    if (values.containsKey("ValueInteger_4")) {
                        newValues.put("ValueInteger_4", values.getAsInteger("ValueInteger_4"));
                    }

                    if (values.containsKey("ValueInteger_5")) {
                        newValues.put("ValueInteger_5", values.getAsInteger("ValueInteger_5"));
                    }

                    if (values.containsKey("ValueInteger_6")) {
                        newValues.put("ValueInteger_6", values.getAsInteger("ValueInteger_6"));
                    }

                    if (values.containsKey("ValueInteger_7")) {
                        newValues.put("ValueInteger_7", values.getAsInteger("ValueInteger_7"));
                    }

                    if (values.containsKey("ValueInteger_8")) {
                        newValues.put("ValueInteger_8", values.getAsInteger("ValueInteger_8"));
                    }

                    if (values.containsKey("ValueInteger_9")) {
                        newValues.put("ValueInteger_9", values.getAsInteger("ValueInteger_9"));
                    }

                    // Dates cover indexes 0 to 4 and stay in the text form the server sent.
                    if (values.containsKey("ValueDate_0")) {
                        newValues.put("ValueDate_0", values.getAsString("ValueDate_0"));
                    }

                    if (values.containsKey("ValueDate_1")) {
                        newValues.put("ValueDate_1", values.getAsString("ValueDate_1"));
                    }

                    if (values.containsKey("ValueDate_2")) {
                        newValues.put("ValueDate_2", values.getAsString("ValueDate_2"));
                    }

                    if (values.containsKey("ValueDate_3")) {
                        newValues.put("ValueDate_3", values.getAsString("ValueDate_3"));
                    }

                    if (values.containsKey("ValueDate_4")) {
                        newValues.put("ValueDate_4", values.getAsString("ValueDate_4"));
                    }

                    // Money values cover indexes 0 to 2 and are copied as text, not as numbers.
                    if (values.containsKey("ValueMoney_0")) {
                        newValues.put("ValueMoney_0", values.getAsString("ValueMoney_0"));
                    }

                    if (values.containsKey("ValueMoney_1")) {
                        newValues.put("ValueMoney_1", values.getAsString("ValueMoney_1"));
                    }

                    if (values.containsKey("ValueMoney_2")) {
                        newValues.put("ValueMoney_2", values.getAsString("ValueMoney_2"));
                    }

                    // Field list references cover indexes 0 to 29, each an integer ID.
                    if (values.containsKey("ValueDeficiencyListFieldList_ID_0")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_0", values.getAsInteger("ValueDeficiencyListFieldList_ID_0"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_1")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_1", values.getAsInteger("ValueDeficiencyListFieldList_ID_1"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_2")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_2", values.getAsInteger("ValueDeficiencyListFieldList_ID_2"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_3")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_3", values.getAsInteger("ValueDeficiencyListFieldList_ID_3"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_4")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_4", values.getAsInteger("ValueDeficiencyListFieldList_ID_4"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_5")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_5", values.getAsInteger("ValueDeficiencyListFieldList_ID_5"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_6")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_6", values.getAsInteger("ValueDeficiencyListFieldList_ID_6"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_7")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_7", values.getAsInteger("ValueDeficiencyListFieldList_ID_7"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_8")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_8", values.getAsInteger("ValueDeficiencyListFieldList_ID_8"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_9")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_9", values.getAsInteger("ValueDeficiencyListFieldList_ID_9"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_10")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_10", values.getAsInteger("ValueDeficiencyListFieldList_ID_10"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_11")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_11", values.getAsInteger("ValueDeficiencyListFieldList_ID_11"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_12")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_12", values.getAsInteger("ValueDeficiencyListFieldList_ID_12"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_13")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_13", values.getAsInteger("ValueDeficiencyListFieldList_ID_13"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_14")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_14", values.getAsInteger("ValueDeficiencyListFieldList_ID_14"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_15")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_15", values.getAsInteger("ValueDeficiencyListFieldList_ID_15"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_16")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_16", values.getAsInteger("ValueDeficiencyListFieldList_ID_16"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_17")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_17", values.getAsInteger("ValueDeficiencyListFieldList_ID_17"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_18")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_18", values.getAsInteger("ValueDeficiencyListFieldList_ID_18"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_19")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_19", values.getAsInteger("ValueDeficiencyListFieldList_ID_19"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_20")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_20", values.getAsInteger("ValueDeficiencyListFieldList_ID_20"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_21")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_21", values.getAsInteger("ValueDeficiencyListFieldList_ID_21"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_22")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_22", values.getAsInteger("ValueDeficiencyListFieldList_ID_22"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_23")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_23", values.getAsInteger("ValueDeficiencyListFieldList_ID_23"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_24")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_24", values.getAsInteger("ValueDeficiencyListFieldList_ID_24"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_25")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_25", values.getAsInteger("ValueDeficiencyListFieldList_ID_25"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_26")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_26", values.getAsInteger("ValueDeficiencyListFieldList_ID_26"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_27")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_27", values.getAsInteger("ValueDeficiencyListFieldList_ID_27"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_28")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_28", values.getAsInteger("ValueDeficiencyListFieldList_ID_28"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_29")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_29", values.getAsInteger("ValueDeficiencyListFieldList_ID_29"));
                    }

                    // Boolean values cover indexes 0 to 19.
                    if (values.containsKey("ValueBoolean_0")) {
                        newValues.put("ValueBoolean_0", values.getAsBoolean("ValueBoolean_0"));
                    }

                    if (values.containsKey("ValueBoolean_1")) {
                        newValues.put("ValueBoolean_1", values.getAsBoolean("ValueBoolean_1"));
                    }

                    if (values.containsKey("ValueBoolean_2")) {
                        newValues.put("ValueBoolean_2", values.getAsBoolean("ValueBoolean_2"));
                    }

                    if (values.containsKey("ValueBoolean_3")) {
                        newValues.put("ValueBoolean_3", values.getAsBoolean("ValueBoolean_3"));
                    }

                    if (values.containsKey("ValueBoolean_4")) {
                        newValues.put("ValueBoolean_4", values.getAsBoolean("ValueBoolean_4"));
                    }

                    if (values.containsKey("ValueBoolean_5")) {
                        newValues.put("ValueBoolean_5", values.getAsBoolean("ValueBoolean_5"));
                    }

                    if (values.containsKey("ValueBoolean_6")) {
                        newValues.put("ValueBoolean_6", values.getAsBoolean("ValueBoolean_6"));
                    }

                    if (values.containsKey("ValueBoolean_7")) {
                        newValues.put("ValueBoolean_7", values.getAsBoolean("ValueBoolean_7"));
                    }

                    if (values.containsKey("ValueBoolean_8")) {
                        newValues.put("ValueBoolean_8", values.getAsBoolean("ValueBoolean_8"));
                    }

                    if (values.containsKey("ValueBoolean_9")) {
                        newValues.put("ValueBoolean_9", values.getAsBoolean("ValueBoolean_9"));
                    }

                    if (values.containsKey("ValueBoolean_10")) {
                        newValues.put("ValueBoolean_10", values.getAsBoolean("ValueBoolean_10"));
                    }

                    if (values.containsKey("ValueBoolean_11")) {
                        newValues.put("ValueBoolean_11", values.getAsBoolean("ValueBoolean_11"));
                    }

                    if (values.containsKey("ValueBoolean_12")) {
                        newValues.put("ValueBoolean_12", values.getAsBoolean("ValueBoolean_12"));
                    }

                    if (values.containsKey("ValueBoolean_13")) {
                        newValues.put("ValueBoolean_13", values.getAsBoolean("ValueBoolean_13"));
                    }

                    if (values.containsKey("ValueBoolean_14")) {
                        newValues.put("ValueBoolean_14", values.getAsBoolean("ValueBoolean_14"));
                    }

                    if (values.containsKey("ValueBoolean_15")) {
                        newValues.put("ValueBoolean_15", values.getAsBoolean("ValueBoolean_15"));
                    }

                    if (values.containsKey("ValueBoolean_16")) {
                        newValues.put("ValueBoolean_16", values.getAsBoolean("ValueBoolean_16"));
                    }

                    if (values.containsKey("ValueBoolean_17")) {
                        newValues.put("ValueBoolean_17", values.getAsBoolean("ValueBoolean_17"));
                    }

                    if (values.containsKey("ValueBoolean_18")) {
                        newValues.put("ValueBoolean_18", values.getAsBoolean("ValueBoolean_18"));
                    }

                    if (values.containsKey("ValueBoolean_19")) {
                        newValues.put("ValueBoolean_19", values.getAsBoolean("ValueBoolean_19"));
                    }

                    // Barcodes and URL templates cover indexes 0 to 2, and colored list IDs cover
                    // 0 to 4.
                    if (values.containsKey("ValueBarcode_0")) {
                        newValues.put("ValueBarcode_0", values.getAsString("ValueBarcode_0"));
                    }

                    if (values.containsKey("ValueBarcode_1")) {
                        newValues.put("ValueBarcode_1", values.getAsString("ValueBarcode_1"));
                    }

                    if (values.containsKey("ValueBarcode_2")) {
                        newValues.put("ValueBarcode_2", values.getAsString("ValueBarcode_2"));
                    }

                    if (values.containsKey("ValueUrlTemplate_0")) {
                        newValues.put("ValueUrlTemplate_0", values.getAsString("ValueUrlTemplate_0"));
                    }

                    if (values.containsKey("ValueUrlTemplate_1")) {
                        newValues.put("ValueUrlTemplate_1", values.getAsString("ValueUrlTemplate_1"));
                    }

                    if (values.containsKey("ValueUrlTemplate_2")) {
                        newValues.put("ValueUrlTemplate_2", values.getAsString("ValueUrlTemplate_2"));
                    }

                    if (values.containsKey("ValueColoredList_ID_0")) {
                        newValues.put("ValueColoredList_ID_0", values.getAsInteger("ValueColoredList_ID_0"));
                    }

                    if (values.containsKey("ValueColoredList_ID_1")) {
                        newValues.put("ValueColoredList_ID_1", values.getAsInteger("ValueColoredList_ID_1"));
                    }

                    if (values.containsKey("ValueColoredList_ID_2")) {
                        newValues.put("ValueColoredList_ID_2", values.getAsInteger("ValueColoredList_ID_2"));
                    }

                    if (values.containsKey("ValueColoredList_ID_3")) {
                        newValues.put("ValueColoredList_ID_3", values.getAsInteger("ValueColoredList_ID_3"));
                    }

                    if (values.containsKey("ValueColoredList_ID_4")) {
                        newValues.put("ValueColoredList_ID_4", values.getAsInteger("ValueColoredList_ID_4"));
                    }

                    // When boosting, the row is inserted whatever the local state. Otherwise
                    // replace runs only when the deficiency has no unsynchronized local edits and
                    // its UUID is not already stored. A skipped write leaves success true.
                    if (performBoost) {
                        success = object.insert(db, newValues);
                    } else {

                        boolean override = true;

                        if (TB_Deficiency.isUnsynced(db, ID)) {
                            override = false; // A deficiency which has yet to be synced, will not be overriden.
                        }

                        if (override) {
                            if (TB_UUIDStorage.exists(db, UUID)) {
                                override = false; // We already have this object.
                            }
                        }

                        if (override) {
                            success = object.replace(db, newValues);
                        }

                    }

                }

            } else if (objectClass == TB_DeficiencyFile.class) {

                // Files follow the same pattern as deficiencies: the deleted flag, the boost
                // insert, and replace guarded by the unsynchronized and UUID checks.
                TB_DeficiencyFile object = new TB_DeficiencyFile();

                int ID = values.getAsInteger("ID");
                boolean deleted = values.getAsBoolean("Deleted");

                // ID and Deleted are unboxed before this test, so both keys are required.
                if (!deleted) {

                    newValues.put("ID", ID);
                    newValues.put("Deficiency_ID", values.getAsInteger("Deficiency_ID"));
                    newValues.put("Files_ID", values.getAsInteger("Files_ID"));
                    newValues.put("FileType", values.getAsInteger("FileType"));
                    newValues.put("FileExtension", values.getAsString("Extension"));
                    newValues.put("SynchronizationStatus", 1); // The object has just been received.

                    // LatitudeLongitude is written only when the column exists.
                    if (SQL.columnExists(db, "DeficiencyFile", "LatitudeLongitude")) {
                        newValues.put("LatitudeLongitude", values.getAsString("LatitudeLongitude"));
                    }

                    String UUID = values.getAsString("UUID");

                    if (performBoost) {
                        success = object.insert(db, newValues);
                    } else {

                        boolean override = true;

                        if (TB_DeficiencyFile.isUnsynchronized(db, ID)) {
                            override = false; // A deficiency file which has yet to be synced, will not be overriden.
                        }

                        if (override) {
                            if (TB_UUIDStorage.exists(db, UUID)) {
                                override = false; // We already have this object.
                            }
                        }

                        if (override) {
                            success = object.replace(db, newValues);
                        }

                    }

                } else {

                    // A deleted file always counts as success, whatever delete does.
                    object.delete(db, ID);

                    success = true;

                }

            } else if (objectClass == TB_DeficiencyStatusLog.class) {

                // Status logs are never deleted here, and they carry no unsynchronized check.
                TB_DeficiencyStatusLog object = new TB_DeficiencyStatusLog();

                newValues.put("ID", values.getAsInteger("ID"));
                newValues.put("Deficiency_ID", values.getAsInteger("Deficiency_ID"));

                newValues.put("CreationDate", values.getAsString("CreationDate"));
                newValues.put("CreatedByUser", values.getAsString("CreatedByUser"));
                newValues.put("CreatedByCompany", values.getAsString("CreatedByCompany"));

                newValues.put("Status", values.getAsInteger("Status"));
                newValues.put("Comment", values.getAsString("Comment"));
                newValues.put("NewOwner", values.getAsString("NewOwner"));

                String UUID = values.getAsString("UUID");

                // When boosting the log is inserted. Otherwise a stored UUID skips the write and
                // anything else replaces the row.
                if (performBoost) {
                    success = object.insert(db, newValues);
                } else {

                    boolean override = true;

                    if (TB_UUIDStorage.exists(db, UUID)) {
                        override = false; // We already have this object.
                    }

                    if (override) {
                        success = object.replace(db, newValues);
                    }

                }

            } else if (objectClass == TB_DeficiencyStatusFile.class) {

                // Status files are always replaced, whatever the boost or UUID state.
                TB_DeficiencyStatusFile object = new TB_DeficiencyStatusFile();

                newValues.put("ID", values.getAsInteger("ID"));
                newValues.put("Files_ID", values.getAsInteger("Files_ID"));
                newValues.put("FileType", values.getAsInteger("FileType"));
                newValues.put("FileExtension", values.getAsString("FileExtension"));
                newValues.put("DeficiencyStatusLog_ID", values.getAsInteger("DeficiencyStatusLog_ID"));

                success = object.replace(db, newValues);

            } else if (objectClass == TB_Constants.class) {

                // This record carries no table data. Its ElementsCount sets the total used in
                // progress reports and in receivedChanges, and the record itself is counted like
                // any other child.
                objectsCount = values.getAsInteger("ElementsCount");
                success = true;

            } else if (objectClass == TB_DeficiencyListField.class) {

                // Field definitions are written with doUpdate, or removed with doDelete when
                // Deleted is true.
                TB_DeficiencyListField object = new TB_DeficiencyListField();

                int ID = values.getAsInteger("ID");

                object.setValue("ID", ID);

                if (!values.getAsBoolean("Deleted")) {

                    Integer systemType = values.getAsInteger("SystemType");

                    object.setValue("DeficiencyList_ID", values.getAsInteger("DeficiencyList_ID"));
                    // The server's DeficiencyListField_ID key is stored in the local
                    // DeficiencyListMasterField_ID column.
                    object.setValue("DeficiencyListMasterField_ID", values.getAsInteger("DeficiencyListField_ID"));

                    object.setValue("System", values.getAsBoolean("System"));
                    object.setValue("DataType", values.getAsInteger("DataType"));
                    object.setValue("SystemType", systemType);
                    object.setValue("SystemName", values.getAsString("SystemName"));

                    object.setValue("SortNumber", values.getAsInteger("SortNumber"));
                    object.setValue("Name", values.getAsString("Name"));
                    object.setValue("IncludeInOverview", values.getAsBoolean("Overview"));
                    object.setValue("IncludeInDetails", values.getAsBoolean("Details"));
                    object.setValue("Received", true);

                    object.setValue("DefaultValue", values.getAsString("DefaultValue"));

                    object.setValue("EntrepreneurVisible", values.getAsBoolean("EntrepreneurVisible"));
                    object.setValue("EntrepreneurEditable", values.getAsBoolean("EntrepreneurEditable"));
                    object.setValue("Level2Editable", values.getAsBoolean("Level2Editable"));
                    object.setValue("Level3Editable", values.getAsBoolean("Level3Editable"));

                    object.setValue("ReuseLastEntry", values.getAsBoolean("ReuseLastEntry"));

                    if (SQL.columnExists(db, "DeficiencyListField", "DisableAdd")) {
                        // DisableAdd is forced on for system fields. Example: DisableAdd false
                        // with System true stores true. Both keys are unboxed, so both must be
                        // present when the column exists.
                        object.setValue("DisableAdd", values.getAsBoolean("DisableAdd") || values.getAsBoolean("System"));
                    }

                    if (SQL.columnExists(db, "DeficiencyListField", "Mandatory")) {
                        object.setValue("Mandatory", values.getAsBoolean("Mandatory"));
                    }

                    if (SQL.columnExists(db, "DeficiencyListField", "EnableTime")) {
                        object.setValue("EnableTime", values.getAsBoolean("EnableTime"));
                    }

                    if (systemType != null && systemType == 10) { // System type 10 is always shown in details.
                        object.setValue("IncludeInDetails", true);
                    }

                    String UUID = values.getAsString("UUID");

                    // An object we already have is left as it is.
                    if (performBoost || !TB_UUIDStorage.exists(db, UUID)) {
                        // A skipped write leaves success true.
                        success = object.doUpdate(db);
                    }

                } else {

                    object.doDelete(db, context);

                    success = true;

                }

            } else if (objectClass == TB_DeficiencyListLocationField.class) {

                // Location fields have no UUID or boost check and are always written with doUpdate
                // unless deleted.
                TB_DeficiencyListLocationField object = new TB_DeficiencyListLocationField();

                object.setValue("ID", values.getAsInteger("ID"));

                if (!values.getAsBoolean("Deleted")) {

                    object.setValue("DeficiencyList_ID", values.getAsInteger("DeficiencyList_ID"));
                    object.setValue("DeficiencyListField_ID", values.getAsInteger("DeficiencyListField_ID"));
                    object.setValue("SortNumber", values.getAsInteger("SortNumber"));
                    object.setValue("Received", true);

                    // A false result from doUpdate fails the run through the check after the class
                    // branches.
                    success = object.doUpdate(db);

                } else {

                    object.doDelete(db, context);

                    success = true;

                }

            } else if (objectClass == TB_DeficiencyListFieldList.class) {

                // ID and DeficiencyField_ID are unboxed before the deleted test, so even a deleted
                // entry must carry both.
                TB_DeficiencyListFieldList object = new TB_DeficiencyListFieldList();

                int ID = values.getAsInteger("ID");
                int deficiencyFieldID = values.getAsInteger("DeficiencyField_ID");

                object.setValue("ID", ID);

                if (!values.getAsBoolean("Deleted")) {

                    object.setValue("DeficiencyField_ID", deficiencyFieldID);
                    object.setValue("MasterValue", values.getAsInteger("MasterValue"));
                    // Text goes through getAsUnistring before it is stored.
                    object.setValue("Text", getAsUnistring(values, "Text"));
                    object.setValue("SortNumber", values.getAsInteger("SortNumber"));
                    object.setValue("Received", true);

                    // Color is written only when the server sent it, so a missing color leaves the
                    // stored one as doUpdate finds it.
                    if (values.containsKey("Color")) {
                        object.setValue("Color", values.getAsString("Color"));
                    }

                    String UUID = values.getAsString("UUID");

                    // An object we already have is left as it is.
                    if (performBoost || !TB_UUIDStorage.exists(db, UUID)) {
                        success = object.doUpdate(db);
                    }

                } else {

                    object.doDelete(db, context);

                    success = true;

                }

            } else if (objectClass == TB_DeficiencyListLocationPicture.class) {

                // Location pictures carry their size, thumbnail size and zoom level count. Deleted
                // pictures go through doDelete and always count as success.
                TB_DeficiencyListLocationPicture object = new TB_DeficiencyListLocationPicture();

                object.setValue("ID", values.getAsInteger("ID"));

                if (!values.getAsBoolean("Deleted")) {

                    object.setValue("ID", values.getAsInteger("ID"));
                    object.setValue("DeficiencyList_ID", values.getAsInteger("DeficiencyList_ID"));

                    object.setValue("Files_ID", values.getAsInteger("Files_ID"));
                    object.setValue("Name", values.getAsString("Name"));
                    object.setValue("Width", values.getAsInteger("Width"));
                    object.setValue("Height", values.getAsInteger("Height"));
                    object.setValue("Received", true);
                    object.setValue("Size", values.getAsInteger("Size"));
                    object.setValue("ThumbnailSize", values.getAsInteger("ThumbnailSize"));
                    object.setValue("ZoomLevelCount", values.getAsInteger("ZoomLevelCount"));

                    // Written as received data with Received true.
                    success = object.doUpdate(db);

                } else {

                    object.doDelete(db, context);

                    success = true;

                }

            } else if (objectClass == TB_DeficiencyListLocationSection.class) {

                // Sections store their geometry text and bounding box as sent. A deleted section
                // always counts as success.
                TB_DeficiencyListLocationSection object = new TB_DeficiencyListLocationSection();

                object.setValue("ID", values.getAsInteger("ID"));

                if (!values.getAsBoolean("Deleted")) {

                    object.setValue("DeficiencyListLocationPicture_ID", values.getAsInteger("DeficiencyListLocationPicture_ID"));
                    object.setValue("Name", values.getAsString("Name"));
                    object.setValue("Geometry", values.getAsString("Geometry"));
                    object.setValue("X", values.getAsInteger("X"));
                    object.setValue("Y", values.getAsInteger("Y"));
                    object.setValue("Width", values.getAsInteger("Width"));
                    object.setValue("Height", values.getAsInteger("Height"));
                    object.setValue("TimeStamp", values.getAsString("TimeStamp"));
                    object.setValue("ThumbnailSize", values.getAsInteger("ThumbnailSize"));

                    success = object.doUpdate(db);

                } else {

                    object.doDelete(db, context);

                    success = true;

                }

            } else if (objectClass == TB_DeficiencyListLocationContainer.class) {

                // Containers link a location picture and a section to the list.
                TB_DeficiencyListLocationContainer object = new TB_DeficiencyListLocationContainer();

                object.setValue("ID", values.getAsInteger("ID"));

                if (!values.getAsBoolean("Deleted")) {

                    object.setValue("ID", values.getAsInteger("ID"));
                    object.setValue("DeficiencyList_ID", values.getAsInteger("DeficiencyList_ID"));

                    object.setValue("DeficiencyListLocationPicture_ID", values.getAsInteger("DeficiencyListLocationPicture_ID"));
                    object.setValue("DeficiencyListLocationSection_ID", values.getAsInteger("DeficiencyListLocationSection_ID"));
                    object.setValue("Received", true);

                    success = object.doUpdate(db);

                } else {

                    object.doDelete(db, context);

                    success = true;

                }

            } else if (objectClass == TB_DeficiencyListLocationContainerField.class) {

                // Container fields link a container to a field list entry.
                TB_DeficiencyListLocationContainerField object = new TB_DeficiencyListLocationContainerField();

                object.setValue("ID", values.getAsInteger("ID"));

                if (!values.getAsBoolean("Deleted")) {

                    object.setValue("ID", values.getAsInteger("ID"));
                    object.setValue("DeficiencyListLocationContainer_ID", values.getAsInteger("DeficiencyListLocationContainer_ID"));

                    object.setValue("DeficiencyListFieldList_ID", values.getAsInteger("DeficiencyListFieldList_ID"));
                    object.setValue("Received", true);

                    success = object.doUpdate(db);

                } else {

                    object.doDelete(db, context);

                    success = true;

                }

            } else if (objectClass == TB_DeficiencyEnterprise.class) {

                // ID and DeficiencyList_ID are unboxed before the deleted test, so both are
                // required even for deletions.
                TB_DeficiencyEnterprise object = new TB_DeficiencyEnterprise();

                int ID = values.getAsInteger("ID");
                int deficiencyListID = values.getAsInteger("DeficiencyList_ID");

                object.setValue("ID", ID);

                if (!values.getAsBoolean("Deleted")) {

                    object.setValue("DeficiencyList_ID", deficiencyListID);
                    object.setValue("Enterprise", values.getAsString("Enterprise"));
                    object.setValue("Entrepreneur", values.getAsString("Entrepreneur"));
                    object.setValue("SortNumber", values.getAsInteger("SortNumber"));
                    object.setValue("UserRole", values.getAsInteger("UserRole"));
                    object.setValue("Received", true);

                    // Enterprises are stored with their user role and sort number.
                    success = object.doUpdate(db);

                } else {

                    object.doDelete(db, context);

                    success = true;

                }

            } else if (objectClass == TB_DeficiencyListFilter.class) {

                TB_DeficiencyListFilter object = new TB_DeficiencyListFilter();

                int ID = values.getAsInteger("ID");

                // Filters send Deleted as an integer, and only 1 counts as deleted. Any other
                // number writes the filter.
                boolean deleted = values.getAsInteger("Deleted") == 1;

                object.setValue("ID", ID);

                if (!deleted) {

                    object.setValue("DeficiencyList_ID", values.getAsInteger("DeficiencyList_ID"));
                    object.setValue("Name", values.getAsString("Name"));
                    object.setValue("Deleted", deleted);
                    object.setValue("Type", values.getAsInteger("Type"));
                    // Received filters are marked synchronized.
                    object.setValue("Synchronized", 1); // This is received data. Therefore, it is in sync.

                    success = object.doUpdate(db);

                } else {

                    object.doDelete(db, context);

                    success = true;

                }

            } else if (objectClass == TB_DeficiencyListFilterItem.class) {

                // Filter items carry no deleted flag and are always written.
                TB_DeficiencyListFilterItem object = new TB_DeficiencyListFilterItem();

                object.setValue("ID", values.getAsInteger("ID"));

                // The server keys are stored in the local DeficiencyFilter_ID, DeficiencyField_ID
                // and DeficiencyFieldDatatype columns.
                object.setValue("DeficiencyFilter_ID", values.getAsInteger("DeficiencyListFilter_ID"));
                object.setValue("DeficiencyField_ID", values.getAsInteger("DeficiencyListField_ID"));
                object.setValue("DeficiencyFieldDatatype", values.getAsInteger("DeficiencyListFieldDatatype"));
                object.setValue("Operator", values.getAsInteger("Operator"));
                object.setValue("Value", values.getAsString("Value"));

                success = object.doUpdate(db);

            } else if (objectClass == TB_DeficiencyMarker.class) {

                // Markers are written only when boosting or when their UUID is not yet stored.
                // Deleted markers go through doDelete.
                int ID = values.getAsInteger("ID");
                boolean deleted = values.getAsBoolean("Deleted");

                TB_DeficiencyMarker object = new TB_DeficiencyMarker();

                object.setValue("ID", ID);

                if (!deleted) {

                    object.setValue("Deficiency_ID", values.getAsInteger("Deficiency_ID"));
                    object.setValue("X", values.getAsInteger("X"));
                    object.setValue("Y", values.getAsInteger("Y"));

                    // Number is written only when the column exists.
                    if (SQL.columnExists(db, "DeficiencyMarker", "Number")) {
                        object.setValue("Number", values.getAsInteger("Number"));
                    }

                    object.setValue("Deleted", deleted);
                    object.setValue("SynchronizationStatus", 1); // Its synced...

                    String UUID = values.getAsString("UUID");

                    // An object we already have is left as it is.
                    if (performBoost || !TB_UUIDStorage.exists(db, UUID)) {
                        // A skipped write leaves success true.
                        success = object.doUpdate(db);
                    }

                } else {

                    object.doDelete(db, context);

                    success = true;

                }

            } else if (objectClass == TB_DeficiencyGroup.class) {

                // Groups form a tree through ParentGroup_ID. Deleted groups go through doDelete
                // and count as success.
                int ID = values.getAsInteger("ID");
                boolean deleted = values.getAsBoolean("Deleted");

                TB_DeficiencyGroup object = new TB_DeficiencyGroup();

                object.setValue("ID", ID);

                if (!deleted) {

                    object.setValue("ParentGroup_ID", values.getAsInteger("ParentGroup_ID"));
                    object.setValue("DeficiencyList_ID", values.getAsInteger("DeficiencyList_ID"));
                    object.setValue("Name", values.getAsString("Name"));
                    object.setValue("CompanyName", values.getAsString("CompanyName"));
                    object.setValue("Level", values.getAsInteger("Level"));
                    object.setValue("UserRole", values.getAsInteger("UserRole"));
                    object.setValue("Deleted", deleted);
                    object.setValue("SortNumber", values.getAsInteger("SortNumber"));

                    success = object.doUpdate(db);

                } else {

                    object.doDelete(db, context);

                    success = true;

                }

            } else {

                // Any class not listed ends the run, after the emptiness check above has already
                // run.
                throw new IOException("Invalid class: " + objectClass.getName());

            }

            // Any write that reported false ends the run. Writes skipped on purpose left success
            // true and pass this check.
            if (!success) {
                throw new IOException("Insert on new object failed");
            }

            // Counting happens only with a listener and only for child records, not for the
            // heading. Reports go out on every tenth child. Example: 25 children report at 10 and
            // 20, and the last 5 produce no report from this handler.
            if (onProgressListener != null) {

                objectsProcessed += 1;

                if (objectsProcessed % 10 == 0) { // We want to update every n-th item. Important when we have a huge element count.

                    progressBundle.putInt("object_count", objectsCount);
                    progressBundle.putInt("processed_count", objectsProcessed);

                    // Locks the listener object, so the callback runs one at a time with any other
                    // code that locks that listener.
                    synchronized (onProgressListener) {
                        onProgressListener.onProgress(progressBundle);
                    }

                }

            }

        }

    }

	/**
	 * Handles the reply to newly created field list entries. The root sets the outdated flag and,
	 * when the definitions are current, takes mdf as the definitions timestamp. Each child records
	 * option_id under its cgi_number and field pair. It then marks the local row with ID mobile_id
	 * as synchronized and stores the server's order number, so the server option ID reaches the
	 * caller only through mCgiNumberIDs.
	 */
	private void processDeficiencyListNewFieldLists(SQLiteDatabase database, Class<?> className, ContentValues values, boolean root) throws IOException {
		if(root) {
			mOutdated = values.getAsBoolean("outdated");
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
				// Example: cgi_number 3 with field_id 18 gives the key 3_18, mapped to option_id.
				mCgiNumberIDs.put(cgiNumber+"_"+fieldID, optionID);
				TB_DeficiencyListFieldList object = new TB_DeficiencyListFieldList();
				object.setValue("ID", mobileID);
                object.setValue("SortNumber", orderNumber);
				object.setValue("SynchronizationStatus", 1);
				// A false result from doUpdate ends the run.
				if(!object.doUpdate(database)) {
					throw new IOException("TB_DeficiencyListFieldList update failed.");
				}
			} else {
				throw new IOException("Invalid class: "+className.getName());
			}
		}
	}

    /**
     * Handles the reply to uploaded deficiencies. File children map their Name to Files_ID in
     * mFilesHash. Status log children update the local log through TB_DeficiencyStatusLog.update
     * and record their deficiency under the fixed key Deficiency_ID. Status file children link the
     * server file to the status log whose ID is stored in the StatusLogToUpdateID constant.
     */
    private void processDeficiencyListNewDeficiencies(SQLiteDatabase database, Class<?> className, ContentValues values, boolean root) throws IOException {
        if (root) {
            mOutdated = values.getAsBoolean("outdated");
        } else {
            if (className == TB_DeficiencyFile.class) {
                // Two files with the same name keep only the later Files_ID.
                final int fileID = values.getAsInteger("Files_ID");
                final String name = values.getAsString("Name");
                mFilesHash.put(name, fileID);
            } else if (className == TB_DeficiencyStatusLog.class) {
                final int deficiencyID = values.getAsInteger("Deficiency_ID");
                DeficiencyListStatusLogItem item = new DeficiencyListStatusLogItem();
                item.setStatusLogID(values.getAsInteger("ID"));
                item.setDeficiencyID(deficiencyID);
                TB_DeficiencyStatusLog.update(database, item);
                // The key is fixed, so after several status logs only the last log's deficiency ID
                // remains.
                mCgiNumberIDs.put("Deficiency_ID", deficiencyID);
            } else if (className == TB_DeficiencyStatusFile.class) {

                final Integer serverID = values.getAsInteger("ID");
                final Integer fileServerID = values.getAsInteger("Files_ID");
                final Integer statusLogID = values.getAsInteger("DeficiencyStatusLog_ID");

                // The constant must hold a decimal number. A missing or non-numeric value makes
                // Integer.valueOf throw NumberFormatException, which fails the run.
                final String statusLogID_server = TB_Constants.getValue(database, "StatusLogToUpdateID");

                // serverID and fileServerID are unboxed here, so both keys are required.
                // statusLogID stays an Integer and may be null.
                TB_DeficiencyStatusFile.update(database, serverID.intValue(), Integer.valueOf(statusLogID_server).intValue(), fileServerID.intValue(), statusLogID, null, null);
            } else {
                throw new IOException("Invalid class: " + className.getName());
            }
        }
    }

	private void processContacts(SQLiteDatabase database, Class<?> className, ContentValues values, boolean root) throws IOException {
		if(root) {
			// The root is handled after all children, so the hash and the update time are stored
			// only once every child was written without error.
			Boolean datachanged = values.getAsBoolean("datachanged");
			Log.i("JsonStreamingProcessor", "Contacts datachanged = "+datachanged);
			final String MD5 = values.getAsString("md5");
			
			// With an md5, proceedMD5 stores a changed hash and the update time. Without one, only
			// the update time is stored.
			if(MD5 != null){
				proceedMD5(database, MD5);
			} else {
				TB_Constants constants = new TB_Constants();
				storeLastUpdatedDate(database, constants);
			} 
			// datachanged is null when the key is absent, and the bundle then holds null under
			// datachanged.
			bundle.put("datachanged", datachanged);
			
		} else {
			boolean proceeded;
			// Users, companies, project users, project companies and version sets are keyed by
			// their server ID column and written with doUpdate. A false result ends the run.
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
				// the record is accepted without any write.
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
				// A project that is not Online is deleted locally. The Online key is required.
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
					// Modules and the distribution download flag are written only where their
					// columns exist.
					if(SQL.columnExists(database, TB_Project.TABLENAME, TB_Project.COL_MODULES)){
						object.setValue(TB_Project.COL_MODULES, values.getAsString("Modules"));
					}
					if(SQL.columnExists(database, TB_Project.TABLENAME, TB_Project.COL_ALLOW_DIST_DOWNLOAD)) {
						object.setValue(TB_Project.COL_ALLOW_DIST_DOWNLOAD, values.getAsBoolean("EnableVersionsDistirubtionDownload"));
					}
					proceeded = object.doUpdate(database);
				} else {
					// A deleted project always counts as processed.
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
				// The three distribution permissions are written together with ProjectAdmin, all
				// behind that one column check.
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
				// Only the name and the workflow flag of a deficiency list are refreshed here.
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
			// A false result from any doUpdate above ends the run.
			if(!proceeded) {
				throw new IOException("Object processing failed");
			}
		}
	}

    /**
     * Root objects are ignored. Each child picture is written, or removed through doDelete when
     * Deleted is true. Deleted is required, and pictures that are kept store it as false.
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
                    // A deleted picture always counts as processed.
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
     * Same pattern as processScribblePictures, for scribble users. It is reached only through
     * processScribbleNewScribbleData.
     */
    private void processScribbleUsers(SQLiteDatabase database, Class<?> className, ContentValues values, boolean root) throws IOException {
        if(!root) {
            if(className == TB_ScribbleUser.class) {
                final int serverID = values.getAsInteger("ID");
                final boolean delete = values.getAsBoolean("Deleted");
                TB_ScribbleUser object = new TB_ScribbleUser();
                object.setValue("ID", serverID);
                boolean proceeded;
                // A user that is kept stores all its permissions and its key as sent.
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
     * Handles a newly created scribble. For a picture child it calls TB_ScribblePicture.deleteItem
     * with -1, stores the picture through processScribblePictures, and then saves its ID as the
     * ScribbleActivePictureID constant. processScribbleData later reads that constant to attach
     * data and users. User children go through processScribbleUsers.
     */
    private void processScribbleNewScribbleData(SQLiteDatabase database, Class<?> className, ContentValues values, boolean root) throws IOException {
        if(!root) {
            if(className == TB_ScribblePicture.class) {
                TB_ScribblePicture.deleteItem(database, -1);
                processScribblePictures(database, className, values, root);
                // ID is unboxed inside processScribblePictures first, so a missing ID fails before
                // this constant is written.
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
            // Only a root object is valid here. Its id goes into mCgiNumberIDs under ID and
            // replaces any earlier value.
            final int id = values.getAsInteger("id");
            mCgiNumberIDs.put("ID", id);
        } else {
            // Any child object ends the run.
            throw new IOException("Invalid token: "+className.getName());
        }
    }

	private void processScribbleData(SQLiteDatabase database, Class<?> className, ContentValues values, boolean root) throws IOException {
        if(root) {
            // The root comes after all children, so these constants are written only once every
            // markup item was stored. UserKey goes to TB_ScribbleUser.setUserKey, and Locked is
            // stored as the text true or false.
            TB_Constants.setValue(database, "ScribbleTimestamp", values.getAsString("timestamp"));
            TB_Constants.setValue(database, "ScribbleUsersMD5", values.getAsString("usersMD5"));
            TB_ScribbleUser.setUserKey(database, values.getAsString("UserKey"));
            TB_Constants.setValue(database, "ScribbleActivePictureLocked", String.valueOf(values.getAsBoolean("Locked")));
        } else {
            // The constant must already hold a number from an earlier newly-created-scribble run.
            // Otherwise Integer.valueOf throws and the run fails.
            final String activePictureID = TB_Constants.getValue(database, "ScribbleActivePictureID");

            boolean exported;
            if(className == TB_ScribbleData.class) {
                TB_ScribbleData object = new TB_ScribbleData();
                object.setValue("ID", values.getAsInteger("ID"));
                object.setValue("CreatedBy_ScribbleUser_ID", values.getAsInteger("CreatedBy_ScribbleUser_ID"));
                // Markup items always belong to the active picture, whatever picture the server
                // names.
                object.setValue("ScribblePicture_ID", Integer.valueOf(activePictureID));
                object.setValue("ClientElementIdentity", values.getAsString("ClientElementIdentity"));
                object.setValue("Command", values.getAsString("Command"));
                object.setValue("Value", values.getAsString("Value"));
                object.setValue("Color", values.getAsString("Color"));
                object.setValue("Weight", values.getAsInteger("Weight"));
                object.setValue("Text", values.getAsString("Text"));
                object.setValue("TimeStamp", values.getAsString("ModifiedAt"));
                object.setValue("CreationDate", values.getAsString("CreationDate"));
                // The server's ModifiedAt value is stored in the local TimeStamp column.
                exported = object.doUpdate(database);
            }
            else if(className == TB_ScribbleUser.class) {
                TB_ScribbleUser object = new TB_ScribbleUser();
                object.setValue("ID", values.getAsInteger("ID"));
                object.setValue("User_ID", values.getAsInteger("User_ID"));
                // Users received with markup are also tied to the active picture.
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

    private void processScribbleSnapshots(SQLiteDatabase database, Class<?> className, ContentValues values, boolean root) throws IOException {
        boolean exported;
        if(root){
            // The root only writes a log line.
            Log.i("JsonStreamingProcessor", "Root element parsed");
        }
        else if(className == TB_ScribbleSnapshot.class) {
            TB_ScribbleSnapshot object = new TB_ScribbleSnapshot();
            object.setValue("ID", values.getAsInteger("ID"));
            // Snapshots are stored with doInsert using only their ID. A false result ends the run.
            exported = object.doInsert(database);
            if(!exported) {
                throw new IOException("Object processing failed");
            }
        }
        else {
            throw new IOException("Invalid class: "+className.getName());
        }
    }

    private void processNewSnapshotData(SQLiteDatabase wdb, Class<?> objectClass, ContentValues data, boolean isBundle) throws IOException {
        if (!isBundle) {
            // Only a root object is accepted, and its id replaces any earlier value under ID in
            // mCgiNumberIDs.
            throw new IOException("Invalid token: " + objectClass.getName());
        }

        int snapshotID = data.getAsInteger("id");
        mCgiNumberIDs.put("ID", snapshotID);
    }

    private void processParticipationList(SQLiteDatabase wdb, Class<?> objectClass, ContentValues data, boolean isBundle) throws IOException {
        if (!isBundle) {
            boolean updated = false;
            if (objectClass == TB_ScribbleUser.class) {
                int userID = data.getAsInteger("ID");
                TB_ScribbleUser su = new TB_ScribbleUser();
                su.setValue("ID", userID);
                // Root objects are ignored. Each participant is recorded under its own ID written
                // as text, so user 15 becomes key 15 with value 15, and is then updated by ID.
                mCgiNumberIDs.put(String.valueOf(userID), userID);
                su.setValue("User_ID", data.getAsInteger("User_ID"));
                su.setValue("Name", data.getAsString("Name"));
                su.setValue("Email", data.getAsString("Email"));
                // A false result from doUpdate ends the run.
                updated = su.doUpdate(wdb);
            } else {
                throw new IOException("Invalid class: " + objectClass.getName());
            }

            if (!updated) {
                throw new IOException("Object processing failed");
            }
        }
    }

    private void processPhotoListImageUpdate(SQLiteDatabase wdb, Class<?> objectClass, ContentValues data, boolean isBundle) throws IOException{

        // The root flag is not consulted. Any object whose class is TB_PhotoList, root or child,
        // updates the list's image and records list_id and image_id in mCgiNumberIDs.
        if (objectClass != TB_PhotoList.class){
            throw new IOException("Invalid class: " + objectClass.getName());
        }

        Integer ID = data.getAsInteger("list_id");
        Integer newImageID = data.getAsInteger("image_id");

        mCgiNumberIDs.put("list_id", ID);
        mCgiNumberIDs.put("image_id", newImageID);

        TB_PhotoList pl = new TB_PhotoList();
        pl.setValue("ID", ID);
        pl.setValue("Image_ID", newImageID);
        // A false result from doUpdate ends the run.
        boolean updated = pl.doUpdate(wdb);

        if (!updated) {
            throw new IOException("TB_PhotoList update failed.");
        }
    }

    private void processDeficiencyListImageUpdate(SQLiteDatabase wdb, Class<?> objectClass, ContentValues data, boolean isBundle) throws IOException {
        // The same handling as the photo list image update, applied to deficiency lists.
        if (objectClass != TB_DeficiencyList.class) {
            throw new IOException("Invalid class: " + objectClass.getName());
        }

        Integer ID = data.getAsInteger("list_id");
        Integer newImageID = data.getAsInteger("image_id");

        // Both IDs are recorded before the update, so they are in the map even when the update
        // then fails.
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
            // The root comes after all posts, so these counters describe the finished download.
            // Absent keys put null into the bundle.
            Integer last_post_count = data.getAsInteger("PostCounter");
            String last_post_timestamp = data.getAsString("PostNewestDate");
            Integer last_counter_based_on_thread = data.getAsInteger("ThreadsCount");

            bundle.put("MaxTS", incrementalTimestamp);
            bundle.put("PostCounter", last_post_count);
            bundle.put("PostNewestDate", last_post_timestamp);
            bundle.put("ThreadsCount",last_counter_based_on_thread);
        }else {

            // Each child must be a post. Posts are stored as synchronized with their file
            // metadata.
            if (objectClass != TB_DeficiencyPost.class) {
                throw new IOException("Invalid class: " + objectClass.getName());
            }

            Integer fileId = data.getAsInteger("Files_ID");

            TB_DeficiencyPost dp = new TB_DeficiencyPost();
            dp.setValue("ID", data.getAsInteger("ID"));
            dp.setValue("Deficiency_ID", data.getAsInteger("Deficiency_ID"));
            dp.setValue("Date", data.getAsString("Date"));
            dp.setValue("Message", data.getAsString("Message"));
            dp.setValue("Files_ID", fileId);
            dp.setValue("FileType", data.getAsInteger("FileType"));
            dp.setValue("FilesExtension", data.getAsString("Files_Extension"));
            dp.setValue("FilesName", data.getAsString("Files_Name"));
            dp.setValue("UserName", data.getAsString("User"));
            dp.setValue("CompanyName", data.getAsString("Company"));
            dp.setValue("SynchronizationStatus", 1);

            // Only posts with a file write Files_ID to the bundle. After several such posts it
            // holds the last one.
            if (fileId != null) {
                bundle.put("Files_ID", fileId);
            }

            updated = dp.doUpdate(wdb);

            if (!updated) {
                throw new IOException("TB_DeficiencyPost update failed.");
            }
        }
    }

    private void processVersionSetContent(SQLiteDatabase wdb, Class<?> objectClass, ContentValues data, boolean isBundle) throws IOException {
        boolean updated = true;

        if (isBundle) {
            // The root puts md5 and datachanged into the bundle, where an absent key puts null.
            String md5 = data.getAsString("md5");
            Boolean dataChanged = data.getAsBoolean("datachanged");
            bundle.put("md5", md5);
            bundle.put("datachanged", dataChanged);
        } else {
            // Version set files and files are both written with doUpdate, and a false result ends
            // the run.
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
                // LAST_RETRIEVED_DATE is the current time in milliseconds, TO_BE_DELETED is
                // cleared and UPDATED is set, marking the row as refreshed by this download.
                nf.setValue(TB_File.COL_LAST_RETRIEVED_DATE, new Date().getTime());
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
            // The root puts md5, datachanged and data_tenders_to_delete into the bundle. The
            // delete list stays a string for the caller to interpret.
            String md5 = data.getAsString("md5");
            Boolean dataChanged = data.getAsBoolean("datachanged");
            String tendersToDelete = data.getAsString("data_tenders_to_delete");
            bundle.put("md5", md5);
            bundle.put("datachanged", dataChanged);
            bundle.put("data_tenders_to_delete",tendersToDelete);
        } else {
            // Tenders and tender contracts are written with doUpdate keyed by their server ID. A
            // false result ends the run.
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

                // A contract stores only its tender, its distribution list and its name.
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
            // The root puts md5 and datachanged into the bundle.
            String md5 = data.getAsString("md5");
            bundle.put("md5", md5);

            Boolean dataChanged = data.getAsBoolean("datachanged");
            bundle.put("datachanged", dataChanged);

        } else {
            // Each contract child expands one flat record into five rows: file, distribution list,
            // the list-to-folder link, distribution file and doc listing file. They are written in
            // that order and the first failing write throws, which leaves the earlier rows in
            // place.
            if (objectClass == TB_TenderContract.class) {

                TB_File f = new TB_File();
                f.setValue(TB_File.COL_SERVER_ID,       data.getAsInteger("Files_ID"));
                f.setValue(TB_File.COL_TYPE,            data.getAsString("Files_Type"));
                f.setValue(TB_File.COL_VERSION,         data.getAsInteger("Files_Version"));
                f.setValue(TB_File.COL_SIZE,            data.getAsInteger("Files_Size"));
                f.setValue(TB_File.COL_REFERENCE,       data.getAsString("Ref"));
                f.setValue(TB_File.COL_NAME,            data.getAsString("Files_Name"));
                // Files_Mdate is read as a long here, while the other handlers store Mdate as
                // text.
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

                // Put before the writes, so the bundle holds the latest record's distribution list
                // ID even when a write then fails.
                bundle.put("DistributionList_ID", dl_id);

                if (!f.doUpdate(wdb)) throw new IOException("TB_File update failed.");
                if (!dl.doUpdate(wdb)) throw new IOException("TB_DistributionList update failed.");
                // The link row is written through doInnerUpdate with both IDs passed explicitly.
                if (!dlf.doInnerUpdate(wdb, dl_id, dlf_id)) throw new IOException("TB_DistributionListDocListingFolder update failed.");
                if (!df.doInnerUpdate(wdb)) throw new IOException("TB_DistributionFile update failed.");
                if (!dlfx.doUpdate(wdb)) throw new IOException("TB_DocListingFile update failed.");

            } else if (objectClass == TB_DocListingFolder.class) {

                // Folders are written with doUpdate. The parent link is set only where its column
                // exists.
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
            // The root puts the two total sizes into the bundle as text.
            String totalSizeHiRes = data.getAsString("TotalSize_HiRes");
            String totalSizeLowRes = data.getAsString("TotalSize_LowRes");

            bundle.put("TotalSize_HiRes", totalSizeHiRes);
            bundle.put("TotalSize_LowRes", totalSizeLowRes);
        } else {
            if (objectClass == TB_DeficiencyFile.class) {
                // Collects files for download instead of writing rows. Each child becomes an
                // object appended to a list that the caller must already have put into the bundle.
                DeficiencyFile tmpDefFile = new DeficiencyFile(
                        wdb,
                        new TB_DeficiencyFile(),
                        data.getAsInteger("ID"),
                        data.getAsInteger("Files_ID"),
                        data.getAsInteger("FileType"),
                        data.getAsString("Extension")
                );

                // A missing list makes add throw and fails the run.
                LinkedList<DeficiencyFile> filesList = (LinkedList<DeficiencyFile>) bundle.get("DeficiencyFiles");
                filesList.add(tmpDefFile);
                // Putting the same list back changes nothing in the map. The add already changed
                // the caller's list.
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

                // Status files go into their own list under DeficiencyStatusFiles.
                LinkedList<DeficiencyStatusFile> statusFilesList = (LinkedList<DeficiencyStatusFile>) bundle.get("DeficiencyStatusFiles");
                statusFilesList.add(tmpDefFile);
                bundle.put("DeficiencyStatusFiles", statusFilesList);
            } else {
                throw new IOException("Invalid class: " + objectClass.getName());
            }
        }
    }

    private void processDeficiencyListFiltersData(SQLiteDatabase wdb, Class<?> objectClass, ContentValues data, boolean isBundle) throws IOException {
        boolean updated = true;

        if (!isBundle) {
            // Filters and filter items are handled as in processDeficiencyListValues, without the
            // boost or progress counting. Root objects are ignored.
            if (objectClass == TB_DeficiencyListFilter.class){ // This object is eligible for deletion.
                TB_DeficiencyListFilter filter = new TB_DeficiencyListFilter();
                int id = data.getAsInteger("ID");
                // Only an integer 1 counts as deleted.
                Boolean deleted = data.getAsInteger("Deleted") == 1;

                filter.setValue("ID", id);

                if (!deleted){ // Update

                    // Fields available in a FILTER
                    filter.setValue("DeficiencyList_ID",         data.getAsInteger("DeficiencyList_ID"));
                    filter.setValue("Name",                       data.getAsString("Name"));
                    filter.setValue("Deleted",                    deleted);
                    filter.setValue("Type",                       data.getAsInteger("Type"));
                    filter.setValue("Synchronized",               1);

                    // A false result from doUpdate ends the run through the check below.
                    updated = filter.doUpdate(wdb);

                } else { // This filter should be deleted from the client database.

                    // Let the filter delete itself.
                    filter.doDelete(wdb, this.context);

                }

            } else if (objectClass == TB_DeficiencyListFilterItem.class) { // List filter item update

                // Filter items carry no deleted flag and are always written.
                TB_DeficiencyListFilterItem item = new TB_DeficiencyListFilterItem();

                // Fields available in a FILTER ITEM:
                item.setValue("ID",  data.getAsInteger("ID"));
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

        // A deleted filter leaves updated true, so deletions never fail here.
        if(!updated){
            throw new IOException("Object processing failed");
        }
    }

  /**
   * Stores or deletes a single safety round project record in the local database.
   */
  private void processSafetyRoundProjects(SQLiteDatabase db, Class<?> cls, ContentValues values, boolean isCompleted) throws IOException
  {
    // Root objects carry nothing to store. Each child project is written with doUpdate, or removed
    // with doDelete when Deleted is true.
    boolean objectProcessed = true;

    if (!isCompleted)
    {
      if (cls == TB_SafetyRoundProject.class)
      {
        TB_SafetyRoundProject project = new TB_SafetyRoundProject();
        final int   serverID = values.getAsInteger("ID");
        // Deleted is unboxed by the test below, so every project must carry it.
        final Boolean deleted = values.getAsBoolean("Deleted");

        project.setValue(TB_SafetyRoundProject.COL_SERVER_ID          , serverID);
        if (!deleted)
        {
          project.setValue(TB_SafetyRoundProject.COL_SN               , values.getAsString ("SN"));
          project.setValue(TB_SafetyRoundProject.COL_NAME             , values.getAsString ("Name"));
          project.setValue(TB_SafetyRoundProject.COL_CITY             , values.getAsString ("City"));
          project.setValue(TB_SafetyRoundProject.COL_COUNTRY          , values.getAsString ("Country"));
          project.setValue(TB_SafetyRoundProject.COL_CREATION_DATE    , values.getAsString ("CreationDate"));
          project.setValue(TB_SafetyRoundProject.COL_CREATED_BY       , values.getAsString ("CreatedBy"));
          project.setValue(TB_SafetyRoundProject.COL_FILES_ID         , values.getAsInteger("Files_ID"));
          project.setValue(TB_SafetyRoundProject.COL_ACCESS_TYPE      , values.getAsInteger("AccessType"));
          project.setValue(TB_SafetyRoundProject.COL_LAST_LOGIN_DATE  , values.getAsString ("LastLoginDate"));
          project.setValue(TB_SafetyRoundProject.COL_N_MEASURES       , values.getAsInteger("NumberOfMeasures"));
          project.setValue(TB_SafetyRoundProject.COL_N_DEF_MEASURES   , values.getAsInteger("NumberOfDefaultMeasures"));
          project.setValue(TB_SafetyRoundProject.COL_N_NONE_MEASURES  , values.getAsInteger("NumberOfNoneMeasures"));
          project.setValue(TB_SafetyRoundProject.COL_N_MODERATE_MEASURES, values.getAsInteger("NumberOfModerateMeasures"));
          project.setValue(TB_SafetyRoundProject.COL_N_SEVERE_MEASURES, values.getAsInteger("NumberOfSevereMeasures"));
          project.setValue(TB_SafetyRoundProject.COL_N_ACTIVE_TASKS   , values.getAsInteger("NumberOfActiveTasks"));
          project.setValue(TB_SafetyRoundProject.COL_N_TOTAL_MEASURES , values.getAsInteger("TotalNumberOfMeasures"));
          project.setValue(TB_SafetyRoundProject.COL_N_TOTAL_TASKS    , values.getAsInteger("TotalNumberOfTasks"));
          // The project's TimeStamp is stored per project as its definitions timestamp.
          project.setValue(TB_SafetyRoundProject.COL_DEFINITIONS_TIMESTAMP, values.getAsString ("TimeStamp"));
          objectProcessed = project.doUpdate(db);
        }
        else
        {
          project.doDelete(db, context);
          objectProcessed = true;
        }
      }
      else
      {
        throw new IOException("Invalid class: " + cls.getName());
      }
    }
    // Deletions set objectProcessed to true, so only a failed doUpdate reaches this throw.
    if (!objectProcessed)
      throw new IOException("Object processing failed");
  }




  /**
   * Stores or deletes a single safety round related record in the local database
   * and reports progress every tenth processed object.
   */
  private void processSafetyRoundData(SQLiteDatabase db, Class<?> cls, ContentValues values, boolean isCompleted) throws IOException
  {
    // Starts false, so every branch that does not throw must set it explicitly.
    boolean objectProcessed = false;

    if (isCompleted)
    {
      // The root comes after all children, so its ts becomes the values timestamp only once every
      // child was written.
      mValuesTimeStamp = values.getAsString("ts");
      objectProcessed  = true;
    }
    else
    if (cls == TB_Constants.class)
    {
      // The count record sets the progress total and is then counted itself.
      objectsCount = values.getAsInteger("elements_count");
      objectProcessed   = true;
    }
    else
    if (cls == TB_SafetyRound.class)
    {
      TB_SafetyRound round = new TB_SafetyRound();
      final int   serverID = values.getAsInteger("ID");
      // Deleted arrives as an integer, and only 1 deletes. Every branch below except status logs
      // follows the same test.
      final Boolean deleted = (values.getAsInteger("Deleted") == 1);

      round.setValue(TB_SafetyRoundDrawing.COL_SERVER_ID, serverID);
      if (!deleted)
      {
        round.setValue(TB_SafetyRound.COL_SAFETYROUND_PROJECT_ID , values.getAsInteger("SafetyRoundProject_ID"));
        round.setValue(TB_SafetyRound.COL_IS_DRAFT               , values.getAsInteger("IsDraft"));
        round.setValue(TB_SafetyRound.COL_NAME                   , values.getAsString("Name"));
        round.setValue(TB_SafetyRound.COL_INSPECTION_DATE        , values.getAsString("InspectionDate"));
        round.setValue(TB_SafetyRound.COL_PARTICIPANTS           , values.getAsString("Participants"));
        // Rows that are kept store Deleted as false.
        round.setValue(TB_SafetyRound.COL_DELETED                , deleted);
        round.setValue(TB_SafetyRound.COL_UUID_STORAGE_ID        , values.getAsInteger("UUIDStorage_ID"));
        objectProcessed = round.doUpdate(db);
      }
      else
      {
        round.doDelete(db, context);
        objectProcessed = true;
      }
    }
    else
    if (cls == TB_SafetyRoundDrawing.class)
    {
      TB_SafetyRoundDrawing drawing = new TB_SafetyRoundDrawing();
      final int   serverID = values.getAsInteger("ID");
      final Boolean deleted = values.getAsInteger("Deleted") == 1;

      drawing.setValue(TB_SafetyRoundDrawing.COL_SERVER_ID, serverID);
      if (!deleted)
      {
        drawing.setValue(TB_SafetyRoundDrawing.COL_SAFETYROUND_DRAWING_AREA_ID, values.getAsInteger("SafetyRoundDrawingArea_ID"));
        drawing.setValue(TB_SafetyRoundDrawing.COL_FILES_ID                   , values.getAsInteger("Files_ID"));
        drawing.setValue(TB_SafetyRoundDrawing.COL_NAME                       , values.getAsString ("Name"));
        drawing.setValue(TB_SafetyRoundDrawing.COL_WIDTH                      , values.getAsInteger("Width"));
        drawing.setValue(TB_SafetyRoundDrawing.COL_HEIGHT                     , values.getAsInteger("Height"));
        drawing.setValue(TB_SafetyRoundDrawing.COL_ZOOM_LEVEL_COUNT           , values.getAsInteger("ZoomLevelCount"));
        // IsImage arrives as an integer, and only 1 is stored as true.
        drawing.setValue(TB_SafetyRoundDrawing.COL_IS_IMAGE                   , values.getAsInteger("IsImage") == 1);
        drawing.setValue(TB_SafetyRoundDrawing.COL_DELETED                    , deleted);
        objectProcessed = drawing.doUpdate(db);
      }
      else
      {
        drawing.doDelete(db, context);
        objectProcessed = true;
      }
    }
    else
    if (cls == TB_SafetyRoundDrawingArea.class)
    {
      TB_SafetyRoundDrawingArea area  = new TB_SafetyRoundDrawingArea();
      final int   serverID = values.getAsInteger("ID");
      final Boolean deleted = values.getAsInteger("Deleted") == 1;

      area.setValue(TB_SafetyRoundDrawingArea.COL_SERVER_ID, serverID);
      if (!deleted)
      {
        area.setValue(TB_SafetyRoundDrawingArea.COL_SAFETYROUND_PROJECT_ID, values.getAsInteger("SafetyRoundProject_ID"));
        area.setValue(TB_SafetyRoundDrawingArea.COL_NAME                  , values.getAsString ("Name"));
        // IsDefault is stored as the integer the server sent.
        area.setValue(TB_SafetyRoundDrawingArea.COL_IS_DEFAULT            , values.getAsInteger("IsDefault"));
        area.setValue(TB_SafetyRoundDrawingArea.COL_DELETED               , deleted);
        objectProcessed = area.doUpdate(db);
      }
      else
      {
        area.doDelete(db, context);
        objectProcessed = true;
      }
    }
    else
    if (cls == TB_SafetyRoundMeasure.class)
    {
      TB_SafetyRoundMeasure measure = new TB_SafetyRoundMeasure();
      final int   serverID = values.getAsInteger("ID");
      final Boolean deleted = values.getAsInteger("Deleted") == 1;

      measure.setValue(TB_SafetyRoundMeasure.COL_SERVER_ID, serverID);
      if (!deleted)
      {
        // Measures carry their point, round, deadline, action level, status and task links.
        measure.setValue(TB_SafetyRoundMeasure.COL_SAFETYROUND_MEASUREPOINT_ID, values.getAsInteger("SafetyRoundMeasurePoint_ID"));
        measure.setValue(TB_SafetyRoundMeasure.COL_SAFETYROUND_ID             , values.getAsInteger("SafetyRound_ID"));
        measure.setValue(TB_SafetyRoundMeasure.COL_COMMENT                    , values.getAsString ("Comment"));
        measure.setValue(TB_SafetyRoundMeasure.COL_DEADLINE                   , values.getAsString ("Deadline"));
        measure.setValue(TB_SafetyRoundMeasure.COL_ACTION_LEVEL               , values.getAsInteger("ActionLevel"));
        measure.setValue(TB_SafetyRoundMeasure.COL_STATUS                     , values.getAsInteger("Status"));
        measure.setValue(TB_SafetyRoundMeasure.COL_STATUS_COMMENT             , values.getAsString ("StatusComment"));
        measure.setValue(TB_SafetyRoundMeasure.COL_DELETED                    , deleted);
        measure.setValue(TB_SafetyRoundMeasure.COL_UUID_STORAGE_ID            , values.getAsInteger("UUIDStorage_ID"));
        measure.setValue(TB_SafetyRoundMeasure.COL_ORDER_NUMBER               , values.getAsInteger("OrderNumber"));
        measure.setValue(TB_SafetyRoundMeasure.COL_DN                         , values.getAsString ("DN"));
        measure.setValue(TB_SafetyRoundMeasure.COL_TASK_MEASURE_ID            , values.getAsInteger("TaskMeasure_ID"));
        measure.setValue(TB_SafetyRoundMeasure.COL_ORIGINAL_MEASURE_ID        , values.getAsInteger("OriginalMeasure_ID"));
        measure.setValue(TB_SafetyRoundMeasure.COL_SAFETYROUND_PROJECT_ID     , values.getAsInteger("SafetyRoundProject_ID"));
        // Received measures are stored with sync status 0.
        measure.setValue(TB_SafetyRoundMeasure.COL_SYNC_STATUS                , 0);
        measure.setValue(TB_SafetyRoundMeasure.COL_TASK_CONVERT_STATUS        , values.getAsInteger("TaskConvertStatus"));
        objectProcessed = measure.doUpdate(db);
      }
      else
      {
        measure.doDelete(db, context);
        objectProcessed = true;
      }
    }
    else
    if (cls == TB_SafetyRoundMeasurePoint.class)
    {
      TB_SafetyRoundMeasurePoint measurepoint = new TB_SafetyRoundMeasurePoint();
      final int   serverID = values.getAsInteger("ID");
      final Boolean deleted = values.getAsInteger("Deleted") == 1;

      measurepoint.setValue(TB_SafetyRoundMeasurePoint.COL_SERVER_ID, serverID);
      if (!deleted)
      {
        // Measure points keep their parent point, order and active flag.
        measurepoint.setValue(TB_SafetyRoundMeasurePoint.COL_SAFETYROUND_MEASUREPOINT_ID, values.getAsInteger("SafetyRoundMeasurePoint_ID"));
        measurepoint.setValue(TB_SafetyRoundMeasurePoint.COL_SAFETYROUND_PROJECT_ID,      values.getAsInteger("SafetyRoundProject_ID"));
        measurepoint.setValue(TB_SafetyRoundMeasurePoint.COL_NAME                  ,      values.getAsString ("Name"));
        measurepoint.setValue(TB_SafetyRoundMeasurePoint.COL_ORDER_NUMBER          ,      values.getAsInteger("OrderNumber"));
        measurepoint.setValue(TB_SafetyRoundMeasurePoint.COL_ACTIVE                ,      values.getAsInteger("Active"));
        measurepoint.setValue(TB_SafetyRoundMeasurePoint.COL_DELETED               ,      deleted);
        objectProcessed = measurepoint.doUpdate(db);
      }
      else
      {
        measurepoint.doDelete(db, context);
        objectProcessed = true;
      }
    }
    else
    if (cls == TB_SafetyRoundMeasureAttachment.class)
    {
      TB_SafetyRoundMeasureAttachment attachment = new TB_SafetyRoundMeasureAttachment();
      final int   serverID = values.getAsInteger("ID");
      final Boolean deleted = values.getAsInteger("Deleted") == 1;

      attachment.setValue(TB_SafetyRoundMeasureAttachment.COL_SERVER_ID, serverID);
      if (!deleted)
      {
        // Measure attachments link a measure to a file and to a UUID storage entry.
        attachment.setValue(TB_SafetyRoundMeasureAttachment.COL_SAFETYROUND_MEASURE_ID, values.getAsInteger("SafetyRoundMeasure_ID"));
        attachment.setValue(TB_SafetyRoundMeasureAttachment.COL_FILES_ID              , values.getAsInteger("Files_ID"));
        attachment.setValue(TB_SafetyRoundMeasureAttachment.COL_DELETED               , deleted);
        attachment.setValue(TB_SafetyRoundMeasureAttachment.COL_UUID_STORAGE_ID       , values.getAsInteger("UUIDStorage_ID"));
        objectProcessed = attachment.doUpdate(db);
      }
      else
      {
        attachment.doDelete(db, context);
        objectProcessed = true;
      }
    }
    else
    if (cls == TB_SafetyRoundTrade.class)
    {
      TB_SafetyRoundTrade trade = new TB_SafetyRoundTrade();
      final int   serverID = values.getAsInteger("ID");
      final Boolean deleted = values.getAsInteger("Deleted") == 1;

      trade.setValue(TB_SafetyRoundTrade.COL_SERVER_ID, serverID);
      if (!deleted)
      {
        trade.setValue(TB_SafetyRoundTrade.COL_SAFETYROUND_PROJECT_ID, values.getAsInteger("SafetyRoundProject_ID"));
        trade.setValue(TB_SafetyRoundTrade.COL_NAME                  , values.getAsString ("Name"));
        trade.setValue(TB_SafetyRoundTrade.COL_CONTRACTOR            , values.getAsString ("Contractor"));
        trade.setValue(TB_SafetyRoundTrade.COL_DELETED               , deleted);
        objectProcessed = trade.doUpdate(db);
      }
      else
      {
        trade.doDelete(db, context);
        objectProcessed = true;
      }
    }
    else
    if (cls == TB_SafetyRoundMeasureStatusLog.class)
    {
      // Status logs have no deleted flag and are always written.
      TB_SafetyRoundMeasureStatusLog log = new TB_SafetyRoundMeasureStatusLog();
      log.setValue(TB_SafetyRoundMeasureStatusLog.COL_SERVER_ID             , values.getAsInteger("ID"));
      log.setValue(TB_SafetyRoundMeasureStatusLog.COL_SAFETYROUND_MEASURE_ID, values.getAsInteger("SafetyRoundMeasure_ID"));
      log.setValue(TB_SafetyRoundMeasureStatusLog.COL_CREATE_DATE           , values.getAsString ("CreateDate"));
      log.setValue(TB_SafetyRoundMeasureStatusLog.COL_CREATED_BY_USER       , values.getAsString ("CreatedByUser"));
      log.setValue(TB_SafetyRoundMeasureStatusLog.COL_CREATED_BY_COMPANY    , values.getAsString ("CreatedByCompany"));
      log.setValue(TB_SafetyRoundMeasureStatusLog.COL_STATUS                , values.getAsInteger("Status"));
      log.setValue(TB_SafetyRoundMeasureStatusLog.COL_COMMENT               , values.getAsString ("Comment"));
      objectProcessed = log.doUpdate(db);
    }
    else
    if (cls == TB_SafetyRoundMeasureStatusLogAttachment.class)
    {
      TB_SafetyRoundMeasureStatusLogAttachment attachment = new TB_SafetyRoundMeasureStatusLogAttachment();

      attachment.setValue(TB_SafetyRoundMeasureStatusLogAttachment.COL_SERVER_ID, values.getAsInteger("ID"));

      // Status log attachments read Deleted after the ID is set, unlike the other branches. The
      // effect is the same.
      final Boolean deleted = values.getAsInteger("Deleted") == 1;
      if (!deleted)
      {
        attachment.setValue(TB_SafetyRoundMeasureStatusLogAttachment.COL_SAFETYROUND_STATUSLOG_ID, values.getAsInteger("SafetyRoundStatusLog_ID"));
        attachment.setValue(TB_SafetyRoundMeasureStatusLogAttachment.COL_FILES_ID                 , values.getAsInteger("Files_ID"));
        attachment.setValue(TB_SafetyRoundMeasureStatusLogAttachment.COL_DELETED                  , deleted);
        attachment.setValue(TB_SafetyRoundMeasureStatusLogAttachment.COL_UUID_STORAGE_ID          , values.getAsInteger("UUIDStorage_ID"));
        objectProcessed = attachment.doUpdate(db);
      }
      else
      {
        attachment.doDelete(db, context);
        objectProcessed = true;
      }
    }
    else
    if (cls == TB_SafetyRoundMeasureTrade.class)
    {
      TB_SafetyRoundMeasureTrade measureTrade = new TB_SafetyRoundMeasureTrade();
      final int   serverID = values.getAsInteger("ID");
      final Boolean deleted = values.getAsInteger("Deleted") == 1;

      measureTrade.setValue(TB_SafetyRoundMeasureTrade.COL_SERVER_ID, serverID);
      if (!deleted)
      {
        measureTrade.setValue(TB_SafetyRoundMeasureTrade.COL_SAFETYROUND_MEASURE_ID, values.getAsInteger("SafetyRoundMeasure_ID"));
        measureTrade.setValue(TB_SafetyRoundMeasureTrade.COL_SAFETYROUND_TRADE_ID  , values.getAsInteger("SafetyRoundTrade_ID"));
        measureTrade.setValue(TB_SafetyRoundMeasureTrade.COL_DELETED               , deleted);
        objectProcessed = measureTrade.doUpdate(db);
      }
      else
      {
        measureTrade.doDelete(db, context);
        objectProcessed = true;
      }
    }
    else
    if (cls == TB_SafetyRoundMarker.class)
    {
      TB_SafetyRoundMarker marker = new TB_SafetyRoundMarker();
      final int   serverID = values.getAsInteger("ID");
      final Boolean deleted = values.getAsInteger("Deleted") == 1;

      marker.setValue(TB_SafetyRoundMarker.COL_SERVER_ID, serverID);
      if (!deleted)
      {
        marker.setValue(TB_SafetyRoundMarker.COL_SAFETYROUND_MEASURE_ID, values.getAsInteger("SafetyRoundMeasure_ID"));
        marker.setValue(TB_SafetyRoundMarker.COL_SAFETYROUND_DRAWING_ID, values.getAsInteger("SafetyRoundDrawing_ID"));
        marker.setValue(TB_SafetyRoundMarker.COL_X                     , values.getAsInteger("X"));
        marker.setValue(TB_SafetyRoundMarker.COL_Y                     , values.getAsInteger("Y"));
        marker.setValue(TB_SafetyRoundMarker.COL_DELETED               , deleted);
        // Markers place a measure on a drawing at X and Y and keep their UUID storage link.
        marker.setValue(TB_SafetyRoundMarker.COL_UUID_STORAGE_ID       , values.getAsInteger("UUIDStorage_ID"));
        objectProcessed = marker.doUpdate(db);
      }
      else
      {
        marker.doDelete(db, context);
        objectProcessed = true;
      }
    }
    else
    {
      throw new IOException("Invalid class: " + cls.getName());
    }
    // Only a failed doUpdate reaches this point with objectProcessed false, and the run then ends.
    if (!objectProcessed)
      throw new IOException("Object processing failed");
    if (!objectProcessed)
      throw new IOException("Insert on new object failed");

    // Report progress every tenth processed object
    if (this.onProgressListener != null && ++objectsProcessed % 10 == 0)
    {
      // Unlike the deficiency values handler, this count covers every object this handler
      // completes, including the root and the count record, and it only increases when a listener
      // is set. Example: 9 children followed by the root give one report, at the tenth object.
      progressBundle.putInt("object_count", objectsCount);
      progressBundle.putInt("processed_count", objectsProcessed);
      // Locks the listener object, so the callback runs one at a time with any other code that
      // locks the same listener.
      ProgressTracker listener = this.onProgressListener;
      synchronized (listener)
      {
        this.onProgressListener.onProgress(progressBundle);
      }
    }
  }

    private void processSafetyRoundCreate(SQLiteDatabase db, Class<?> cls, ContentValues content, boolean isMeta) throws IOException {

        // Handles the reply to uploaded safety round attachments. The root only sets the outdated
        // flag.
        if (isMeta) {
            // Get Meta
            mOutdated = content.getAsBoolean("outdated");
        } else if (cls == TB_SafetyRoundMeasureAttachment.class) {

            // Attachment
            Integer Files_ID = content.getAsInteger("Files_ID");
            // Both kinds of attachment share mFilesHash, so equal names across the two kinds
            // overwrite each other.
            String Name = content.getAsString("Name");
            mFilesHash.put(Name, Files_ID);
        } else if (cls == TB_SafetyRoundMeasureStatusLogAttachment.class) {

            // Attachment
            Integer Files_ID = content.getAsInteger("Files_ID");
            String Name = content.getAsString("Name");
            mFilesHash.put(Name, Files_ID);
        } else {
            throw new IOException("Invalid class: " + cls.getName());
        }
    }

    private void processMasterProjectProjects(SQLiteDatabase db, Class<?> cls, ContentValues content, boolean isMeta) throws IOException {

        // Root objects are ignored. Deletions leave ok true, so only a failed doUpdate throws.
        boolean ok = true;

        if (!isMeta) {
            if (cls == TB_MasterProject.class) {

                // Update or delete project
                TB_MasterProject table = new TB_MasterProject();
                int ID = content.getAsInteger("ID");
                // Active arrives as an integer. 1 writes the project, and any other value deletes
                // it.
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
                    // The sort keys prefer the internal values. Example: InternalName null and
                    // Name Alpha give SortName Alpha. InternalNumber 17 with Number 4 gives
                    // SortNumber 17.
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
                    // An inactive project always counts as processed.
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

        // The root stores mdf as the values timestamp. Children are deficiency lists, safety round
        // projects, tenders, contracts and master project applications, and deletions go through
        // doDelete with ok left true.
        boolean ok = true;

        if (isMeta) {
            mValuesTimeStamp = content.getAsString("mdf");
        } else if (cls == TB_DeficiencyList.class) {

            // Insert/update deficiency list
            int ID = content.getAsInteger("ID");
            // Deficiency lists are inserted or updated exactly as in the definitions handler, with
            // the same ReceivedStatus values 3 and 2 and the same Folder_ID default of -1.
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
            del.setValue("Folder_ID", (content.containsKey("Folder_ID") ? content.getAsInteger("Folder_ID").intValue() : -1));
            del.setValue("Image_ID", content.getAsInteger("Image_ID"));

            // Check whether insert or update
            Cursor c = db.rawQuery("SELECT * FROM DeficiencyList WHERE ID=" + ID, null);
            c.moveToFirst();
            // An empty cursor means the list is new and is inserted with empty timestamps.
            // Otherwise it is updated.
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
            c.close();
        } else if (cls == TB_SafetyRoundProject.class){

            // Do Safety Round update or delete
            TB_SafetyRoundProject table = new TB_SafetyRoundProject();
            int ID = content.getAsInteger("ID");
            // Deleted is unboxed, so it is required. This form writes fewer columns than
            // processSafetyRoundProjects and leaves the task and total counters out.
            Boolean is_deleted = content.getAsBoolean("Deleted");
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
            // Tenders and contracts throw their own message on failure before the shared check
            // below.
            if (!ok) throw new IOException("TB_Tender update failed.");
        } else if (cls == TB_TenderContract.class) {
            TB_TenderContract table = new TB_TenderContract();
            table.setValue(TB_TenderContract.COL_SERVER_ID, content.getAsInteger("ID"));
            table.setValue(TB_TenderContract.COL_TENDER_ID, content.getAsInteger("Tender_ID"));
            table.setValue(TB_TenderContract.COL_NAME, content.getAsString("Name"));
            table.setValue(TB_TenderContract.COL_DISTRIBUTIONLIST_ID, content.getAsInteger("DistributionList_ID"));
            ok = table.doUpdate(db);
            if (!ok) throw new IOException("TB_TenderContract update failed.");
        } else if (cls == TB_MasterProjectApplication.class) {
            // Master Project application information
            TB_MasterProjectApplication table = new TB_MasterProjectApplication();
            int ID = content.getAsInteger("ID");
            // Applications keep only their case project and number. Deleted ones go through
            // doDelete.
            Boolean is_deleted = content.getAsBoolean("Deleted");
            table.setValue("ID", ID);
            if (!is_deleted) {
                table.setValue("CaseProject_ID", content.getAsInteger("CaseProject_ID"));
                table.setValue("DociaNumber", content.getAsString("DociaNumber"));
                table.setValue("Deleted", is_deleted);
                ok = table.doUpdate(db);
            } else {
                table.doDelete(db, context);
            }
        } else {
            throw new IOException("Invalid class: " + cls.getName());
        }

        // Only a failed doUpdate or doInsert leaves ok false here.
        if (!ok)
            throw new IOException("Object processing failed");
    }

    private void processVersions(SQLiteDatabase db, Class<?> cls, ContentValues content, boolean isMeta) throws IOException {

        // Only the root is used. Child objects are ignored without error.
        if (isMeta) {
            // Meta info
            TB_Constants.setValue(db, "MinimalClientVersion", content.getAsString("minimum_client_version_required"));
            // The three values are stored as text constants. An absent key stores null.
            TB_Constants.setValue(db, "LatestClientVersion", content.getAsString("latest_client_version"));
            TB_Constants.setValue(db, "LicenseAccepted", content.getAsString("license_accepted"));
        }
    }

    private void processProjectGetData(SQLiteDatabase db, Class<?> TBClass, ContentValues object, boolean processMD5) throws IOException {
        // inserted is always true and is written as the received and read-access flags below.
        Boolean inserted = true;
        Boolean result = true;

        if (processMD5) {
            // The md5 of the project data is returned through getValuesTimeStamp.
            mValuesTimeStamp = object.getAsString("md5");
        }
        else if (TBClass == TB_Directory.class) {
            // Each class is written with doUpdate keyed by its server ID, and a false result
            // throws a message naming the table.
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
            // Links join a coordinator distribution list to a receiving one.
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

            // Each group of permission columns is written only where its first column exists, so a
            // smaller schema still accepts the record.
            if (SQL.columnExists(db, TB_ProjectUser.TABLENAME, TB_ProjectUser.COL_PROJECT_ADMIN)) {
                tbObject.setValue(TB_ProjectUser.COL_PROJECT_ADMIN, object.getAsBoolean("ProjectAdmin"));
                tbObject.setValue(TB_ProjectUser.COL_ALLOW_DISTRIBUTION_INVITE, object.getAsBoolean("AllowDistInvite"));
                tbObject.setValue(TB_ProjectUser.COL_DISTRIBUTION_COORDINATOR, object.getAsBoolean("DistributionCoordinator"));
                tbObject.setValue(TB_ProjectUser.COL_DISTRIBUTION_ADMIN, object.getAsBoolean("DistributionAdmin"));
            }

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

            // Marked as received when the column exists.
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

            // The project company result is checked only by the shared test at the end.
            result = tbObject.doUpdate(db);
        }
        else if (TBClass == TB_DocListingAccess.class) {
            int NEW_serverId = object.getAsInteger("ID");

            // Access rows are written only when the table has the server ID column. Otherwise
            // nothing is written and result stays true.
            if (SQL.columnExists(db, TB_DocListingAccess.TABLENAME, TB_DocListingAccess.COL_SERVER_ID)) {
                TB_DocListingAccess tbObject = new TB_DocListingAccess();
                tbObject.setValue(TB_DocListingAccess.COL_SERVER_ID, NEW_serverId);
                tbObject.setValue(TB_DocListingAccess.COL_DOCLISTING_ID, object.getAsInteger("DocListing_ID"));
                tbObject.setValue(TB_DocListingAccess.COL_PROJECTUSER_ID, object.getAsInteger("ProjectUser_ID"));
                tbObject.setValue(TB_DocListingAccess.COL_DISTRIBUTION_ADMIN, object.getAsBoolean("DistributionAdmin"));
                tbObject.setValue(TB_DocListingAccess.COL_DOCLISTING_ADMIN, object.getAsBoolean("DocListingAdmin"));
                // Read access is always stored as true for received access rows.
                tbObject.setValue(TB_DocListingAccess.COL_READ_ACCESS, inserted);

                if (SQL.columnExists(db, TB_DocListingAccess.TABLENAME, TB_DocListingAccess.COL_RECEIVED)) {
                    tbObject.setValue(TB_ProjectUser.COL_RECEIVED, inserted);
                }

                result = tbObject.doUpdate(db);
            }
        } else {
            throw new IOException("Invalid class: " + TBClass.getName());
        }

        // Catches the project company case and any other write that reported false without
        // throwing its own message.
        if (result == false) {
            throw new IOException("Object processing failed");
        }
    }

    private void processProjectSearch(SQLiteDatabase db, Class<?> TBClass, ContentValues object, boolean processMD5) throws IOException {
        // Root objects carry nothing this handler uses.
        boolean ok = true;

        if (processMD5) {
        } else if (TBClass == TB_File.class) {
            // Each file is stored as refreshed and not to be deleted, and its name is mapped to
            // its server ID in the bundle.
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

            // Discontinued is written only when the server sent it.
            if (object.containsKey("Discontinued")) {
                tbObject.setValue(TB_File.COL_DISCONTINUED, object.getAsBoolean("Discontinued"));
            }

            // The retrieval time is the current time in milliseconds.
            tbObject.setValue(TB_File.COL_LAST_RETRIEVED_DATE, new Date().getTime());

            tbObject.setValue(TB_File.COL_TO_BE_DELETED, 0);
            tbObject.setValue(TB_File.COL_UPDATED, 1);

            ok = tbObject.doUpdate(db);
            if (!ok) {
                throw new IOException("TB_Directory update failed.");
            }

            // Files with equal names keep only the last server ID in the bundle.
            bundle.put(filename, serverID);
        } else {
            throw new IOException("Invalid class: " + TBClass.getName());
        }

        if (!ok) {
            throw new IOException("Object processing failed");
        }
    }

    /**
     * Returns the live map, so later runs on this instance keep adding to what the caller holds.
     */
    public HashMap<String, Integer> getFilesHash() {
        return mFilesHash;
    }

    /**
     * Returns the live map of keyed IDs collected by the reply handlers.
     */
    public HashMap<String, Integer> getCgiNumberIdsHash() {
        return mCgiNumberIDs;
    }

    /**
     * Reflects the last handler that set the values timestamp, which for project data is an md5
     * string.
     */
    public String getValuesTimeStamp() {
        return mValuesTimeStamp;
    }

    /**
     * Reflects the last handler that set the definitions timestamp.
     */
    public String getDefinitionsTimeStamp() {
        return mDefinitionsTimeStamp;
    }

    /**
     * Stays false until a handler reads an outdated key.
     */
    public boolean isOutdated() {
        return mOutdated;
    }

    /**
     * Compares the received contacts hash with the stored Contacts constant and stores the new
     * hash only when they differ. The ContactsUpdated time is written in every case through
     * storeLastUpdatedDate, which reuses the TB_Constants object created for the comparison.
     */
    private void proceedMD5(SQLiteDatabase db, String md5Contacts) {

        // Collect current Md5
        TB_Constants md5 = new TB_Constants();
        md5.setValue(TB_Constants.COL_NAME, "Contacts");

        // If get does not report success, the current hash stays empty and a non-empty received
        // hash is stored as new.
        String currentMd5 = "";
        if (md5.get(db)) {
            currentMd5 = (String) md5.getValue(TB_Constants.COL_VALUE);
        }

        md5 = new TB_Constants();
        // The received hash must not be null here, and processContacts only calls this method when
        // it is not.
        if (!md5Contacts.equals(currentMd5)) {
            md5.setValue(TB_Constants.COL_NAME, "Contacts");
            md5.get(db);

            // Store the value
            md5.setValue(TB_Constants.COL_VALUE, md5Contacts);

            md5.doUpdate(db);
        }
        // Runs whether or not the hash changed, so every contacts response with an md5 refreshes
        // the update time.
        storeLastUpdatedDate(db, md5);
    }

    private void storeLastUpdatedDate(SQLiteDatabase db, TB_Constants md5) {
        // Stores the current time in milliseconds, as decimal text, under ContactsUpdated.
        Long dateLong = new Date().getTime();
        // The passed object is renamed before get, so whichever name it held before does not
        // decide which row is written.
        md5.setValue(TB_Constants.COL_NAME, "ContactsUpdated");
        md5.get(db);
        md5.setValue(TB_Constants.COL_VALUE, String.valueOf(dateLong));
        md5.doUpdate(db);
    }

    /**
     * Describes which parts of a response to read. Each map key is a wanted field name, a null
     * value marks a scalar column, and a non-null value is the hierarchy for a nested array of
     * child objects. The table class and the process type tell processObject which handler gets
     * the collected values and which record class that handler compares against. Example: a root
     * that maps name to null and items to a child hierarchy keeps name as a value and walks each
     * element of items as a child record.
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

        /**
         * Leaves the table class null. Root handlers that ignore the class, such as
         * processVersions or processContacts, work with this form, while a child branch that
         * checks the class fails the run with it.
         */
        public JsonHierarchy(HashMap<String, JsonHierarchy> fields, int ProcessType) {
            this.mFields = fields;
            this.mProcessType = ProcessType;
        }

        /**
         * The full form used when records must be routed to a table class.
         */
        public JsonHierarchy(Class<?> TBClass, HashMap<String, JsonHierarchy> fields, int ProcessType) {
            this.mFields = fields;
            this.mTBClass = TBClass;
            this.mProcessType = ProcessType;
        }

        private int mProcessType;
        private HashMap<String, JsonHierarchy> mFields;
        private Class<?> mTBClass;

        /**
         * True only for fields that map to a child hierarchy. A field mapped to null is a scalar
         * even though exists reports it.
         */
        public boolean hasChild(String primitiveFieldName) {
            return (mFields.get(primitiveFieldName) != null);
        }

        /**
         * Key test only, so it is true for scalar fields and for nested fields alike.
         */
        public boolean exists(String fieldName) {
            return mFields.containsKey(fieldName);
        }

        /**
         * Returns null for scalar fields and for fields not named at all.
         */
        public JsonHierarchy getChildFields(String name) {
            return mFields.get(name);
        }

        /**
         * Each value matches a case in the switch of processObject. A new type needs both a
         * constant and a case, because an unmatched type throws.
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

    /**
     * Reads the value as a string and converts it with HelperFunc.asciiToString.
     */
    public String getAsUnistring(ContentValues object, String key) {
        return HelperFunc.asciiToString(object.getAsString(key));
    }

    /**
     * Builds a multi-line log entry with the table class followed by each collected key and value,
     * and logs it at info level under the tag Processed objects.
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
