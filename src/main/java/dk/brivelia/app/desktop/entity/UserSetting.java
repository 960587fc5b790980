/*
 * Models one checkable option on the user settings screen and builds the lists of such options:
 * access modules, roles, groups, publications, distribution lists and notifications. Each builder
 * comes in two forms. One gives defaults for a blank setup; the other reads current values from a
 * ProjectUser or from the local database. Module flags on the UserSettingsActivity decide which
 * access and role options appear at all. Each option keeps a display title, an identifying tag, a
 * parameter name that defaults to the tag, and a changed flag that setChecked raises, and options
 * move between components as Parcelables.
 */
package dk.brivelia.app.desktop.entity;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.UserSettingsActivity;
import dk.brivelia.app.desktop.database.TB_DistributionList;
import dk.brivelia.app.desktop.database.TB_DocListing;
import dk.brivelia.app.desktop.database.TB_DocListingAccess;
import dk.brivelia.app.desktop.database.TB_Group;
import dk.brivelia.app.desktop.database.entity.DoclistingAccess;
import dk.brivelia.app.desktop.database.entity.Group;
import dk.brivelia.app.desktop.database.entity.ProjectUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class UserSetting implements Parcelable {
    /**
     * Access option IDs; String.valueOf turns them into tags, so ACCESS_LOG gives the tag "7". The
     * ranges 0–7, 10–14 and 20–24 keep access, role and notification tags apart.
     */
    public static final int ACCESS_PROJECT_INFO = 0;
    public static final int ACCESS_PROJECT_INFO_TIMETABLE = 1;
    public static final int ACCESS_PROJECT_INFO_AREAS = 2;
    public static final int ACCESS_WORKSPACE = 3;
    public static final int ACCESS_PUBLICATION = 4;
    public static final int ACCESS_DISTRIBUTION = 5;
    public static final int ACCESS_COMMUNICATION = 6;
    public static final int ACCESS_LOG = 7;

    /**
     * Role IDs, turned into tags the same way as the access IDs.
     */
    public static final int ROLES_PROJECT_ADMIN = 10;
    public static final int ROLES_PUBLICATION_ADMIN = 12;
    public static final int ROLES_DISTRIBUTION_ADMIN = 13;
    public static final int ROLES_DISTRIBUTION_COORDINATOR = 14;

    /**
     * Notification IDs, turned into tags the same way as the access IDs.
     */
    public static final int NOTIFICATION_WORKSAPCE = 20;
    public static final int NOTIFICATION_PUBLICATION = 21;
    public static final int NOTIFICATION_DISTRIBUTION = 22;
    public static final int NOTIFICATION_OTHER = 23;
    public static final int NOTIFICATION_VERSIONSET = 24;

    /**
     * Prefixes for the string tags built below. Each is joined with "_" to a kind word and an ID,
     * such as "g_all_42" for group 42 or "d_access_5" for distribution list 5.
     */
    public static final String GROUP_TAG = "g";
    public static final String PUBLICATION_TAG = "p";
    public static final String DISTRIBUTION_TAG = "d";

    /**
     * Kind words placed between the prefix and the ID in those tags.
     */
    public static final String PUBLISH_TAG = "publish";
    public static final String DISTRIBUTE_TAG = "distribute";
    public static final String ACCESS_TAG = "access";
    public static final String ALL_TAG = "all";


    /**
     * Either the string form of an int constant or a prefixed tag such as "p_access_42".
     */
    private String tag;
    private String title;
    /**
     * Equals the tag in every constructor that takes no separate name.
     */
    private String serverParameterName;
    private Boolean checked;
    /**
     * Starts false and becomes true on each setChecked call. Besides setChecked, only the
     * five-argument int constructor sets it. It is not written to a Parcel, so an unparcelled copy
     * always reads false.
     */
    private Boolean changed = false;

    /**
     * Uses the tag as the parameter name too.
     */
    public UserSetting(String tag, String title, Boolean checked){
        this.tag = tag; this.title = title; this.serverParameterName = tag; this.checked = checked;
    }
    public UserSetting(String tag, String title, String serverParameterName, Boolean checked) {
        this.tag = tag;
        this.title = title;
        this.serverParameterName = serverParameterName;
        this.checked = checked;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag){
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public String getServerParameterName() {
        return serverParameterName;
    }

    public Boolean isChecked() {
        return checked;
    }

    public Boolean isChanged() {
        return changed;
    }

    /**
     * Marks the option as changed whatever the old value was, so setting true over true still
     * counts as a change.
     */
    public void setChecked(Boolean checked) {
        this.checked = checked;
        this.changed = true;
    }

    /**
     * Delegates to the String pair constructor, so tag 4 gives tag "4", parameter name "4" and an
     * unchecked option.
     */
    public UserSetting(int tag, String title) {
        this(String.valueOf(tag), title);
    }

    public UserSetting(int tag, String title, boolean checked) {
        this(String.valueOf(tag), title, String.valueOf(tag), checked);
    }

    public UserSetting(int tag, String title, String serverParameterName) {
        this(String.valueOf(tag), title, serverParameterName, false);
    }

    /**
     * Lets the builders set the changed flag up front; passing true makes a default count as
     * changed before the user touches it.
     */
    public UserSetting(int tag, String title, String serverParameterName, boolean checked, boolean changed) {
        this(String.valueOf(tag), title, serverParameterName, checked);
        this.changed = changed;
    }

    public UserSetting(String tag, String title) {
        this(tag, title, tag, false);
    }

    /**
     * Reads the fields in the order writeToParcel writes them. Java evaluates arguments left to
     * right, so swapping two reads would mix up tag, title and parameter name. Any int other than
     * 1 reads as unchecked.
     */
    public UserSetting(Parcel in) {
        this(in.readString(),
             in.readString(),
             in.readString(),
             (in.readInt() == 1)
        );
    }

    /**
     * Default access options for the modules enabled on the activity, in a fixed order. The
     * activity must be a UserSettingsActivity, or the cast throws ClassCastException. Only
     * workspace access starts checked, and no option is marked changed.
     */
    public static List<UserSetting> getAccessSettings(Activity activity, boolean checked) {
        List<UserSetting> list = new LinkedList<>();
        UserSettingsActivity activity_ = ((UserSettingsActivity) activity);
        if (activity_.moduleProjectInformation)
            list.add(new UserSetting(ACCESS_PROJECT_INFO, activity.getString(R.string.user_access_project_info), "access_project_info"));
        if (activity_.moduleProjectTimetable)
            list.add(new UserSetting(ACCESS_PROJECT_INFO_TIMETABLE, activity.getString(R.string.user_access_timetable), "access_timetable"));
        if (activity_.moduleProjectAreas)
            list.add(new UserSetting(ACCESS_PROJECT_INFO_AREAS, activity.getString(R.string.user_access_areas), "access_areas"));
        if (activity_.moduleWorkspace)
            list.add(new UserSetting(ACCESS_WORKSPACE, activity.getString(R.string.user_access_worksapce), "access_workspace", true, false));
        if (activity_.modulePublicationspace)
            list.add(new UserSetting(ACCESS_PUBLICATION, activity.getString(R.string.user_access_publication), "access_publicationspace"));
        if (activity_.moduleDistributionspace)
            list.add(new UserSetting(ACCESS_DISTRIBUTION, activity.getString(R.string.user_access_distribution), "access_distributionspace"));
        if (activity_.moduleCommunication)
            list.add(new UserSetting(ACCESS_COMMUNICATION, activity.getString(R.string.user_access_communication), "access_communication"));
        if (activity_.moduleLog)
            list.add(new UserSetting(ACCESS_LOG, activity.getString(R.string.user_access_log), "access_log"));

        return list;
    }

    /**
     * Same options and order as getAccessSettings, but each checked state comes from the matching
     * ProjectUser module getter. Changed stays false, so only later setChecked calls mark edits.
     */
    public static List<UserSetting> getUserAccessSettings(Activity activity, ProjectUser projectUser) {
        List<UserSetting> list = new LinkedList<>();
        UserSettingsActivity activity_ = ((UserSettingsActivity) activity);
        if (activity_.moduleProjectInformation)
            list.add(new UserSetting(ACCESS_PROJECT_INFO, activity.getString(R.string.user_access_project_info), "access_project_info", projectUser.getModulProjectInfo(), false));
        if (activity_.moduleProjectTimetable)
            list.add(new UserSetting(ACCESS_PROJECT_INFO_TIMETABLE, activity.getString(R.string.user_access_timetable), "access_timetable", projectUser.getModulGantt(), false));
        if (activity_.moduleProjectAreas)
            list.add(new UserSetting(ACCESS_PROJECT_INFO_AREAS, activity.getString(R.string.user_access_areas), "access_areas", projectUser.getModulResponsibilityArea(), false));
        if (activity_.moduleWorkspace)
            list.add(new UserSetting(ACCESS_WORKSPACE, activity.getString(R.string.user_access_worksapce), "access_workspace", projectUser.getModulWorkspace(), false));
        if (activity_.modulePublicationspace)
            list.add(new UserSetting(ACCESS_PUBLICATION, activity.getString(R.string.user_access_publication), "access_publicationspace", projectUser.getModulDocregister(), false));
        if (activity_.moduleDistributionspace)
            list.add(new UserSetting(ACCESS_DISTRIBUTION, activity.getString(R.string.user_access_distribution), "access_distributionspace", projectUser.getModulDistribution(), false));
        if (activity_.moduleCommunication)
            list.add(new UserSetting(ACCESS_COMMUNICATION, activity.getString(R.string.user_access_communication), "access_communication", projectUser.getModulCommunication(), false));
        if (activity_.moduleLog)
            list.add(new UserSetting(ACCESS_LOG, activity.getString(R.string.user_access_log), "access_log", projectUser.getModulLog(), false));

        return list;
    }

    /**
     * Project admin is always offered; publication admin needs the publication module, and both
     * distribution roles need the distribution module. All start unchecked.
     */
    public static List<UserSetting> getRolesSettings(Activity activity) {
        List<UserSetting> list = new LinkedList<>();
        list.add(new UserSetting(ROLES_PROJECT_ADMIN, activity.getString(R.string.user_role_project_admin), "admin_project"));

        UserSettingsActivity activity_ = ((UserSettingsActivity) activity);
        if (activity_.modulePublicationspace)
            list.add(new UserSetting(ROLES_PUBLICATION_ADMIN, activity.getString(R.string.user_role_publication_admin), "admin_publicationspace"));
        if (activity_.moduleDistributionspace) {
            list.add(new UserSetting(ROLES_DISTRIBUTION_ADMIN, activity.getString(R.string.user_role_distribution_admin), "admin_distributionspace"));
            list.add(new UserSetting(ROLES_DISTRIBUTION_COORDINATOR, activity.getString(R.string.user_role_distribution_coordinator), "admin_coordinator"));
        }
        return list;
    }

    /**
     * Mirrors getRolesSettings, taking each checked state from the ProjectUser role getters with
     * changed false.
     */
    public static List<UserSetting> getUserRolesSettings(Activity activity, ProjectUser projectUser) {
        List<UserSetting> list = new LinkedList<>();
        list.add(new UserSetting(ROLES_PROJECT_ADMIN, activity.getString(R.string.user_role_project_admin), "admin_project", projectUser.getProjectAdmin(), false));

        UserSettingsActivity activity_ = ((UserSettingsActivity) activity);
        if (activity_.modulePublicationspace)
            list.add(new UserSetting(ROLES_PUBLICATION_ADMIN, activity.getString(R.string.user_role_publication_admin), "admin_publicationspace", projectUser.getDocregisterAdmin(), false));
        if (activity_.moduleDistributionspace) {
            list.add(new UserSetting(ROLES_DISTRIBUTION_ADMIN, activity.getString(R.string.user_role_distribution_admin), "admin_distributionspace", projectUser.getDistributionAdmin(), false));
            list.add(new UserSetting(ROLES_DISTRIBUTION_COORDINATOR, activity.getString(R.string.user_role_distribution_coordinator), "admin_coordinator", projectUser.getDistributionCoordinator(), false));
        }
        return list;
    }

    /**
     * One unchecked option per group that TB_Group returns, tagged "g_all_" plus the group ID; the
     * parameter name equals the tag.
     */
    public static List<UserSetting> getGroupsSettings(Activity activity, SQLiteDatabase db, Integer projectID) {
        List<UserSetting> list = new LinkedList<>();
        List<Group> groups = TB_Group.getProjectGroups(db, projectID);
        for (Group group : groups) {
            String tag = GROUP_TAG + "_" + ALL_TAG + "_" + group.getID();
            list.add(new UserSetting(tag, group.getName()));
        }
        return list;
    }

    public static List<UserSetting> getUserGroupsSettings(Activity activity, SQLiteDatabase db, Integer projectID, ProjectUser projectUser) {
        List<UserSetting> list = new LinkedList<>();
        List<Group> groups = TB_Group.getProjectGroups(db, projectID);
        List<String> userGroups = new ArrayList<>();
        // A null group list leaves userGroups empty, so every group comes out unchecked.
        if (projectUser.getGroupAccess() != null) {
            // The stored value is a comma-separated ID list; "3,7" checks groups 3 and 7. Entries
            // must match the ID text exactly, so " 7" with a leading space would not match group
            // 7.
            String uGroups[] = projectUser.getGroupAccess().split(",");
            userGroups = new ArrayList<>(Arrays.asList(uGroups));
        }
        for (Group group : groups) {
            String tag = GROUP_TAG + "_" + ALL_TAG + "_" + group.getID();
            // contains compares strings, which is why the ID is turned into text first.
            Boolean checked = userGroups.contains(group.getID().toString());
            list.add(new UserSetting(tag, group.getName(), checked));
        }
        return list;
    }

    /**
     * Builds one parent entry per doclisting row, in cursor order, each with four unchecked
     * children: all, access, publish and distribute. For server ID 42 the parent tag is "p_42" and
     * the all child is "p_all_42". UserSetting does not override equals or hashCode, so keys
     * compare by identity and two listings with the same name stay separate.
     */
    public static LinkedHashMap<UserSetting, List<UserSetting>> getPublicationSettings(Activity activity, SQLiteDatabase db, Integer projectID) {
        LinkedHashMap<UserSetting, List<UserSetting>> map = new LinkedHashMap<>();
        Cursor data = db.rawQuery(TB_DocListing.getDoclistings(projectID, false), null);
        // Looks up the column indexes by name on every row before reading the server ID and name.
        while (data.moveToNext()) {
            Integer serverID = data.getInt(data.getColumnIndex(TB_DocListing.COL_SERVER_ID));
            String name = data.getString(data.getColumnIndex(TB_DocListing.COL_NAME));
            UserSetting parrent = new UserSetting(PUBLICATION_TAG + "_" + serverID, name);

            List<UserSetting> list = new LinkedList<>();
            list.add(new UserSetting(PUBLICATION_TAG + "_" + ALL_TAG + "_" + serverID, activity.getString(R.string.all)));
            list.add(new UserSetting(PUBLICATION_TAG + "_" + ACCESS_TAG + "_" + serverID, activity.getString(R.string.user_publication_access)));
            list.add(new UserSetting(PUBLICATION_TAG + "_" + PUBLICATION_TAG + "_" + serverID, activity.getString(R.string.user_publication_publish)));
            list.add(new UserSetting(PUBLICATION_TAG + "_" + DISTRIBUTE_TAG + "_" + serverID, activity.getString(R.string.user_publication_distribute)));
            map.put(parrent, list);
        }
        // The cursor is closed only after the loop has read every row.
        data.close();
        return map;
    }

    public static LinkedHashMap<UserSetting, List<UserSetting>> getUserPublicationSettings(Activity activity, SQLiteDatabase db, Integer projectID, ProjectUser projectUser) {
        LinkedHashMap<UserSetting, List<UserSetting>> map = new LinkedHashMap<>();
        // Access rows for this project user, keyed by doclisting server ID and looked up once per
        // listing below.
        HashMap<Integer, DoclistingAccess> doclistingAccessMap = TB_DocListingAccess.getProjectUserDoclistingAccessMap(db, projectUser.getID());
        // Passes true where getPublicationSettings passes false to the same query builder.
        Cursor data = db.rawQuery(TB_DocListing.getDoclistings(projectID, true), null);
        while (data.moveToNext()) {
            Integer serverID = data.getInt(data.getColumnIndex(TB_DocListing.COL_SERVER_ID));
            String name = data.getString(data.getColumnIndex(TB_DocListing.COL_NAME));
            // With no access row for a listing, all four of its children start unchecked.
            DoclistingAccess doclistingAccess = doclistingAccessMap.get(serverID);

            UserSetting parrent = new UserSetting(PUBLICATION_TAG + "_" + serverID, name);

            List<UserSetting> list = new LinkedList<>();
            list.add(new UserSetting(PUBLICATION_TAG + "_" + ALL_TAG + "_" + serverID, activity.getString(R.string.all), doclistingAccess == null ? false : doclistingAccess.getAllAccess()));
            list.add(new UserSetting(PUBLICATION_TAG + "_" + ACCESS_TAG + "_" + serverID, activity.getString(R.string.user_publication_access), doclistingAccess == null ? false : doclistingAccess.getReadAccess()));
            list.add(new UserSetting(PUBLICATION_TAG + "_" + PUBLICATION_TAG + "_" + serverID, activity.getString(R.string.user_publication_publish), doclistingAccess == null ? false : doclistingAccess.getDoclistingAdmin()));
            list.add(new UserSetting(PUBLICATION_TAG + "_" + DISTRIBUTE_TAG + "_" + serverID, activity.getString(R.string.user_publication_distribute), doclistingAccess == null ? false : doclistingAccess.getDistributionAdmin()));
            map.put(parrent, list);
        }
        data.close();
        return map;
    }

    /**
     * One unchecked option per distribution list of the project, in cursor order, tagged
     * "d_access_" plus its server ID.
     */
    public static List<UserSetting> getDistributionSettings(Activity activity, SQLiteDatabase db, Integer projectID) {
        List<UserSetting> list = new LinkedList<>();
        Cursor data = db.rawQuery(TB_DistributionList.getDistributionLists(projectID), null);
        while (data.moveToNext()) {
            Integer serverID = data.getInt(data.getColumnIndex(TB_DistributionList.COL_SERVER_ID));
            String name = data.getString(data.getColumnIndex(TB_DistributionList.COL_NAME));
            String tag = DISTRIBUTION_TAG + "_" + ACCESS_TAG + "_" + serverID;
            list.add(new UserSetting(tag, name));
        }
        data.close();
        return list;
    }

    public static List<UserSetting> getUserDistributionSettings(Activity activity, SQLiteDatabase db, Integer projectID, ProjectUser projectUser) {
        List<UserSetting> list = new LinkedList<>();
        List<String> userList = new ArrayList<>();
        // As with groups, a null value leaves every list unchecked, and the comma-separated IDs
        // must match each server ID's text exactly.
        if (projectUser.getDistributionAccess() != null) {
            String distributionListIDs[] = projectUser.getDistributionAccess().split(",");
            userList = new ArrayList<>(Arrays.asList(distributionListIDs));
        }

        Cursor data = db.rawQuery(TB_DistributionList.getDistributionLists(projectID), null);
        while (data.moveToNext()) {
            Integer serverID = data.getInt(data.getColumnIndex(TB_DistributionList.COL_SERVER_ID));
            String name = data.getString(data.getColumnIndex(TB_DistributionList.COL_NAME));
            String tag = DISTRIBUTION_TAG + "_" + ACCESS_TAG + "_" + serverID;
            Boolean checked = userList.contains(serverID.toString());
            list.add(new UserSetting(tag, name, checked));
        }
        data.close();
        return list;
    }

    /**
     * Default notifications: workspace, publication and assigned distribution start checked; other
     * distribution and version set start unchecked. All but other distribution are flagged changed
     * from the start, so isChanged reports them as changed even if the user never touches them.
     */
    public static List<UserSetting> getNotificationSettings(Activity activity, boolean checked) {
        List<UserSetting> list = new LinkedList<>();

        list.add(new UserSetting(NOTIFICATION_WORKSAPCE, activity.getString(R.string.user_notification_workspace), "notifications_workspace", true, true));
        list.add(new UserSetting(NOTIFICATION_PUBLICATION, activity.getString(R.string.user_notification_publication), "notifications_publishing", true, true));
        list.add(new UserSetting(NOTIFICATION_DISTRIBUTION, activity.getString(R.string.user_notification_distribution), "notifications_assigned_distribution", true, true));
        list.add(new UserSetting(NOTIFICATION_OTHER, activity.getString(R.string.user_notification_other), "notifications_other_distribution", false, false));
        list.add(new UserSetting(NOTIFICATION_VERSIONSET, activity.getString(R.string.user_notification_versionset), "notifications_versionset", false, true));
        return list;
    }

    /**
     * Checked states come from the ProjectUser email flags, with changed false for all five.
     */
    public static List<UserSetting> getUserNotificationSettings(Activity activity, ProjectUser projectUser) {
        List<UserSetting> list = new LinkedList<>();

        list.add(new UserSetting(NOTIFICATION_WORKSAPCE, activity.getString(R.string.user_notification_workspace), "notifications_workspace", projectUser.getLogByEmail(), false));
        list.add(new UserSetting(NOTIFICATION_PUBLICATION, activity.getString(R.string.user_notification_publication), "notifications_publishing", projectUser.getDocregisterEmailService(), false));
        list.add(new UserSetting(NOTIFICATION_DISTRIBUTION, activity.getString(R.string.user_notification_distribution), "notifications_assigned_distribution", projectUser.getDistributionEmailService(), false));
        list.add(new UserSetting(NOTIFICATION_OTHER, activity.getString(R.string.user_notification_other), "notifications_other_distribution", projectUser.getDistributionPublicEmailService(), false));
        list.add(new UserSetting(NOTIFICATION_VERSIONSET, activity.getString(R.string.user_notification_versionset), "notifications_versionset", projectUser.getVersionSetEmailService(), false));
        return list;
    }

    @Override
    public String toString() {
        // Returns the title, so anything that turns a setting into a string shows its display
        // title rather than its tag.
        return getTitle();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tag);
        dest.writeString(title);
        dest.writeString(serverParameterName);
        dest.writeInt(checked ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Android uses this to rebuild settings and arrays of settings from a Parcel; each parcel goes
     * to the Parcel constructor.
     */
    public static final Parcelable.Creator<UserSetting> CREATOR = new Parcelable.Creator<UserSetting>() {
        @Override
        public UserSetting createFromParcel(Parcel source) {
            return new UserSetting(source);
        }

        @Override
        public UserSetting[] newArray(int size) {
            // Returns an array of nulls for the framework to fill.
            return new UserSetting[size];
        }
    };
}
