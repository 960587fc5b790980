/*
 * Lets the user tick trades in a scrollable checkbox list and returns the ticked ones as a filter
 * map. Callers chain newInstance with the setters, which store the title, trade options, current
 * selection and a ResultReceiver in the arguments. buildDialog reads these back, adds one row per
 * trade through addCheckableLayout, and every row click calls onCustomCheckedChange to rebuild
 * items. OK sends items to the receiver; Cancel only dismisses. checkBoxes and trades are filled
 * in the same order, which is how a checkbox is mapped back to its trade.
 */
package dk.brivelia.app.desktop.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.entity.SafetyRoundTrade;
import dk.brivelia.app.desktop.entity.SubmenuFragmentElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SafetyRoundTradeDialogFragment extends DialogFragment {

    private static final String RR_TAG = "resultReceiver";
    private static final String NAME_TAG = "fieldName";
    private static final String OPTIONS_TAG = "fieldOptions";
    private static final String ITEMS_TAG = "filterItems";

    /**
     * Key and result code the receiver gets with the selection map when OK is pressed.
     */
    public static final String FILTER_DIALOG_DATA_TAG = "filterDialogDataTag";
    public static final int FILTER_DIALOG_RESULT_CODE = 0;

    /**
     * Selection keyed by trade ID. It comes in from setFilterItems, or is empty, and is rebuilt
     * from the checkboxes on each click.
     */
    private HashMap<Integer, SubmenuFragmentElement> items;
    private LinkedList<CheckBox> checkBoxes;

    private List<SafetyRoundTrade> trades;

    /**
     * Kept only in this field, not in the arguments. It is read when rows are built, so
     * disableMultiSelect must be called before the dialog is created.
     */
    private boolean allowMultiSelect = true;

    /**
     * Each setter writes into the Bundle that newInstance created and returns this for chaining.
     * Calling one before newInstance's setArguments would fail on a null Bundle.
     */
    public SafetyRoundTradeDialogFragment setTradeName(String name){
        getArguments().putString(NAME_TAG, name);
        return this;
    }

    public SafetyRoundTradeDialogFragment setTradeOptions(ArrayList<SafetyRoundTrade> options){
        getArguments().putParcelableArrayList(OPTIONS_TAG, options);
        return this;
    }

    public SafetyRoundTradeDialogFragment setFilterItems(HashMap<Integer, SubmenuFragmentElement> filterItems) {
        getArguments().putSerializable(ITEMS_TAG, filterItems);
        return this;
    }

    public SafetyRoundTradeDialogFragment setResultReceiver(ResultReceiver rr){
        getArguments().putParcelable(RR_TAG, rr);
        return this;
    }



    public static SafetyRoundTradeDialogFragment newInstance(){
        SafetyRoundTradeDialogFragment fragment = new SafetyRoundTradeDialogFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void disableMultiSelect(){
        allowMultiSelect = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        return buildDialog(activity);
    }

    private Dialog buildDialog(Context context){
        final ResultReceiver receiver = getArguments().getParcelable(RR_TAG);
        final String fieldName = getArguments().getString(NAME_TAG);

        // setTradeOptions must have been called; the ArrayList copy constructor throws on a null
        // list.
        final ArrayList<SafetyRoundTrade> tmpTrades = getArguments().getParcelableArrayList(OPTIONS_TAG);
        trades = new ArrayList<>(tmpTrades);

        // A missing selection becomes an empty map, so the containsKey checks in
        // addCheckableLayout and the clear in onCustomCheckedChange need no null checks.
        items = (HashMap<Integer, SubmenuFragmentElement>) getArguments().getSerializable(ITEMS_TAG);
        if (items == null) items = new HashMap<>();
        checkBoxes = new LinkedList<>();

        //Create accessories
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(context);
        LinearLayout container = new LinearLayout(context);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(lParams);
        container.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //Fill accessories
        for (final SafetyRoundTrade trade : trades) {
             // Rows are added in trade order, so checkBoxes index i matches trades index i.
             container.addView(addCheckableLayout(inflater, trade,allowMultiSelect));
        }

        ScrollView scrollView = new ScrollView(context);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(scrollParams);
        scrollView.addView(container);

        // setCancelable(false) on the builder means only the two buttons are meant to close it.
        aBuilder.setTitle(fieldName).setView(scrollView).
                setCancelable(false)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Without a receiver, OK just closes the dialog. The map sent is the items
                        // instance itself, not a copy.
                        if (receiver != null){
                            Bundle b = new Bundle();
                            b.putSerializable(FILTER_DIALOG_DATA_TAG, items);

                            receiver.send(FILTER_DIALOG_RESULT_CODE, b);
                        }
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = aBuilder.create();
        return alert;
    }

    /**
     * In single-select mode every box is unchecked first and the clicked one is set back to its
     * new state, so at most one stays checked. items is then rebuilt from all checked boxes.
     * Example: trades with IDs [5, -1, 7] in multi mode with boxes 0 and 2 ticked give {5, 7}. In
     * single mode, clicking box 2 while box 0 is ticked gives {7}.
     */
    private void onCustomCheckedChange(CheckBox checkBox, SafetyRoundTrade selectedTrade, boolean allowMultiSelect, boolean isChecked) {

        if (!allowMultiSelect){
            for (CheckBox cb : checkBoxes){
                cb.setChecked(false);
            }
        }

        checkBox.setChecked(isChecked);

        //Clear all added items, and see which are checked

        items.clear();
        for (CheckBox cb : checkBoxes){
            if (cb.isChecked()){
                // indexOf relies on the shared ordering of checkBoxes and trades.
                SafetyRoundTrade cTrade = trades.get(checkBoxes.indexOf(cb));

                // A trade with ID -1 is never added, so ticking only that box leaves items empty.
                if (cTrade.getID() != -1){
                    items.put(cTrade.getID(), new SubmenuFragmentElement(String.valueOf(cTrade.getID()), cTrade.getName()));
                }

                // Only one box can be checked in this mode, so the scan stops at the first hit.
                if (!allowMultiSelect) break;
            }
        }

    }

    /**
     * Inflates one labelled row with its checkbox made visible, registers the checkbox, and wires
     * its click to onCustomCheckedChange.
     */
    private View addCheckableLayout(LayoutInflater inflater, final SafetyRoundTrade trade, final boolean allowMultiSelect){
        View v = inflater.inflate(R.layout.deficiencylist_filter_item, null);
        TextView text = (TextView) v.findViewById(R.id.fieldOptionName);
        text.setText(trade.getName() + ": ");

        RelativeLayout box = (RelativeLayout) v.findViewById(R.id.checkboxHolder);
        box.setVisibility(View.VISIBLE);
        final CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
        // Registration order must match iteration order over trades for the index mapping to hold.
        checkBoxes.add(checkBox);

        //Set checkbox to checked if item is selected.
        if (items.containsKey(trade.getID())){
            // Restores a selection passed in through setFilterItems, so a reopened dialog shows
            // the earlier choice.
            checkBox.setChecked(true);
        }

        //Set onClickListeners
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click listener runs after the box has toggled, so isChecked() is already the
                // new state.
                onCustomCheckedChange(checkBox, trade, allowMultiSelect, checkBox.isChecked());
            }
        });

        return v;
    }


}
