/*
 * Shows the status history of one safety round measure as a list. Each entry shows its status,
 * date and author, plus an optional comment and optional attachment thumbnails. The measure
 * arrives as a parcelable argument, and onStart queries its log entries from the local database
 * and hands them to a private adapter together with a result receiver. The image slider in each
 * row reports taps to that receiver, which passes the tapped attachment to IntentManager.
 */
package dk.brivelia.app.desktop.fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureStatusLog;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasureStatusLog;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.communication.IntentManager;
import dk.brivelia.general.view.DateTimeEdit;
import dk.brivelia.general.view.ImageSlider;
import dk.brivelia.general.view.listeners.RecyclerListener;

import java.util.LinkedList;

public class SafetyRoundMeasureStatusLogFragment extends Fragment {

	private SQLiteDatabase db;
	private DesktopApp app;
	private static final String TAG = "SafetyRoundMeasureStatusLogFragments";
	private MeasureStatusLogAdapter adapter;
	private LinkedList<SafetyRoundMeasureStatusLog> data;
	private ListView statusLog;
	private SafetyRoundMeasure safetyRoundMeasure;
	public static final String EXTRA_SR_MEASURE = "SafetyRoundMeasure";

	public SafetyRoundMeasureStatusLogFragment() {
	}

	public static SafetyRoundMeasureStatusLogFragment newInstance(
			SafetyRoundMeasure m) {
		SafetyRoundMeasureStatusLogFragment f = new SafetyRoundMeasureStatusLogFragment();
		Bundle data = new Bundle();
		data.putParcelable(SafetyRoundMeasureStatusLogFragment.EXTRA_SR_MEASURE,m);
		f.setArguments(data);
		
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.deficiency_fragment_general_list, container, false);
		app = ((DesktopApp) getActivity().getApplication());
		db = app.getReadableDatabase();

		statusLog = (ListView) view.findViewById(R.id.listView);
		statusLog.setRecyclerListener(new RecyclerListener());
		
		// getParcelable returns null when the key is missing, and onStart then leaves the list
		// without an adapter.
		safetyRoundMeasure = (SafetyRoundMeasure)getArguments().getParcelable(SafetyRoundMeasureStatusLogFragment.EXTRA_SR_MEASURE);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		if (db == null) {
			app = ((DesktopApp) getActivity().getApplication());
			db = app.getReadableDatabase();
		}

