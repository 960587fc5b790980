/*
 * Keeps the app's copy of managed configuration in the private "appconfig" preferences file, which
 * every method here shares. updateApplicationConfiguration and debugEnable write to that file,
 * cleanTimeout removes the timeout from it, and the getters only read it. A getter therefore
 * reflects whatever the most recent committed write left behind. Nothing here re-reads the
 * restrictions on its own, so callers must run updateApplicationConfiguration before relying on
 * the getters.
 */
package dk.brivelia.app.desktop.general;

import android.app.Activity;
import android.content.Context;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

/**
 * Mirrors managed app restrictions into the app's "appconfig" preferences under "appconfig_"
 * keys, and the getters read only that stored copy.
 */
public class AppConfigUtils {

    /**
     * Below API 21 the method writes nothing, so the stored values stay as they were. Keys missing
     * from the bundle are never removed, so a value from an earlier run survives until a new
     * restriction overwrites it.
     */
    public static void updateApplicationConfiguration(RestrictionsManager restrictionManager, Activity activity){
        if (Build.VERSION.SDK_INT >= 21){
            Bundle appConfig = restrictionManager.getApplicationRestrictions();
            SharedPreferences.Editor prefs = activity.getSharedPreferences("appconfig", Context.MODE_PRIVATE).edit();

            // An empty bundle only flips appconfig_enabled to false and leaves every other
            // appconfig_ key in place.
            if (appConfig.keySet().size() > 0){

                prefs.putBoolean("appconfig_enabled", true);
                if (appConfig.containsKey("aad_enabled"))
                    prefs.putBoolean("appconfig_aad_enabled", appConfig.getInt("aad_enabled") != 0);
                if (appConfig.containsKey("server"))
                    prefs.putString("appconfig_server", appConfig.getString("server"));
                if (appConfig.containsKey("port"))
                    prefs.putInt("appconfig_port", appConfig.getInt("port"));
                if (appConfig.containsKey("language"))
                    prefs.putString("appconfig_language", appConfig.getString("language"));
                if (appConfig.containsKey("usertype"))
                    prefs.putString("appconfig_usertype", appConfig.getString("usertype"));
                if (appConfig.containsKey("timeout"))
                    prefs.putInt("appconfig_timeout", appConfig.getInt("timeout"));
                if (appConfig.containsKey("offline"))
                    prefs.putInt("appconfig_offline", appConfig.getInt("offline"));
                if (appConfig.containsKey("username"))
                    prefs.putString("appconfig_username", appConfig.getString("username"));

            }else{

                prefs.putBoolean("appconfig_enabled", false);

            }
            // Apply the edits!
            prefs.commit();
        }
    }

    /**
     * With isDebug false this does nothing. With true it marks the config enabled and sets a
     * 60-second timeout, leaving the other keys untouched.
     */
    public static void debugEnable(boolean isDebug, Activity context){
        if(isDebug){
            SharedPreferences.Editor prefs = context.getSharedPreferences("appconfig", Context.MODE_PRIVATE).edit();
            prefs.putBoolean("appconfig_enabled", true);
            prefs.putInt("appconfig_timeout", 60);
            // Apply the edits!
            prefs.commit();

        }

    }

        /**
         * Checks only whether the key exists, so a stored timeout of 0 still counts as a timeout.
         */
        public static boolean hasTimeout(Activity activity){
            SharedPreferences prefs = activity.getSharedPreferences("appconfig", Context.MODE_PRIVATE);
            if (prefs.contains("appconfig_timeout")){
                return true;
            }else{
                return false;
            }
        }

        public static void cleanTimeout(Activity activity){
            SharedPreferences.Editor prefs = activity.getSharedPreferences("appconfig", Context.MODE_PRIVATE).edit();
            prefs.remove("appconfig_timeout");
            prefs.commit();

        }

        /**
         * Returns 0 when no timeout is stored. That is indistinguishable from a stored 0, which is
         * why AzureUtils.clientTimeout checks hasTimeout first.
         */
        public static int getTimeout(Activity activity){
            SharedPreferences prefs = activity.getSharedPreferences("appconfig", Context.MODE_PRIVATE);

            return prefs.getInt("appconfig_timeout", 0);
        }

        public static String getUsername(Activity activity){
            SharedPreferences prefs = activity.getSharedPreferences("appconfig", Context.MODE_PRIVATE);
            // Null when no username restriction has ever been stored.
            return prefs.getString("appconfig_username", null);
        }

        public static boolean isConfigured(Activity activity){
            SharedPreferences prefs = activity.getSharedPreferences("appconfig", Context.MODE_PRIVATE);
            return prefs.getBoolean("appconfig_enabled", false);
        }

        /**
         * False until a restriction with a nonzero aad_enabled has been mirrored.
         */
        public static boolean aadEnabled(Activity activity){
            SharedPreferences prefs = activity.getSharedPreferences("appconfig", Context.MODE_PRIVATE);
            return prefs.getBoolean("appconfig_aad_enabled", false);
        }
}
