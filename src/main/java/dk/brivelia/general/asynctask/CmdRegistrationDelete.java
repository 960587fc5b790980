/*
 * Builds a server request that deletes one photo-list registration. The command goes to the
 * domain's HTTPS "/mc" endpoint with the session key, and both the registration ID and the photo
 * list ID are sent as string parameters.
 */
package dk.brivelia.general.asynctask;

import java.util.HashMap;

public class CmdRegistrationDelete extends ServerRequestTask
{
    private final static String REGISTRATION_ID = "reg_id";
    private final static String PHOTO_LIST_ID = "list_id";

    public CmdRegistrationDelete(String domain, String sessionID, int registrationID, int photoListID)
    {
        super("https://" + domain + "/mc", "mobile.photolist.registration.delete", sessionID);
        HashMap<String, String> cmdParams = new HashMap<String, String>();
        cmdParams.put(REGISTRATION_ID, String.valueOf(registrationID));
        cmdParams.put(PHOTO_LIST_ID, String.valueOf(photoListID));
        setParams(cmdParams);
    }
}
