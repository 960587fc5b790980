/*
 * A Spinner that reacts to java.util.Observable notifications, which pass a Bundle carrying a
 * command and field and value IDs. One command selects a given position. The other asks the
 * adapter to rebuild its options after a master field changed, then selects the position the
 * adapter returns. Every adapter call casts getAdapter() to the nested SpinnerObservable
 * interface, so the adapter set on this spinner must implement it.
 */
package dk.brivelia.general.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Spinner;

import java.util.Observable;
import java.util.Observer;

public class SpinnerObserver extends Spinner implements Observer {
    private static final String TAG = "SpinnerObserver";

    public static final int SPINNER_COMMAND_UPDATE_ROOT = 0;
    public static final int SPINNER_COMMAND_UPDATE_TREE = 1;

    public SpinnerObserver(Context context) {
        this(context, null);
    }
    public SpinnerObserver(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void update(Observable observable, Object data) {
        // data must be a Bundle; Bundle.getInt yields 0 for a missing key, so a missing command
        // acts as SPINNER_COMMAND_UPDATE_ROOT.
        Bundle received = (Bundle)data;

        Integer command = received.getInt("ObserverCommand");
        Integer thisFieldID = received.getInt("ThisField");
        Integer masterFieldID = received.getInt("SelectedField");
        Integer masterValueID = received.getInt("SelectedValue");

        // Commands other than the two constants do nothing.
        switch(command){
            case SPINNER_COMMAND_UPDATE_ROOT:
                int position = received.getInt("pos");
                setSelection(position);
                break;

            case SPINNER_COMMAND_UPDATE_TREE:
                Log.i(TAG, "Received update for " + thisFieldID + " : masterFieldID = " +
                        masterFieldID + " ; masterValueID = " + masterValueID);

                // The adapter receives the current selection and returns the position to select
                // after filtering on the master value.
                int pos = ((SpinnerObservable)getAdapter())
                        .updateDependency(masterFieldID, masterValueID, getSelectedItemPosition());

                // A negative result falls back to the first item, position 0.
                pos = pos < 0 ? 0 : pos;
                setSelection(pos);
                break;
        }
    }
    /**
     * Two-step lookup: getPosition turns the value into a filtered position, and
     * getFilteredPosition then maps that to the spinner position.
     */
    public void setFilteredSelection(String value){
        int filteredPosition = ((SpinnerObservable)getAdapter()).getPosition(value);
        setFilteredSelection(filteredPosition);
    }
    public void setFilteredSelection(int filteredPosition){
        int position = ((SpinnerObservable)getAdapter()).getFilteredPosition(filteredPosition);
        setSelection(position);
    }
    /**
     * The adapter adds the option and returns its position; that position is selected before the
     * adapter is refreshed.
     */
    public void addNewOption(Integer dataTableID, Integer fieldValueID, String optionName){
        SpinnerObservable observable = (SpinnerObservable)getAdapter();
        int position = observable.addNewOption(dataTableID, fieldValueID, optionName);
        setSelection(position);

        observable.refresh();
    }
    public void refresh(){
        SpinnerObservable observable = (SpinnerObservable)getAdapter();
        observable.refresh();
    }

    /**
     * The contract the spinner's adapter must fulfil; every position it returns is passed straight
     * to setSelection.
     */
    public interface SpinnerObservable
    {
        int updateDependency(Integer masterFieldID, Integer masterValueID, int pos);
        int addNewOption(Integer dataTableID, Integer fieldValueID, String optionName);

        void refresh();

        int getPosition(String value);
        int getFilteredPosition(int filteredPosition);

        boolean updateDelayed(int dataRecordID, int fieldValueID);
    }

}
