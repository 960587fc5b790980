package dk.brivelia.app.desktop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.function.BooleanSupplier;

import dk.brivelia.app.desktop.database.TB_Constants;
import stubserver.StubServer;

/** The server stand-in, started once for all tests, the app pointed at it, and the app's own login. */
public class TestServer {

    public static final String USER = "anna@nordbyg.example";
    public static final String PASSWORD = "Anna-2026";

    private static StubServer server;
    private static int port;

    public static synchronized StubServer get() throws Exception {
        if (server == null) {
            server = new StubServer(new File("stubs/server/seed"));
            File work = new File("target/stub-server-" + ProcessHandle.current().pid());
            port = server.start(0, work);
            System.setProperty("javax.net.ssl.trustStore", new File(work, "truststore.p12").getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        return server;
    }

    /** Sets the app's own server setting to the stand-in. */
    public static StubServer useIn(Context context) throws Exception {
        get();
        // A device without managed configuration hands out an empty set of restrictions
        shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        // On a device Firebase's init provider starts it with the app; Robolectric starts no providers
        if (FirebaseApp.getApps(context).isEmpty())
            FirebaseApp.initializeApp(context);
        // A device has an id, and a push token as the app's token-refresh service stores it
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        context.getSharedPreferences("FirebasePreferences", Context.MODE_PRIVATE).edit().putString("firebase_token", "device-token-1").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server", "localhost:" + port).commit();
        return server;
    }

    /** Runs the main looper until the condition holds, while background work goes on (at most 20 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Logs in through the app's login screen, against the stand-in. */
    public static Login_Activity logIn(String user, String password) throws Exception {
        DesktopApp app = (DesktopApp) RuntimeEnvironment.getApplication();
        useIn(app);
        Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        ((EditText) login.findViewById(R.id.EditText_LoginUsername)).setText(user);
        ((EditText) login.findViewById(R.id.EditText_LoginPassword)).setText(password);
        login.findViewById(R.id.Button_Login).performClick();
        waitFor(() -> login.isFinishing() || !"Please wait...".contentEquals(((android.widget.TextView) login.findViewById(R.id.TextView_LoginStatus)).getText()));
        return login;
    }

    public static boolean loggedIn() {
        return TB_Constants.isLoggedOnApp((DesktopApp) RuntimeEnvironment.getApplication());
    }
}
