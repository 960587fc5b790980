/*
 * Shows a master project's details as a read-only preference screen. newInstance stores the
 * project in the fragment's arguments, and onCreatePreferences later loads the screen from the
 * master_project_information XML resource. It then looks up each preference by its key, reads the
 * project back from the arguments and writes one project field into each preference's summary.
 * Nothing is edited or saved; the preferences serve only as labelled text rows.
 */
package dk.brivelia.app.desktop.fragments;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.entity.MasterProject;

/**
 * The project information layout and functionality
 */
public class MasterProjectInformationFragment extends PreferenceFragmentCompat
{
    /**
     * The extra tag for the master project
     */
    public final static String EXTRA_MASTER_PROJECT = "MasterProject";

    // Keys for reading the specific information preferences from the settings preferences xml file
    private static final String INFO_MP_NO = "master_project_no";
    /**
     * Each key must match a preference key in the master_project_information XML. If a key is
     * missing there, findPreference returns null and the matching setSummary call below throws a
     * NullPointerException.
     */
    private static final String INFO_MP_NAME = "master_project_name";
    private static final String INFO_MP_INTERNAL_NAME = "master_project_internal_name";
    private static final String INFO_MP_INTERNAL_NUMBER = "master_project_internal_number";
    private static final String INFO_MP_OWNER = "master_project_owner";
    private static final String INFO_MP_ADMIN = "master_project_administrator";
    private static final String INFO_MP_ADRESS = "master_project_adress";
    private static final String INFO_MP_CITY = "master_project_city";
    private static final String INFO_MP_ZIP = "master_project_zip";
    private static final String INFO_MP_COUNTRY = "master_project_country";
    private static final String INFO_MP_APPLICATIONS = "master_project_applications";

    /**
     * The fragment tag
     */
    private static final String TAG = "DeficiencyMessageBoardFragment";

    /**
     * The master project, who's information to view
     */
    private MasterProject masterProject;

    /**
     * Generates a new instance of this class
     *
     * @param masterProject the master project for which to show information
     * @return a new instance of this class
     */
    public static MasterProjectInformationFragment newInstance(MasterProject masterProject)
    {
        MasterProjectInformationFragment f = new MasterProjectInformationFragment();
        Bundle args = new Bundle();
        // The project goes into the arguments bundle rather than a field because the framework
        // restores arguments when it re-creates the fragment through its empty constructor, while
        // fields are lost.
        args.putParcelable(EXTRA_MASTER_PROJECT, masterProject);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s)
    {
        // This must run before the findPreference calls, because they search only the preference
        // hierarchy loaded here.
        addPreferencesFromResource(R.xml.master_project_information);

        // References to the preferences in the specific master project information xml
        Preference masterProjetNoPref = (Preference) findPreference(INFO_MP_NO);
        Preference masterProjetNamePref = (Preference) findPreference(INFO_MP_NAME);
        Preference masterProjetInternalNamePref = (Preference) findPreference(INFO_MP_INTERNAL_NAME);
        Preference masterProjetInternalNumberPref = (Preference) findPreference(INFO_MP_INTERNAL_NUMBER);
        Preference masterProjetCaseOwnerPref = (Preference) findPreference(INFO_MP_OWNER);
        Preference masterProjetCaseAdminPref = (Preference) findPreference(INFO_MP_ADMIN);
        Preference masterProjetAddressPref = (Preference) findPreference(INFO_MP_ADRESS);
        Preference masterProjetCityPref = (Preference) findPreference(INFO_MP_CITY);
        Preference masterProjetZipPref = (Preference) findPreference(INFO_MP_ZIP);
        Preference masterProjetCountryPref = (Preference) findPreference(INFO_MP_COUNTRY);

        // The project is read only after every lookup, so the lookups run even when no project was
        // passed.
        masterProject = getArguments().getParcelable(EXTRA_MASTER_PROJECT);

        // When no project is present, the screen still shows, and each preference keeps whatever
        // summary its XML entry defines.
        if (masterProject == null) return;

        // Setting up the visuals
        masterProjetNoPref.setSummary(masterProject.getCpn());
        masterProjetNamePref.setSummary(masterProject.getName());
        // Internal name and internal number may be absent; a null value shows "-" instead. For
        // example, a project with no internal number displays "-" in that row, whereas the other
        // fields are passed on exactly as the getters return them.
        masterProjetInternalNamePref.setSummary(masterProject.getInternalName() == null ? "-" : masterProject.getInternalName());
        masterProjetInternalNumberPref.setSummary(masterProject.getInternalNumber() != null ? masterProject.getInternalNumber() : "-");
        masterProjetCaseOwnerPref.setSummary(masterProject.getCaseOwnerName());
        masterProjetCaseAdminPref.setSummary(masterProject.getCaseAdminName());
        masterProjetAddressPref.setSummary(masterProject.getStreet());
        masterProjetCityPref.setSummary(masterProject.getCity());
        masterProjetZipPref.setSummary(masterProject.getZip());
        masterProjetCountryPref.setSummary(masterProject.getCountry());
    }
}
