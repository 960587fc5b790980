/*
 * Exercises the deficiency form, DeficiencyListNewDeficiency_Activity, for a new, an edited and a
 * copied deficiency, and a field whose options depend on another field. setUp writes straight into
 * the local database a deficiency list with a mandatory location field of two options, a text
 * field, and one synchronized deficiency in the bathroom. Each test drives the form, saves through
 * the menu, and then reads the Deficiency table and the modified-field records, checking what will
 * be sent on the next upload. The helpers open, checkItemEdit and field build the form intent,
 * reach the text editor row and insert field definitions.
 */
package dk.brivelia.app.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFieldList;
import dk.brivelia.app.desktop.database.TB_DeficiencyValueSynchronizationStatus;
import dk.brivelia.app.desktop.database.TB_UUIDStorage;
import dk.brivelia.general.LocationHistory;
import dk.brivelia.general.LocationHistoryItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Map;

/** A deficiency registered, edited or copied in the form, saved locally for the upload. */
@RunWith(AppTestRunner.class)
public class NewDeficiencyJobsTest {

    /**
     * Ids used across the tests: LIST is the deficiency list; ROOM, CHECK and SPOT are its fields;
     * KITCHEN, BATH, SINK and TUB are options of those fields; STORED is the synchronized
     * deficiency.
     */
    private static final int LIST = 302, ROOM = 3021, CHECK = 3022, KITCHEN = 30211, BATH = 30212, STORED = 5001,
            SPOT = 3023, SINK = 30231, TUB = 30232;

