/*
 * Shows the task categories of one safety round project in a vertical RecyclerView. Its adapter
 * receives the project id, the user's access type and the host activity as a listener. The host
 * must implement OnTaskCategoryFragmentInteractionListener: onAttach throws otherwise, and
 * onDetach clears the reference.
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
import dk.brivelia.app.desktop.fragments.adapters.SafetyRoundTaskCategoryViewAdapter;

import java.util.LinkedList;

public class SafetyRoundTaskCategoryFragment extends Fragment {

    public static final String EXTRA_SR_PROJECT = "SRProjectID";
    public static final String EXTRA_ACCESS_TYPE = "UserAccessType";
    private OnTaskCategoryFragmentInteractionListener mListener;
    private SQLiteDatabase db;

    public SafetyRoundTaskCategoryFragment() {
    }


    /**
     * Both values are stored as ints in the arguments and read back in onCreateView.
     */
    public static SafetyRoundTaskCategoryFragment newInstance(int projectID, int accessType) {
        SafetyRoundTaskCategoryFragment f = new SafetyRoundTaskCategoryFragment();
        Bundle data = new Bundle();
        data.putInt(EXTRA_SR_PROJECT, projectID);
        data.putInt(EXTRA_ACCESS_TYPE, accessType);
        f.setArguments(data);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.safetyround_task_category_list, container, false);

        Integer accessType = getArguments().getInt(EXTRA_ACCESS_TYPE);
        Integer projectID = getArguments().getInt(EXTRA_SR_PROJECT);


        db = ((DesktopApp) getActivity().getApplication()).getReadableDatabase();
        FragmentActivity a = getActivity();

        // Takes the listener from the current activity again right before it is handed to the
        // adapter.
        if (a instanceof OnTaskCategoryFragmentInteractionListener) {
            mListener = (SafetyRoundTaskCategoryFragment.OnTaskCategoryFragmentInteractionListener) a;
        }

        // The layout's root must be a RecyclerView. Any other root is returned with no layout
        // manager or adapter set.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            new LinkedList<>();

            recyclerView.setAdapter(new SafetyRoundTaskCategoryViewAdapter(getActivity(), db, projectID, accessType, mListener));
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(getActivity());

        if (activity instanceof OnTaskCategoryFragmentInteractionListener) {
            mListener = (OnTaskCategoryFragmentInteractionListener) activity;
        } else {
            // Fails as soon as the fragment is attached to a host that cannot receive category
            // interactions.
            throw new RuntimeException(activity.toString()
                    + " must implement OnTaskCategoryFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so that the fragment keeps no reference to the activity it has left.
        mListener = null;
    }

    /**
     * Implemented by the host activity to receive the id and name of a task category.
     */
    public interface OnTaskCategoryFragmentInteractionListener {
        void onTaskCategoryFragmentInteraction(int taskCategoryID, String taskCategoryName);
    }
}
