package dk.brivelia.app.desktop;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;

import dk.brivelia.app.desktop.database.TB_SafetyRound;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.TB_UUIDStorage;
import dk.brivelia.app.desktop.database.entity.SafetyRound;

import java.util.Date;

/**
 * Starts a new inspection of the project given as "SafetyRoundProjectID" and hands over to its
 * measure points; it shows nothing itself.
 */
public class SafetyRoundNewInspectionActivity extends BaseActivity {

    public static final String EXTRA_SR_PROJECT_ID = "SafetyRoundProjectID";

    private static final String TAG = "SafetyRoundNewInspectionActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DesktopApp app = (DesktopApp) getApplication();
        int projectID = getIntent().getIntExtra(EXTRA_SR_PROJECT_ID, 0);

        startNewInspection(this, app.getWriteableDatabase(), projectID);
        finish();
    }

    /**
     * Stores a local draft inspection with one observation per measure point of the project and
     * opens its measure points. The inspection gets a negative ID until it is synchronized, which
     * is what SafetyRoundMeasurePointListActivity and the upload expect of a new inspection.
     */
    public static void startNewInspection(Activity activity, SQLiteDatabase db, Integer projectID) {
        Date now = new Date();

        SafetyRound safetyRound = new SafetyRound(db);
        safetyRound.setSafetyRoundProjectID(projectID);
        safetyRound.setName(activity.getString(R.string.sr_new_inspection_name, DateFormat.getDateFormat(activity).format(now)));
        // InspectionDate is a date column, kept in epoch milliseconds
        safetyRound.setInspectionDate(String.valueOf(now.getTime()));
        safetyRound.setDraft(true);
        safetyRound.setSyncStatus(TB_SafetyRound.SYNCHRONIZATION_NOT_DONE);

        db.beginTransaction();
        try {
            safetyRound.setID(TB_SafetyRound.getMaximalSafetyRoundID(db) * -1);
            safetyRound.setUuidStorageID(TB_UUIDStorage.insert(db));
            TB_SafetyRound.update(db, safetyRound);
            TB_SafetyRoundMeasure.createSafetyRoundMeasures(activity, db, projectID, safetyRound.getID());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        Log.i(TAG, "Created inspection " + safetyRound.getID() + " of project " + projectID);

        Intent intent = new Intent(activity, SafetyRoundMeasurePointListActivity.class);
        intent.putExtra(SafetyRoundMeasurePointListActivity.EXTRA_SR_PROJECT_ID, projectID);
        intent.putExtra(SafetyRoundMeasurePointListActivity.EXTRA_SR_ID, safetyRound.getID());
        intent.putExtra("SafetyRoundTitle", safetyRound.getName());
        activity.startActivity(intent);
    }
}
