package dk.brivelia.app.desktop.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dk.brivelia.app.desktop.DeficiencyList_Activity;
import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.MasterProjectActivity;
import dk.brivelia.app.desktop.Project_Activity;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.SafetyRoundTabActivity;
import dk.brivelia.app.desktop.TenderActivity;
import dk.brivelia.app.desktop.adapters.BaseAdapterMasterProjectApplications;
import dk.brivelia.app.desktop.database.TB_MasterProjectApplication;
import dk.brivelia.app.desktop.database.TB_TenderContract;
import dk.brivelia.app.desktop.database.entity.MasterProject;
import dk.brivelia.app.desktop.database.entity.MasterProjectApplication;
import dk.brivelia.app.desktop.database.entity.Tender;
import dk.brivelia.app.desktop.general.BO_MasterProject;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Shows the applications of a master project
 */
public class MasterProjectApplicationsFragment extends Fragment implements ExpandableListView.OnChildClickListener
{
    /**
     * The extra tag for the master project
     */
    public final static String EXTRA_MASTER_PROJECT = "MasterProject";

    /**
     * The extra tag for the status count map
     */
    public final static String EXTRA_STATUS_UNSYNCED_MAP = "StatusUnsyncecMap";

    /**
     * The extra tag for the synchronization status
     */
    public final static String EXTRA_SYNCED = "Synced";

    /**
     * The empty field message
     */
    private TextView emptyMessage;

    /**
     * The listview containing the modules
     */
    private ExpandableListView listView;

    /**
     * The map containing instances of deficiencies having unsynced message board entries
     */
    private HashMap<Integer, Integer> deficiencyListIsUnsyncedMap;

    /**
     * The database
     */
    private SQLiteDatabase db;

    /**
     * The server
     */
    private String server;

    /**
     * The status count map containing the message board entries by status
     */
    private SparseArray<SparseIntArray> statusCountMap;

    /**
     * The tender preferences
     */
    private SharedPreferences tenderPreferences;

    /**
     * The application class
     */
    private DesktopApp app;

    /**
     * The fragment tag
     */
    private final static String TAG = "DeficiencyMessageBoardFragment";

    /**
     * The task manager monitoring synchronization tasks
     */
    private AsyncTaskManager atm;

    /**
     * The master project to present
     */
    private MasterProject masterProject;

    /**
     * The data containing the applications
     */
    private List<LinkedList<MasterProjectApplication>> groups;

