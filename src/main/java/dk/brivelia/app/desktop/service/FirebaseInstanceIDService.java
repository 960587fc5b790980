package dk.brivelia.app.desktop.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * A custom implementation of the FirebaseInstanceIDService 
 * as a service that can be run in the background
 *
 */
public class FirebaseInstanceIDService extends FirebaseInstanceIdService
{
	// Constants
    private static final String TAG = "FirebaseInstanceIDService";
 
    /**
     * Called when the instance token is first issued or rotated; the latest token replaces the
     * stored one.
     */
    @Override
    public void onTokenRefresh()
    {    	
    	// Get the token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
 
        // Store it in the preferences
        sendRegistrationToServer(refreshedToken);
    }
 
    /**
     * Only writes the token to local preferences; nothing is sent over the network here.
     */
    private void sendRegistrationToServer(String token)
    {
    	// Access private preferences file (create if needed) for writing
    	SharedPreferences sharedPref = getSharedPreferences("FirebasePreferences", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPref.edit();
    	editor.putString("firebase_token", token);
    	// commit() writes synchronously and returns a success flag, which is ignored here.
    	editor.commit();
    }
      
}