    private DesktopApp app;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        app = (DesktopApp) RuntimeEnvironment.getApplication();
        TestServer.useIn(app);
        // The writeable database is shared by setUp, field and the assertions, so the form and the
        // test see the same rows.
        db = app.getWriteableDatabase();
        // A self-monitoring list with a mandatory location field (two options) and a text field, as get.lists stores it
        ContentValues list = new ContentValues();
        list.put("ID", LIST);
        list.put("Name", "Self-monitoring - Havnehuset");
        list.put("Status", 1);
        list.put("ListType", 0);
        list.put("UserType", 0);
        // insertOrThrow makes setUp fail at once when a row cannot be stored.
        db.insertOrThrow("DeficiencyList", null, list);
        // Room uses DataType 5 and holds its value in the option-id column; Check item uses
        // DataType 1 and holds a text column.
        field(ROOM, "Room", 5, "ValueDeficiencyListFieldList_ID_0", 1);
        field(CHECK, "Check item", 1, "ValueText_0", 2);
        // The last argument is null for both room options; in the dependent-option test it holds
        // the room option a spot belongs to.
        TB_DeficiencyListFieldList.insert(db, KITCHEN, ROOM, TB_UUIDStorage.insert(db), "Kitchen", 1, 1, null);
        TB_DeficiencyListFieldList.insert(db, BATH, ROOM, TB_UUIDStorage.insert(db), "Bathroom", 2, 1, null);
        // A synchronized deficiency of the list
        ContentValues deficiency = new ContentValues();
        deficiency.put("ID", STORED);
        deficiency.put("DeficiencyList_ID", LIST);
        deficiency.put("UUIDStorage_ID", TB_UUIDStorage.insert(db));
        // The stored deficiency starts as synchronized, so any change to it has to turn it back
        // into unsynced.
        deficiency.put("SynchronizationStatus", TB_Deficiency.SYNCHRONIZATION_DONE);
        deficiency.put("DisplayID", 1);
        deficiency.put("Status", 1);
        // The stored deficiency lies in the bathroom, which is why the kitchen list further down
        // shows only the new one.
        deficiency.put("ValueDeficiencyListFieldList_ID_0", BATH);
        deficiency.put("ValueText_0", "Sealant missing");
        db.insertOrThrow("Deficiency", null, deficiency);
    }

    @Test
    public void newDeficiencyIsSavedUnsyncedAndListed() throws Exception {
        // The list's registrations in room "Kitchen"; "add" opens the form
        LocationHistory history = new LocationHistory();
        // The browsing history places the user in the kitchen, and the form takes its Room value
        // from that history.
        history.add(new LocationHistoryItem(ROOM, KITCHEN, "ValueDeficiencyListFieldList_ID_0"));
        Intent listIntent = new Intent(app, DeficiencyList_Activity.class)
                .putExtra(DeficiencyList_Activity.EXTRA_TYPE, DeficiencyList_Activity.TYPE_DEFICIENCIES_LIST)
                .putExtra(DeficiencyList_Activity.EXTRA_DEFLIST_ID, LIST).putExtra(DeficiencyList_Activity.EXTRA_VALUES_SYCHRONIZED, true)
                .putExtra(DeficiencyList_Activity.EXTRA_DEF_TITLE, "Self-monitoring").putExtra(DeficiencyList_Activity.EXTRA_BROWSING_HISTORY, (Parcelable) history);
        ActivityController<DeficiencyList_Activity> listController = Robolectric.buildActivity(DeficiencyList_Activity.class, listIntent).setup();
        DeficiencyList_Activity list = listController.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The add item of the list menu has to start the form; the intent it starts is then used
        // to build the form.
        list.onMenuItemClick(new RoboMenuItem(R.id.deficiencylist_add));
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(DeficiencyListNewDeficiency_Activity.class.getName(), intent.getComponent().getClassName());
        DeficiencyListNewDeficiency_Activity form = Robolectric.buildActivity(DeficiencyListNewDeficiency_Activity.class, intent).setup().get();
        checkItemEdit(form).setText("Loose socket");
        shadowOf(form).clickMenuItem(R.id.save);
        // Saving finishes the form with RESULT_OK.
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // A new local deficiency, awaiting the upload with its location and text fields
        Cursor unsynced = TB_Deficiency.getUnsyncedDeficiencies(db, LIST);
        assertEquals(1, unsynced.getCount());
        unsynced.moveToFirst();
        int id = unsynced.getInt(unsynced.getColumnIndex("ID"));
        assertEquals(KITCHEN, unsynced.getInt(unsynced.getColumnIndex("ValueDeficiencyListFieldList_ID_0")));
        assertEquals("Loose socket", unsynced.getString(unsynced.getColumnIndex("ValueText_0")));
        assertEquals(TB_Deficiency.SYNCHRONIZATION_NOT_DONE, unsynced.getInt(unsynced.getColumnIndex("SynchronizationStatus")));
        unsynced.close();
        // The new deficiency gets a negative id, which keeps it apart from the server's positive
        // ids.
        assertTrue(id < 0);
        // Both fields count as modified for a new deficiency, one entry per field id naming its
        // column.
        Map<Integer, String> fields = TB_DeficiencyValueSynchronizationStatus.getModifiedFields(db, id);
        assertEquals("ValueDeficiencyListFieldList_ID_0", fields.get(ROOM));
        assertEquals("ValueText_0", fields.get(CHECK));

        // Listed when the list screen comes back
        listController.pause().stop().restart().start().resume();
        ListView registrations = (ListView) list.findViewById(R.id.listView);
        TestServer.waitFor(() -> registrations.getAdapter() != null && registrations.getAdapter().getCount() == 1);
    }

    @Test
    public void editedDeficiencySendsOnlyTheChangedField() throws Exception {
        DeficiencyListNewDeficiency_Activity form = open(DeficiencyList_Activity.EDIT_DEFICIENCY);
        EditText text = checkItemEdit(form);
        // The edit form is prefilled from the stored deficiency.
        assertEquals("Sealant missing", text.getText().toString());
        text.setText("Sealant missing at the tub");
        shadowOf(form).clickMenuItem(R.id.save);
        assertTrue(form.isFinishing());

        // After saving, the stored deficiency is unsynced again and holds the new text.
        assertTrue(TB_Deficiency.isUnsynced(db, STORED));
        assertEquals("Sealant missing at the tub", TB_Deficiency.getDeficiencyValue(db, "ValueText_0", STORED));
        Map<Integer, String> fields = TB_DeficiencyValueSynchronizationStatus.getModifiedFields(db, STORED);
        // Only the text field is recorded as modified, so the unchanged Room value is not sent
        // again.
        assertEquals(1, fields.size());
        assertEquals("ValueText_0", fields.get(CHECK));
    }

    @Test
    public void copiedDeficiencyIsANewOneWithTheSameValues() throws Exception {
        DeficiencyListNewDeficiency_Activity form = open(DeficiencyList_Activity.COPY_DEFICIENCY);
        // The copy form is prefilled with the stored text.
        assertEquals("Sealant missing", checkItemEdit(form).getText().toString());
        shadowOf(form).clickMenuItem(R.id.save);
        assertTrue(form.isFinishing());

        // The original stays as it was
        assertTrue(TB_Deficiency.isSynchronized(db, STORED));
        Cursor unsynced = TB_Deficiency.getUnsyncedDeficiencies(db, LIST);
        assertEquals(1, unsynced.getCount());
        unsynced.moveToFirst();
        int id = unsynced.getInt(unsynced.getColumnIndex("ID"));
        // The copy keeps the bathroom and the text of the original.
        assertEquals(BATH, unsynced.getInt(unsynced.getColumnIndex("ValueDeficiencyListFieldList_ID_0")));
        assertEquals("Sealant missing", unsynced.getString(unsynced.getColumnIndex("ValueText_0")));
        unsynced.close();
        assertTrue(id < 0);
        // Like a new deficiency, the copy records both fields as modified, under its own negative
        // id.
        assertEquals(2, TB_DeficiencyValueSynchronizationStatus.getModifiedFields(db, id).size());
    }

    /**
     * A spot field whose options depend on the room: a spot chosen in a new form before the room
     * stays chosen when the room it lies in is chosen.
     */
    @Test
    public void dependentOptionKeepsItsChoiceInTheForm() throws Exception {
        field(SPOT, "Spot", 5, "ValueDeficiencyListFieldList_ID_1", 3);
        // Setting DeficiencyListMasterField_ID ties Spot to Room, so the spot options are filtered
        // by the chosen room.
        db.execSQL("UPDATE DeficiencyListField SET DeficiencyListMasterField_ID = ? WHERE ID = ?", new Object[]{ROOM, SPOT});
        TB_DeficiencyListFieldList.insert(db, SINK, SPOT, TB_UUIDStorage.insert(db), "Sink", 1, 1, KITCHEN);
        TB_DeficiencyListFieldList.insert(db, TUB, SPOT, TB_UUIDStorage.insert(db), "Tub", 2, 1, BATH);
        Intent intent = new Intent(app, DeficiencyListNewDeficiency_Activity.class).putExtra("deficiencyListID", LIST)
                .putParcelableArrayListExtra("history", new LocationHistory()).putExtra("user_role", 0);
        DeficiencyListNewDeficiency_Activity form = Robolectric.buildActivity(DeficiencyListNewDeficiency_Activity.class, intent).setup().get();
        ListView rows = (ListView) form.findViewById(R.id.general_single_item_list);
        shadowOf(Looper.getMainLooper()).idle();
        // Rows: attachments, Room, Check item, Spot; options: none, then the two, then "add"
        Spinner room = rows.getChildAt(1).findViewById(R.id.photolist_single_reg_spinner);
        Spinner spot = rows.getChildAt(3).findViewById(R.id.photolist_single_reg_spinner);
        // With no room chosen both spots are offered, so position 2 is Tub; position 2 in Room is
        // Bathroom, where Tub lies.
        spot.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        room.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The spinner items are option ids, so the selected item is compared with TUB as an
        // Integer.
        assertEquals(TUB, spot.getSelectedItem());
    }

    /** The form for the stored deficiency, as Deficiency_Activity opens it. */
    private DeficiencyListNewDeficiency_Activity open(int mode) {
        // Builds the form intent for the stored deficiency; mode picks edit or copy.
        Intent intent = new Intent(app, DeficiencyListNewDeficiency_Activity.class).putExtra("deficiencyListID", LIST)
                .putExtra("deficiencyID", STORED).putExtra("mode", mode).putParcelableArrayListExtra("history", new LocationHistory())
                .putExtra("user_role", 0);
        return Robolectric.buildActivity(DeficiencyListNewDeficiency_Activity.class, intent).setup().get();
    }

    /** The text field's editor: row 0 is the attachments, then Room, then Check item. */
    private static EditText checkItemEdit(Activity form) {
        ListView rows = (ListView) form.findViewById(R.id.general_single_item_list);
        // The looper is idled so the adapter holds its rows before row 2 is built.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 2 is built from the adapter with no convertView, rather than taken from the list's
        // children.
        return (EditText) rows.getAdapter().getView(2, null, rows).findViewById(R.id.photolist_single_reg_edit);
    }

    /**
     * Inserts one field of LIST as shown in the overview and details; only ROOM is marked
     * mandatory.
     */
    private void field(int id, String name, int dataType, String systemName, int sortNumber) {
        ContentValues field = new ContentValues();
        field.put("ID", id);
        field.put("DeficiencyList_ID", LIST);
        field.put("Name", name);
        field.put("DataType", dataType);
        field.put("System", 0);
        field.put("SystemType", 0);
        field.put("SystemName", systemName);
        field.put("SortNumber", sortNumber);
        field.put("IncludeInOverview", 1);
        field.put("IncludeInDetails", 1);
        field.put("Mandatory", id == ROOM ? 1 : 0);
        db.insertOrThrow("DeficiencyListField", null, field);
    }
}
