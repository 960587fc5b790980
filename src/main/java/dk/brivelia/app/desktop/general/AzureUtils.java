/*
 * Decides whether an AAD login has expired and keeps the authentication result on disk.
 * setLoginTimestamp records the login time in seconds in the activity's own preferences.
 * clientTimeout compares that time with the timeout AppConfigUtils stored. The token methods save,
 * load and delete one Java-serialized AuthenticationResult file in the directory returned by
 * Storage.getFilesDir.
 */
package dk.brivelia.app.desktop.general;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.microsoft.aad.adal.AuthenticationResult;

import dk.brivelia.app.desktop.io.Storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AzureUtils {
    public static boolean clientTimeout(Activity activity){
        // Activity.getPreferences is scoped to the activity class, so setLoginTimestamp must run
        // from the same activity class for this to see its timestamp.
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        if (!AppConfigUtils.hasTimeout(activity)){
            return false;
        }else {
            // All values are in seconds. With a last login at 1000 and a timeout of 60, this
            // returns true once the clock reaches 1060. With no recorded login, 0 plus the timeout
            // is in the past, so it returns true as soon as any timeout is configured.
            return ((prefs.getLong("lastLoginViaAAD", 0) + (long) AppConfigUtils.getTimeout(activity)) <= System.currentTimeMillis() / 1000L);
        }
    }

    public static void setLoginTimestamp(Activity activity){
        // Stored in seconds to match the timeout unit compared in clientTimeout.
        long timestamp = System.currentTimeMillis()/1000L;

        SharedPreferences.Editor prefs = activity.getPreferences(Context.MODE_PRIVATE).edit();
        prefs.putLong("lastLoginViaAAD", timestamp);
        prefs.commit();
    }

    public static void saveADToken(Context activity, AuthenticationResult authenticationResult){
        try {
            String path = Storage.getFilesDir(activity, "/Android/data/dk.brivelia.app.desktop/tmp/");
            File file = new File(path + "/localToken.tkn");
            file.createNewFile();

            // append=false truncates any earlier token, so only the latest result is kept.
            FileOutputStream ops = new FileOutputStream(file, false);
            ObjectOutputStream ods = new ObjectOutputStream(ops);
            ods.writeObject(authenticationResult);
            ods.flush();
            ods.close();

        }catch(Exception e){
            // Failures are only printed; the caller cannot tell whether the token was saved.
            e.printStackTrace();
        }


    }

    /**
     * Returns null when the file is missing or cannot be read or cast.
     */
    public static AuthenticationResult loadADToken(Context activity){
        AuthenticationResult authenticationResult = null;
        try{
            String path = Storage.getFilesDir(activity, "/Android/data/dk.brivelia.app.desktop/tmp/");

            FileInputStream fileInputStream = new FileInputStream(path + "/localToken.tkn");

            // Read from disk using FileInputStream
            ObjectInputStream obs = new ObjectInputStream(fileInputStream);

            authenticationResult = (AuthenticationResult) obs.readObject();
            obs.close();


        }catch (Exception e){
            e.printStackTrace();
        }
        return authenticationResult;
    }

    public static void cleanADToken(Context activity) {
        try {
            String path = Storage.getFilesDir(activity, "/Android/data/dk.brivelia.app.desktop/tmp/");

            FileInputStream fileInputStream = new FileInputStream(path + "/localToken.tkn");

            // Read from disk using FileInputStream
            ObjectInputStream obs = new ObjectInputStream(fileInputStream);
            // The stream is opened and closed before the delete, so the delete runs only if the
            // file exists and starts with a valid serialization header; otherwise the exception
            // skips it.
            obs.close();
            new File(path + "/localToken.tkn").delete();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
