/*
 * Builds a modal filter dialog for one deficiency list field and returns the chosen conditions
 * through a ResultReceiver. A caller gets an instance from newInstance and chains the setters,
 * which store the datatype, system type, name, date settings, options, earlier filter items and
 * receiver in the arguments Bundle. onCreateDialog reads these back in buildDialog, which adds
 * text, numeric, date, overdue or checkbox rows depending on the datatype. Each row's listener
 * edits the shared items map in place, keyed by operator position, by 4 for overdue, or by option
 * ID. Pressing OK sends that map to the receiver.
 */
package dk.brivelia.app.desktop.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFieldList;
import dk.brivelia.app.desktop.entity.SubmenuFragmentElement;
import dk.brivelia.general.view.DateTimeEdit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class DeficiencyFilterDialogFragment extends DialogFragment {
    /**
     * Sent with ResultReceiver.send when OK is pressed; the receiver finds the filter map in the
     * Bundle under FILTER_DIALOG_DATA_TAG.
     */
    public static final int FILTER_DIALOG_RESULT_CODE = 0;
    public static final String FILTER_DIALOG_DATA_TAG = "filterDialogDataTag";

    //Input types
    private final static int INPUT_DATE = 1;
    /**
     * Passed to processInclusiveOperators: INPUT_DATE makes it clear date rows, INPUT_NUMERIC
     * clears edit rows, and INPUT_TEXT clears no row.
     */
    private final static int INPUT_NUMERIC = 0;
    private final static int INPUT_TEXT = 2;


    //Operator view positions
    private final static int OPERATOR_LESS_THAN_VIEW_POSITION = 0;
    /**
     * These values serve both as items map keys and as indexes into edits or dateTimeEdits. Rows
     * are added in the order key 2, 1, 0, so the row stored under key k sits at list index 2 - k.
     * For example, the row for key 2 is at index 0.
     */
    private final static int OPERATOR_GREATER_THAN_VIEW_POSITION = 1;
    private final static int OPERATOR_EQUALS_VIEW_POSITION = 2;


    //Deficiency field tags
    private final static String DEFICIENCY_FIELD_DATATYPE_TAG = "fieldDatatype";
    /**
     * Bundle keys for the values written by the chained setters and read back by buildDialog and
     * addDateLayout.
     */
    private final static String DEFICIENCY_FIELD_SYSTEM_TYPE_TAG = "fieldSystemType";
    private final static String DEFICIENCY_FIELD_NAME_TAG = "fieldName";
    private final static String DEFICIENCY_FIELD_DATEFORMAT_TAG = "dateFormat";
    private final static String DEFICIENCY_FIELD_USE_AM_PM_TAG = "useAmPm";
    private final static String DEFICIENCY_FIELD_OPTIONS_TAG = "fieldOptions";
    private final static String DEFICIENCY_FILTER_RR_TAG = "resultReceiver";
    private final static String DEFICIENCY_FILTER_ITEMS_TAG = "filterItems";



    /**
     * Rows are registered in creation order. processInclusiveOperators indexes edits and
     * dateTimeEdits by position. checkBoxes runs parallel to options, and its first box acts as
     * the 'all' box.
     */
    private LinkedList<DateTimeEdit> dateTimeEdits;
    private LinkedList<EditText> edits;
    private LinkedList<CheckBox> checkBoxes;
    /**
     * Filter under edit. It starts as the map given to setFilterItems, or empty, and every row
     * listener changes it in place; OK sends it as it stands.
     */
    private HashMap<Integer,SubmenuFragmentElement> items;
    private ArrayList<DeficiencyListFieldList> options;

    /**
     * Each setter writes into the Bundle created by newInstance and returns this for chaining.
     * They must run before the dialog is built, because buildDialog reads the Bundle only once.
     */
    public DeficiencyFilterDialogFragment setDeficiencyFieldDatatype(int datatype) {
        getArguments().putInt(DEFICIENCY_FIELD_DATATYPE_TAG,datatype);
        return this;
    }

    /**
     * When the flag is false nothing is stored, and buildDialog reads the default -1.
     */
    public DeficiencyFilterDialogFragment setDeficiencyFieldSystemType(boolean hasDeficiencyFieldSystemType, int systemType) {
        if (hasDeficiencyFieldSystemType) {
            getArguments().putInt(DEFICIENCY_FIELD_SYSTEM_TYPE_TAG,systemType);
        }
        return this;
    }

    public DeficiencyFilterDialogFragment setDeficiencyFieldName(String fieldName) {
        getArguments().putString(DEFICIENCY_FIELD_NAME_TAG,fieldName);
        return this;
    }

    public DeficiencyFilterDialogFragment setDeficiencyDateFormat(String dateFormat) {
        getArguments().putString(DEFICIENCY_FIELD_DATEFORMAT_TAG,dateFormat);
        return this;
    }

    public DeficiencyFilterDialogFragment setDeficiencyUseAmPm(boolean useAmPm) {
        getArguments().putBoolean(DEFICIENCY_FIELD_USE_AM_PM_TAG,useAmPm);
        return this;
    }

    /**
     * Required for checkbox datatypes, since buildDialog loops over this list without a null
     * check. The option at index 0 pairs with the first checkbox, which the handlers treat as
     * 'all' (ID -1).
     */
    public DeficiencyFilterDialogFragment setDeficiencyFieldOptions(ArrayList<DeficiencyListFieldList> deficiencyFieldOptions) {
        getArguments().putParcelableArrayList(DEFICIENCY_FIELD_OPTIONS_TAG,deficiencyFieldOptions);
        return this;
    }

    /**
     * Restores an earlier selection: each row checks or refills itself when its key is present.
     */
    public DeficiencyFilterDialogFragment setFilterItems(HashMap<Integer,SubmenuFragmentElement> items) {
        getArguments().putSerializable(DEFICIENCY_FILTER_ITEMS_TAG,items);
        return this;
    }

    public DeficiencyFilterDialogFragment setResultReceiver (ResultReceiver resultReceiver) {
        getArguments().putParcelable(DEFICIENCY_FILTER_RR_TAG,resultReceiver);
        return this;
    }

    /**
     * Creates the fragment with an empty arguments Bundle, so the setters can be chained on the
     * result.
     */
    public static DeficiencyFilterDialogFragment newInstance() {
        DeficiencyFilterDialogFragment dialogFragment = new DeficiencyFilterDialogFragment();
        dialogFragment.setArguments(new Bundle());
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Get the context of which the dialog is attached
        return buildDialog(getActivity());
    }

    /**
     * The row lists are reset on each build, so they hold only this dialog's views. The rows are
     * stacked in a vertical LinearLayout wrapped in a ScrollView.
     */
    private Dialog buildDialog(Context context) {

        final ResultReceiver resultReceiver = getArguments().getParcelable(DEFICIENCY_FILTER_RR_TAG);
        // -1 means unset. No case matches it, so the dialog would have no rows.
        Integer fieldDatatype = getArguments().getInt(DEFICIENCY_FIELD_DATATYPE_TAG, -1);
        Integer fieldSystemType = getArguments().getInt(DEFICIENCY_FIELD_SYSTEM_TYPE_TAG, -1);
        String fieldName = getArguments().getString(DEFICIENCY_FIELD_NAME_TAG);
        options = getArguments().getParcelableArrayList(DEFICIENCY_FIELD_OPTIONS_TAG);
        items = (HashMap<Integer,SubmenuFragmentElement>) getArguments().getSerializable(DEFICIENCY_FILTER_ITEMS_TAG);

        // Without earlier items every row starts empty, and a checkbox for ID -1 starts checked.
        if (items == null) {
            items = new HashMap<>();
        }

        checkBoxes = new LinkedList<>();
        edits = new LinkedList<>();
        dateTimeEdits = new LinkedList<>();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);


        LinearLayout linear = new LinearLayout(context);
        linear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));


        linear.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        switch(fieldDatatype) {
            // Text datatypes get one 'like' row under key 0 with a text keyboard. Because an input
            // type is passed, its watcher reports INPUT_TEXT, so typing clears no other row.
            case 0:
            case 1:
                linear.addView(addEditLayout(layoutInflater,getString(R.string.deficiency_filter_like),"",0, InputType.TYPE_CLASS_TEXT));
                break;
            // Date datatypes get before, after and on rows under keys 2, 1 and 0, then a 'latest
            // days' edit under key 3. System type 15 also gets an overdue checkbox first, under
            // key 4.
            case 3:
            case 23:
                if (fieldSystemType == 15)
                    linear.addView(addOverdueLayout(layoutInflater));
                linear.addView(addDateLayout(layoutInflater,getString(R.string.deficiency_filter_before),2));
                linear.addView(addDateLayout(layoutInflater,getString(R.string.deficiency_filter_after),1));
                linear.addView(addDateLayout(layoutInflater,getString(R.string.deficiency_filter_on),0));
                linear.addView(addEditLayout(layoutInflater,getString(R.string.deficiency_filter_latest),getString(R.string.deficiency_filter_latest_days_hint),3));
                break;
            // Numeric datatypes get less, greater and equals rows under keys 2, 1 and 0. System
            // types 0 and 23 instead show the options as multi-select checkboxes.
            case 2:
            case 4:
            case 20:

                if (fieldSystemType != 0 && fieldSystemType != 23) {
                    linear.addView(addEditLayout(layoutInflater,getString(R.string.deficiency_filter_less),"",2));
                    linear.addView(addEditLayout(layoutInflater,getString(R.string.deficiency_filter_greater),"",1));
                    linear.addView(addEditLayout(layoutInflater,getString(R.string.deficiency_filter_equals),"",0));
                }
                else {
                    for (DeficiencyListFieldList option:options) {
                        linear.addView(addCheckableLayout(layoutInflater,option,true));
                    }
                }
                break;
            case 5:
            case 6:
            case 8:
            case 11:
                // Datatypes 5 and 8 allow several choices with 'all' handling; 6 and 11 act as
                // single choice.
                boolean allowSubtract = fieldDatatype == 5 || fieldDatatype == 8;
                for (DeficiencyListFieldList option:options) {
                    linear.addView(addCheckableLayout(layoutInflater,option,allowSubtract));
                }
                break;
        }

        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        scrollView.addView(linear);

        builder.setTitle(fieldName);
        builder.setView(scrollView);
        builder.setCancelable(false);

        // OK hands the current items map to the receiver, and without a receiver the selection is
        // dropped. Cancel only dismisses, so edits already made to items are not sent.
        builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (resultReceiver != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(FILTER_DIALOG_DATA_TAG,items);
                    resultReceiver.send(FILTER_DIALOG_RESULT_CODE,bundle);
                }
            }
        });

        builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Keeps the 'all' box at index 0 in step with the others in multi-select mode. Example with
     * options All(-1), A, B: checking A leaves B unchecked, so the last branch unchecks All and
     * removes key -1. Then checking B makes every option checked, so A and B are unchecked and All
     * is checked again. Unchecking the only checked option reaches uncheckedAll, which checks All
     * because isChecked is false.
     */
    private void processCheckableFieldChange(DeficiencyListFieldList option, boolean isChecked) {
        if (option.getID() == -1) {
            //'All' selected: uncheck every other option and check the 'all' checkbox
            processCheckBoxesManually(false);
            checkBoxes.getFirst().setChecked(true);
        }
        else if (checkedAll()) {
            //Every option checked: collapse to the 'all' checkbox
            processCheckBoxesManually(false);
            checkBoxes.getFirst().setChecked(true);
        }
        else if (uncheckedAll()) {
            checkBoxes.getFirst().setChecked(!isChecked);
        } else {
            checkBoxes.getFirst().setChecked(false);
            items.remove(-1);
        }
    }

    /**
     * True when every box after the first is checked. It is also true when the 'all' box is the
     * only one.
     */
    private boolean checkedAll() {
        boolean checkAll = true;
        for (int i=1;i<checkBoxes.size();i++) {
            checkAll &= checkBoxes.get(i).isChecked();
        }
        return checkAll;
    }

    /**
     * True when no box after the first is checked.
     */
    private boolean uncheckedAll() {
        boolean uncheckAll = false;
        for (int i=1;i<checkBoxes.size();i++) {
            uncheckAll |= checkBoxes.get(i).isChecked();
        }
        return !uncheckAll;
    }

    /**
     * Sets every box except the first ('all') and empties items. onCustomCheckedChange rebuilds
     * items afterwards.
     */
    private void processCheckBoxesManually(boolean state) {
        for (int i=1;i<checkBoxes.size();i++) {
            checkBoxes.get(i).setChecked(state);
        }
        items.clear();
    }

    /**
     * Receives the box state after the click. In single-choice mode, clicking an unchecked box
     * clears every box and checks that one, while clicking a checked box checks it again, so the
     * clicked box stays the only one selected. Items is then rebuilt from the checked boxes, using
     * each box's index in checkBoxes to find its option. ID -1 is skipped, so 'all' alone yields
     * an empty map.
     */
    private void onCustomCheckedChange(CheckBox checkBox, DeficiencyListFieldList option, boolean allowSubtract, boolean checked) {
        if (allowSubtract)
            processCheckableFieldChange(option,checked);
        else {
            if (checked) {
                for (int i = 0; i<checkBoxes.size(); i++) {
                    checkBoxes.get(i).setChecked(false);
                }
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(true);
            }
        }

        items.clear();
        for (CheckBox cb : checkBoxes) {
            if (cb.isChecked()) {
                DeficiencyListFieldList deficiencyListFieldList = options.get(checkBoxes.indexOf(cb));
                if (deficiencyListFieldList.getID() != -1)
                items.put(deficiencyListFieldList.getID(), new SubmenuFragmentElement(String.valueOf(deficiencyListFieldList.getID()),deficiencyListFieldList.getText()));
            }
        }
    }

    /**
     * Rows must be added in the order of options so the index lookup matches. The box starts
     * checked if items holds its option ID, or for ID -1 when items is empty. A click listener is
     * used, so the setChecked calls made by the handlers do not trigger it again.
     */
    private View addCheckableLayout(LayoutInflater layoutInflater, final DeficiencyListFieldList option, final boolean allowSubtract) {
        final View view = layoutInflater.inflate(R.layout.deficiencylist_filter_item,null);

        ((TextView)view.findViewById(R.id.fieldOptionName)).setText(option.getText() + ": ");

        (view.findViewById(R.id.checkboxHolder)).setVisibility(View.VISIBLE);

        final CheckBox checkBox = view.findViewById(R.id.checkbox);
        checkBoxes.add(checkBox);

        if (items.containsKey(option.getID())) {
            checkBox.setChecked(true);
        }

        if (items.size() == 0 && option.getID() == -1) {
            checkBox.setChecked(true);
        }

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCustomCheckedChange(checkBox,option,allowSubtract,checkBox.isChecked());
            }
        });

        return view;
    }

    /**
     * Toggles key 4 with value "1". Clicking anywhere on the row flips the box, and the
     * checked-change listener keeps items in step.
     */
    private View addOverdueLayout(LayoutInflater layoutInflater) {
        View view = layoutInflater.inflate(R.layout.deficiencylist_filter_item,null);
        ((TextView)view.findViewById(R.id.fieldOptionName)).setText(getString(R.string.deficiency_filter_overdue) + ": ");
        (view.findViewById(R.id.checkboxHolder)).setVisibility(View.VISIBLE);
        final CheckBox checkBox = view.findViewById(R.id.checkbox);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    items.put(4,new SubmenuFragmentElement("1",getString(R.string.deficiency_filter_overdue)));
                } else {
                    items.remove(4);
                }
            }
        });

        // setChecked fires the listener above, which puts the same entry again.
        if (items.containsKey(4)) {
            checkBox.setChecked(true);
        }

        return view;
    }




    /**
     * A value under key 0 removes keys 1 and 2 and clears the rows at indexes 0 and 1. A value
     * under key 1 or 2 removes key 0 and clears the row at index 2, so less and greater can
     * combine but not with equals. Clearing a row runs its own watcher with empty text. Other
     * keys, such as 3, change nothing.
     */
    private void processInclusiveOperators(int callingOperator, int callingInputType) {
        try {
            switch (callingOperator) {
                case OPERATOR_LESS_THAN_VIEW_POSITION:
                    items.remove(OPERATOR_GREATER_THAN_VIEW_POSITION);
                    items.remove(OPERATOR_EQUALS_VIEW_POSITION);

                    if (callingInputType == INPUT_DATE) {
                        dateTimeEdits.get(OPERATOR_GREATER_THAN_VIEW_POSITION).setText("");
                        dateTimeEdits.get(OPERATOR_LESS_THAN_VIEW_POSITION).setText("");
                    }
                    else if (callingInputType == INPUT_NUMERIC) {
                        edits.get(OPERATOR_GREATER_THAN_VIEW_POSITION).setText("");
                        edits.get(OPERATOR_LESS_THAN_VIEW_POSITION).setText("");
                    }
                break;
                case OPERATOR_GREATER_THAN_VIEW_POSITION:
                case OPERATOR_EQUALS_VIEW_POSITION:
                    //Remove older entries.
                    items.remove(OPERATOR_LESS_THAN_VIEW_POSITION);

                    if (callingInputType == INPUT_DATE) {
                        dateTimeEdits.get(OPERATOR_EQUALS_VIEW_POSITION).setText("");
                    }
                    else if (callingInputType == INPUT_NUMERIC) {
                        edits.get(OPERATOR_EQUALS_VIEW_POSITION).setText("");
                    }
                    break;

                default:
                    return;
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overload for edit rows that keep the layout's input type; their watcher reports
     * INPUT_NUMERIC.
     */
    private View addEditLayout(LayoutInflater layoutInflater,String title, String infoText, int operator) {
        return addEditLayout(layoutInflater, title, infoText, operator, null);
    }

    /**
     * Non-empty text clears conflicting rows first, then stores the raw string under the operator
     * key. Empty text removes the key.
     */
    private View addEditLayout(LayoutInflater layoutInflater,String title, String infoText, final int operator, final Integer newInputType) {
        View view = layoutInflater.inflate(R.layout.deficiencylist_filter_item,null);
        ((TextView)view.findViewById(R.id.fieldOptionName)).setText(title + ": ");

        EditText generalEdit = view.findViewById(R.id.generalEdit);
        edits.add(generalEdit);
        generalEdit.setVisibility(View.VISIBLE);
        generalEdit.setTag(operator);
        generalEdit.setHint(infoText);

        generalEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length()>0) {
                    processInclusiveOperators(operator,newInputType ==null ? INPUT_NUMERIC : INPUT_TEXT);

                    items.put(operator,new SubmenuFragmentElement(charSequence.toString()));
                }
                else  if (items.containsKey(operator)){
                    items.remove(operator);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // setText runs the watcher above, which clears conflicting rows and stores the value
        // again.
        if (items.containsKey(operator)) {
            generalEdit.setText(items.get(operator).getValue());
        }

        if (newInputType != null)
            generalEdit.setInputType(newInputType);

        return view;
    }

    /**
     * The date edit uses the stored format, and 24-hour mode unless useAmPm is set. Non-empty text
     * is parsed and stored as epoch milliseconds in string form. Empty text leaves items
     * unchanged; only the clear button removes the key.
     */
    private View addDateLayout(LayoutInflater layoutInflater, String title, final int operator) {
        View view = layoutInflater.inflate(R.layout.deficiencylist_filter_item,null);
        ((TextView)view.findViewById(R.id.fieldOptionName)).setText(title + ": ");

        RelativeLayout dateLayout = view.findViewById(R.id.dateLayout);
        dateLayout.setVisibility(View.VISIBLE);

        String dateFormat = getArguments().getString(DEFICIENCY_FIELD_DATEFORMAT_TAG);
        Boolean useAmPm = getArguments().getBoolean(DEFICIENCY_FIELD_USE_AM_PM_TAG);
        Integer systemType = getArguments().getInt(DEFICIENCY_FIELD_SYSTEM_TYPE_TAG);

        final DateTimeEdit dateTimeEdit = dateLayout.findViewById(R.id.dateEdit);
        dateTimeEdits.add(dateTimeEdit);
        dateTimeEdit.setType(1);
        dateTimeEdit.setDateFormat(dateFormat);
        dateTimeEdit.set24HoursSystem(!useAmPm);

        dateTimeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String dateText = editable.toString();
                // The edit's own format is used when it has one, otherwise DateTimeEdit's shared
                // formatter.
                SimpleDateFormat dateFormater = dateTimeEdit.getDateFormat();
                if (dateFormater == null) {
                        dateFormater = DateTimeEdit.getDateFormater();
                }

                try {
                    if (dateText.length() > 0) {
                        // Conflicting rows are cleared before parsing. If parsing fails they stay
                        // cleared, and this key keeps any earlier value.
                        processInclusiveOperators(operator, INPUT_DATE);

                        items.put(operator,new SubmenuFragmentElement(String.valueOf(dateFormater.parse(dateText).getTime())));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        if (items.containsKey(operator)) {
            // The saved value is the millisecond string stored by the watcher.
            dateTimeEdit.setDate(items.get(operator).getValue());
        }

        Button clearDate = dateLayout.findViewById(R.id.clearDate);
        clearDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key is removed explicitly, because the watcher ignores empty text.
                dateTimeEdit.clear();
                items.remove(operator);
            }
        });

        return view;
    }
}
