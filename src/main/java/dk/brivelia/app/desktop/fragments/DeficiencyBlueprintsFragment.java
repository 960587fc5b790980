/*
 * Lists the drawing containers of one deficiency list, keeping only those whose location matches a
 * location history, and opens a tapped container in TileViewActivity. When the drawing's zip file
 * is missing, it is first downloaded if the device is online. refresh stores the history, filters
 * and allow-add flag in the arguments, shows the filtered containers if the fragment is added, and
 * updates the filter heading. onStart re-applies the stored values, but only when the arguments
 * also hold containers under EXTRA_CONTAINERS. The list view and the empty message switch
 * visibility as a pair, and only one of them is shown at a time.
 */
package dk.brivelia.app.desktop.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.TileViewActivity;
import dk.brivelia.app.desktop.adapters.BaseAdapterDeficiencyListDrawings;
import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilter;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.LocationContainerAdapter;
import dk.brivelia.general.LocationHistory;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;
import dk.brivelia.general.view.listeners.RecyclerListener;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DeficiencyBlueprintsFragment extends Fragment {

	/**
	 * Fragment-manager tag for the info dialog shown when a drawing is missing and there is no
	 * connection.
	 */
	private static final String DIALOG_CONNECTION_FAILED  = "ConnectionFailedDialog";
	
	/**
	 * Read in onCreateView and used for the adapter, the intent extras and the download path; a
	 * missing argument reads as 0.
	 */
	private Integer deficiencyListID;

	private TextView filterName;

	private View filterNameHolder;

	private ListView listView;

	public static final String EXTRA_FILTERS = "dk.brivelia.app.desktop.DeficiencyBlueprintsFragment.Filters";
	public static final String EXTRA_CONTAINERS = "dk.brivelia.app.desktop.DeficiencyBlueprintsFragment.Containers";
	public static final String EXTRA_HISTORY = "dk.brivelia.app.desktop.DeficiencyBlueprintsFragment.History";
	public static final String EXTRA_ALLOW_ADD = "dk.brivelia.app.desktop.DeficiencyBlueprintsFragment.AllowAdd";

	private TextView emptyMessage;
	
	/**
	 * Passed to TileViewActivity as "allowAdd"; refresh updates it, so a later tap uses the latest
	 * value.
	 */
	private boolean allowAddRegistartion;
	
	/**
	 * Writable database taken from the application and handed to each new adapter.
	 */
	private SQLiteDatabase db;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Retrieve the arguments.
		deficiencyListID = getArguments().getInt("deficiencyListID");

		// Inflate the view for this fragment.
		View view = inflater.inflate(R.layout.deficiency_fragment_general_list, container, false);
		this.listView = (ListView) view.findViewById(R.id.listView);
		this.listView.setRecyclerListener(new RecyclerListener());
		this.emptyMessage = (TextView) view.findViewById(R.id.emptyMessage);
		this.filterNameHolder = view.findViewById(R.id.filterHeading);
		this.filterName = (TextView) this.filterNameHolder.findViewById(R.id.filterName);
		// The empty message shows until show receives at least one container.
		this.listView.setVisibility(View.GONE);
		this.emptyMessage.setVisibility(View.VISIBLE);
		db = ((DesktopApp) getActivity().getApplication()).getWriteableDatabase();
		this.allowAddRegistartion = getArguments().getBoolean(EXTRA_ALLOW_ADD);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Only a fragment created with containers in its arguments rebuilds its list on start.
		if (getArguments().containsKey(EXTRA_CONTAINERS)) {
			final boolean allowAdd = getArguments().getBoolean(EXTRA_ALLOW_ADD);
			final ArrayList<LocationContainerAdapter> containers = getArguments().getParcelableArrayList(EXTRA_CONTAINERS);
			final LocationHistory history = getArguments().getParcelable(EXTRA_HISTORY);
			final ArrayList<DeficiencyListFilter> filters = getArguments().getParcelableArrayList(EXTRA_FILTERS);
			this.refresh(containers, history, filters, allowAdd);
		}
	}
	
	public void refresh(ArrayList<LocationContainerAdapter> containers, LocationHistory history, ArrayList<DeficiencyListFilter> filters, boolean allowAdd) {
		this.getArguments().putBoolean(EXTRA_ALLOW_ADD, allowAdd);
		this.getArguments().putParcelable(EXTRA_HISTORY, history);
		this.getArguments().putParcelableArrayList(EXTRA_FILTERS, filters);
		// show uses the views and the activity, so it runs only while added. The history, filters
		// and flag are saved above either way.
		if (this.isAdded()) {
			this.show(this.filterContainersByHistory(containers, history));
		}
		this.allowAddRegistartion = allowAdd;
		// showFilterHeading checks filterName for null, so this call also works before
		// onCreateView has set it.
		this.showFilterHeading(filters);
	}

	private void showFilterHeading(ArrayList<DeficiencyListFilter> filters) {
		// With at least one filter and an attached activity, the heading reads the label followed
		// by the filter names joined with ", ". Otherwise the name is hidden.
		if (filters != null && this.getActivity() != null && filters.size() > 0) {
			if (this.filterName != null) {
				List<String> filterNames = new LinkedList<String>();
				for (DeficiencyListFilter dlf : filters) {
					filterNames.add(dlf.getName());
				}
				this.filterName.setVisibility(View.VISIBLE);
				this.filterName.setText(this.getActivity().getString(R.string.deficiency_filter) + ": " + SQL.collectionToString(filterNames, ", "));
			}
		} else if (this.filterName != null) {
			this.filterName.setVisibility(View.GONE);
		}
	}

	/**
	 * Keeps the containers whose location matches the history as far as both go.
	 */
	private ArrayList<LocationContainerAdapter> filterContainersByHistory(ArrayList<LocationContainerAdapter> containers, LocationHistory history) {
		// no filtering
		if (history.size() == 0) {
			return containers;
		}
		// filter
		ArrayList<LocationContainerAdapter> filtered = new ArrayList<LocationContainerAdapter>();
		for (LocationContainerAdapter ca : containers) {
			boolean match = true;
			// Compares positions only up to the shorter of the two paths. For example, with
			// history [A, B], locations [A] and [A, B, C] match, but [A, C] does not.
			for (int i = 0; i < ca.getLocation().size(); i++) {
				if (history.size() > i && !ca.getLocation().get(i).equals(history.get(i))) {
					match = false;
					break;
				}
			}

			if (match) {
				filtered.add(ca);
			}
		}
		return filtered;
	}

	private void show(final ArrayList<LocationContainerAdapter> containers) {

		// An empty result clears the list and shows the "empty" message.
		if (containers == null || containers.size() == 0) {
			// Removing the adapter also drops the rows of an earlier, non-empty result.
			this.listView.setAdapter(null);
			this.listView.setVisibility(View.GONE);
			emptyMessage.setVisibility(View.VISIBLE);
			return;
		}

		// hide "empty" message
		emptyMessage.setVisibility(View.GONE);
		this.listView.setVisibility(View.VISIBLE);

		// Set the drawings into a list view
		BaseAdapterDeficiencyListDrawings adapter = new BaseAdapterDeficiencyListDrawings(getActivity(), db, deficiencyListID, containers);
		this.listView.setAdapter(adapter);

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, final View view, int position, long id) {
				// The position indexes the same list the adapter was built from, which the
				// listener captures as final.
				final LocationContainerAdapter adc = containers.get(position);
				Log.i("DeficiencyBlueprintsFragment", "Launching TileViewActivity");
				Log.i("DeficiencyBlueprintsFragment", "deficiencyListID = " + String.valueOf(deficiencyListID));
				Intent myIntent = new Intent(getActivity(), TileViewActivity.class);
				myIntent.putExtra("locationPictureFilesIDParameter", adc.getFilesId());
				myIntent.putExtra("locationSectionIDParameter", adc.getLocationSectionID());
				myIntent.putExtra("deficiencyListID", deficiencyListID);
				myIntent.putExtra("toolbar_mode", 3);
				myIntent.putExtra("setMarkerValues", true);
				myIntent.putExtra("title", adc.getTitle());
				myIntent.putExtra("orientation", view.getResources().getConfiguration().orientation);
				myIntent.putExtra("showActiveItem", false);
				myIntent.putExtra("DeficiencyMarkersContainer", adc);
				myIntent.putExtra("allowAdd", allowAddRegistartion);
				myIntent.putExtra("location", (Parcelable) adc.getLocation());
				Log.i("DeficiencyBlueprintsFragment", "LOCATION_PICTURE_FILES_ID_PARAM = " + adc.getFilesId());
				Log.i("DeficiencyBlueprintsFragment", "LOCATION_SECTION_ID_PARAM = " + adc.getLocationSectionID());
				PictureStorageManager psm = PictureStorageManager.getInstance(getActivity());
				// The expected local zip path is built from the deficiency list id and the
				// container's files id.
				String filePath = Storage.getRootFolder(getActivity()).getPath() + 
						"/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/" + "DeficiencyList/" + 
						String.valueOf(deficiencyListID) + "/" + adc.getFilesId() + "_zip";
				File f = new File(filePath);
				myIntent.putExtra("photoUri", Uri.fromFile(f).toString());
				// When the zip is already present, the activity starts at once with the intent
				// already built.
				if (f.exists()) {
					getActivity().startActivity(myIntent);
				} else {
					// download the drawing first when online
					if (BO_ServerComm.isConnected(getActivity())) {
						final ProgressDialog dlg = new ProgressDialog(getActivity());
						// The progress dialog cannot be cancelled, so it stays up until the
						// download callback dismisses it.
						dlg.setCancelable(false);
						dlg.setMessage(getActivity().getResources().getText(R.string.loading_wait));
						dlg.show();
						psm.downloadPicture(String.valueOf(deficiencyListID), adc.getFilesId(), 17, getActivity(), new Handler(), new SynchronizeFinishRunnable() {
							@Override
							public void run() {
								dlg.dismiss();
								// The fragment may detach while the download runs, so the activity
								// is started only if it is still attached.
								if (getActivity() != null) {
									getActivity().startActivity(myIntent);
								}
							}
						});
					} else {
						// When offline and the file is absent, an info dialog is shown instead and
						// no activity starts.
						AlertDialogFragment.newInfoInstance(getString(R.string.error), getString(R.string.file_unavailable)).show(getActivity().getSupportFragmentManager(), DIALOG_CONNECTION_FAILED);
					}
				}
			}
		});
	}

}
