/*
 * Asks the server by HTTP GET whether an upload is allowed; params[0] is the URL and params[1] the
 * query map. The JSON reply supplies the "permission" flag and an upload key, which defaults to
 * "-" when absent. Any failed request or parse leaves permission false.
 */
package dk.brivelia.general.asynctask;

import dk.brivelia.general.async.Task;
import dk.brivelia.general.communication.GetHttpClient;

import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class UploadPermissionTask extends Task<Object, Integer, Boolean>
{

    private String uploadKey;

    public String getUploadKey() {
        return uploadKey;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        boolean permission = false;
        String serverURL = (String)params[0];
        Map<String, String> urlParams = (Map<String, String>) params[1];
        try {
            GetHttpClient httpClient = new GetHttpClient();
            if (httpClient.get(serverURL, urlParams) && httpClient.statusOk()) {
                String serverResponse = httpClient.getContent();
                JSONObject jsonResponse = (JSONObject) new JSONTokener(serverResponse).nextValue();
                permission = jsonResponse.getBoolean("permission");
                uploadKey = jsonResponse.optString("key", "-");
                // Reached only after the reply is parsed and "permission" is read. An exception
                // before this line leaves status and uploadKey unchanged.
                status = 7;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return permission;
    }
}