		if (this.safetyRoundMeasure != null) {
			// The query runs and a new adapter is built on every start, so returning to the
			// fragment shows entries added in the meantime.
			data = TB_SafetyRoundMeasureStatusLog
					.getStatusLog(db, safetyRoundMeasure.getSrProjectID(),
							safetyRoundMeasure.getID());

			// statusAttachmentOnClick is set by a field initializer, so it already exists when the
			// adapter receives it here.
			adapter = new MeasureStatusLogAdapter(this.getActivity(), statusAttachmentOnClick, data, this.safetyRoundMeasure);
			statusLog.setAdapter(adapter);
		}
	}

	/**
	 * Binds status log entries to rows. The view fields hold the lookups for the row currently
	 * being bound and are overwritten on each getView call, so they are valid only within that
	 * call.
	 */
	private class MeasureStatusLogAdapter extends BaseAdapter {

		private Context context;
		private LinkedList<SafetyRoundMeasureStatusLog> logItems;
		private ResultReceiver receiver;
		private SafetyRoundMeasure safetyRoundMeasure;
		private ImageSlider files;
		private TextView newOwner = null;
		private TextView newOwnerTitle = null;
		private TableRow photoRow = null;
		private TableRow commentRow = null;
		private TextView status = null;
		private TextView date = null;
		private TextView author = null;
		private TextView comment = null;
		
		public MeasureStatusLogAdapter(Context c,
				ResultReceiver parentReceiver,
				LinkedList<SafetyRoundMeasureStatusLog> data, 
				SafetyRoundMeasure measure) {
			
			this.context = c;
			this.receiver = parentReceiver;
			this.logItems = data;
			this.safetyRoundMeasure = measure;
			
		}

		@Override
		public int getCount() {
			return logItems.size();
		}

		@Override
		public Object getItem(int position) {
			return logItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the log entry's own id rather than its position.
			return logItems.get(position).getID();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Recycled rows are reused as they are. That is why every view below is set again for
			// each position, not only after inflation.
			if (view == null) {
				LayoutInflater li = LayoutInflater.from(this.context);
				view = li.inflate(R.layout.deficiency_status_log_item, null);
			}
			SafetyRoundMeasureStatusLog m = logItems.get(position);
			
			status = (TextView) view.findViewById(R.id.status_text);
			date = (TextView) view.findViewById(R.id.date_text);
			author = (TextView) view.findViewById(R.id.author_text);
			comment = (TextView) view.findViewById(R.id.comment_text);
			files = (ImageSlider) view.findViewById(R.id.attachments);
			newOwner = (TextView) view.findViewById(R.id.newowner_text);
			newOwnerTitle = (TextView) view.findViewById(R.id.newowner_title);
			commentRow = (TableRow) view.findViewById(R.id.comment_row);
			photoRow = (TableRow) view.findViewById(R.id.photo_row);

			// Henter strenge fra log-elementet
			String tempStatus = this.context.getResources().getString(TB_SafetyRoundMeasure.getStatusString(m.getStatus()));
			String tempDate = "";
			String tempAuthor = "";
			String tempComment = "";
			
			// All three values share one try block, so a failure leaves the later ones at their
			// empty defaults. For example, a non-numeric create date leaves date, author and
			// comment all empty while the status still shows.
			try 
			{
				tempDate = DateTimeEdit.getDateTimeString(Long.valueOf(m.getCreateDate()), this.context);
				tempAuthor = m.getCreatedByUser() + " - " + m.getCreatedByCompany();
				tempComment = m.getComment();
			} catch(NumberFormatException nfe) {
				nfe.printStackTrace();
			} catch(NullPointerException npe) {
				npe.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			// Sæt status, dato, forfatter
			status.setText(tempStatus);
			date.setText(tempDate);
			author.setText(HelperFunc.asciiToString(tempAuthor));
			// The new owner fields are hidden for every entry in this log.
			newOwner.setVisibility(View.GONE);
			newOwnerTitle.setVisibility(View.GONE);
			
			photoRow.setVisibility(View.GONE);

			// The visibility test reads the entry's comment directly rather than tempComment.
			if (m.getComment() != null && m.getComment().length() > 0) {
				comment.setText(tempComment);
				commentRow.setVisibility(View.VISIBLE);
			} else {
				commentRow.setVisibility(View.GONE);
			}

			// Any non-null file list shows the photo row, even an empty one. The slider forwards
			// taps to the receiver given to the adapter.
			if (m.getStatusFiles() == null) {
				photoRow.setVisibility(View.GONE);
			} else {
				photoRow.setVisibility(View.VISIBLE);
				files.setVisibility(View.VISIBLE);
				files.addDefaultStatusDrawables(app, safetyRoundMeasure.getSrProjectID(), m.getStatusFiles())
						.addResultReceiver(receiver).initialize(db,m.getStatusFiles(), true, 23);
			}

			return view;
		}

	}

	/**
	 * Acts only on result code 11. The bundle must hold the attachment under attachment and its
	 * index under pos.
	 */
	private ResultReceiver statusAttachmentOnClick = new ResultReceiver(null) {

		@Override
		protected void onReceiveResult(int resultCode, Bundle data) {
			// Modtager attachment
			if (resultCode == 11) {
				Attachment a = (Attachment) data.getParcelable("attachment");
				// getInt returns 0 when pos is missing from the bundle.
				Integer pos = data.getInt("pos");

				IntentManager.getInstance().initialize(
						PictureStorageManager.getInstance(getActivity()),
						getActivity().getSupportFragmentManager(),
						safetyRoundMeasure.getSrProjectID() ,
						22)
						.manageAttachmentIntent(getActivity(), a, pos, 0);
			}
		}
	};

}
