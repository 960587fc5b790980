/*
 * Uploads a parameter map, including File values, to a server as a multipart POST and reports
 * whether the server accepted it. It first sums the sizes of the File parameters, so each progress
 * callback can pass processed and total bytes to the ProgressTracker. The response body is read as
 * UTF-8, parsed as JSON for the "ok" and "size_error" flags, and the HTTP code is kept for
 * getHttpCode. Once the client is created, the finally block closes the stream and consumes the
 * client.
 */
package dk.brivelia.general.asynctask;

import android.os.Bundle;
import android.util.Log;

import dk.brivelia.general.async.ProgressPublisher;
import dk.brivelia.general.async.ProgressTracker;
import dk.brivelia.general.async.Task;
import dk.brivelia.general.communication.MultipartHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class UploadTask extends Task<String, Integer, Boolean>
{
	private static final String TAG = "FileUpload_Task";
	public static final String PROCESSED_SIZE = "ProcessedSize";
	public static final String TOTAL_SIZE = "TotalSize";
	
	private ProgressTracker progressListener;
	
	private String server;
	private Map<String, Object> parameters;
	private long totalSize = 0;
	private int httpCode = 0;
	private boolean sizeError;

	public int getHttpCode() {
		return httpCode;
	}

    public boolean isSizeError() {
        return sizeError;
    }

	public UploadTask(String server, Map<String, Object> parameters, ProgressTracker progressListener)
	{
		this.server = server;
		this.parameters = parameters;
		this.progressListener = progressListener;
	}

	public void setOnProgressListener(ProgressTracker progressListener)
	{
		this.progressListener = progressListener;
	}

	@Override
	protected Boolean doInBackground(String... params)
	{	
		Log.i(TAG, "Starting backgroung work");
		//COMPUTE TOTAL SIZE
		for(Map.Entry<String, Object> entry : parameters.entrySet()) {
			Object param = entry.getValue();
			if (param instanceof File) {
				File file = (File)param;
				totalSize += file.length();
			} 
		}
		Log.i(TAG, "Upload size: " + String.valueOf(totalSize));
		boolean result = false;
		try 
		{
			MultipartHttpClient httpClient = new MultipartHttpClient(server);
			InputStream response = null;
			try {
			response = httpClient.doPost(parameters, new ProgressPublisher<Long>() {
				@Override
				public void publishProgressValue(Long value, long delta) {
					Bundle ps = new Bundle();
					// Both sizes are narrowed to int for the bundle, so byte counts beyond the int
					// range do not fit.
					ps.putInt(PROCESSED_SIZE, value.intValue());
					ps.putInt(TOTAL_SIZE, (int) UploadTask.this.totalSize);
					progressListener.onProgress(ps);
				}
			});
			httpCode = httpClient.getHttpStatusCode();
			// The body is parsed only for HTTP 200 with a stream. Any other code returns false and
			// leaves status unchanged.
			if (response != null && httpCode == 200) {
				StringBuilder sb = new StringBuilder();
				String encoding = "UTF-8";
				InputStreamReader reader = new InputStreamReader(response, encoding);
				char [] buf = new char[256];
				int len = 0;
				// Reads in 256-character chunks until read returns -1, appending only the
				// characters actually read.
				do {
					len = reader.read(buf, 0, 256);
					if (len > 0) {
						sb.append(buf, 0, len);
					}
				} while(len > 0);
				//OK
				if (sb.length() > 0) {
					JSONObject json = (JSONObject) new JSONTokener(sb.toString()).nextValue();
					result = json.getBoolean("ok");
					// If "size_error" is missing, the exception skips status 7, while
					// result keeps the "ok" value already read.
					sizeError = json.getBoolean("size_error");
				}
				status = 7;
			}
			} finally {
				if (response != null) {
					try {
						response.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Runs even after an exception, and only after the response stream has been
				// closed.
				httpClient.consume();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "Uploading done");
		return result;
	}
}
