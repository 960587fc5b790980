/*
 * Base for synchronization work run inside ServerSynchronizeTask. Subclasses do their work in run,
 * record a status code, and can send multipart POSTs through makeMultipartRequest, which retries
 * once after logging in again when the server reports a bad session key. The interrupted flag is
 * volatile, so a value set from another thread is seen by the worker.
 */
package dk.brivelia.general.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.database.TB_Session;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.general.communication.MultipartHttpClient;

import java.io.InputStream;
import java.util.Map;

public class SynchronizeBackgroundRunnable implements Runnable {
	
	protected int status = 0; 
	private volatile boolean interrupted = false;
	@Override
	public void run() {
		status = 2;
	}
	
	public int getStatus()
	{
		return status;
	}
	
	public void interrupt()
	{
		interrupted = true;
	}
	
	public boolean isInterrupted()
	{
		return interrupted;
	}
	
	protected InputStream makeMultipartRequest(SQLiteDatabase db, String server, Context context, String url, Map<String, Object> mapParams)
	{
		InputStream input = null;
		try {
			// Once status is 1, from an earlier exception here, later requests are skipped and
			// null is returned.
			if (status != 1) {
				MultipartHttpClient httpClient = new MultipartHttpClient(url);
				input = httpClient.doPost(mapParams, null);
				// 5 - bad session key
				int httpMessageCode = BO_ServerComm.httpStatusToServerComm(httpClient.getHttpStatusCode());
				if (httpMessageCode == 5) {
					// After the re-login, the stored session key replaces the old one in the same
					// parameter map. The retried post therefore carries the new key, and so does
					// any later call that reuses the map.
					Login_Activity.autoLogin(db, server, context);
					//Try again after login
					
					mapParams.put("sessionkey", TB_Session.getSessionKey(db));
					input = httpClient.doPost(mapParams, null);
				}
				// Status comes from the final response, which is the retry's response when a retry
				// was made.
				status = BO_ServerComm.httpStatusToServerComm(httpClient.getHttpStatusCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 1;
		}
		return input;
	}
}
