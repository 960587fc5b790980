/*
 * Signs the user in through Azure AD, then logs in to the configured server with the resulting
 * access token. onCreate first looks for a token held by DesktopApp, then for one saved by
 * AzureUtils; if either exists it opens Main_Activity at once. Otherwise it posts a message to a
 * main-looper Handler, which starts the interactive ADAL request. The result returns through
 * onActivityResult to the callback; on success the callback stores the token and runs LoginTask in
 * the background, and a result of 1 opens Main_Activity. On errors the callback clears the token
 * cache and offers a retry-or-exit dialog.
 */
package dk.brivelia.app.desktop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.microsoft.aad.adal.ADALError;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationException;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.DefaultTokenCacheStore;
import com.microsoft.aad.adal.PromptBehavior;

import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.general.AzureUtils;
import dk.brivelia.app.desktop.general.CryptographicManager;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicBoolean;

public class AzureLoginActivity extends BaseActivity {
  static final String TAG = "AzureLoginActivity";

  /**
   * The Authority you used to access Azure AD tenant in the format of
   * https://login.microsoftonline.com/<tenant>.
   */
  private static final String AUTHORITY = "https://login.microsoftonline.com/common";

  /**
   * The Client ID is used by the application to uniquely identify itself to Azure AD. RESOURCE_ID
   * represents the Azure AD integrated app.
   */
  private static final String CLIENT_ID = "YOUR_CLIENT_ID";
  private static final String RESOURCE_ID = "YOUR_CLIENT_ID";

  /**
   * The redirect URI configured in the Azure AD app registration. ADAL will use this to return
   * tokens back to the application.
   */
  private static final String REDIRECT_URI = "appscheme://auth.example";

  /**
   * Message codes for mAcquireTokenHandler. In handleMessage both lead to the same acquireToken
   * call with PromptBehavior.Always: the first when AzureUtils.clientTimeout is false, the second
   * in every case.
   */
  private static final int MSG_INTERACTIVE_SIGN_IN_PROMPT_AUTO = 1;
  private static final int MSG_INTERACTIVE_SIGN_IN_PROMPT_ALWAYS = 2;
  /**
   * Key in the default shared preferences under which the ADAL user id is kept after a successful
   * sign-in.
   */
  private static final String USER_ID = "user_id";

  /**
   * Set while an interactive sign-in request is in progress, so that only one is started at a time.
   */
  private static AtomicBoolean sIntSignInInvoked = new AtomicBoolean();

  /**
   * Last accepted interactive result; only the success callback writes it.
   */
  private AuthenticationResult mAuthResult;
  private AuthenticationContext mAuthContext;
  /**
   * Main-thread handler that turns the two sign-in messages into interactive token requests, so
   * callbacks and dialogs can queue a request instead of starting one directly.
   */
  private Handler mAcquireTokenHandler;

