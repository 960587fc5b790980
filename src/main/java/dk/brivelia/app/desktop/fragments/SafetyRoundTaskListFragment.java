/*
 * Shows one project's safety-round measures (tasks) in a vertical list. newInstance packs the
 * project ID, access type, task mode and a sort flag into the arguments. onCreateView reads them
 * back, may replace the sort flag with the hosting SafetyRoundTabActivity's current value, and
 * queries TB_SafetyRoundMeasure.getTasks on the application's readable database. It then hands the
 * rows, the database and the listener to SafetyRoundTaskListViewAdapter. The host activity is the
 * listener: onAttach demands it, onDetach clears it, and task clicks go back through
 * onTaskListFragmentInteraction.
 */
package dk.brivelia.app.desktop.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.SafetyRoundTabActivity;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasure;
import dk.brivelia.app.desktop.fragments.adapters.SafetyRoundTaskListViewAdapter;

import java.util.LinkedList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnTaskListFragmentInteractionListener}
 * interface.
 */
public class SafetyRoundTaskListFragment extends Fragment {

    /**
     * newInstance writes these keys and onCreateView reads them. A key that was never put reads
     * back from the Bundle as 0 or false.
     */
    public static final String EXTRA_ACCESS_TYPE = "UserAccessType";
    public static final String EXTRA_TASK_MODE = "SafetyRoundTaskMode";
    public static final String EXTRA_SR_PROJECT_ID = "SafetyRoundProjectID";
    public static final String EXTRA_SORT ="SafetyRoundSort";

    /**
     * Readable database taken from DesktopApp in onCreateView and passed to the adapter along with
     * the query result.
     */
    private SQLiteDatabase db;

    /**
     * Set in onAttach and again in onCreateView, and nulled in onDetach, so it is only non-null
     * while an activity is attached.
     */
    private OnTaskListFragmentInteractionListener mListener;

    /**
     * Build the fragment through this method rather than the empty constructor, because
     * onCreateView calls getArguments() with no null check.
     */
    public static SafetyRoundTaskListFragment newInstance(int projectID, int access_type, int task_mode,boolean safetyRoundSort) {
        SafetyRoundTaskListFragment fragment = new SafetyRoundTaskListFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_SR_PROJECT_ID, projectID);
        args.putInt(EXTRA_ACCESS_TYPE, access_type);
        args.putInt(EXTRA_TASK_MODE, task_mode);
        args.putBoolean(EXTRA_SORT, safetyRoundSort);

        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SafetyRoundTaskListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.safetyround_task_category_list, container, false);
        Integer projectID = getArguments().getInt(EXTRA_SR_PROJECT_ID);
        Integer userAccessType = getArguments().getInt(EXTRA_ACCESS_TYPE);
        Integer task_mode = getArguments().getInt(EXTRA_TASK_MODE);
        Boolean sort=getArguments().getBoolean(EXTRA_SORT);
        // When the host is a SafetyRoundTabActivity, its current sort choice wins over the
        // argument. Any other host throws ClassCastException, which is swallowed so the argument
        // value stays.
        try{
            sort=((SafetyRoundTabActivity)getActivity()).getSort();
        }
        catch(ClassCastException e) {
        }

        DesktopApp app = (DesktopApp) getActivity().getApplication();
        db = app.getReadableDatabase();

        //Set the Interaction Listener, if implemented.
        FragmentActivity context = getActivity();
        // Sets the listener again from the current activity; if the activity does not implement
        // the interface, mListener keeps whatever onAttach left.
        if (context instanceof OnTaskListFragmentInteractionListener) {
            this.mListener = (OnTaskListFragmentInteractionListener) context;
        }

        // Task mode and access type are passed to the query along with the project, so both can
        // affect which measures are listed.
        List<SafetyRoundMeasure> tasks = TB_SafetyRoundMeasure.getTasks(db, projectID, task_mode, userAccessType,sort);

        // The layout manager and adapter are only set when the inflated root is itself a
        // RecyclerView; otherwise the view is returned with no rows.
        if (view instanceof RecyclerView) {
            Context context2 = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context2));
            List<SafetyRoundMeasure> sortedList = new LinkedList<>();
            recyclerView.setAdapter(new SafetyRoundTaskListViewAdapter(getActivity(), db, tasks,mListener));
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time with a RuntimeException when the host cannot receive task clicks,
        // rather than later when a task is tapped.
        if (activity instanceof OnTaskListFragmentInteractionListener) {
            mListener = (OnTaskListFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnTaskCategoryFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnTaskListFragmentInteractionListener {
        public void onTaskListFragmentInteraction(int task_mode, SafetyRoundMeasure clickedTask);
    }

}
