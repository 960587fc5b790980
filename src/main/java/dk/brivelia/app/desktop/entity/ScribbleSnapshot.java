/*
 * Represents one snapshot tied to a picture id, and fills a grid with snapshot slots. A snapshot
 * built with the no-argument constructor is a blank placeholder, which isBlank recognises.
 * updateSnapshotsUI loads snapshots through TB_ScribbleSnapshot, pads the list to four with
 * addBlankSnapshots, and uses the padding count to enable or disable the add button. It then binds
 * a ScribbleSnapshotListAdapter, built with the picture loaded by id, to the grid.
 */
package dk.brivelia.app.desktop.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.ImageView;

import dk.brivelia.app.desktop.adapters.ScribbleSnapshotListAdapter;
import dk.brivelia.app.desktop.database.TB_ScribblePicture;
import dk.brivelia.app.desktop.database.TB_ScribbleSnapshot;
import dk.brivelia.general.view.ExpandableGridView;

import java.util.LinkedList;

public class ScribbleSnapshot
{
	private static final String TAG = "ScribbleSnapshot";

	private int id;
	private int scribblePictureID;
	private String creationDate;

	public int getId() {
		return this.id;
	}

	public int getScribblePictureID() {
		return this.scribblePictureID;
	}

	public String getCreationDate() {
		return this.creationDate;
	}


	public ScribbleSnapshot()
	{
		this.id = 0;
		this.scribblePictureID = 0;
		this.creationDate = "";
	}


	public ScribbleSnapshot(
			int id,
			int scribblePictureID,
			String creationDate)
	{
		this.id = id;
		this.scribblePictureID = scribblePictureID;
		this.creationDate = creationDate;

		Log.i(TAG, "Created, id = " + String.valueOf(this.id));
	}


	public ScribbleSnapshot(Cursor cursor) {
		try {
			this.id =  cursor.getInt(cursor.getColumnIndex("ID"));
			this.scribblePictureID = cursor.getInt(cursor.getColumnIndex("ScribblePicture_ID"));
			this.creationDate = cursor.getString(cursor.getColumnIndex("CreationDate"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public boolean isBlank() {
		// Blank means all three fields still hold the values set by the no-argument constructor.
		return this.id == 0 && this.scribblePictureID == 0 && this.creationDate.length() == 0;
	}


	// Pads the list with blank snapshots up to four entries; returns how many were missing.
	public static int addBlankSnapshots(LinkedList<ScribbleSnapshot> snapshotList) {
		int snapshotCount = snapshotList.size();
		int requiredSnapshotsCount = 4;
		if (snapshotCount < requiredSnapshotsCount) {
			int addCount = requiredSnapshotsCount - snapshotCount;
			for (int i = 0; i < addCount; i++) {
				snapshotList.add(new ScribbleSnapshot());
			}
		}
		// The result is computed even when nothing was added. For example, one entry adds three
		// blanks and returns 3, while six entries add nothing and return -2.
		return requiredSnapshotsCount - snapshotCount;
	}


	public static void updateSnapshotsUI(SQLiteDatabase db, Context context, ExpandableGridView gvSnapshots, final int scribblePictureID, ImageView ivAddSnapshot) {
		try {
			LinkedList<ScribbleSnapshot> snapshotList = TB_ScribbleSnapshot.getSnapshots(db, null, 4);
			int neededSnapshotsCount = ScribbleSnapshot.addBlankSnapshots(snapshotList);
			// The button is enabled whenever the result is nonzero. Three loaded snapshots give 1
			// and enable it, while four give 0 and disable it.
			if (ivAddSnapshot != null)
				ivAddSnapshot.setEnabled(neededSnapshotsCount != 0);

			ScribbleSnapshotListAdapter lhsListAdapter = new ScribbleSnapshotListAdapter(
					context,
					snapshotList,
					TB_ScribblePicture.get(db, scribblePictureID));

			gvSnapshots.setAdapter(lhsListAdapter);
			gvSnapshots.invalidate();

		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
