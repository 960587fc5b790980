package dk.brivelia.app.desktop.general;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import dk.brivelia.app.desktop.R;
import dk.brivelia.general.communication.GetHttpClient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;

/**
 * Synchronous calls to the server's mobile controller and the mapping of their HTTP status codes
 * to the RESULT_* codes of BriveliaConstants and to message texts. Requests are sent as GET to
 * https://<server>/mc with "cmd" first and then the key/value pairs in the order given. No
 * exception leaves these methods; a request that got no response returns status 0.
 */
public class BO_ServerComm {

    public final static String TAG = "BO_ServerComm";

    private final static int BUFFER_SIZE = 8192;

    /**
     * True when the device has an active network that is connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Sends the command with the key/value pairs and, on status 200, appends the body (UTF-8) to
     * response. Returns the HTTP status code, 0 when no response was received. A pair whose key or
     * value is null is not sent.
     */
    public static int callSync(String server, String method, StringBuffer response, String... keyValuePairs) {
        GetHttpClient client = new GetHttpClient();
        client.get(getControllerURL(server), buildParameters(method, keyValuePairs));

        int statusCode = client.getStatusCode();
        if (statusCode == 200) {
            String content = client.getContent();
            if (content != null)
                response.append(content);
        } else if (statusCode != 0) {
            Log.e(TAG, method + " failed with status " + statusCode + ", server request log ID: " + client.getServerRequestCode(client.getContentStream()));
        }
        return statusCode;
    }

    /**
     * Sends the command with the key/value pairs and, on status 200, streams the body into the file
     * filename, posting the progress as the int "total" (percent, 0 to 100) of a Message's data to
     * handler, which may be null. Returns the HTTP status code; 0 when no response was received or
     * the file could not be written completely, in which case the partial file is deleted.
     */
    public static int writeSyncBinary(String server, Handler handler, String method, String filename, String... keyValuePairs) {
        GetHttpClient client = new GetHttpClient();
        client.get(getControllerURL(server), buildParameters(method, keyValuePairs));

        int statusCode = client.getStatusCode();
        if (statusCode != 200) {
            if (statusCode != 0)
                Log.e(TAG, method + " failed with status " + statusCode + ", server request log ID: " + client.getServerRequestCode(client.getContentStream()));
            return statusCode;
        }

        // Negative when the server sends no Content-Length; then only 100 is posted at the end.
        long contentLength = client.getContentLength();
        InputStream in = client.getContentStream();
        File file = new File(filename);
        OutputStream out = null;

        try {
            out = new BufferedOutputStream(new FileOutputStream(file));

            byte[] buffer = new byte[BUFFER_SIZE];
            long written = 0;
            int lastTotal = -1;
            int readCount;

            while ((readCount = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                out.write(buffer, 0, readCount);
                written += readCount;

                if (contentLength > 0) {
                    int total = (int) Math.min(100, written * 100 / contentLength);
                    if (total != lastTotal) {
                        postProgress(handler, total);
                        lastTotal = total;
                    }
                }
            }
            out.flush();

            if (lastTotal != 100)
                postProgress(handler, 100);
        } catch (Exception e) {
            Log.e(TAG, "Writing " + filename + " failed", e);
            statusCode = 0;
        } finally {
            try {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            } catch (Exception e) {
                Log.e(TAG, "", e);
                statusCode = 0;
            }
        }

        if (statusCode != 200)
            file.delete();

        return statusCode;
    }

    /**
     * Maps an HTTP status code (0 = no response) to a RESULT_* code of BriveliaConstants.
     */
    public static int httpStatusToServerComm(int httpStatusCode) {
        switch (httpStatusCode) {
            case 0:
                return BriveliaConstants.RESULT_NO_SERVER_CONNECTION;
            case 200:
                return BriveliaConstants.RESULT_OK;
            case 304:
                return BriveliaConstants.RESULT_NO_CHANGES;
            case 401:
            case 403:
                return BriveliaConstants.RESULT_INVALID_SESSION;
            case 408:
            case 504:
                return BriveliaConstants.RESULT_TIMEOUT;
            case 404:
            case 410:
                return BriveliaConstants.RESULT_SERVER_PROBLEM;
            default:
                if (httpStatusCode >= 500 && httpStatusCode < 600)
                    return BriveliaConstants.RESULT_SERVER_PROBLEM;
                return BriveliaConstants.RESULT_ERROR;
        }
    }

    /**
     * The string resource that describes a RESULT_* code; an unknown code gets the general error
     * text.
     */
    public static int getServerCommStatusTextID(int serverCommStatus) {
        switch (serverCommStatus) {
            case BriveliaConstants.RESULT_NONE:
                return R.string.servercomm_status_none;
            case BriveliaConstants.RESULT_DATA_UPDATED:
                return R.string.servercomm_status_data_updated;
            case BriveliaConstants.RESULT_JSON_ERROR:
                return R.string.commstatus_json_error;
            case BriveliaConstants.RESULT_NO_CHANGES:
                return R.string.servercomm_status_no_changes;
            case BriveliaConstants.RESULT_INVALID_SESSION:
                return R.string.commstatus_session_error;
            case BriveliaConstants.RESULT_TIMEOUT:
                return R.string.commstatus_timeout_error;
            case BriveliaConstants.RESULT_OK:
                return R.string.servercomm_status_ok;
            case BriveliaConstants.RESULT_OUTDATED:
                return R.string.servercomm_status_outdated;
            case BriveliaConstants.RESULT_SERVER_PROBLEM:
                return R.string.commstatus_serviceunavailable;
            case BriveliaConstants.RESULT_NO_SERVER_CONNECTION:
                return R.string.servercomm_status_no_server_connection;
            case BriveliaConstants.RESULT_PASSWORD_CHANGED:
                return R.string.servercomm_status_password_changed;
            case BriveliaConstants.RESULT_ERROR:
            default:
                return R.string.commstatus_serviceunavailable;
        }
    }

    /**
     * The string resource that tells why a request answered with this HTTP status code failed.
     */
    public static int getHttpStatusTextIdentifier(int httpStatusCode) {
        switch (httpStatusCode) {
            case 401:
                return R.string.commstatus_session_error;
            case 403:
                return R.string.commstatus_no_access;
            case 404:
            case 410:
                return R.string.servercomm_http_not_found;
            case 408:
            case 504:
                return R.string.commstatus_timeout_error;
            case 417:
                return R.string.servercomm_http_expectation_failed;
            default:
                if (httpStatusCode >= 500 && httpStatusCode < 600)
                    return R.string.commstatus_serviceunavailable;
                return R.string.servercomm_http_request_failed;
        }
    }

    private static String getControllerURL(String server) {
        return BriveliaConstants.PROTOCOL + server + "/" + BriveliaConstants.MOBILE_CONTROLLER_ALIAS;
    }

    /**
     * "cmd" first, then the pairs in the order given; pairs with a null key or value are left out.
     */
    private static LinkedHashMap<String, String> buildParameters(String method, String... keyValuePairs) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        if (method != null)
            params.put(BriveliaConstants.MOBILE_COMM_PARAMETER_COMMAND, method);

        if (keyValuePairs != null) {
            for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
                if (keyValuePairs[i] != null && keyValuePairs[i + 1] != null)
                    params.put(keyValuePairs[i], keyValuePairs[i + 1]);
            }
        }
        return params;
    }

    private static void postProgress(Handler handler, int total) {
        if (handler == null)
            return;

        Message message = handler.obtainMessage();
        Bundle data = new Bundle();
        data.putInt("total", total);
        message.setData(data);
        handler.sendMessage(message);
    }
}
