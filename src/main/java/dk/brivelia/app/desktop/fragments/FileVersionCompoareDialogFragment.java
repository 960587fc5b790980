package dk.brivelia.app.desktop.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.entity.UserSetting;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * File version comparator setting dialog
 */
public class FileVersionCompoareDialogFragment extends AlertDialogFragment
{

    /**
     * The result code sent to the result receiver
     */
    public static final int SETTINGS_DIALOG_RESULT_CODE = 0;

    /**
     * The tag used in the receiver bundle
     */
    public static final String SETTINGS_DIALOG_DATA_TAG = "settingsDialogDataTag";

    /**
     * The name setting argument tag
     */
    private static final String SETTING_NAME_TAG = "settingName";

    /**
     * The setting options argument tag
     */
    private static final String SETTING_OPTIONS_TAG = "settingOptions";

    /**
     * The setting result receiver argument tag
     */
    private static final String SETTING_RECEIVER_TAG = "settingReceiver";

    /**
     * The setting options set and shown for selection
     */
    private ArrayList<UserSetting> options;

    /**
     * List of checkboxes that enables/disables the setting options
     */
    private LinkedList<CheckBox> checkBoxes;

    /**
     * Enables setting of the name used as the dialog title
     *
     * @param settingName the dialog title
     * @return this fragment
     */
    public FileVersionCompoareDialogFragment setSettingName(String settingName)
    {
        // Works only on a fragment made by newInstance(), which sets an empty arguments Bundle; on
        // a fragment made without it, getArguments() is null and these setters throw a
        // NullPointerException.
        getArguments().putString(SETTING_NAME_TAG, settingName);
        return this;
    }

    /**
     * Enables the setting of dialog options
     *
     * @param settingOptions an array containing the setting options
     * @return this fragment
     */
    public FileVersionCompoareDialogFragment setSettingOptions(ArrayList<UserSetting> settingOptions)
    {
        getArguments().putParcelableArrayList(SETTING_OPTIONS_TAG, settingOptions);
        return this;
    }

    /**
     * Enables the setting of the result receiver
     *
     * @param resultReceiver the result receiver
     * @return this fragment
     */
    public FileVersionCompoareDialogFragment setResultReceiver(ResultReceiver resultReceiver)
    {
        getArguments().putParcelable(SETTING_RECEIVER_TAG, resultReceiver);
        return this;
    }

    /**
     * Creates an instance of the setting dialog to show
     *
     * @return the dialog class
     */
    public static FileVersionCompoareDialogFragment newInstance()
    {
        FileVersionCompoareDialogFragment dFragment = new FileVersionCompoareDialogFragment();
        Bundle args = new Bundle();
        dFragment.setArguments(args);
        return dFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return buildDialog(getActivity());
    }

    /**
     * Builds the settings dialog
     *
     * @param context the activity context from which the dialog is generated
     * @return the dialog
     */
    private Dialog buildDialog(final Context context)
    {
         // A null receiver is allowed; both buttons then send nothing, and the dialog only closes.
         final ResultReceiver resultReceiver = getArguments().getParcelable(SETTING_RECEIVER_TAG);

         String settingName = getArguments().getString(SETTING_NAME_TAG);
         // The options list must be set before the dialog is shown. Iterating a null list below
         // throws a NullPointerException.
         options = getArguments().getParcelableArrayList(SETTING_OPTIONS_TAG);
         // Rebuilt on every dialog build, so each checkbox's index matches the index of its option
         // in options. addCheckableLayout appends the checkboxes in the same order.
         checkBoxes = new LinkedList<>();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LinearLayout ll = new LinearLayout(context);
        ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only the last two versions are preselected
        for(UserSetting option : options)
        {
            // Only the last two positions start checked. With 5 options, indexes 3 and 4 are
            // checked. With 1 option, only index 0 is checked, because size - 2 is -1. indexOf
            // returns the first equal element, so equal duplicates all take the first one's
            // position.
            if (options.indexOf(option) == options.size() - 2 || options.indexOf(option) == options.size() - 1){
                option.setChecked(true);
            }
            else {
                option.setChecked(false);
            }
            ll.addView(addCheckableLayout(inflater, option));
        }

        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.addView(ll);

        builder.setTitle(settingName);
        builder.setView(scrollView);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.file_compare, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                int checkedItems = 0;
                for(CheckBox checkBox : checkBoxes)
                {
                    if(checkBox.isChecked())
                    {
                        checkedItems++;
                    }
                }
                // Any count other than exactly two, including zero, ends with a null bundle rather
                // than a selection.
                if (checkedItems != 2){
                    Toast.makeText(context, R.string.file_compare_two_versions_only, Toast.LENGTH_LONG).show();
                    if (resultReceiver != null)
                    {
                        resultReceiver.send(SETTINGS_DIALOG_RESULT_CODE, null);
                        return;
                    }
                }
                if (resultReceiver != null)
                {
                    ArrayList<UserSetting> selectedSettings = new ArrayList<>();

                    for(CheckBox checkBox : checkBoxes)
                    {
                        if(checkBox.isChecked())
                        {
                            // Maps the checkbox back to its option by position. This relies on
                            // checkBoxes and options sharing the same order, so the selection
                            // keeps list order.
                            selectedSettings.add(options.get(checkBoxes.indexOf(checkBox)));
                        }
                    }
                    Bundle bundle = new Bundle();
                    // The receiver reads the chosen options under SETTINGS_DIALOG_DATA_TAG. A null
                    // bundle with the same result code means cancel or an invalid selection.
                    bundle.putSerializable(SETTINGS_DIALOG_DATA_TAG, selectedSettings);
                    resultReceiver.send(SETTINGS_DIALOG_RESULT_CODE, bundle);
                }
            }
        });
        builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (resultReceiver != null)
                {
                    resultReceiver.send(SETTINGS_DIALOG_RESULT_CODE, null);
                }
                dialog.dismiss();
            }
        });

        Dialog dialog = builder.create();
        return dialog;
    }

    /**
     * Create the selectable layout
     *
     * @param inflater the inflater used to create the layout
     * @param userSetting the setting option to show
     * @return a view containing the checkable option
     */
    private View addCheckableLayout(LayoutInflater inflater, final UserSetting userSetting)
    {
        View v;
        v = inflater.inflate(R.layout.deficiencylist_filter_item, null);

        TextView textView;

        textView = (TextView) v.findViewById(R.id.fieldOptionName);
        textView.setText(userSetting.getTitle());

        RelativeLayout checkboxHolder = (RelativeLayout) v.findViewById(R.id.checkboxHolder);
        checkboxHolder.setVisibility(View.VISIBLE);

        final CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);

        checkBoxes.add(checkBox);
        checkBox.setChecked(userSetting.isChecked());
        // An option tagged "p_all" is always checked, whatever the preselection above, so it
        // counts toward the two required. getTag() must not return null here.
        if(userSetting.getTag().equalsIgnoreCase("p_all")) checkBox.setChecked(true);

        return v;
    }
}
