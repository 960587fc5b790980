package dk.brivelia.app.desktop.fragments;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.UserSettingsActivity;
import dk.brivelia.app.desktop.adapters.BaseAdapterUserSettingsGeneral;
import dk.brivelia.app.desktop.adapters.BaseAdapterUserSettingsSubmenu;
import dk.brivelia.app.desktop.database.entity.ProjectUser;
import dk.brivelia.app.desktop.entity.UserSetting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/*
 * The {@link androidx.fragment.app.Fragment} that represents the tabs of the {@link UserSettingsActivity}
 * The tabs containing different settings are dynamically created in this class on onCreateView
 *
 * @name {@link UserSettingsFragment}
 */
public class UserSettingsFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String TAB_IS_NEW = "isNew";
    private static final String TAB_TYPE = "type";
    private static final String TAB_TITLE = "title";
    private static final String TAB_EDIT_PROJECTUSER_ID = "editProjectUserID";

    private ListView listView;
    private boolean isNewUser;

    // All these for Access tab settings
    private UserSetting projectInfo = null;
    private UserSetting workspaceAccess = null;
    private UserSetting publicationAccess = null;
    private UserSetting distributionAccess = null;
    private UserSetting communication = null;
    private UserSetting log = null;

    // All these for Roles tab settings
    private UserSetting projectAdmin = null;
    private UserSetting webMaster = null;
    private UserSetting publicationAdmin = null;
    private UserSetting distributionAdmin = null;
    private UserSetting distributionCoordinator = null;

    /**
     * Does nothing beyond the default behaviour. It is handed to the general adapter.
     */
    private ResultReceiver settingUpdateReceiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
        }
    };

    private List<UserSetting> settings = new LinkedList<>();
    private LinkedHashMap<UserSetting, List<UserSetting>> submenuSettings = new LinkedHashMap<>();
    private LinkedHashMap<UserSetting, List<UserSetting>> submenuSelectedSettings = new LinkedHashMap<>();
    private BaseAdapter baseAdapter = null;

    /**
     * Sets the given {@link UserSetting} to active/selected if the param checked is true, if not, if will deselect it
     * The {@link CheckBox} of the {@link UserSetting} is updated
     *
     * @name setChecked()
     * @param setting The {@link UserSetting} to be updated
     * @param checked If true activate it, if not deactivate it
     */
    public void setChecked(final UserSetting setting, boolean checked){
        // Works only while this tab uses BaseAdapterUserSettingsGeneral. The box is looked up by
        // setting in that adapter's map.
        setting.setChecked(checked);
        ((BaseAdapterUserSettingsGeneral) baseAdapter).getCheckBoxes().get(setting).setChecked(checked);
    }

    /**
     * Getter for all private {@link UserSetting}s of the {@link UserSettingsFragment}  will be found
     *
     * @name getAllSettings()
     * @return A {@link List}<{@link UserSetting}> of all Private {@link UserSetting}s in the {@link UserSettingsFragment}
     */
    public List<UserSetting> getAllSettings() {
        List<UserSetting> selectedSettings = new LinkedList<>();
        for (final UserSetting setting : settings) {
            selectedSettings.add(setting);
        }
        return selectedSettings;
    }

    /**
     * With changedOnly false, every setting is returned.
     */
    public List<UserSetting> getSettings(boolean changedOnly) {
        List<UserSetting> selectedSettings = new LinkedList<>();
        for (final UserSetting setting : settings) {
            if (setting.isChanged() || !changedOnly) {
                selectedSettings.add(setting);
            }
        }
        return selectedSettings;
    }

    public String getTitle() {
        return this.getArguments().getString(TAB_TITLE, "");
    }

    /**
     * Without a stored type this returns 0, which selects the access tab in onCreateView.
     */
    public int getType() {
        return this.getArguments().getInt(TAB_TYPE);
    }

    /**
     * Joins the third "_"-separated part of the tags of the checked settings with ";"
     */
    public String getSelectedIDs(boolean changedOnly) {
        List<String>selectedKeys = new LinkedList<>();
        for (final UserSetting setting : settings) {
            if (setting.isChecked() && (setting.isChanged() || !changedOnly)) {
                // Each checked tag needs at least three "_"-separated parts, or this throws
                // ArrayIndexOutOfBoundsException. For example, "x_y_42" and "x_y_57" give "42;57".
                // No checked settings give "".
                String[] tags = setting.getTag().split("_");
                selectedKeys.add(tags[2]);
            }
        }
        return TextUtils.join(";", selectedKeys);
    }

    /**
     * Finds the setting tagged "3" and keeps it in the field. If none matches, the field keeps any
     * earlier value, possibly set by getAccessSettings(). The answer is false only when the field
     * was never set.
     */
    public boolean getWorkspaceAccess() {
        for (final UserSetting setting : getAllSettings()) {
            if (String.valueOf(3).equals(setting.getTag())) {
                workspaceAccess = setting;
                break;
            }
        }
        if (workspaceAccess == null) {
            return false;
        } else {
            return workspaceAccess.isChecked();
        }
    }

    /**
     * Same lookup as getWorkspaceAccess(), for tag "4", with the same reuse of an earlier field
     * value.
     */
    public boolean getPublicationAccess() {
        for (final UserSetting setting : getAllSettings()) {
            if (String.valueOf(4).equals(setting.getTag())) {
                publicationAccess = setting;
                break;
            }
        }

        if (publicationAccess == null) {
            return false;
        } else {
            return publicationAccess.isChecked();
        }
    }

    /**
     * Same lookup as getWorkspaceAccess(), for tag "5", with the same reuse of an earlier field
     * value.
     */
    public boolean getDistributionAccess() {
        for (final UserSetting setting : getAllSettings()) {
            if (String.valueOf(5).equals(setting.getTag())) {
                distributionAccess = setting;
                break;
            }
        }
        if (distributionAccess == null) {
            return false;
        } else {
            return distributionAccess.isChecked();
        }
    }

    /**
     * Uses a local variable, so without a setting tagged "10" the answer is always false.
     */
    public boolean getAdminAccess() {
        UserSetting adminSetting = null;
        for(final UserSetting setting : getAllSettings()) {
            if (String.valueOf(10).equals(setting.getTag())) {
                adminSetting = setting;
                break;
            }
        }

        if(adminSetting == null) {
            return false;
        } else {
            return adminSetting.isChecked();
        }
    }

    /**
     * Stores the checked states (1/0) of each submenu's options, ";"-joined, as the tag of the submenu setting
     */
    public List<UserSetting> getSubmenuSettings(boolean changedOnly) {
        List<UserSetting> selectedSettings = new LinkedList<>();
        for(final UserSetting setting : submenuSettings.keySet()) {
            List<Integer> groupingIndexes = new LinkedList<>();
            for(final UserSetting submenuSetting : submenuSettings.get(setting)) {
                // With changedOnly, unchanged options add nothing, so the positions in the tag
                // follow only the changed options.
                if (!submenuSetting.isChanged() && changedOnly) continue;
                // A checked "all" option appends three 1s and ends the scan. Values already added
                // stay in front of them. Otherwise each non-"all" option adds 1 or 0 in order:
                // checked, unchecked, checked gives "1;0;1".
                if(submenuSetting.getTag().contains("all") && submenuSetting.isChecked()) {
                    groupingIndexes.add(1);
                    groupingIndexes.add(1);
                    groupingIndexes.add(1);
                    break;
                }

                if(!submenuSetting.getTag().contains("all")) {
                    int checkedIndex = submenuSetting.isChecked() == true ? 1 : 0;
                    groupingIndexes.add(checkedIndex);
                }
            }

            // The submenu setting's tag is overwritten in place. A submenu with nothing to report
            // keeps its old tag and is left out of the result.
            if (groupingIndexes.size() > 0) {
                setting.setTag(TextUtils.join(";", groupingIndexes));
                selectedSettings.add(setting);
            }
        }
        return selectedSettings;
    }

    /**
     * An editProjectUserId above 0 edits an existing project user. Any other value builds default
     * settings instead.
     */
    public static UserSettingsFragment newInstance(int type, boolean isNew, String tabTitle, int editProjectUserId) {
        UserSettingsFragment fragment = new UserSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TAB_TYPE, type);
        bundle.putBoolean(TAB_IS_NEW, isNew);
        bundle.putInt(TAB_EDIT_PROJECTUSER_ID, editProjectUserId);
        bundle.putString(TAB_TITLE, tabTitle);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_settings, container, false);

        SQLiteDatabase db = ((DesktopApp)getActivity().getApplication()).getReadableDatabase();
        int type = this.getArguments().getInt(TAB_TYPE);
        boolean isNew = this.getArguments().getBoolean(TAB_IS_NEW);
        int projectId = ((UserSettingsActivity)getActivity()).getProjectID();
        int projectUserId = this.getArguments().getInt(TAB_EDIT_PROJECTUSER_ID);
        ProjectUser selectedProjectUser = projectUserId > 0 ? (ProjectUser) new ProjectUser(db).get(projectUserId) : null;

        // The type picks the tab: 0 access, 1 roles, 2 groups, 3 publications, 4 distribution, 5
        // notifications.
        switch (type) {
            case 0:
                if(settings == null || settings.size() == 0) {
                    settings = projectUserId > 0
                            ? UserSetting.getUserAccessSettings(getActivity(), selectedProjectUser)
                            : UserSetting.getAccessSettings(getActivity(), isNew);
                }
                break;
            case 1:
                if(settings == null || settings.size() == 0) {
                    settings = projectUserId > 0
                            ? UserSetting.getUserRolesSettings(getActivity(), selectedProjectUser)
                            : UserSetting.getRolesSettings(getActivity());
                }
                break;
            case 2:
                if(settings == null || settings.size() == 0) {
                    settings = projectUserId > 0
                            ? UserSetting.getUserGroupsSettings(getActivity(), db, projectId, selectedProjectUser)
                            : UserSetting.getGroupsSettings(getActivity(), db, projectId);
                }
                break;
            case 3:
                // All tabs keep data already loaded when the view is recreated for the same
                // fragment instance.
                if(submenuSettings == null || submenuSettings.size() == 0){
                    submenuSettings = projectUserId > 0
                            ? UserSetting.getUserPublicationSettings(getActivity(), db, projectId, selectedProjectUser)
                            : UserSetting.getPublicationSettings(getActivity(), db, projectId);
                    settings = new LinkedList<>(submenuSettings.keySet());
                }
                // The submenu adapter is set here, so the general adapter below is not built for
                // this tab.
                baseAdapter = new BaseAdapterUserSettingsSubmenu(getActivity(), settings, submenuSettings);
                break;
            case 4:
                if(settings == null || settings.size() == 0) {
                    settings = projectUserId > 0
                            ? UserSetting.getUserDistributionSettings(getActivity(), db, projectId, selectedProjectUser)
                            : UserSetting.getDistributionSettings(getActivity(), db, projectId);
                }
                break;
            case 5:
                if(settings == null || settings.size() == 0) {
                    settings = projectUserId > 0
                            ? UserSetting.getUserNotificationSettings(getActivity(), selectedProjectUser)
                            : UserSetting.getNotificationSettings(getActivity(), isNew);
                }
                break;
        }

        // Below this line is the graphic implementation
        if(baseAdapter == null) {
            // baseAdapter is a field and survives view recreation. It is built once per fragment
            // instance and keeps the settings list it was given then.
            baseAdapter = new BaseAdapterUserSettingsGeneral(getActivity(), this.settings, this.settingUpdateReceiver);
        }
        this.listView = (ListView) view.findViewById(R.id.userSettingsList);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Stops row children from taking focus, so taps on a row reach onItemClick.
        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(this);
        if(baseAdapter != null) {
            listView.setAdapter(baseAdapter);
        }
        return view;
    }

    /**
     * Fills the access fields from the access tab by numeric tag. The fields are never reset, so a
     * tag missing from the tab leaves the earlier value.
     */
    private void getAccessSettings(UserSettingsFragment tab) {
        for (final UserSetting setting : tab.getAllSettings()) {
            if (String.valueOf(0).equals(setting.getTag())) {
                projectInfo = setting;
            } else if (String.valueOf(3).equals(setting.getTag())) {
                workspaceAccess = setting;
            } else if (String.valueOf(4).equals(setting.getTag())) {
                publicationAccess = setting;
            } else if (String.valueOf(5).equals(setting.getTag())) {
                distributionAccess = setting;
            } else if (String.valueOf(6).equals(setting.getTag())) {
                communication = setting;
            } else if (String.valueOf(7).equals(setting.getTag())) {
                log = setting;
            }
        }
    }

    /**
     * Same as getAccessSettings(), for the role tags 10, 12, 13 and 14.
     */
    private void getRolesSettings(UserSettingsFragment tab) {
        for (final UserSetting setting : tab.getAllSettings()) {
            if (String.valueOf(10).equals(setting.getTag())) {
                projectAdmin = setting;
            } else if (String.valueOf(12).equals(setting.getTag())) {
                publicationAdmin = setting;
            } else if (String.valueOf(13).equals(setting.getTag())) {
                distributionAdmin = setting;
            } else if (String.valueOf(14).equals(setting.getTag())) {
                distributionCoordinator = setting;
            }
        }
    }


    /**
     * Validation for making sure the correct combinations of roles and access rights are chosen
     * Gets the SettingTag of te {@param setting} and calls {@link UserSettingsActivity#refreshTabs(Integer, boolean)}
     *
     * @param setting The {@link UserSetting} that has been changed
     * @param checked Whether the {@link CheckBox} of the given {@param setting} has been checked or not
     * @return false if the change is not allowed
     */
    private boolean processSettingChange(UserSetting setting, boolean checked){
        // checked is the box state before the click, because onItemClick passes it before
        // flipping. So true here means the option is being turned off.
        int type = this.getArguments().getInt(TAB_TYPE);
        UserSettingsFragment tab1 = ((UserSettingsActivity) getActivity()).getAccessFragment();
        UserSettingsFragment tab2 = ((UserSettingsActivity) getActivity()).getRolesFragment();
        // Refreshed on every change, so the checks below see the current state of both tabs. The
        // activity must already hold both fragments.
        this.getAccessSettings(tab1);
        this.getRolesSettings(tab2);

        boolean adminAccess = false;

        if (type == 0) {
            // Access-tab tags must be numeric, or Integer.valueOf throws NumberFormatException.
            Integer checkedOption = Integer.valueOf(setting.getTag());
            if ((this.projectAdmin != null && this.projectAdmin.isChecked()) || (this.webMaster != null && this.webMaster.isChecked()) ||
                    (this.publicationAdmin != null && this.publicationAdmin.isChecked()) || (this.distributionAdmin != null && this.distributionAdmin.isChecked())
                    || (this.distributionCoordinator != null && this.distributionCoordinator.isChecked())) {
                adminAccess = true;
            }
            // If we want to deactivate one of the checked Settings & User has admin access -> Show toast message
            if (checkedOption <= 7 && !(checkedOption == 1 || checkedOption == 2) && checked && adminAccess) {
                Toast toast = Toast.makeText(getContext(), R.string.user_validation_is_admin, Toast.LENGTH_LONG);
                toast.show();
                return false;
            }
            // CALL FOR UPDATING THE PERMISSIONS OF THE EDIT USER !
            ((UserSettingsActivity)getActivity()).refreshTabs(Integer.valueOf(setting.getTag()), checked);
        }

        if (type == 1) { // If we change an option in the Role tab - validate the changes and updates the permissions of the user automatically

            boolean isDistributionCoordinator = false;
            // Tests the state before the click, so this runs only when project admin is being
            // switched on. Switching it off changes no access setting and skips refreshTabs.
            if (String.valueOf(10).equals(setting.getTag()) && !setting.isChecked()) {
                // Activate all access tab settings when activating projectAdmin
                if (this.projectInfo != null) {
                    tab1.setChecked(this.projectInfo, true);
                }
                if (this.workspaceAccess != null) {
                    tab1.setChecked(this.workspaceAccess, true);
                }
                if (this.publicationAccess != null) {
                    tab1.setChecked(this.publicationAccess, true);
                }
                if (this.distributionAccess != null) {
                    tab1.setChecked(this.distributionAccess, true);
                }
                if (this.communication != null) {
                    tab1.setChecked(this.communication, true);
                }
                if (this.log != null) {
                    tab1.setChecked(this.log, true);
                }
                ((UserSettingsActivity)getActivity()).refreshTabs(Integer.valueOf(setting.getTag()), checked);
            }

            // Tag 12 forces publication access on whether the role is being set or cleared.
            if (String.valueOf(12).equals(setting.getTag())) {
                // Activate access for publication management when choosing publicationAdmin role
                if (this.publicationAccess != null) {
                    tab1.setChecked(this.publicationAccess, true);
                    ((UserSettingsActivity)getActivity()).refreshTabs(Integer.valueOf(setting.getTag()), checked);
                }
            }

            if (String.valueOf(13).equals(setting.getTag())) {
                // Activate access for distribution management when choosing distributionAdmin role unless there is a coordinator selected
                for (final UserSetting check : settings) {
                    if (String.valueOf(14).equals(check.getTag()) && check.isChecked()) {
                        isDistributionCoordinator = true;
                        break;
                    }
                }

                if (!isDistributionCoordinator) {
                    if (this.distributionAccess != null) {
                        tab1.setChecked(this.distributionAccess, true);
                        ((UserSettingsActivity)getActivity()).refreshTabs(Integer.valueOf(setting.getTag()), checked);
                    }
                }
            }

            if (String.valueOf(14).equals(setting.getTag())) {
                // Activate access for distribution management when choosing distributionCoord role unless there is a distributionAdmin selected
                for (final UserSetting check : settings) {
                    if (String.valueOf(13).equals(check.getTag()) && check.isChecked()) {
                        isDistributionCoordinator = true;
                        break;
                    }
                }

                if (!isDistributionCoordinator) {
                    if (this.distributionAccess != null) {
                        tab1.setChecked(this.distributionAccess, true);
                        ((UserSettingsActivity)getActivity()).refreshTabs(Integer.valueOf(setting.getTag()), checked);
                    }
                }
            }

            // While one distribution role is checked, any change to the other is refused, in
            // either direction, and nothing is toggled.
            if (isDistributionCoordinator) {
                Toast toast = Toast.makeText(getContext(), R.string.user_validation_dist_coordinator, Toast.LENGTH_LONG);
                toast.show();
                return false;
            }
        }

        return true;
    }

    /**
     * Action that is invoked when clicking on a listItem.
     * If the item has a CheckBox, the change is validated by {@link #processSettingChange(UserSetting, boolean)}
     * and, if allowed, the CheckBox and its {@link UserSetting} are toggled.
     * If the item has no CheckBox, a {@link UserSettingsDialogFragment} with the submenu options is shown.
     *
     * @param parent The AdapterView where the click happened.
     * @param view   The view within the AdapterView that was clicked (this will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id     The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Only general rows contain this checkbox. Rows without it are submenu rows from the
        // publication tab.
        CheckBox checkBox = view.findViewById(R.id.UserSettingItem_CheckBox);

        if(checkBox != null) {
            UserSetting setting = settings.get(position);

            // Validation sees the old state. A refused change leaves both the box and the setting
            // untouched.
            if (!processSettingChange(setting, checkBox.isChecked())) {
                return;
            }

            boolean checked = !checkBox.isChecked();
            setChecked(setting, checked);
            checkBox.setChecked(checked);
            BaseAdapterUserSettingsGeneral adapter = (BaseAdapterUserSettingsGeneral) listView.getAdapter();
            adapter.notifyDataSetChanged();
        }
        else {

            final UserSetting submenuSetting = settings.get(position);
            // The dialog takes an ArrayList, so the submenu's list is copied into one.
            ArrayList<UserSetting> options = new ArrayList<>(submenuSettings.get(submenuSetting));

            ResultReceiver receiver = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // Matches the code the dialog sends from OK. Cancel sends nothing, so the map
                    // keeps its old list.
                    if (resultCode == UserSettingsDialogFragment.SETTINGS_DIALOG_RESULT_CODE) {
                        ArrayList<UserSetting> settings = (ArrayList<UserSetting>) resultData.getSerializable(UserSettingsDialogFragment.SETTINGS_DIALOG_DATA_TAG);
                        // The returned list replaces this submenu's entry, which
                        // getSubmenuSettings() reads later.
                        submenuSettings.put(submenuSetting, settings);
                        BaseAdapter adapter = (BaseAdapter)listView.getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                }
            };

            UserSettingsDialogFragment dialogFragment = UserSettingsDialogFragment.newInstance();
            dialogFragment.setSettingName(submenuSetting.getTitle())
                    .setSettingOptions(options)
                    .setResultReceiver(receiver);
            dialogFragment.show(this.getActivity().getSupportFragmentManager(), "UserSettingsDialog");
        }
    }
}
