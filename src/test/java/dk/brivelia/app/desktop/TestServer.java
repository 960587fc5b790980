package dk.brivelia.app.desktop;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;

import stubserver.StubServer;

/** The server stand-in, started once for all tests, and the app pointed at it. */
public class TestServer {

    private static StubServer server;
    private static int port;

    public static synchronized StubServer get() throws Exception {
        if (server == null) {
            server = new StubServer(new File("stubs/server/seed"));
            File work = new File("target/stub-server");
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
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server", "localhost:" + port).commit();
        return server;
    }
}
