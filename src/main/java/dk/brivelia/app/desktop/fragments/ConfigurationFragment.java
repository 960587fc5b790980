package dk.brivelia.app.desktop.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.firebase.iid.FirebaseInstanceId;

import dk.brivelia.app.desktop.AzureLoginActivity;
import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.Legal_Activity;
import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.BO_LocalDatabase;
import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.TB_PhotoListRegistration;
import dk.brivelia.app.desktop.general.AppConfigUtils;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.builders.ConfirmationBuilder;
import dk.brivelia.general.builders.EmailBuilder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * A fragment for setting the configuration preferences
 */
public class ConfigurationFragment extends PreferenceFragmentCompat implements
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener
{
    private static final String TAG = "Configuration_Activity";//TAG length must be smaller than 23 characters

    private static final String PREFERENCE_SCREEN = "preferenceScreen";
    private static final String PREFERENCE_CATEGORY_ABOUT = "about";
    private static final String PREFERENCE_CATEGORY_ACCOUNT = "account";
    private static final String PREFERENCE_CATEGORY_FEATURES = "features";
    private static final String PREFERENCE_LOGOFF = "logoff";
    public static final String PREFERENCE_PUSH_NOTIFICATIONS = "notifications";
    public static final String PREFERENCE_PUSH_NOTIFICATIONS_CAPTURE = "capture_active";
    public static final String PREFERENCE_PUSH_NOTIFICATIONS_CAPTURE_MESSAGE = "capture_message_active";
    public static final String PREFERENCE_PUSH_NOTIFICATIONS_SR = "sr_active";
    private static final String PREFERENCE_LEGAL = "legal";
    private static final String PREFERENCE_REPORT = "report";
    private static final String PREFERENCE_SERVER = "server";
    private static final String PREFERENCE_APP_VERSION = "app_version";
    private static final String PREFERENCE_CLEAR_CACHE = "clear_cache";
    private static final String PREFERENCE_USER = "user";
    private static final String PASSWORD_FORMAT = "kkmm";
    private static final String DIALOG_NOTIFICATIONS_DISABLED_WARNING="NotificationsDisabledWarningDialog";

    private static final int SERVER_DEFAULT_INDEX = 0;
    private static final int SERVER_NORWAY_INDEX = 1;
    private static final int SERVER_OTHER_INDEX = 2;

    private DesktopApp appl;
    private boolean isUserLoggedIn;

    //Categories
    private PreferenceScreen preferenceScreen;
    private PreferenceCategory accountCategory;
    private PreferenceCategory notoficationsCategory;
    private PreferenceCategory aboutCategory;
    private PreferenceCategory featuresCategory;

    //Account and Notifications
    private Preference userPreference;
    private Preference logOffPreference;
    private CheckBoxPreference pushNotificationsCapturePreference;
    private CheckBoxPreference pushNotificationsCaptureMessagePreference;
    private CheckBoxPreference pushNotificationsSafetyRoundPreference;

    //About
    private Preference appVersionPreference;
    private Preference legalPreference;
    private Preference reportPreference;
    private Preference serverPreference;
    private Preference clearCachePreference;

    /**
     * When the preferences are created
     *
     * @param savedInstanceState	Any instance information stored
     * @param rootKey				Key of the preference screen to root at
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // Get application reference and if we are logged in
        appl = ((DesktopApp) this.getActivity().getApplication());
        isUserLoggedIn = this.getActivity().getIntent().getBooleanExtra("isLoggedIn",false);

        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.configuration, rootKey);

        preferenceScreen = (PreferenceScreen) getPreferenceManager().findPreference(PREFERENCE_SCREEN);

        //Categories
        aboutCategory = (PreferenceCategory) getPreferenceManager().findPreference(PREFERENCE_CATEGORY_ABOUT);
        accountCategory = (PreferenceCategory) getPreferenceManager().findPreference(PREFERENCE_CATEGORY_ACCOUNT);
        featuresCategory = (PreferenceCategory) getPreferenceManager().findPreference(PREFERENCE_CATEGORY_FEATURES);
        notoficationsCategory = (PreferenceCategory) getPreferenceManager().findPreference(PREFERENCE_PUSH_NOTIFICATIONS);

        // Get references to the various preferences on the main group
        userPreference = findPreference(PREFERENCE_USER);
        logOffPreference = findPreference(PREFERENCE_LOGOFF);
        pushNotificationsCapturePreference = (CheckBoxPreference) getPreferenceManager().findPreference(PREFERENCE_PUSH_NOTIFICATIONS_CAPTURE);
        pushNotificationsCaptureMessagePreference = (CheckBoxPreference) getPreferenceManager().findPreference(PREFERENCE_PUSH_NOTIFICATIONS_CAPTURE_MESSAGE);
        pushNotificationsSafetyRoundPreference = (CheckBoxPreference) getPreferenceManager().findPreference(PREFERENCE_PUSH_NOTIFICATIONS_SR);

        // About section
        appVersionPreference = getPreferenceManager().findPreference(PREFERENCE_APP_VERSION);
        legalPreference = getPreferenceManager().findPreference(PREFERENCE_LEGAL);
        reportPreference = getPreferenceManager().findPreference(PREFERENCE_REPORT);
        serverPreference = getPreferenceManager().findPreference(PREFERENCE_SERVER);
        clearCachePreference = getPreferenceManager().findPreference(PREFERENCE_CLEAR_CACHE);

        // Check if logged in
        if (!isUserLoggedIn)
        {
            // Remove category or preference if we are not logged in
            preferenceScreen.removePreference(accountCategory);
            preferenceScreen.removePreference(notoficationsCategory);
            featuresCategory.removePreference(clearCachePreference);
        }
        else
        {
            // Set summary for user
            userPreference.setSummary(HelperFunc.asciiToString(appl.getUserName()) + "\n" + HelperFunc.asciiToString(appl.getUserCompanyName()));

            // Set up listeners
            logOffPreference.setOnPreferenceClickListener(this);
            clearCachePreference.setOnPreferenceClickListener(this);
        }

        // Show app version and get configured server from preferences
        appVersionPreference.setSummary("3.7.5");
        legalPreference.setOnPreferenceClickListener(this);
        reportPreference.setOnPreferenceClickListener(this);
        serverPreference.setSummary(getServer(this.getActivity().getApplicationContext()));

        // Add change listener to server
        serverPreference.setOnPreferenceChangeListener(this);

        // Add change listener to notifications
        pushNotificationsCapturePreference.setOnPreferenceChangeListener(this);
        pushNotificationsCaptureMessagePreference.setOnPreferenceChangeListener(this);
        pushNotificationsSafetyRoundPreference.setOnPreferenceChangeListener(this);
    }

    /**
     * Handler for when an item is selected
     *
     * @param item	Selected item
     * @return						true when handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Log the selection
        HelperFunc.logFirebaseAnalyticsEvent(this.getActivity(), TAG, item.getTitle() != null ?
                item.getTitle().toString() : String.valueOf(item.getItemId()));

        // Check if selected item is the "Up" button
        if (item.getItemId() == android.R.id.home)
        {
            // Finish the activity and consume the event
            this.getActivity().finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback method to be invoked when a preference has been clicked.
     *
     * @param preference	The preference that was clicked
     * @return					Returns true if the click was handled
     */
    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // Process specific button
        String check = preference.getKey();
        if(check.equals(PREFERENCE_LOGOFF))
        {
            // Check if there are unsynced deficiencies that will be lost
            int msg = R.string.dialog_logoff_confirm;
            Cursor unsyncedRows = TB_Deficiency.getUnsyncedDeficiencies(appl.getReadableDatabase(),null);
            Cursor unsyncedRegistrationRows=TB_PhotoListRegistration.getUnsyncedRegistrations(appl.getReadableDatabase(),null);
            if(unsyncedRows.moveToFirst() || unsyncedRegistrationRows.moveToFirst())
                msg = R.string.dialog_logoff_confirm_unsynced_registrations;
            unsyncedRows.close();
            unsyncedRegistrationRows.close();

            // Dismiss the activity if try to log off
            new ConfirmationBuilder(this.getActivity()).setTitle(getString(R.string.dialog_title_logoff))
                    .showConfirmationDialog(msg, new DialogInterface.OnClickListener()
            {
                /* Callback method to be invoked when the positive button of a dialog is
                 *     pressed or when an item is selected in a list.
                 *
                 * @param dialog	The dialog that received the click.
                 * @param which		The button that was clicked
                 */
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Mark application as logged off, reset application, and dismiss activity
                    logOfApplication(appl, ConfigurationFragment.this.getActivity());
                    if (AppConfigUtils.aadEnabled(ConfigurationFragment.this.getActivity()))
                    {
                        // Launch the Azure login activity with a short delay through a Handler
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Launch the Azure Login Activity as new
                                Intent intent = new Intent(ConfigurationFragment.this.getActivity(), AzureLoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                ConfigurationFragment.this.startActivity(intent);
                                ConfigurationFragment.this.getActivity().finish();
                            }
                        }, 1);
                    }
                    else
                    {
                        // Launch the log in activity as new and finish this activity
                        Intent loginIntent = new Intent(ConfigurationFragment.this.getActivity(), Login_Activity.class);
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        ConfigurationFragment.this.startActivity(loginIntent);
                        ConfigurationFragment.this.getActivity().finish();
                    }
                }
            });
            return true;
        }
        // Check if the preference is the application legal information
        else if (check.equals(PREFERENCE_LEGAL))
        {
            // Perform the action
            Intent legalIntent = new Intent(this.getActivity(), Legal_Activity.class);
            this.startActivity(legalIntent);
            return true;
        }
        // Check if the preference is the report feature
        else if (check.equals(PREFERENCE_REPORT))
        {
            // Create listener to respond to a choice
            ConfirmationBuilder confirmationBuilder = new ConfirmationBuilder(
                    ConfigurationFragment.this.getActivity()).setTitle(getString(R.string.dialog_title_report));
            confirmationBuilder.showConfirmationDialog(R.string.send_log_confirm,
                    new DialogInterface.OnClickListener()
            {
                /* Callback method to be invoked when the positive button of a dialog is
                 *     pressed or when an item is selected in a list.
                 *
                 * @param dialog	The dialog that received the click.
                 * @param which		The button that was clicked
                 */
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Send the log
                    sendLog();
                }
            });

            return true;
        }
        // Check if clear cache was clicked
        else if (check.equals(PREFERENCE_CLEAR_CACHE))
        {
            //Check if there are unsynced data
            Cursor nonSyncedDeficiencies = TB_Deficiency.getUnsyncedDeficiencies(appl.getReadableDatabase(),null);
            Cursor nonSyncedRegistrations = TB_PhotoListRegistration.getUnsyncedRegistrations(appl.getReadableDatabase(),null);

            //Create confirmation dialog and associate a listener that will be called if user clicks OK
            ConfirmationBuilder confirmationBuilder = new ConfirmationBuilder(
                    ConfigurationFragment.this.getActivity());

            //If we have non synced data warn user
            if(nonSyncedDeficiencies.moveToFirst() || nonSyncedRegistrations.moveToFirst())
            {
                confirmationBuilder.setTitle(getString(R.string.dialog_title_clear_cache))
                        .showConfirmationDialog(R.string.clean_cache_warning,
                        new DialogInterface.OnClickListener()
                        {
                            /* Callback method to be invoked when the positive button of a dialog is
                             *     pressed or when an item is selected in a list.
                             *
                             * @param dialog	The dialog that received the click.
                             * @param which		The button that was clicked
                             */
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                //Clear cache
                                BO_LocalDatabase.cleanCache(appl, getActivity().getApplicationContext());
                            }
                        });
            }
            else
            {
                //Clear cache without additional warning
                confirmationBuilder.setTitle(getString(R.string.dialog_title_clear_cache))
                        .showConfirmationDialog(R.string.clear_cache_confirm,
                        new DialogInterface.OnClickListener()
                        {
                            /* Callback method to be invoked when the positive button of a dialog is
                             *     pressed or when an item is selected in a list.
                             *
                             * @param dialog	The dialog that received the click.
                             * @param which		The button that was clicked
                             */
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                BO_LocalDatabase.cleanCache(appl, getActivity().getApplicationContext());
                            }
                        });
            }

            //Close cursors
            nonSyncedDeficiencies.close();
            nonSyncedRegistrations.close();

            // Consume the click
            return true;
        }

        // Let the system handle the click
        return false;
    }

    /**
     * Called when a Preference has been changed by the user.
     * This is called before the state of the Preference is about to be updated
     * and before the state is persisted.
     *
     * @param preference 	The changed Preference.
     * @param newValue		The new value of the Preference.
     * @return 					True to update the state of the Preference with the new value.
     */
    @Override
    public boolean onPreferenceChange(final Preference preference, Object newValue)
    {
        String key=preference.getKey();

        switch (key)
        {
            case PREFERENCE_PUSH_NOTIFICATIONS_CAPTURE:
            case PREFERENCE_PUSH_NOTIFICATIONS_CAPTURE_MESSAGE:
            case PREFERENCE_PUSH_NOTIFICATIONS_SR:

                if(!processNotificationPreferenceChange(Boolean.valueOf(newValue.toString()),key))
                    return false;
                break;

            case PREFERENCE_SERVER: {
                // Get the current server and new value
                String oldValue = getServer(this.getActivity().getApplicationContext());
                final String newServer = newValue.toString();
                final ListPreference pref = (ListPreference) preference;

                if (pref.findIndexOfValue(newServer) == SERVER_OTHER_INDEX)
                {
                    //Create and show edit text in a dialog so the user can enter the password
                    EditTextDialogFragment editTextDialog = EditTextDialogFragment.newInstance();
                    editTextDialog.setTitle(getString(R.string.pref_server_name_password_title))
                            .setReceiver(new ResultReceiver(null)
                            {
                                @Override
                                protected void onReceiveResult(int resultCode, Bundle resultData)
                                {
                                    // Keep the previous server until a new one is entered
                                    updateServerPreferenceManual(oldValue);

                                    // Check if OK was pressed
                                    if (resultCode == DialogInterface.BUTTON_POSITIVE)
                                    {
                                        // Get the input and show the other edit dialog
                                        String input = resultData.getString("text");
                                        comparePassword(pref, input, oldValue);
                                    }
                                }
                            });
                    editTextDialog.buildDialog(getActivity()).show();
                }
                else pref.setSummary(newServer);
                break;
            }
        }
        return true;
    }

    /**
     * Processes a push notification preference change for certain type
     * @param newValue New checkbox value
     * @param type     Push notification type
     * @return True if the change is accepted and the Firebase token update was started
     */
    private boolean processNotificationPreferenceChange(boolean newValue, final String type)
    {
        //Process Firebase token only if user has enable premission to display notifications
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getActivity());
        boolean areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
        if(areNotificationsEnabled || (!areNotificationsEnabled && !newValue))
        {
            //Mark this change on all others push notifications checkboxes
            HashMap<String,Boolean> valueMap=new HashMap<>();
            valueMap.put(PREFERENCE_PUSH_NOTIFICATIONS_CAPTURE,pushNotificationsCapturePreference.isChecked());
            valueMap.put(PREFERENCE_PUSH_NOTIFICATIONS_CAPTURE_MESSAGE,pushNotificationsCaptureMessagePreference.isChecked());
            valueMap.put(PREFERENCE_PUSH_NOTIFICATIONS_SR,pushNotificationsSafetyRoundPreference.isChecked());

            //Overwrite for this type
            valueMap.put(type,newValue);

            //Update Firebase token on server
            updateFirebaseToken(appl.getWriteableDatabase(), getActivity(), valueMap);
        }
        else
        {
            //Presented as alert to user
            AlertDialogFragment.newConfirmInstance(
                    getString(R.string.notification_disabled_warning_message),
                    new ResultReceiver(null)
            {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData)
                {
                    // Close the activity or handle click
                    Activity act = getActivity();
                    switch (resultCode)
                    {
                        // If OK is pressed redirect user to the app notification settings
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                            intent.putExtra("app_package", getActivity().getPackageName());
                            intent.putExtra("app_uid", getActivity().getApplicationInfo().uid);
                            intent.putExtra("android.provider.extra.APP_PACKAGE", getActivity().getPackageName());

                            //Start intent
                            startActivity(intent);
                            break;

                        // Close the dialog
                        default:
                            break;
                    }
                }
            }).show(getFragmentManager(), DIALOG_NOTIFICATIONS_DISABLED_WARNING);

            //Return false so preference does not get updated
            return false;
        }

        return true;
    }

    /**
     * Validates supplied password and displays the server name editing if valid
     * @param pref          List Preference selected server
     * @param currPassword  Typed password
     * @param oldvalue      Previous server name
     */
    private void comparePassword(final ListPreference pref, String currPassword, final String oldvalue)
    {
        //Assert password
        String password = new SimpleDateFormat(PASSWORD_FORMAT, Locale.getDefault()).format(new Date());
        if (password.equals(currPassword))
        {
            //Create and show edit text in a dialog so the user can enter the server name
            EditTextDialogFragment editTextDialog = EditTextDialogFragment.newInstance();
            editTextDialog.setTitle(getString(R.string.server))
                    .setText(oldvalue)
                    .setReceiver(new ResultReceiver(null)
            {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData)
                {
                    // Check if OK was pressed
                    if (resultCode == DialogInterface.BUTTON_POSITIVE)
                    {
                        // Get the input and set the summary
                        String server = resultData.getString("text");
                        pref.setSummary(server);

                        //Update server preference manually
                        updateServerPreferenceManual(server);
                    }
                }
            });
            editTextDialog.buildDialog(getActivity()).show();

        }
        else
        {
            //Show password has failed
            Toast.makeText(this.getActivity(), R.string.pref_server_name_password_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns server name
     * @param context   Current context
     * @return          Server name
     */
    public static String getServer(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context)
                                .getString(PREFERENCE_SERVER, "www.brivelia.dk");
    }

    /**
     * Returns the status of a push notification preference
     * @param context   Application context
     * @param type      Push notification type
     * @return          true is this push notification type is active, otherwise false
     */
    public static boolean getPushNotificationPreference(Context context, String type)
    {
        return PreferenceManager.getDefaultSharedPreferences(context)
                                .getBoolean(type, false);
    }

    /**
     * Checks if current server is Norwegian
     * @param context	Application context
     * @return			true is Norwegian server
     */
    public static boolean isNorwegianServer(Context context)
    {
        String server = getServer(context);
        return server.equalsIgnoreCase(context.getString(R.string.server_norway));
    }


    /**
     * Writes the server preference value directly to the shared preferences
     * @param server    New server
     */
    private void updateServerPreferenceManual(String server)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFERENCE_SERVER,server);
        editor.commit();
    }


    /**
     * Logs the application off
     * @param app		Application instance
     * @param context	Application context
     */
    public static void logOfApplication(DesktopApp app, Context context)
    {
        Log.i(TAG, "loggin off");

        // Mark application as logged off
        TB_Constants tempConstants = new TB_Constants();
        tempConstants.setValue(TB_Constants.COL_NAME, "LoggedIn");
        tempConstants.get(app.getReadableDatabase());
        tempConstants.setValue(TB_Constants.COL_VALUE, "0");
        tempConstants.doUpdate(app.getWriteableDatabase());

        //To get contacts again when next login
        TB_Constants cons=new TB_Constants();
        cons.setValue(TB_Constants.COL_NAME,  "ContactsUpdated");
        if(cons.get(app.getReadableDatabase()))
            cons.doDelete(app.getWriteableDatabase(),context);

        // Remove firebase token
        HashMap<String,Boolean> valueMap=new HashMap<String,Boolean>();
        valueMap.put(PREFERENCE_PUSH_NOTIFICATIONS    , false);
        valueMap.put(PREFERENCE_PUSH_NOTIFICATIONS_CAPTURE, false);
        valueMap.put(PREFERENCE_PUSH_NOTIFICATIONS_CAPTURE_MESSAGE, false);
        valueMap.put(PREFERENCE_PUSH_NOTIFICATIONS_SR, false);
        updateFirebaseToken(app.getWriteableDatabase(), context, valueMap);

        // Reset the application
        app.resetApplication();
    }

    public static void updateFirebaseToken(SQLiteDatabase writableDatabase, Context context,
                                           HashMap<String,Boolean> values)
    {
        // Get existing tokens
        SharedPreferences tokenPreferences = context.getSharedPreferences("FirebasePreferences", 0);
        String currentToken = tokenPreferences.getString("firebase_token", "");
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // If the token is not stored yet, get it from Firebase
        if (currentToken == null || currentToken.length() == 0) {
            currentToken = FirebaseInstanceId.getInstance().getToken();
        }

        // Synchronize after updating the token and push notification checkboxes data
        if ( (currentToken != null && currentToken.length() > 0) && (deviceId != null && deviceId.length() > 0)
            && BO_ServerComm.isConnected(context))
        {
            ServerSynchronizeTask synchronizeTask = BO_LocalDatabase.synchronizeFirebaseToken(context,
                    ConfigurationFragment.getServer(context), deviceId, currentToken, values, writableDatabase,
                    new Handler(), null);

            // Run the synchronization asynchronously
            AsyncTaskManager taskManager = new AsyncTaskManager(context,
                    ((AppCompatActivity) context).getSupportFragmentManager(), null);
            taskManager.setupSynchronizationTask(synchronizeTask,
                    Integer.valueOf(28),
                    context.getString(R.string.loading_wait));
        }
    }

    /**
     * Sends the log file via email
     */
    private void sendLog()
    {
        try
        {
            //Get log file
            File logFile = Storage.createLogFile(getActivity());

            // Get configured e-mail address
            Resources res = getResources();
            String emailTo = res.getString(R.string.send_log_to);
            String emailSubject = res.getString(R.string.send_log_subject);
            String emailMessage = res.getString(R.string.send_log_message);

            //Compose message with user and device information
            emailMessage += appl.getUserName() + "\n";
            emailMessage += appl.getUserCompanyName() + "\n\n";
            emailMessage += res.getString(R.string.send_log_device) + "\n";
            emailMessage += Build.MANUFACTURER + " " + Build.MODEL + "\n";
            emailMessage += res.getString(R.string.send_log_os);
            emailMessage += Build.VERSION.RELEASE + "\n";
            emailMessage += res.getString(R.string.send_log_app);
            emailMessage += "3.7.5";

            //Build email
            new EmailBuilder(this.getActivity())
                    .setRecipient(emailTo)
                    .setSubject(emailSubject)
                    .setMessage(emailMessage)
                    .setAttachment(this.getActivity(), logFile).send();
        }
        catch (IOException e)
        {
            Log.e(TAG, "Failed to read application log");
            e.printStackTrace();
        }
    }
}
