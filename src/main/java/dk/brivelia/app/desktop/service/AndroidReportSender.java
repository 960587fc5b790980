package dk.brivelia.app.desktop.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.database.TB_Session;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.communication.MultipartHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * Custom ACRA report sender used to send a crash report to the server in order
 * to aid in locating bugs in the application
 *
 */
public class AndroidReportSender implements ReportSender
{
    // Constants
    private static final String TAG = "AndroidReportSender";
    private static final String CRASH_CLIENT_VERSION = "app_version";
    private static final String CRASH_CLIENT_LOG_FILE = "log_file";
    private static final String CRASH_CLIENT_TYPE = "client_type";
    private static final String CRASH_FILE = "crash_file";

    public static final int CLIENT_TYPE_ANDROID = 0;

    // Members
    private String server;
    private DesktopApp app;

    /**
     * Default constructor
     *
     * @param app
     * @param server
     */
    public AndroidReportSender(DesktopApp app, String server)
    {
        this.app = app;
        this.server = server;
    }

    /**
     * Send a crash report to the server
     *
     * @param context
     *            The context of the ACRA process
     * @param errorContent
     *            Report data
     * @throws ReportSenderException
     *             If the report could not be send
     */
    @Override
    public void send(Context context, CrashReportData errorContent) throws ReportSenderException
    {
        // The report always goes over HTTPS to the "/mc" path on the host the sender was built
        // with.
        String url = "https://" + server + "/mc";

        // Collect defaults
        SQLiteDatabase db = app.getReadableDatabase();
        // The stored session key may have expired; a rejection from the server leads to one
        // re-login and one resend below.
        String sessionkey = TB_Session.getSessionKey(db);

        // Create request parameters
        // version, sessionKey, file(s)
        LinkedHashMap<String, Object> kvPairs = new LinkedHashMap<String, Object>();
        kvPairs.put("cmd", "mobile.report");
        kvPairs.put("sessionkey", sessionkey);

        // Client type 0 marks the report as coming from the Android client.
        kvPairs.put(CRASH_CLIENT_TYPE, CLIENT_TYPE_ANDROID);
        kvPairs.put(CRASH_CLIENT_VERSION, errorContent.getProperty(ReportField.APP_VERSION_NAME));

        // Create and add crash report
        File crashFile = new File("");

        // A failure in this block is only logged, and the report is still posted. If the temp file
        // cannot be created, neither file is attached. If only the log file fails, the crash file
        // is still attached.
        try
        {
            // Write report content into temporary file
            String crashContent = errorContent.toString().replaceAll("'", " ");
            // The folder must exist before PrintWriter opens the file, or the open throws
            // FileNotFoundException.
            Storage.environmentMkDirs(context, "/Android/data/dk.brivelia.app.desktop/tmp/");
            // A random UUID name keeps reports from repeated crashes from overwriting each other.
            crashFile = new File(Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/tmp/" + UUID.randomUUID().toString() + ".txt");
            PrintWriter printWriter = new PrintWriter(crashFile);
            printWriter.write(crashContent);
            printWriter.close();

            // Add it to the list of files to send to the server
            kvPairs.put(CRASH_FILE, crashFile);

            // Add crash report log file
            File logFile = Storage.createLogFile(context);
            kvPairs.put(CRASH_CLIENT_LOG_FILE, logFile);
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
            Log.e(TAG, "Failed to write crash data into temp file");
        } catch (IOException e)
        {
            e.printStackTrace();
            Log.e(TAG, "Failed to write log data into temp file");
        }

        // Send attachment(s) to server
        try
        {
            MultipartHttpClient client = new MultipartHttpClient(url);

            // Send data
            client.doPost(kvPairs, null);

            // Check login status (5 = invalid session key)
            if (BO_ServerComm.httpStatusToServerComm(client.getHttpStatusCode()) == 5)
            {
                // Login and get new sessionkey
                Login_Activity.autoLogin(db, server, app);

                // Update crash report
                sessionkey = TB_Session.getSessionKey(db);
                // Putting an existing key into a LinkedHashMap keeps its first position, so the
                // resend has the same parameter order with only the key value changed. The resend
                // happens at most once, and its status is not checked.
                kvPairs.put("sessionkey", sessionkey);

                // Try again, on a new client: the first one still holds the refused answer's connection
                client = new MultipartHttpClient(url);
                client.doPost(kvPairs, null);
            }

        } catch (NullPointerException e)
        {
            e.printStackTrace();
            Log.e(TAG, "Failed to send crash report to server");
            throw new ReportSenderException("Failed to send crash report to server", e);
        } finally
        {
            crashFile.delete();
        }

        // TODO ACRA: Delete attachments (created temp files)

    }
}
