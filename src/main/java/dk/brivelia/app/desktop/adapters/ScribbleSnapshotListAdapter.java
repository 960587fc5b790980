/*
 * Supplies thumbnail rows for a list of scribble snapshots, keeping the list it is given rather
 * than a copy. Each row with a positive snapshot id shows the medium JPEG read from a fixed path
 * under the storage root. If that file is not there yet, the row shows a white placeholder while
 * PictureStorageManager downloads it from a remote path built from the picture's URL and the
 * snapshot id. Rows whose id is zero or less hide the image.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.entity.ScribblePicture;
import dk.brivelia.app.desktop.entity.ScribbleSnapshot;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;

import java.io.File;
import java.util.LinkedList;

public class ScribbleSnapshotListAdapter extends BaseAdapter {

	/*
	 * TAGS
	 */
	private static final String TAG = "ScribbleSnapshotListAdapter";

	private Context context;
	private LinkedList<ScribbleSnapshot> snapshots;
	private ScribblePicture picture;

	public ScribbleSnapshotListAdapter(Context ctx, LinkedList<ScribbleSnapshot> snapshots, ScribblePicture picture) {
		this.context = ctx;
		this.snapshots = snapshots;
		this.picture = picture;
		Log.i(TAG, "Created");
	}

	public int getCount() {
		return snapshots.size();
	}

	public Object getItem(int position) {
		return snapshots.get(position);
	}

	public long getItemId(int position) {
		return snapshots.get(position).getId();
	}

	// Shows the snapshot thumbnail, downloading it first if it is not stored locally
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(this.context);
			view = inflater.inflate(R.layout.scribble_snapshot_grid_item, null);
		} else {
			view = convertView;
		}

		ImageView imageView = (ImageView) view.findViewById(R.id.scribble_snapshot_thumbnail);

		// Get the snapshot
		ScribbleSnapshot snapshot = this.snapshots.get(position);

		// Only positive ids get a thumbnail; any other id sets the image GONE, so a recycled row
		// cannot keep showing an earlier snapshot's image.
		if (snapshot.getId() > 0) {

			PictureStorageManager manager = PictureStorageManager.getInstance(this.context);
			// For id 42 the local file is
			// <root>/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/Scribble/42.snapshot.medium.jpg.
			// The download fetches "scribble/<picture url>/42.snapshot.medium.jpg" to that same
			// path.
			Uri path = Uri.parse(Storage.getRootFolder(this.context).getPath()
					+ "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/Scribble/" + snapshot.getId() + ".snapshot.medium.jpg");

			File netFileCheck = new File(path.getPath());

			// Visibility is reset here because the recycled view may have been set GONE by a row
			// with a non-positive id.
			imageView.setVisibility(ImageView.VISIBLE);
			if (netFileCheck.exists() == false) {
				// We do not have the image, so download it.
				imageView.setImageResource(android.R.color.white);
				manager.downloadAndSetPicture("scribble/" + picture.getUrl() + "/" + snapshot.getId() + ".snapshot.medium.jpg", path,
						this.context, new Handler(), imageView, this);
			} else {
				// The file is decoded synchronously on every getView call for this row, with no
				// caching in the adapter.
				imageView.setImageBitmap(BitmapFactory.decodeFile(path.getPath()));
			}
		} else {
			imageView.setVisibility(ImageView.GONE);
		}

		return view;
	}

}
