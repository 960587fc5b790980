/*
 * Lets the user set a project member's settings across up to six swipeable pages and sends them to
 * the server. onCreate reads the project and user IDs from the launching intent and loads the
 * project's modules. It then builds six UserSettingsFragment pages and adds an action-bar tab for
 * each page that is shown: the groups page needs the workspace module, and the publication and
 * distribution pages need both their module and an intent flag. refreshTabs hides or restores
 * those two tabs as settings change, and SectionsPagerAdapter maps the visible positions onto the
 * fragments. saveChanges checks the fragments' input, then syncs with the server and updates the
 * local database before closing.
 */
package dk.brivelia.app.desktop;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import dk.brivelia.app.desktop.database.TB_Project;
import dk.brivelia.app.desktop.database.TB_ProjectUser;
import dk.brivelia.app.desktop.database.TB_User;
import dk.brivelia.app.desktop.database.entity.Project;
import dk.brivelia.app.desktop.database.entity.ProjectUser;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.fragments.UserSettingsFragment;
import dk.brivelia.app.desktop.general.BO_Project;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UserSettingsActivity extends BaseActivity implements ActionBar.TabListener {

	public static final String DIALOG_SETTINGS_TAG = "UserSettingsDialog";

	/**
	 * Kept as fields as well as in data, so the adapter can return them at shifted positions and
	 * saveChanges can read every page, shown or not.
	 */
	private UserSettingsFragment accessFragment, rolesFragment, groupsFragment, publicationFragment, distributionFragment, notificationFragment;

	private SectionsPagerAdapter mSectionsPagerAdapter;

	private ViewPager mViewPager;

	/**
	 * Set by getModules from the loaded project; of these, only the workspace, publication and
	 * distribution flags affect which pages appear here.
	 */
	public boolean moduleProjectInformation;
	public boolean moduleProjectTimetable;
	public boolean moduleProjectAreas;
	public boolean moduleWorkspace;
	public boolean modulePublicationspace;
	public boolean moduleDistributionspace;
	public boolean moduleCommunication;
	public boolean moduleLog;
	/**
	 * True when the intent carries edit_projectuserid; each fragment receives its negation.
	 */
	private Boolean userEdit = false;
	private Integer editProjectUserID;
	private Integer projectUserID;
	private Integer userID;
	private Integer projectID;
	private Project project;
	private Boolean userAdded;
	/**
	 * Whether the two optional pages are shown; they drive the adapter's count and position
	 * mapping, so they must change together with the tabs, as refreshTabs does.
	 */
	private Boolean distributionPageEnabled, publicationPageEnabled;
	private ProjectUser editedProjectUser;
	/**
	 * Held even while absent from the action bar, so refreshTabs can insert the same tab object
	 * again.
	 */
	private ActionBar.Tab publicationTab, distributionTab;
	/**
	 * The six fragments in TAB_ order, so a list index equals that fragment's type.
	 */
	private ArrayList<UserSettingsFragment> data;
	private SQLiteDatabase db;

	/**
	 * Number of pages before any is hidden; also used as the pager's offscreen limit.
	 */
	public final static int TAB_COUNT = 6;
	public static final int TAB_ACCESS = 0;
	public static final int TAB_ROLES = 1;
	public static final int TAB_GROUPS = 2;
	public static final int TAB_PUBLICATION = 3;
	public static final int TAB_DISTRIBUTION = 4;
	public static final int TAB_NOTIFICATION = 5;

	public Integer getProjectID() {
		return projectID;
	}

	public void setPublicationPageEnabled(Boolean publicationPageEnabled) {
		this.publicationPageEnabled = publicationPageEnabled;
	}

	public void setDistributionPageEnabled(Boolean distributionPageEnabled) {
		this.distributionPageEnabled = distributionPageEnabled;
	}

	public UserSettingsFragment getAccessFragment() {

		return accessFragment;
	}

	public UserSettingsFragment getRolesFragment() {

		return rolesFragment;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_settings);

		db = ((DesktopApp) getApplication()).getWriteableDatabase();

		Intent intent = getIntent();
		// A missing extra yields 0 for each of these IDs.
		projectID = intent.getIntExtra("projectid", 0);

		projectUserID = getIntent().getIntExtra("projectuserid", 0);

		editProjectUserID = getIntent().getIntExtra("edit_projectuserid", 0);

		userID = getIntent().getIntExtra("userid", 0);

		// The presence of the extra, not its value, selects edit mode; the edited member's ID then
		// replaces projectuserid for the server call, and its row is loaded for the last-admin
		// check in saveChanges.
		if (getIntent().hasExtra("edit_projectuserid")) {

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			userEdit = true;
			projectUserID = editProjectUserID;
			editedProjectUser = (ProjectUser) new ProjectUser(db).get(editProjectUserID);
		}

		// getModules reads this project, so it must run after this load and before the page flags
		// below are combined with the module flags.
		project = (Project) new Project(db).get(projectID);
		getModules();

		userAdded = getIntent().getBooleanExtra("useradded", false);
		// A page is shown only if the intent allows it (default true) and the project has the
		// module.
		publicationPageEnabled = getIntent().getBooleanExtra("publicationenabled", true) && modulePublicationspace;
		distributionPageEnabled = getIntent().getBooleanExtra("distributionenabled", true) && moduleDistributionspace;

		data = getFragments();
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), data);

		mViewPager = (ViewPager) findViewById(R.id.container);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// A limit of six keeps the pager from destroying pages the user has swiped away from.
		mViewPager.setOffscreenPageLimit(TAB_COUNT);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Keeps the selected tab in step with swipes; onTabSelected does the reverse.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {

				actionBar.setSelectedNavigationItem(position);
			}
		});

		// Tabs are added in list order, skipping the groups tab without the workspace module and
		// the publication or distribution tab when its page is disabled, so tab indices match the
		// adapter's visible positions.
		for (int i = 0; i < data.size(); i++) {

			ActionBar.Tab tab = actionBar.newTab().setText(data.get(i).getTitle()).setTabListener(this);

			if (i == TAB_PUBLICATION) publicationTab = tab;
			else if (i == TAB_DISTRIBUTION) distributionTab = tab;

			// Disabled publication/distribution tabs are kept aside so they can be re-added later
			if (i == TAB_PUBLICATION && !publicationPageEnabled) {

				publicationTab = tab;
			} else if (i == TAB_DISTRIBUTION && !distributionPageEnabled) {

				distributionTab = tab;
			} else if (i != TAB_GROUPS || moduleWorkspace) actionBar.addTab(tab);
		}
	}

	private void getModules() {

		moduleProjectInformation =	project.hasModule(TB_Project.MODULE_PROJECT_INFO);
		moduleProjectTimetable =	project.hasModule(TB_Project.MODULE_GANTT);
		moduleProjectAreas =		project.hasModule(TB_Project.MODULE_RESPONSIBILITY_AREA);
		moduleWorkspace =			project.hasModule(TB_Project.MODULE_WORKSPACE);
		modulePublicationspace =	project.hasModule(TB_Project.MODULE_PUBLICATION);
		moduleDistributionspace =	project.hasModule(TB_Project.MODULE_DISTRIBUTION);
		moduleCommunication =		project.hasModule(TB_Project.MODULE_COMMUNICATION);
		moduleLog =					project.hasModule(TB_Project.MODULE_LOG);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_user_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		HelperFunc.logFirebaseAnalyticsEvent(this, "UserSettingsActivity", item.getTitle() != null ? item.getTitle().toString() : String.valueOf(item.getItemId()));

		int id = item.getItemId();
		// The up arrow, enabled only in edit mode, closes without saving.
		if (id == android.R.id.home) {

			finish();
			return true;
		}
		if (id == R.id.action_done) {

			saveChanges();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) { }

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) { }

	/**
	 * Hides or restores the publication and distribution tabs when a setting with one of the
	 * listed IDs changes; value true hides. Setting 10 appears in both switches, so it toggles
	 * both pages. A tab is removed only if its page was shown and added only if it was hidden, so
	 * repeating a value changes nothing; the adapter is then told to recompute its pages.
	 */
	public void refreshTabs(int settingId, boolean value) {

		try {
			ActionBar actionBar = getSupportActionBar();

			// Settings that toggle the publication tab
			switch (settingId) {

				case 4:
				case 10:
				case 12: {

					// Stores the new state under the key onCreate reads.
					getIntent().putExtra("publicationenabled", !value);
					if (publicationPageEnabled && value) actionBar.removeTab(publicationTab);

					// Without the workspace module the groups tab is absent, so publication goes
					// in at index 2 instead of 3.
					if (!publicationPageEnabled && !value)
						actionBar.addTab(publicationTab, !moduleWorkspace ? TAB_GROUPS : TAB_PUBLICATION);
					publicationPageEnabled = !value;
				}
			}

			// Settings that toggle the distribution tab
			switch (settingId) {

				case 5:
				case 13:
				case 14:
				case 10: {

					getIntent().putExtra("distributionenabled", !value);
					if (distributionPageEnabled && value) actionBar.removeTab(distributionTab);

					// The index counts the tabs before it: with workspace and publication hidden
					// that is access, roles, groups, so index 3; with neither, index 2.
					if (!distributionPageEnabled && !value)
						actionBar.addTab(distributionTab, !moduleWorkspace ? (publicationPageEnabled ? TAB_DISTRIBUTION - 1 : TAB_DISTRIBUTION - 2) : publicationPageEnabled ? TAB_DISTRIBUTION : TAB_DISTRIBUTION - 1);
					distributionPageEnabled = !value;
				}
			}

			mSectionsPagerAdapter.notifyDataSetChanged();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes the pager query getCount, getItemPosition and getItem again.
	 */
	public void notifyDataSetChanged() {

		mSectionsPagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Each fragment gets its TAB_ type, whether this is a new member rather than an edit, its
	 * title and the edited member's ID, which is 0 when not editing.
	 */
	private ArrayList<UserSettingsFragment> getFragments() {

		ArrayList<UserSettingsFragment> fragmentList = new ArrayList<>();
		accessFragment = UserSettingsFragment.newInstance(TAB_ACCESS, !userEdit, getString(R.string.user_access), editProjectUserID);
		rolesFragment = UserSettingsFragment.newInstance(TAB_ROLES, !userEdit, getString(R.string.user_admin_roles), editProjectUserID);
		groupsFragment = UserSettingsFragment.newInstance(TAB_GROUPS, !userEdit, getString(R.string.user_groups), editProjectUserID);
		publicationFragment = UserSettingsFragment.newInstance(TAB_PUBLICATION, !userEdit, getString(R.string.user_publication), editProjectUserID);
		distributionFragment = UserSettingsFragment.newInstance(TAB_DISTRIBUTION, !userEdit, getString(R.string.user_distribution), editProjectUserID);
		notificationFragment = UserSettingsFragment.newInstance(TAB_NOTIFICATION, !userEdit, getString(R.string.user_notification), editProjectUserID);
		fragmentList.add(accessFragment);
		fragmentList.add(rolesFragment);
		fragmentList.add(groupsFragment);
		fragmentList.add(publicationFragment);
		fragmentList.add(distributionFragment);
		fragmentList.add(notificationFragment);

		return fragmentList;
	}

	public void saveChanges() {

		// At least one of the three access areas must stay selected.
		if (!accessFragment.getWorkspaceAccess() && !accessFragment.getPublicationAccess() && !accessFragment.getDistributionAccess()) {
			Toast.makeText(this, getString(R.string.user_validation_all_deselected), Toast.LENGTH_LONG).show();
			return;
		}

		// For an existing member whose admin role is cleared, saving is refused if they are the
		// only admin: one admin found and the edited member is that admin gives the warning; with
		// two admins it proceeds.
		if (!rolesFragment.getAdminAccess() && !userAdded) {

			Cursor cursor = db.rawQuery(TB_User.getAllProjectAdminsInProject(db, projectID, null), null);
			int adminCount = cursor.getCount();
			cursor.close();
			if (adminCount == 1 && editedProjectUser != null && editedProjectUser.getProjectAdmin()) {

				Toast.makeText(this, getString(R.string.last_admin_warning), Toast.LENGTH_LONG).show();
				return;
			}
		}

		// settings gathers the access, roles and notification pages; publication submenu settings
		// and distribution IDs come only from enabled pages, else stay empty.
		final List settings = new LinkedList<>(), publicationSettings = new LinkedList<>();
		settings.addAll(accessFragment.getSettings(!userEdit));
		settings.addAll(rolesFragment.getSettings(!userEdit));
		settings.addAll(notificationFragment.getSettings(!userEdit));

		if (publicationPageEnabled) {

			publicationSettings.addAll(publicationFragment.getSubmenuSettings(!userEdit));
		}
		String distributionIDs = distributionPageEnabled ? distributionFragment.getSelectedIDs(!userEdit) : "";
		String groupIDs = groupsFragment.getSelectedIDs(!userEdit);

		// Copies and final references for use inside the finish callback.
		final List finalPublicationSettings = new LinkedList<>(publicationSettings);
		final String finalDistributionIDs = distributionIDs;
		final String finalGroupIDs = groupIDs;

		// Without a connection nothing is sent or stored and the activity stays open.
		if (BO_ServerComm.isConnected(this)) {

			AsyncTaskManager manager = new AsyncTaskManager(UserSettingsActivity.this, getSupportFragmentManager(), null);
			// The server call uses projectUserID while the local update uses editProjectUserID; in
			// edit mode they are equal, as onCreate assigns one from the other.
			ServerSynchronizeTask synchronizeTask = BO_Project.synchronizeProjectUserUpdate(this, ConfigurationFragment.getServer(this), projectID, userID, projectUserID, settings, publicationSettings, groupIDs, distributionIDs, db, new Handler(), new SynchronizeFinishRunnable() {
				@Override
				public void run() {

					// Runs after the server sync completes: writes the same values into the local
					// project-user row, then reports and closes.
					TB_ProjectUser.update(db, editProjectUserID, settings, finalPublicationSettings, finalGroupIDs, finalDistributionIDs);

					Toast.makeText(UserSettingsActivity.this, getString(R.string.user_update_done), Toast.LENGTH_LONG).show();

					finish();
				}
			}
			);
			manager.setupSynchronizationTask(synchronizeTask, 33, getString(R.string.loading_wait));
		}
	}

	/**
	 * Pager adapter whose positions skip hidden pages: positions before the first hidden page map
	 * straight to data, and later ones shift to the next shown fragment.
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

		private ArrayList<UserSettingsFragment> data;

		public void setData(ArrayList<UserSettingsFragment> data) {

			this.data = data;
		}

		public SectionsPagerAdapter(FragmentManager fm, ArrayList<UserSettingsFragment> data) {

			super(fm);
			this.data = data;
		}

		@Override
		public Fragment getItem(int position) {

			if (moduleWorkspace) {

				if (publicationPageEnabled && !distributionPageEnabled) {

					if (position == TAB_DISTRIBUTION) {

						return notificationFragment;
					}
				} else if (!publicationPageEnabled && distributionPageEnabled) {

					if (position == TAB_PUBLICATION) {

						return distributionFragment;
					} else if (position == TAB_DISTRIBUTION) {

						return notificationFragment;
					}
				} else if (!publicationPageEnabled && !distributionPageEnabled) {

					if (position == TAB_PUBLICATION) {

						return notificationFragment;
					}
				}
				return data.get(position);
			} else {

				if (publicationPageEnabled && distributionPageEnabled) {

					if (position == TAB_GROUPS) {

						return publicationFragment;
					} else if (position == TAB_PUBLICATION) {

						return distributionFragment;
					} else if (position == TAB_DISTRIBUTION) {

						return notificationFragment;
					}
				} else if (publicationPageEnabled && !distributionPageEnabled) {

					if (position == TAB_GROUPS) {

						return publicationFragment;
					} else if (position == TAB_PUBLICATION) {

						return notificationFragment;
					}
				} else if (!publicationPageEnabled && distributionPageEnabled) {

					if (position == TAB_GROUPS) {

						return distributionFragment;
					} else if (position == TAB_PUBLICATION) {

						return notificationFragment;
					}
				} else if (!publicationPageEnabled && !distributionPageEnabled) {

					if (position == TAB_GROUPS) {

						return notificationFragment;
					}
				}
				return data.get(position);
			}
		}

		@Override
		public int getCount() {
			// Six minus one per hidden page; no workspace with both optional pages shown gives 5.
			return data.size() - (!publicationPageEnabled ? 1 : 0) - (!distributionPageEnabled ? 1 : 0) - (!moduleWorkspace ? 1 : 0);
		}

		@Override
		public CharSequence getPageTitle(int position) {

			// Titles follow the position constant directly; the tab texts come from the fragments'
			// own titles in onCreate.
			switch (position) {

				case TAB_GROUPS: {

					return getString(R.string.user_groups);
				}
				case TAB_ROLES: {

					return getString(R.string.user_admin_roles);
				}
				case TAB_NOTIFICATION: {

					return getString(R.string.user_notification);
				}
				case TAB_ACCESS: {

					return getString(R.string.user_access);
				}
				case TAB_DISTRIBUTION: {

					return getString(R.string.user_distribution);

				}
				case TAB_PUBLICATION: {

					return getString(R.string.user_publication);
				}
				default:
					return null;
			}
		}

		@Override
		public int getItemPosition(Object object) {
			int result = POSITION_NONE;
			UserSettingsFragment f = (UserSettingsFragment) object;
			switch (f.getType()) {
				case TAB_ACCESS:
				case TAB_ROLES:
				case TAB_GROUPS:
					result = POSITION_UNCHANGED;
					break;
			}
			return result;
		}
	}
}