    /**
     * Generates a new instance of this fragment
     *
     * @param masterProject the master project critical to manage applications
     * @param statusUnsyncedMap the map containing the deficiencies having unsynced messages
     * @param synced if the list had been synced
     * @return a new instance of this fragment
     */
    public static MasterProjectApplicationsFragment newInstance(final MasterProject masterProject, HashMap<Integer, Integer> statusUnsyncedMap, boolean synced)
    {
        MasterProjectApplicationsFragment f = new MasterProjectApplicationsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_MASTER_PROJECT, masterProject);
        bundle.putSerializable(EXTRA_STATUS_UNSYNCED_MAP, statusUnsyncedMap);
        bundle.putBoolean(EXTRA_SYNCED, synced);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.master_project_applications, container, false);

        emptyMessage = (TextView) v.findViewById(R.id.Loading_Title);
        listView = (ExpandableListView) v.findViewById(R.id.ListView);

        app = (DesktopApp) getActivity().getApplication();
        db = app.getReadableDatabase();
        // The host activity must be MasterProjectActivity; any other host throws
        // ClassCastException here and below.
        atm = ((MasterProjectActivity)getActivity()).getAtm();

        server = ConfigurationFragment.getServer(app);

        tenderPreferences = app.getSharedPreferences("TenderGenericPreferences", Context.MODE_APPEND);
        masterProject = getArguments().getParcelable(EXTRA_MASTER_PROJECT);
        statusCountMap = ((MasterProjectActivity) getActivity()).getStatusCountMap();
        // Unchecked cast of the map stored by newInstance(). It is null if none was passed.
        deficiencyListIsUnsyncedMap = (HashMap<Integer, Integer>) getArguments().getSerializable(EXTRA_STATUS_UNSYNCED_MAP);

        show();

        return v;
    }

    /**
     * Refreshes the fragment after a synchronization
     *
     * @param synced if the master project had been synced
     * @param statusCountMap the map containing the various counts of meassage board entries
     * @param deficiencyListIsUnsyncedMap the map containing the deficiency lists having unsynced message board entries
     */
    public void refresh(boolean synced, SparseArray<SparseIntArray> statusCountMap, HashMap<Integer, Integer> deficiencyListIsUnsyncedMap)
    {
        // Skipped while the fragment is not attached. The new maps and synced flag are then
        // discarded.
        if(isAdded())
        {
            // Stored back into the arguments because show() reads the flag from there. Passing
            // false starts another synchronization when online and idle.
            getArguments().putBoolean(EXTRA_SYNCED, synced);
            this.statusCountMap = statusCountMap;
            this.deficiencyListIsUnsyncedMap = deficiencyListIsUnsyncedMap;
            show();
        }
    }

    /**
     * Shows the child list
     */
    private void show()
    {
        // A null project leaves the view as inflated. Otherwise one of three branches runs. If the
        // data is unsynced, the device is online and no task is running, a sync starts and the
        // list is not filled. If a task is running, nothing happens. In every other case,
        // including unsynced while offline, the list is built from the local database.
        if (masterProject == null) return;

        // When the list has not been synced, then perform a synchronization
        if(!getArguments().getBoolean(EXTRA_SYNCED) && BO_ServerComm.isConnected(getActivity()) && !atm.isWorking())
        {
            // Synchronizing the master project children
            ServerSynchronizeTask masterProjectSyncTask = BO_MasterProject.synchronizeMasterProjectApplications(getActivity(), server, db, new Handler(), masterProject.getID(), masterProject.getTimestamp(), null);

            // Setting up the sync task
            atm.setupSynchronizationTask(masterProjectSyncTask, 22, getString(R.string.loading_wait));
        }

        else if (atm.isWorking()) return;

            // Otherwise, show the child list from the app database
            else
        {
            groups = new ArrayList<LinkedList<MasterProjectApplication>>();

            // Getting the PN list entities
            LinkedList<MasterProjectApplication> childList = TB_MasterProjectApplication.getApplicationEntities(db, TB_MasterProjectApplication.getMasterProjectApplicationsQuery(db, masterProject.getID(), "PN", 2), 2);
            // Groups are added in the order PN, TN, DN, SN, and empty ones are skipped. A group
            // position in onChildClick is therefore an index into this list, not a fixed type. The
            // second argument equals the application type that onChildClick switches on: PN 2, TN
            // 3, DN 0, SN 1.
            if(childList.size() > 0) groups.add(childList);

            // Getting the TN  entities
            childList = TB_MasterProjectApplication.getApplicationEntities(db, TB_MasterProjectApplication.getMasterProjectApplicationsQuery(db, masterProject.getID(), "TN", 3), 3);
            if(childList.size() > 0) groups.add(childList);

            // Getting the DN list entities
            childList = TB_MasterProjectApplication.getApplicationEntities(db, TB_MasterProjectApplication.getMasterProjectApplicationsQuery(db, masterProject.getID(), "DN", 0), 0);
            if(childList.size() > 0) groups.add(childList);

            // Getting the SN entities
            childList = TB_MasterProjectApplication.getApplicationEntities(db, TB_MasterProjectApplication.getMasterProjectApplicationsQuery(db, masterProject.getID(), "SN", 1), 1);
            if(childList.size() > 0) groups.add(childList);

            // With no groups, the empty message replaces the list.
            if(groups.size() == 0)
            {
                emptyMessage.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else
            {
                emptyMessage.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }

            // A new adapter is set on every show, and every group is expanded afterwards.
            BaseAdapterMasterProjectApplications adapter = new BaseAdapterMasterProjectApplications(getActivity(), db, groups, statusCountMap, deficiencyListIsUnsyncedMap);
            listView.setAdapter(adapter);
            listView.setOnChildClickListener(this);

            // Expanding all groups
            for(int i = 0; i < adapter.getGroupCount(); i++)
            {
                listView.expandGroup(i);
            }
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int c, long l)
    {
        // i is the group position and c the child position, both in the groups built by the last
        // show().
        MasterProjectApplication childApplication = groups.get(i).get(c);

        TextView idTextView = view.findViewById(R.id.GeneralListItem_Id);
        TextView titleTextView = view.findViewById(R.id.GeneralListItem_Title);

        // The ID comes from the row's text, so non-numeric text throws NumberFormatException.
        Integer id = Integer.parseInt(idTextView.getText().toString());
        Intent intent = null;

        // Opens the activity matching the application type
        switch(childApplication.getApplicationType())
        {
            // Deficiency list enntity
            case 0:
                // Reading the list type and the parent folder from the list item
                TextView deficiencyListParenntFolderIDTextView = view.findViewById(R.id.GeneralListItemParentFolderID);
                TextView deficiencyListTypeTextView = view.findViewById(R.id.GeneralListItem_Type);
                int DEFICIENCY_LIST_TYPE = Integer.parseInt(deficiencyListTypeTextView.getText().toString());
                int DEFICIENCY_LIST_PARENT_ID = Integer.parseInt(deficiencyListParenntFolderIDTextView.getText().toString());

                intent = new Intent(getActivity(), DeficiencyList_Activity.class);

                // List type 0 opens with activity type 1 and the ID as parent folder. Type 1 opens
                // with activity type 2, the list ID and the parent folder. Any other type gets
                // neither extra.
                switch (DEFICIENCY_LIST_TYPE)
                {
                    // Master list
                    case 0:
                        intent.putExtra("dk.brivelia.app.desktop.DeficiencyList_Activity.Type", 1);
                        intent.putExtra("dk.brivelia.app.desktop.DeficiencyList_Activity.ParentFolderID", id);
                        break;
                    // List instance
                    case 1:
                        intent.putExtra("dk.brivelia.app.desktop.DeficiencyList_Activity.Type", 2);
                        intent.putExtra("dk.brivelia.app.desktop.DeficiencyList_Activity.DefListID", id);
                        intent.putExtra("dk.brivelia.app.desktop.DeficiencyList_Activity.ParentFolderID", DEFICIENCY_LIST_PARENT_ID);
                        break;
                }

                intent.putExtra("dk.brivelia.app.desktop.DeficiencyList_Activity.CaptureType", 2);
                intent.putExtra("title", titleTextView.getText());
                intent.putExtra("def_title", titleTextView.getText());
                break;
            // Safety rounds
            case 1:
                intent = new Intent(getActivity(), SafetyRoundTabActivity.class);
                intent.putExtra("SafetyRoundProjectID", id);
                intent.putExtra("SafetyRoundProjectTitle", titleTextView.getText());
                break;
            // Tenders
            case 3:
                // For type 3, the application data must be a Tender, or this cast throws
                // ClassCastException.
                Tender t = (Tender) childApplication.getApplicationData();

                intent = new Intent(getActivity(), TenderActivity.class);
                intent.putExtra("title", titleTextView.getText().toString());

                // commit() writes synchronously, so the tender ID is stored before the activity
                // starts.
                tenderPreferences.edit().putInt("tenderID", id).commit();
                if(t.getMultipleContracts())
                {
                    intent.putExtra("tenderID", id);
                    intent.putExtra("viewType", TenderActivity.TenderViewType.CONTRACT_LIST);
                } else
                {
                    // The result is unboxed by putInt and putExtra below, so a null contract ID
                    // throws a NullPointerException.
                    Integer contractID = TB_TenderContract.getSingleTenderContract(db, id);
                    // Same preferences file as tenderPreferences.
                    SharedPreferences preferences = getActivity().getSharedPreferences("TenderGenericPreferences", Context.MODE_APPEND);

                    preferences.edit().putInt("tenderContractID", contractID).commit();
                    intent.putExtra("tenderContractID", contractID);
                    intent.putExtra("viewType", TenderActivity.TenderViewType.TENDER_DISTRIBUTION_FOLDERS);
                }
                break;
            // Project
            case 2:
                // For projects, the type comes from the row's type field, and the same ID goes in
                // both "id" and "projectID".
                int projectType = Integer.parseInt(((TextView)view.findViewById(R.id.GeneralListItem_Type)).getText().toString());
                intent = new Intent(getActivity(), Project_Activity.class);
                intent.putExtra("type", projectType);
                intent.putExtra("id", id);
                intent.putExtra("projectID", id);
                break;
            default:
        }

        startActivity(intent);
        return false;

    }
}