  public static final String FRAGMENT_TAG_LOGIN_FAILED_DIALOG = "LoginFailedDialog";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.azure_login);
    mAuthContext = new AuthenticationContext(getApplicationContext(), AUTHORITY, false);

    // The context used from here on shares DesktopApp's token cache store, the same store that
    // onError empties with removeAll().
    mAuthContext =
        new AuthenticationContext(getApplicationContext(), AUTHORITY, false,
            ((DesktopApp) getApplication()).getTokenCacheStore());

    mAcquireTokenHandler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        // compareAndSet lets only one message start an interactive request. The flag stays true
        // until onError clears it, so messages that arrive meanwhile, or after a success, are
        // dropped.
        if (sIntSignInInvoked.compareAndSet(false, true)) {
          if (msg.what == MSG_INTERACTIVE_SIGN_IN_PROMPT_AUTO
              && !AzureUtils.clientTimeout(AzureLoginActivity.this)) {
            mAuthContext.acquireToken(AzureLoginActivity.this, RESOURCE_ID, CLIENT_ID, REDIRECT_URI,
                PromptBehavior.Always, getAuthInteractiveCallback());
          } else if (msg.what == MSG_INTERACTIVE_SIGN_IN_PROMPT_ALWAYS
              || AzureUtils.clientTimeout(AzureLoginActivity.this)) {
            mAuthContext.acquireToken(AzureLoginActivity.this, RESOURCE_ID, CLIENT_ID, REDIRECT_URI,
                PromptBehavior.Always, getAuthInteractiveCallback());
          }
        }
      }
    };

    // Check the local token and try to log on
    AuthenticationResult localToken = ((DesktopApp) getApplication()).getLocalToken();

    // A token already held by DesktopApp wins. Otherwise the one AzureUtils saved earlier is
    // loaded and handed to DesktopApp, so later lookups in this process skip the load.
    if (localToken == null) {
      localToken = AzureUtils.loadADToken(this);
      if (localToken != null) {
        ((DesktopApp) getApplication()).setLocalToken(localToken);
      }
    }

    // With no token from either source the interactive sign-in starts. With one, the server login
    // step is skipped and Main_Activity opens straight away.
    if (localToken == null) {
      aquireToken();
    } else {
      closeWindow();
    }
  }

  private void aquireToken() {
    // Posted rather than called directly, so the request runs on the main looper after the current
    // callback or lifecycle step returns.
    mAcquireTokenHandler.sendEmptyMessage(MSG_INTERACTIVE_SIGN_IN_PROMPT_AUTO);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (mAuthContext != null) {
      // ADAL's interactive sign-in returns through this activity's result; forwarding it lets the
      // context complete the request and call the callback.
      mAuthContext.onActivityResult(requestCode, resultCode, data);
    }
  }

  /*
   * Callback used for interactive request. If it succeeds, the access token is stored and used to
   * log in on the server.
   */
  private AuthenticationCallback<AuthenticationResult> getAuthInteractiveCallback() {
    return new AuthenticationCallback<AuthenticationResult>() {
      @Override
      public void onSuccess(AuthenticationResult result) {
        // A null result, an empty access token or any status other than Succeeded ends here with
        // only a log entry: no token is stored, no dialog is shown and sIntSignInInvoked stays
        // set.
        if (result == null || TextUtils.isEmpty(result.getAccessToken())
            || result.getStatus() != AuthenticationResult.AuthenticationStatus.Succeeded) {
          Log.e(TAG, "Authentication Result is invalid");
          return;
        }
        Log.d(TAG, "Successfully authenticated");

        /* Update the Azure AD user info */
        mAuthResult = result;
        
        ((DesktopApp) getApplication()).setTokenCacheStore(mAuthResult);
        ((DesktopApp) getApplication()).setLocalToken(mAuthResult);
        /* Save new access token in local memory */
        AzureUtils.saveADToken(AzureLoginActivity.this, mAuthResult);

        /* Save timestamp */
        AzureUtils.setLoginTimestamp(AzureLoginActivity.this);

        /* Store the user id */
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
            .putString(USER_ID, result.getUserInfo().getUserId()).apply();

        /* Login with ADToken */
        String server = ConfigurationFragment.getServer(AzureLoginActivity.this);
        // The token goes to LoginTask together with the configured server. The database becomes
        // params[0] in doInBackground, and that task's result alone decides whether Main_Activity
        // opens.
        new LoginTask(server, result.getAccessToken()).execute(((DesktopApp) getApplication()).getWriteableDatabase());
      }

      @Override
      public void onError(Exception exc) {
        // Only AuthenticationException codes are inspected. Cancellation and doze mode only log,
        // while AUTH_FAILED_NO_TOKEN queues a PROMPT_ALWAYS message; every error of any type then
        // falls through to the cleanup and dialog below.
        if (exc != null && exc instanceof AuthenticationException) {
          ADALError error = ((AuthenticationException) exc).getCode();
          if (error == ADALError.AUTH_FAILED_CANCELLED) {
            Log.e(TAG, "The user cancelled the authorization request");
          } else if (error == ADALError.AUTH_FAILED_NO_TOKEN) {
            mAcquireTokenHandler.sendEmptyMessage(MSG_INTERACTIVE_SIGN_IN_PROMPT_ALWAYS);
          } else if (error == ADALError.NO_NETWORK_CONNECTION_POWER_OPTIMIZATION) {
            Log.e(TAG, "Device is in doze mode or the app is in standby mode");
          }
        }
        // Cleared only here, which re-arms the handler for the next sign-in message, such as the
        // one queued above or the one sent by the dialog's OK button.
        sIntSignInInvoked.set(false);

        // Clear all tokens
        DefaultTokenCacheStore cache = ((DesktopApp) getApplication()).getTokenCacheStore();
        if (cache != null) {
          // Emptying the shared store means the next interactive request starts with no cached
          // tokens.
          cache.removeAll();
        }

        // The message is the failure text plus the exception message on a new line; a null
        // exception gives the failure text followed by an empty line.
        showAlertDialog(getString(R.string.login_title), getString(R.string.login_status_failed)
            + "\n" + (exc == null ? "" : exc.getMessage()));
      }
    };
  }

  /**
   * Non-cancelable dialog with two outcomes: OK restarts sign-in through aquireToken, and Cancel
   * closes this activity and the ones below it in the task.
   */
  public void showAlertDialog(String title, String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(AzureLoginActivity.this);

    // Add the buttons
    builder.setTitle(title).setMessage(message).setCancelable(false)
        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // User clicked OK button
            dialog.cancel();
            // Re-enters the handler with PROMPT_AUTO, which starts a request only if onError has
            // already cleared sIntSignInInvoked.
            aquireToken();
          }
        }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // User cancelled the dialog
            dialog.cancel();
            finishAffinity(); // Since this would also close the parent activities
          }
        });

    // Create the AlertDialog
    AlertDialog dialog = builder.create();

    // Show alert dialog
    dialog.show();
  }

  private void closeWindow() {
    Log.i(TAG, "CloseWindow called");
    // RESULT_OK reports a finished sign-in to any caller that started this activity for a result;
    // the activity then opens Main_Activity and finishes itself.
    setResult(Activity.RESULT_OK);

    AzureUtils.loadADToken(AzureLoginActivity.this);
    String server = ConfigurationFragment.getServer(AzureLoginActivity.this);
    DesktopApp application = (DesktopApp) getApplication();

    startActivity(new Intent(AzureLoginActivity.this, Main_Activity.class));
    finish();
  }

  /**
   * Runs the server login off the main thread, passing the Azure access token in place of a user
   * name and password.
   */
  private class LoginTask extends AsyncTask<SQLiteDatabase, Long, Long> {

    private String token;
    private String server;

    public LoginTask(String server, String token) {
      this.token = token;
      this.server = server;
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected Long doInBackground(SQLiteDatabase... params) {
      // Null user name and password plus the token are passed with the flag set to true and the
      // SIMPLE strategy, whereas autoLogin passes credentials, no token and false.
      Long result = Login_Activity.login(params[0], server, null, null, token,
          getApplicationContext(), true, Login_Activity.AutoLoginStrategy.SIMPLE);
      return result;
    }

    @Override
    protected void onPostExecute(final Long id) {
      // Only a result of exactly 1 counts as success; any other value shows the info dialog and
      // leaves this activity open.
      if (id.longValue() == 1L) {// Login successful
        closeWindow();
      } else {
        // Display some information
        AlertDialogFragment.newInfoInstance(AzureLoginActivity.this.getString(R.string.login_title),  AzureLoginActivity.this.getString(R.string.login_status_failed))
            .show(getSupportFragmentManager(), FRAGMENT_TAG_LOGIN_FAILED_DIALOG);
      }
    }
  }

  /**
   * Logs in with the user name and password stored encrypted in the LoginPreferences file. Returns
   * -1 when either entry is missing or cannot be decrypted, otherwise whatever
   * Login_Activity.login returns. As a static synchronized method, concurrent calls are serialised
   * on the class.
   */
  public static synchronized Long autoLogin(SQLiteDatabase db, String server,
      Context applicationContext, Login_Activity.AutoLoginStrategy strategy) {
    Long result = -1L;

    // Try auto login
    SharedPreferences prefs = applicationContext.getSharedPreferences("LoginPreferences", 0);

    String encryptedUsername = prefs.getString("username", null);
    String encryptedPassword = prefs.getString("password", null);

    if (encryptedUsername != null && encryptedPassword != null) {
      String username = null;
      String password = null;
      CryptographicManager cr = CryptographicManager.getInstance();

      // Decryption errors are only logged and leave the value null, so the null check below turns
      // them into the -1 result.
      try {
        username = cr.decrypt(encryptedUsername);
        password = cr.decrypt(encryptedPassword);
      } catch (GeneralSecurityException e) {
        Log.e(TAG, "GeneralSecurityException");
        e.printStackTrace();
      } catch (IOException e) {
        Log.e(TAG, "IOException");
        e.printStackTrace();
      }

      if (password != null && username != null) {
        // Synchronous call
        result = Login_Activity.login(db, server, username, password, null, applicationContext, false,
            strategy);
      }
    }

    return result;
  }

  /**
   * Delegates to Login_Activity.autoLogin, not the overload above, with the PASSWORD_CHANGE
   * strategy.
   */
  public static synchronized Long autoLogin(SQLiteDatabase db, String server,
      Context applicationContext) {
    return Login_Activity.autoLogin(db, server, applicationContext,
        Login_Activity.AutoLoginStrategy.PASSWORD_CHANGE);
  }
}
