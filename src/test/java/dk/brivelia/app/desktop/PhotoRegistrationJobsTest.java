/*
 * Checks that photo registrations are created and edited with no network, and stored locally for a
 * later upload. setUp removes the active network and seeds photo list LIST through the TB_ helpers
 * with a list field Floor (two options) and a text field Note. It also stores the user role
 * preference. The tests drive the list screen, the camera hand-off and the registration form with
 * Robolectric, then verify the saved rows with intOf and stringOf. Both helpers bind the
 * registration ID as the single "?" parameter. noteEdit finds the Note editor by row position, so
 * it depends on the field order seeded here.
 */
package dk.brivelia.app.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;

import dk.brivelia.app.desktop.database.TB_PhotoList;
import dk.brivelia.app.desktop.database.TB_PhotoListMetaField;
import dk.brivelia.app.desktop.database.TB_PhotoListMetaOption;
import dk.brivelia.app.desktop.database.TB_PhotoListRegistration;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.general.LocationHistory;
import dk.brivelia.general.LocationHistoryItem;
import dk.brivelia.general.camera.AndroidCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** New and edited photo registrations, saved locally for the upload. */
@RunWith(AppTestRunner.class)
public class PhotoRegistrationJobsTest {

    /**
     * LIST is the photo list, FLOOR and NOTE its fields, SECOND_FLOOR an option of FLOOR, and
     * TRADE a list field that only the second test adds.
     */
    private static final int LIST = 301, FLOOR = 401, SECOND_FLOOR = 502, NOTE = 402, TRADE = 403;

    private DesktopApp app;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        app = (DesktopApp) RuntimeEnvironment.getApplication();
        // Registering works without the server
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        db = app.getWriteableDatabase();
        // A photo list with a location field (two options) and a text field, as get.lists stores them
        TB_PhotoList.insert(db, app, LIST, "Facade", 0, TB_PhotoList.TYPE_ADMINISTRATOR, "20260101100000", null, false, 0);
        TB_PhotoListMetaField.insert(db, FLOOR, LIST, "Floor", TB_PhotoListMetaField.DATATYPE_LIST, true, 1, TB_PhotoListMetaField.SYSTYPE_NONE, true, true, true);
        TB_PhotoListMetaOption.insert(db, 501, FLOOR, 0, "1st floor", 1, TB_PhotoListMetaOption.SYNCHRONIZATION_DONE);
        TB_PhotoListMetaOption.insert(db, SECOND_FLOOR, FLOOR, 0, "2nd floor", 2, TB_PhotoListMetaOption.SYNCHRONIZATION_DONE);
        TB_PhotoListMetaField.insert(db, NOTE, LIST, "Note", TB_PhotoListMetaField.DATATYPE_TEXT, true, 2, TB_PhotoListMetaField.SYSTYPE_NONE, false, true, true);
        // Chosen in the photo lists screen: the user's role in this list
        app.getSharedPreferences("GenericListPreferences", Context.MODE_PRIVATE).edit().putInt("userRole", 0).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void newRegistrationIsSavedUnsyncedListedAndEditable() throws Exception {
        // Registrations of the list, inside location "2nd floor"
        LocationHistory history = new LocationHistory();
        // This entry puts the list screen inside location "2nd floor", so a new registration takes
        // SECOND_FLOOR as its Floor value, as asserted below.
        history.add(new LocationHistoryItem(FLOOR, SECOND_FLOOR, null));
        Intent listIntent = new Intent(app, PhotoList_Activity.class).putExtra("type", 23).putExtra("photoListId", LIST)
                .putExtra("title", "Facade").putParcelableArrayListExtra("dk.brivelia.app.desktop.PhotoList_Activity.BrowsingHistory", history);
        // The controller is kept so the screen can later go through a stop and restart.
        ActivityController<PhotoList_Activity> listController = Robolectric.buildActivity(PhotoList_Activity.class, listIntent).setup();
        PhotoList_Activity list = listController.get();

        // New registration: the camera first, then the form
        shadowOf(list).clickMenuItem(R.id.photolist_add);
        ShadowActivity.IntentForResult camera = shadowOf(list).getNextStartedActivityForResult();
        assertNotNull(camera);
        // A JPEG is written where the app expects the capture, before the camera result is
        // delivered.
        writeJpeg(new File(AndroidCamera.getPhotoUri(list).getPath()));
        shadowOf(list).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // A successful capture must lead to the registration form.
        Intent formIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(PhotoListNewRegistration_Activity.class.getName(), formIntent.getComponent().getClassName());

        PhotoListNewRegistration_Activity form = Robolectric.buildActivity(PhotoListNewRegistration_Activity.class, formIntent).setup().get();
        noteEdit(form).setText("Cracked tile");
        shadowOf(form).clickMenuItem(R.id.save);
        assertTrue(form.isFinishing());
        // RESULT_OK is what tells the list screen that a registration was saved.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // Saved locally as a new, unsynced registration the upload picks up
        Cursor reg = TB_PhotoListRegistration.getUnsyncedRegistrations(db, LIST);
        // Exactly one registration of LIST is waiting for upload.
        assertEquals(1, reg.getCount());
        reg.moveToFirst();
        int regID = reg.getInt(reg.getColumnIndex("ID"));
        reg.close();
        // A registration created locally gets a negative ID, which this asserts.
        assertTrue(regID < 0);
        assertEquals(SECOND_FLOOR, intOf("SELECT PhotoListMetaOption_ID FROM PhotoListMetaValue WHERE PhotoListRegistration_ID = ? AND PhotoListMetaField_ID = " + FLOOR, regID));
        assertEquals("Cracked tile", stringOf("SELECT Value FROM PhotoListMetaValue WHERE PhotoListRegistration_ID = ? AND PhotoListMetaField_ID = " + NOTE, regID));
        // The picture row must be status 0 and not deleted; intOf fails if no such row exists.
        int pictureID = intOf("SELECT ID FROM PhotoListRegistrationPicture WHERE PhotoListRegistration_ID = ? AND SynchronizationStatus = 0 AND Deleted = 0", regID);
        // The full-size file is stored under the LIST folder, keyed by the picture row's ID.
        assertTrue(new File(PictureStorageManager.getInstance(app).getFullFileName(String.valueOf(LIST), pictureID, PictureStorageManager.PICTURE_TYPE_PHOTOLIST_FULL)).exists());

        // Listed when the photo list screen comes back
        listController.pause().stop().restart().start().resume();
        ListView registrations = (ListView) list.findViewById(R.id.ListView_Registrations);
        TestServer.waitFor(() -> registrations.getAdapter() != null && registrations.getAdapter().getCount() > 0);
        assertEquals(1, registrations.getAdapter().getCount());

        // Edit from the registration view: the value row is changed in place
        Intent viewIntent = new Intent(app, PhotoListRegistration_Activity.class).putExtra("registrationId", regID).putExtra("photoListId", LIST);
        PhotoListRegistration_Activity view = Robolectric.buildActivity(PhotoListRegistration_Activity.class, viewIntent).setup().get();
        // Edit opens the same form activity, filled with the registration's values.
        shadowOf(view).clickMenuItem(R.id.edit);
        PhotoListNewRegistration_Activity edit = Robolectric.buildActivity(PhotoListNewRegistration_Activity.class, shadowOf(view).getNextStartedActivity()).setup().get();
        EditText note = noteEdit(edit);
        assertEquals("Cracked tile", note.getText().toString());
        note.setText("Cracked tile, replaced");
        shadowOf(edit).clickMenuItem(R.id.save);
        assertTrue(edit.isFinishing());
        assertEquals("Cracked tile, replaced", stringOf("SELECT Value FROM PhotoListMetaValue WHERE PhotoListRegistration_ID = ? AND PhotoListMetaField_ID = " + NOTE, regID));
        // One Note value row for the registration shows the edit updated the existing row rather
        // than adding one.
        assertEquals(1, intOf("SELECT COUNT(*) FROM PhotoListMetaValue WHERE PhotoListRegistration_ID = ? AND PhotoListMetaField_ID = " + NOTE, regID));
        // Editing keeps the single picture and does not add or delete any.
        assertEquals(1, intOf("SELECT COUNT(*) FROM PhotoListRegistrationPicture WHERE PhotoListRegistration_ID = ? AND Deleted = 0", regID));
        // An edited local registration stays marked for upload.
        assertTrue(TB_PhotoListRegistration.isUnsynced(db, regID));
    }

