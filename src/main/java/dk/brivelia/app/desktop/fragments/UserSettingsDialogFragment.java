/*
 * Shows a modal dialog of check box rows, one for each setting in the option list passed through
 * the fragment arguments, and returns the edited list through a result receiver. newInstance must
 * run first, because the chained setters write into the arguments bundle it creates. Each click
 * applies the tag rules in processCheckableFieldChange, which treat the first row as an all box.
 * It then copies every box state into the option at the same position. OK sends that same list
 * with result code 0, and Cancel only dismisses the dialog.
 */
package dk.brivelia.app.desktop.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.entity.UserSetting;
import dk.brivelia.general.view.DateTimeEdit;

import java.util.ArrayList;
import java.util.LinkedList;

public class UserSettingsDialogFragment extends DialogFragment {
    /**
     * Result code and bundle key that the OK button uses when it sends the edited options to the
     * receiver.
     */
    public static final int SETTINGS_DIALOG_RESULT_CODE = 0;
    public static final String SETTINGS_DIALOG_DATA_TAG = "settingsDialogDataTag";

    private static final String SETTING_NAME_TAG = "settingName";
    private static final String SETTING_OPTIONS_TAG = "settingOptions";
    private static final String SETTING_RECEIVER_TAG = "settingReceiver";

    /**
     * Row positions in checkBoxes, which follow the order of the options list, so the rules below
     * assume the all row comes first and the access row second.
     */
    private static final int ALL_INDEX  = 0;
    private static final int ACCESS_INDEX = 1;
    private static final int PUBLICATION_INDEX = 2;
    private static final int DISTRIBUTION_INDEX = 3;

    /**
     * One entry per option row, kept in the same order as options.
     */
    private LinkedList<CheckBox> checkBoxes;
    private LinkedList<EditText> edits;
    private LinkedList<DateTimeEdit> dateTimeEdits;

    /**
     * The list read from the arguments; clicks write into it in place, and OK sends this same
     * object back.
     */
    private ArrayList<UserSetting> options;

    /**
     * Throws a NullPointerException if called on an instance not made by newInstance, since
     * getArguments is null then; returns this so setters can be chained.
     */
    public UserSettingsDialogFragment setSettingName(String name) {
        this.getArguments().putString(SETTING_NAME_TAG, name);
        return this;
    }

    public UserSettingsDialogFragment setSettingOptions(ArrayList<UserSetting> settingOptions) {
        this.getArguments().putParcelableArrayList(SETTING_OPTIONS_TAG, settingOptions);
        return this;
    }

    public UserSettingsDialogFragment setResultReceiver(ResultReceiver receiver) {
        this.getArguments().putParcelable(SETTING_RECEIVER_TAG, receiver);
        return this;
    }

    public static UserSettingsDialogFragment newInstance() {
        UserSettingsDialogFragment fragment = new UserSettingsDialogFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(getActivity());
    }

