/*
 * Builds a server request that deletes one deficiency. It targets the HTTPS "/mc" endpoint of the
 * given domain with the delete command and session, and passes the ID as the "did" parameter.
 */
package dk.brivelia.general.asynctask;

import java.util.HashMap;

public class CmdDeficiencyDelete extends ServerRequestTask
{
    private final static String KEY_ID = "did";

    public CmdDeficiencyDelete(String domain, String sessionID, int id)
    {
        super("https://" + domain + "/mc", "mobile.deficiencylist.deficiency.delete", sessionID);
        HashMap<String,String> params = new HashMap<String, String>();
        params.put(KEY_ID, String.valueOf(id));
        setParams(params);
    }
}
