/*
 * Shows the login screen and holds the static login routines used both by that screen and by
 * automatic login. A tap on the login button starts LoginTask, which runs login off the main
 * thread with the typed credentials; on LOGIN_OK, closeWindow registers push settings, starts
 * Main_Activity and finishes. login calls the server's mobile.login method and, on HTTP 200,
 * writes the session key, user data, company data and a LoggedIn flag to the local database.
 * Encrypted credentials and the auto-login strategy live in the "LoginPreferences" shared
 * preferences, which autoLogin reads and updatePassword rewrites after asking the user for a new
 * password.
 */
package dk.brivelia.app.desktop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dk.brivelia.app.desktop.database.BO_LocalDatabase;
import dk.brivelia.app.desktop.database.TB_Company;
import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.database.TB_Session;
import dk.brivelia.app.desktop.database.TB_User;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.fragments.EditTextDialogFragment;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.general.CryptographicManager;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Login_Activity extends BaseActivity implements View.OnClickListener
{
	static final String TAG = "Login_Activity";
	/**
	 * Preference key holding an AutoLoginStrategy ordinal; login resets it to PASSWORD_CHANGE
	 * after each success and updatePassword sets it to PASSWORD_CHANGE_INVALID after storing a
	 * typed password.
	 */
	static final String AUTOLOGIN_PREFERENCE_KEY = "AutoLoginPreferenceKey";

	/**
	 * Strategies are saved by ordinal, so reordering these constants changes the meaning of values
	 * already stored in the preferences.
	 */
	public enum AutoLoginStrategy {
		SIMPLE,
		PASSWORD_CHANGE,
		PASSWORD_CHANGE_INVALID,
		DISABLE
	}

	/**
	 * Result codes of login, returned boxed as Long; autoLogin also returns -1 when no usable
	 * credentials are stored, the same number as LOGIN_OUTDATED.
	 */
	public static final int LOGIN_FAILED = 0;
	public static final int LOGIN_OK = 1;
	public static final int LOGIN_OUTDATED = -1;

	TextView loginStatus = null;
	EditText editUsername = null;
	EditText editPassword = null;
	TextView forgotPassword = null;


	/**
	 * Login request in progress, started from onClick and cancelled in onDestroy.
	 */
	private LoginTask loginTask;
	/**
	 * Static so the static login method can reassign it; onCreate and login both open the same
	 * "LoginPreferences" file.
	 */
	private static SharedPreferences loginPreferences;

	public static final String FRAGMENT_TAG_AUTHORISATION_PROBLEM = "AuthorisationProblem";
	public static final String FRAGMENT_TAG_PASSWORD_DIALOG = "PasswordDialog";
	public static final String FRAGMENT_TAG_LOGIN_FAILED_DIALOG = "LoginFailedDialog";
	public static final String FRAGMENT_TAG_FORGOTTEN_LOGIN_INFO = "LoginForgottenInfo";
	public static final String FRAGMENT_TAG_FORGOTTEN_LOGIN_INFO_SENT = "LoginForgottenInfoSent";

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Up navigation is turned off because this screen is shown before any user is logged in.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setTitle(R.string.login_title);
		setContentView(R.layout.login);
		// Initialise the username/password fields
		editUsername = (EditText) findViewById(R.id.EditText_LoginUsername);
		editPassword = (EditText) findViewById(R.id.EditText_LoginPassword);
		Button loginButton = findViewById(R.id.Button_Login);
		loginButton.setOnClickListener(this);
		loginStatus = (TextView)findViewById(R.id.TextView_LoginStatus);
		forgotPassword = (TextView)findViewById(R.id.TextView_ForgotPassword);
		forgotPassword.setOnClickListener(this);

		loginPreferences = getSharedPreferences("LoginPreferences", MODE_PRIVATE);
	}

	@Override
	protected void onDestroy()
	{
		if (loginTask != null) {
			// Once cancelled, the task does not run onPostExecute, so a late result cannot call
			// closeWindow or touch views of the destroyed activity.
			loginTask.cancel(true);
			loginTask = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * invoked when the activity may be temporarily destroyed, save the instance state here
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// The typed password and username are saved under the keys "password" and "username" so
		// that onRestoreInstanceState can put them back after the activity is recreated.
		String tempPassword = editPassword.getText().toString();
		String tempUsername = editUsername.getText().toString();
		if (tempPassword != null) {
			outState.putString("password", tempPassword);
		}
		if (tempUsername != null) {
			outState.putString("username", tempUsername);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		String tempPassword = savedInstanceState.getString("password");
		String tempUsername = savedInstanceState.getString("username");

		// Each field is refilled only when its key was saved and its view was already bound in
		// onCreate.
		if (tempPassword != null && (editPassword != null)) {
			editPassword.setText(tempPassword);
		}
		if ((tempUsername != null) && (editUsername != null)) {
			editUsername.setText(tempUsername);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.settings_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String actionName;
		// The analytics event is named by the item's title, or by its numeric id when the item has
		// no title.
		if (item.getTitle() != null) {
			actionName = item.getTitle().toString();
		} else {
			actionName = String.valueOf(item.getItemId());
		}
		HelperFunc.logFirebaseAnalyticsEvent(this, TAG, actionName);

		switch (item.getItemId())
		{
			case R.id.settings:
				Intent intent = new Intent(this, SettingsActivity.class);
				// Tells SettingsActivity that no user is logged in yet.
				intent.putExtra("isLoggedIn", false);
				startActivity(intent);
				return true;

			case android.R.id.home:
				// Returning false leaves the Home item unhandled here and skips the superclass
				// handling.
				return false;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v)
	{
		// Both fields are read before the switch so the forgot-password flow can prefill its email
		// dialog with the typed username.
		final DesktopApp appl = (DesktopApp) getApplication();
		final String username = editUsername.getText().toString();
		final String password = editPassword.getText().toString();
		switch (v.getId()) {
			case R.id.Button_Login:
				loginStatus.setText("Please wait...");
				String server = ConfigurationFragment.getServer(this);
				if (v.getId() == R.id.Button_Login) {

					/*------------------------------------------------------------------
					 * We are in process of logging in from the login screen
					 *-----------------------------------------------------------------*/
					loginTask = new LoginTask(server, username, password);
					loginTask.execute(
							appl.getWriteableDatabase()
					);
				}
				break;
			case R.id.TextView_ForgotPassword:
				// The forgot-password flow runs in three steps: a confirm dialog, then an email
				// dialog prefilled with the username, then a resend request whose finish shows the
				// sent notice.
				AlertDialogFragment.newConfirmInstance(getString(R.string.forgotten_password_message), new ResultReceiver(null) {
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						if (resultCode == RESULT_OK) {
							EditTextDialogFragment inputDialog = EditTextDialogFragment.newInstance();
							inputDialog.setTitle(getString(R.string.forgotten_password_email))
								   .setText(username)
								   .setReceiver(new ResultReceiver(null) {
								   @Override
								   protected void onReceiveResult(int resultCode, Bundle resultData) {
									   if (resultCode == RESULT_OK) {
										   String emailAddress = resultData.getString("text");
										   // An address is accepted only when it is non-empty and
										   // matches the platform email pattern; otherwise a toast
										   // explains the problem and nothing is sent.
										   boolean valid = (emailAddress != null && emailAddress.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches());
										   if (valid) {
											   // Without a connection nothing is sent and no
											   // message is shown.
											   if (BO_ServerComm.isConnected(Login_Activity.this)) {
												   ServerSynchronizeTask worker = BO_LocalDatabase.synchronizeResendPassword(
														   Login_Activity.this,
														   ConfigurationFragment.getServer(Login_Activity.this),
														   emailAddress,
														   appl.getReadableDatabase(),
														   new Handler(),
														   new SynchronizeFinishRunnable() {
															   @Override
															   public void run() {
																   AlertDialogFragment.newInfoInstance(getString(R.string.forgotten_password_sent_title), getString(R.string.forgotten_password_sent_message))
																		   .show(getSupportFragmentManager(), FRAGMENT_TAG_FORGOTTEN_LOGIN_INFO_SENT);
															   }
														   }
												   );
												   // The manager runs the prepared synchronisation
												   // worker while showing the waiting text; its finish
												   // runnable then opens the sent notice.
												   AsyncTaskManager asyncTaskManager = new AsyncTaskManager(Login_Activity.this, getSupportFragmentManager(), null);
												   asyncTaskManager.setupSynchronizationTask(worker, Integer.valueOf(28), getString(R.string.loading_wait));

											   }
										   } else {
											   Toast.makeText(Login_Activity.this, R.string.forgotten_password_email_validation, Toast.LENGTH_LONG).show();
										   }
									   }
								   }
							   });
							   inputDialog.buildDialog(Login_Activity.this).show();
						   }
					   }
				   })
						.setTitle(getString(R.string.forgotten_password_title))
						.show(getSupportFragmentManager(), FRAGMENT_TAG_FORGOTTEN_LOGIN_INFO);
				break;

		}
	}

	private void closeWindow()
	{
		// Runs only from LoginTask.onPostExecute after login returned LOGIN_OK.
		Log.i(TAG, "CloseWindow called");
		// The login is OK, so the Main activity can proceed, close the login
		// activity from the stack, this is done by setting the result to OK
		setResult(RESULT_OK);

		// Before jumping to the main activity, we need to ensure that the token reference is in the database
		HashMap<String, Boolean> arguments = new HashMap<String, Boolean>();
		// Master status for the push notifications system
		arguments.put("notifications", true);
		// The master notification flag is always sent as true, while the three per-type flags come
		// from the saved preferences; all are sent with the Firebase token before the main screen
		// starts.
		arguments.put("capture_active", ConfigurationFragment.getPushNotificationPreference(this, "capture_active"));
		arguments.put("capture_message_active", ConfigurationFragment.getPushNotificationPreference(this, "capture_message_active"));
		arguments.put("sr_active", ConfigurationFragment.getPushNotificationPreference(this, "sr_active"));
		final DesktopApp appl = (DesktopApp)getApplication();
		ConfigurationFragment.updateFirebaseToken(appl.getWriteableDatabase(), this, arguments);

		// Start the main activity
		final Intent intent = new Intent(this, Main_Activity.class);
		startActivity(intent);
		// finish removes the login screen from the back stack, so leaving Main_Activity does not
		// return here.
		finish();
	}

	/**
	 * Decrypts the stored username and password and runs login with updatePassword false, so saved
	 * credentials and the rest of the local database are not cleared. Returns -1 without
	 * contacting the server when either preference is missing or decryption throws; for example, a
	 * fresh install with no saved username yields -1. Being static synchronized, it shares the
	 * class lock with login and updatePassword-free calls, so logins run one at a time.
	 */
	public static synchronized Long autoLogin(SQLiteDatabase db, String server, Context context, AutoLoginStrategy strategy) {

		Long ret = new Long(-1);
		String username = null;
		String password = null;
		String decodedPassword = null;
		String decodedUsername = null;

		SharedPreferences prefs = context.getSharedPreferences("LoginPreferences", MODE_PRIVATE);
		username = prefs.getString("username", null);
		password = prefs.getString("password", null);

		if (username != null && password != null) {
			CryptographicManager crypto = CryptographicManager.getInstance();
			try {
				decodedUsername = crypto.decrypt(username);
				decodedPassword = crypto.decrypt(password);
			} catch (GeneralSecurityException e) {
				Log.e(TAG, "GeneralSecurityException");
				e.printStackTrace();
				decodedUsername = null;
				decodedPassword = null;
			} catch (IOException e) {
				Log.e(TAG, "IOException");
				e.printStackTrace();
				decodedUsername = null;
				decodedPassword = null;
			}
			if ((decodedPassword != null) && (decodedUsername != null)) {
				ret = login(db, server, decodedUsername, decodedPassword, null, context, false, strategy);
			}
		}
		return ret;
	}

	/**
	 * Uses the PASSWORD_CHANGE strategy by default.
	 */
	public static synchronized Long autoLogin(SQLiteDatabase db, String server, Context context) {
		return autoLogin(db, server, context, AutoLoginStrategy.PASSWORD_CHANGE);
	}

	/**
	 * Try log the user in. Returns LOGIN_OK, LOGIN_FAILED or LOGIN_OUTDATED
	 * **/
	protected static synchronized Long login(SQLiteDatabase db, String server, String username, String password, String token, Context context, Boolean updatePassword, AutoLoginStrategy strategy)
	{
		CryptographicManager crypto = CryptographicManager.getInstance();
		// Try log the user into the server with the credentials supplied -
		// the response is a JSON object

		StringBuffer response = new StringBuffer();
		int responseCode;
		Long ret;
		//If a token is passed over, we bypass username and password in favor of the token
		if (token != null) {
			// With a token the request carries only "token"; without one it sends "user" and "psw"
			// taken from the arguments.
			responseCode = BO_ServerComm.callSync(server, "mobile.login", response, "token", token);
		} else {
			responseCode = BO_ServerComm.callSync(server, "mobile.login", response, "user", username, "psw", password);
		}
		Log.i(TAG, "rcd is: "+responseCode);
		// Only HTTP 200 is parsed; 401 or 403 give LOGIN_OUTDATED and any other code gives
		// LOGIN_FAILED, for example 500 returns LOGIN_FAILED.
		if (responseCode == 200)
		{
			JSONObject receivedJSON;

			try
			{
				loginPreferences = context.getSharedPreferences("LoginPreferences", MODE_PRIVATE);
				SharedPreferences.Editor editor = loginPreferences.edit();
				JSONTokener tokener = new JSONTokener(response.toString());
				// A reply that is not a JSON object throws here, either as JSONException or as a
				// cast failure, and both end as LOGIN_FAILED in the catch blocks below.
				receivedJSON = (JSONObject) tokener.nextValue();
				Log.i(TAG, "response received");

				//Save credentials in a secure encrypted manner
				if (updatePassword && crypto.comparePasswordsAndUsernames(password, username, context) ) {

					//Clean database only if you are saving the new credentials, not in applying a token
					BO_LocalDatabase.clearDatabase(db);

					// Credentials are saved, and the local database cleared first, only for a
					// manual login (updatePassword true) when the cryptographic manager's
					// comparison passes; autoLogin passes false and never reaches this.
					editor.putString("username", crypto.encrypt(username));
					editor.putString("password", crypto.encrypt(password));
					editor.commit();
				}

				// Save the SessionKey to the session table in the local database
				String sessionKey = receivedJSON.getString("sessionkey");
				Log.d(TAG, "SessionKey received");
				TB_Session.setSessionKey(db, sessionKey);
				TB_Session.setWorkOnline(db, true);
				TB_Session.setLastUsername(db, username);

				String dataUser = receivedJSON.getString("data_user");
				Log.d(TAG, "dataUser: " + dataUser);
				TB_User.populateApplicationUser(db, dataUser);

				String dataCompany = receivedJSON.getString("data_company");
				Log.d(TAG, "dataCompany: " + dataCompany);
				TB_Company.populateApplicationCompany(db, dataCompany);

				// The LoggedIn constant row is looked up by name, its value set to "1" and written
				// back.
				TB_Constants constants = new TB_Constants();
				constants.setValue(TB_Constants.COL_NAME, "LoggedIn");
				constants.get(db);
				constants.setValue(TB_Constants.COL_VALUE, "1");
				constants.doUpdate(db);

				//Reset autologin to "PASSWORD_CHANGE" mode
				editor.putInt(AUTOLOGIN_PREFERENCE_KEY, AutoLoginStrategy.PASSWORD_CHANGE.ordinal());
				// After every successful login the strategy is PASSWORD_CHANGE, so a later
				// updatePassword shows the confirm dialog again instead of going straight to the
				// password prompt.
				editor.commit();

				ret = Long.valueOf(LOGIN_OK);
			}
			catch (JSONException e)
			{
				Log.e("", "", e);
				ret = Long.valueOf(LOGIN_FAILED);
			}
			catch (Exception e)
			{
				Log.e("", "", e);
				ret = Long.valueOf(LOGIN_FAILED);
			}
		} else if (responseCode == 401 || responseCode == 403) {
			ret = Long.valueOf(LOGIN_OUTDATED);
		}
		else
		{
			ret = Long.valueOf(LOGIN_FAILED);
		}
		return ret;
	}

	/**
	 * Runs login on a background thread and handles its result on the main thread; as an inner
	 * class it reaches the activity's views and closeWindow.
	 */
	private class LoginTask extends AsyncTask<SQLiteDatabase, Long, Long> {

		private String _username;
		private String _password;
		private String _server;

		public LoginTask (String server, String username, String password) {
			super();
			_username = username;
			_password = password;
			_server = server;
		}

		@Override
		protected void onPreExecute() { }

		@Override
		protected Long doInBackground(SQLiteDatabase... db) {
			// Manual login: no token, credentials saved on success (updatePassword true) and the
			// SIMPLE strategy; the application context is passed to the static login.
			return login(db[0], _server, _username, _password, null, getApplicationContext(), true, AutoLoginStrategy.SIMPLE).longValue();
		}

		@Override
		protected void onPostExecute(Long ret) {
			// LOGIN_FAILED and LOGIN_OUTDATED are treated alike, with the same failure text and
			// dialog.
			if (ret.longValue() == LOGIN_OK)
			{
				closeWindow();
			}
			else
			{
				loginStatus.setText(R.string.login_status_failed);
				AlertDialogFragment.newInfoInstance(getString(R.string.login_title), getString(R.string.login_status_failed))
						.show(getSupportFragmentManager(), FRAGMENT_TAG_LOGIN_FAILED_DIALOG);
			}
		}
	}


	/**
	 * Asks the user for a new password and stores it encrypted; finishReceiver gets RESULT_OK only
	 * after the preferences are committed. context must be an AppCompatActivity, because it is
	 * cast to obtain the fragment manager for both dialogs.
	 */
	public static void updatePassword (SQLiteDatabase db, String server, Context context, AutoLoginStrategy strategy, ResultReceiver finishReceiver) {
		SharedPreferences prefs = context.getSharedPreferences("LoginPreferences", MODE_PRIVATE);
		// True when the last stored password was typed here and no successful login has reset the
		// key since; a missing key defaults to PASSWORD_CHANGE, so a first call is not repeated.
		// For example, a stored ordinal of 2 (PASSWORD_CHANGE_INVALID) makes this true.
		boolean repetitiveAttempt = prefs.getInt(Login_Activity.AUTOLOGIN_PREFERENCE_KEY, AutoLoginStrategy.PASSWORD_CHANGE.ordinal()) == AutoLoginStrategy.PASSWORD_CHANGE_INVALID.ordinal();
		ResultReceiver passwordReceiver = new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode != RESULT_OK) {
					return;
				}
				// A repeated attempt titles the prompt with the login-failed text instead of the
				// plain password request.
				int requestMessage = (repetitiveAttempt) ? R.string.login_failed : R.string.login_enter_password;
				EditTextDialogFragment inputPasswordDialog = EditTextDialogFragment.newInstance();
				inputPasswordDialog.setTitle(context.getString(requestMessage))
						   .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
						   .setReceiver(new ResultReceiver(null) {
							   @Override
							   protected void onReceiveResult(int resultCode, Bundle resultData) {
								   if (resultCode == RESULT_OK) {
									   SharedPreferences.Editor editor;
									   try {
										   CryptographicManager crypto = CryptographicManager.getInstance();
										   String username = prefs.getString("username", ""); // getting String
										   String newPassword = resultData.getString("text");

										   editor = prefs.edit();
										   // Storing PASSWORD_CHANGE_INVALID marks the new
										   // password as unconfirmed until a successful login
										   // resets the key; if encryption throws, nothing is
										   // saved and finishReceiver is not called.
										   editor.putString("password", crypto.encrypt(newPassword));
										   editor.putInt(Login_Activity.AUTOLOGIN_PREFERENCE_KEY, AutoLoginStrategy.PASSWORD_CHANGE_INVALID.ordinal());
										   editor.commit();
										   finishReceiver.send(RESULT_OK, null);
									   } catch (GeneralSecurityException e) {
										   e.printStackTrace();
									   }
								   }
							   }
						   });
				inputPasswordDialog.show(((AppCompatActivity)context).getSupportFragmentManager(), FRAGMENT_TAG_PASSWORD_DIALOG);
			}
		};
		// On a repeated attempt the confirm dialog is skipped by sending RESULT_OK to the receiver
		// directly, which opens the password prompt at once.
		if (repetitiveAttempt) {
			passwordReceiver.send(RESULT_OK, null);
		} else {
			try {
				AlertDialogFragment.newConfirmInstance(context.getString(R.string.login_auth_problem), passwordReceiver)
						   .setTitle(context.getString(R.string.login_title))
						   .show(((AppCompatActivity) context).getSupportFragmentManager(), FRAGMENT_TAG_AUTHORISATION_PROBLEM);
			}catch (IllegalStateException e) {
				// If showing the confirm dialog throws IllegalStateException, the error is logged,
				// no dialog appears and finishReceiver is never called.
				e.printStackTrace();
			}
		}
	}
}
