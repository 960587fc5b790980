/*
 * Sends one command to the server as an HTTP GET and reports whether it succeeded. The background
 * step adds cmd and sessionkey to the given parameter map, fetches the server URL, parses the body
 * as a JSON object and returns its "success" flag. The parsed object and any error text stay on
 * the task for getJSON and getErrorMessage. Through the constructor chain, server is always set,
 * while cmd and the token are optional.
 */
package dk.brivelia.general.asynctask;

import dk.brivelia.general.async.Task;
import dk.brivelia.general.communication.GetHttpClient;

import java.util.HashMap;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ServerRequestTask extends Task<HashMap<String, String>, Integer, Boolean>
{
    private String server, cmd, authToken, error;
    private JSONObject json;

    public String getCmd()
    {
        return cmd;
    }

    public String getErrorMessage()
    {
        return error;
    }

    public JSONObject getJSON()
    {
        return json;
    }

    @Override
    protected Boolean doInBackground(HashMap<String, String>... params) {
        // Only the first parameter map is used, and it is changed in place, so the caller's map
        // gains the cmd and sessionkey entries.
        HashMap<String, String> requestParams = params[0];
        if (cmd != null) {
            requestParams.put("cmd", cmd);
        }
        if (authToken != null) {
            requestParams.put("sessionkey", authToken);
        }
        publishProgress(1);
        boolean success = false;

        try {
            GetHttpClient httpClient = new GetHttpClient();
            boolean requestSucceed = httpClient.get(server, params[0]);
            // The body is parsed only when both the transport and the HTTP status succeed.
            // Otherwise the error text records the status code.
            if (requestSucceed && httpClient.statusOk()) {
                String responseString = httpClient.getContent();
                try {
                    json = (JSONObject) (new JSONTokener(responseString)).nextValue();
                    // A body without a boolean "success" throws here. The result then stays false
                    // and the error reads as malformed, although json keeps the parsed object.
                    success = json.getBoolean("success");
                } catch (Exception ex) {
                    error = "Malformed response string";
                }
            } else {
                error = "Request was failed (code " + httpClient.getStatusCode() + ")";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex.getMessage();
        }


        return success;
    }

    public ServerRequestTask(String server, String cmd, String authToken) {
        this(server, cmd);
        this.authToken = authToken;
    }

    public ServerRequestTask(String server, String cmd) {
        this(server);
        this.cmd = cmd;
    }

    public ServerRequestTask(String server)
    {
        this.server = server;
    }
}