    /** A list field with no options yet: the option the user adds in the form is the registration's value. */
    @Test
    public void optionAddedToAnEmptyListFieldIsSaved() throws Exception {
        // Sort value 3 places Trade after Note, and no options are inserted for it.
        TB_PhotoListMetaField.insert(db, TRADE, LIST, "Trade", TB_PhotoListMetaField.DATATYPE_LIST, true, 3, TB_PhotoListMetaField.SYSTYPE_NONE, false, true, true);
        Intent intent = new Intent(app, PhotoListNewRegistration_Activity.class).putExtra("photoListID", LIST);
        PhotoListNewRegistration_Activity form = Robolectric.buildActivity(PhotoListNewRegistration_Activity.class, intent).setup().get();
        noteEdit(form).setText("Scaffold");
        ListView rows = (ListView) form.findViewById(R.id.general_single_item_list);
        // Its options: "*" for none, then "add", which asks for the new option's name
        Spinner trade = rows.getChildAt(3).findViewById(R.id.photolist_single_reg_spinner);
        // As on a device, the selection reaches the listener with its row, in the layout pass
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            // Index 1 is "add", which opens a dialog asking for the option's name.
            trade.setSelection(1);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.fragment_edit)).setText("Scaffolder");
        // Confirming adds "Scaffolder" as a new option and selects it as the field's value.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(form).clickMenuItem(R.id.save);
        assertTrue(form.isFinishing());
        Cursor reg = TB_PhotoListRegistration.getUnsyncedRegistrations(db, LIST);
        assertTrue(reg.moveToFirst());
        int regID = reg.getInt(reg.getColumnIndex("ID"));
        reg.close();
        // Trade had no options before, so the only option row is the one just added.
        int option = intOf("SELECT ID FROM PhotoListMetaOption WHERE PhotoListMetaField_ID = ?", TRADE);
        assertEquals(option, intOf("SELECT PhotoListMetaOption_ID FROM PhotoListMetaValue WHERE PhotoListRegistration_ID = ? AND PhotoListMetaField_ID = " + TRADE, regID));
    }

    /** The text field's editor: row 0 is the pictures, then Floor, then Note. */
    private static EditText noteEdit(Activity form) {
        ListView rows = (ListView) form.findViewById(R.id.general_single_item_list);
        shadowOf(Looper.getMainLooper()).idle();
        return (EditText) rows.getChildAt(2).findViewById(R.id.photolist_single_reg_edit);
    }

    /**
     * A small 64x48 JPEG at quality 90 is enough to serve as a camera capture.
     */
    private static void writeJpeg(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /**
     * Asserts that the query returns a row, then gives column 0 of the first row as an int;
     * stringOf does the same for text.
     */
    private int intOf(String sql, int regID) {
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(regID)});
        assertTrue(c.moveToFirst());
        int value = c.getInt(0);
        c.close();
        return value;
    }

    private String stringOf(String sql, int regID) {
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(regID)});
        assertTrue(c.moveToFirst());
        String value = c.getString(0);
        c.close();
        return value;
    }
}