    private Dialog buildDialog(Context context) {
        final ResultReceiver receiver = this.getArguments().getParcelable(SETTING_RECEIVER_TAG);
        String ftitle = this.getArguments().getString(SETTING_NAME_TAG);

        options = this.getArguments().getParcelableArrayList(SETTING_OPTIONS_TAG);

        // Recreated on every build so indexes restart at 0 and line up with options again.
        checkBoxes = new LinkedList<>();
        edits = new LinkedList<>();
        dateTimeEdits = new LinkedList<>();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LinearLayout filterLayout = new LinearLayout(context);
        filterLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        filterLayout.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows are added in list order, which is what lets a box's index in checkBoxes match its
        // option's index in options.
        for(UserSetting setting : options) {
            filterLayout.addView(addCheckableLayout(inflater, setting, true));
        }

        ScrollView sv = new ScrollView(context);
        sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        sv.addView(filterLayout);

        builder.setTitle(ftitle);
        builder.setView(sv);
        // The dialog ignores back presses and outside touches, so it closes only through its two
        // buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Without a receiver, OK only closes the dialog, and the edits remain only in the
                // options list.
                if(receiver != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(SETTINGS_DIALOG_DATA_TAG, options);
                    receiver.send(SETTINGS_DIALOG_RESULT_CODE, bundle);
                }
            }
        });
        builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Choosing the all box clears boxes 1 onward and gives box 0 the clicked state. Any other
     * choice first forces the access box on for tags starting with p_p or p_distribute. If boxes 1
     * onward are then all on, they are cleared and box 0 is checked; otherwise box 0 is cleared.
     * Example with rows all, access, publication and distribution, where distribution is already
     * on: clicking publication turns access on, every other box is now on, and only all ends up
     * checked.
     */
    private void processCheckableFieldChange(UserSetting option, final boolean isChecked) {
        if(option.getTag().startsWith("p_all")) {
            processCheckBoxesManually(false);
            checkBoxes.getFirst().setChecked(isChecked);
        } else {
            if(option.getTag().startsWith("p_p")) {
                checkBoxes.get(ACCESS_INDEX).setChecked(true);
            }

            if(option.getTag().startsWith("p_distribute")) {
                checkBoxes.get(ACCESS_INDEX).setChecked(true);
            }

            if(checkedAll()) {
                processCheckBoxesManually(false);
                checkBoxes.getFirst().setChecked(true);
            } else if(uncheckedAll()) {
                checkBoxes.getFirst().setChecked(false);
            } else {
                checkBoxes.getFirst().setChecked(false);
            }
        }
    }

    /**
     * Looks only at boxes from index 1, so with a single row the loop never runs and this returns
     * true.
     */
    private boolean checkedAll() {
        boolean result = true;
        for(int i = 1; i < checkBoxes.size(); i++) {
            result &= checkBoxes.get(i).isChecked();
        }
        return result;
    }

    /**
     * True when no box from index 1 is on; with a single row it also returns true.
     */
    private boolean uncheckedAll() {
        boolean result = false;
        for(int i = 1; i < checkBoxes.size(); i++) {
            result |= checkBoxes.get(i).isChecked();
        }
        return !result;
    }

    /**
     * Starts at index 1, so the caller sets the all box separately.
     */
    private void processCheckBoxesManually(boolean isChecked) {
        for(int i = 1; i < checkBoxes.size(); i++) {
            checkBoxes.get(i).setChecked(isChecked);
        }
    }

    /**
     * When not checkable, rows act like radio buttons: a click leaves only that box on, and
     * clicking a box that is already on keeps it on. The final loop syncs options by position
     * after all rule changes have been made.
     */
    private void onCustomCheckedChange(CheckBox checkBox, UserSetting option, boolean isCheckable, final boolean isChecked) {
        if(isCheckable) {
            processCheckableFieldChange(option, isChecked);
        } else {
            if(isChecked){
                for(int i = 0; i < checkBoxes.size(); i++) {
                    checkBoxes.get(i).setChecked(false);
                }
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(true);
            }
        }

        for(CheckBox checkBox2 : checkBoxes) {
            options.get(checkBoxes.indexOf(checkBox2)).setChecked(checkBox2.isChecked());
        }
    }

    /**
     * Builds one row and registers its box in checkBoxes before wiring the listener; the caller
     * adds the row to the layout.
     */
    private View addCheckableLayout(LayoutInflater inflater, final UserSetting option, final boolean isCheckable) {
        View view = inflater.inflate(R.layout.deficiencylist_filter_item, null);
        TextView tw = view.findViewById(R.id.fieldOptionName);
        tw.setText(option.getTitle() + ": ");
        RelativeLayout relativeLayout = view.findViewById(R.id.checkboxHolder);
        relativeLayout.setVisibility(View.VISIBLE);

        final CheckBox checkBox = view.findViewById(R.id.checkbox);
        checkBoxes.add(checkBox);
        checkBox.setChecked(option.isChecked());
        // A tag of p_all, in any letter case, shows as checked even when its option is not; the
        // option is updated only after a click.
        if(option.getTag().equalsIgnoreCase("p_all"))
            checkBox.setChecked(true);
        // Using a click listener rather than a change listener means the programmatic setChecked
        // calls in the rules do not run this handler again.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCustomCheckedChange(checkBox, option, isCheckable, checkBox.isChecked());
            }
        });

        return view;
    }
}
