package dk.brivelia.general.communication;

import android.util.Log;

import dk.brivelia.general.async.ProgressPublisher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * One instance wraps a single POST target and HttpContext; each doPost replaces the entity and the
 * response.
 */
public class MultipartHttpClient {

	private static final String TAG = "MultipartHttpClient";

	private HttpClient httpClient;
	private HttpPost httpPost;
	private HttpResponse httpResponse;
	private HttpContext httpContext;

	private ProgressMultipartEntity entity;

	private InputStream content;

	public MultipartHttpClient(String url) {
		this.httpClient = new DefaultHttpClient();
		this.httpContext = new BasicHttpContext();
		this.httpPost = new HttpPost(url);
	}

	/**
	 * File values become file parts; all other values are sent as strings via toString. On any
	 * failure the error is logged and null is returned.
	 */
	public InputStream doPost(Map<String, Object> params,
			ProgressPublisher<Long> progressListener) {

		try {

			// The previous response must be released before the client is used again, and is not
			// returned or checked for this post
			if (this.content != null)
				consume();
			this.content = null;
			this.httpResponse = null;

			this.entity = new ProgressMultipartEntity(progressListener);
			this.entity.setParameters(params);

			this.httpPost.setEntity(entity);

			this.httpResponse = this.httpClient.execute(httpPost, httpContext);
			this.content = this.httpResponse.getEntity().getContent();

		} catch (ClientProtocolException e) {
			Log.e(TAG, "Received an an error in the HTTP protocol");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "Target server failed to respond with a valid HTTP response");
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "Failed to perform post request");
			e.printStackTrace();
		}

		return content;
	}

	/**
	 * Files are read fully into memory and added before the string parameters.
	 */
	public InputStream doPost(Map<String, File> files,
			Map<String, Object> params,
			ProgressPublisher<Long> progressListener) {

		try {

			// The previous response must be released before the client is used again, and is not
			// returned or checked for this post
			if (this.content != null)
				consume();
			this.content = null;
			this.httpResponse = null;

			this.entity = new ProgressMultipartEntity(progressListener);
			this.entity.setFileParameters(files);
			this.entity.setStringParameters(params);

			this.httpPost.setEntity(entity);

			this.httpResponse = this.httpClient.execute(httpPost, httpContext);
			this.content = this.httpResponse.getEntity().getContent();

		} catch (ClientProtocolException e) {
			Log.e(TAG, "Received an an error in the HTTP protocol");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "Target server failed to respond with a valid HTTP response");
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "Failed to perform post request");
			e.printStackTrace();
		}

		return content;
	}

	/**
	 * Throws when no response has been received, instead of returning a sentinel code.
	 */
	public int getHttpStatusCode() throws NullPointerException {

		if (this.httpResponse == null)
			throw new NullPointerException("HttpResponse was not received !");

		return this.httpResponse.getStatusLine().getStatusCode();

	}

	/**
	 * Only 200 counts. Also returns false when no response exists.
	 */
	public boolean isStatusOK() {

		boolean isOK = false;

		try {

			if (getHttpStatusCode() == HttpStatus.SC_OK)
				isOK = true;

		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}

		return isOK;
	}

	public InputStream getContentStream() {
		// Fetches the stream lazily when doPost did not keep one.
		if (this.content == null && this.httpResponse != null) {
			try {

				this.content = this.httpResponse.getEntity().getContent();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return content;
	}

	/**
	 * Closing the body releases the connection. Throws NullPointerException if no content was ever
	 * obtained.
	 */
	public void consume() throws NullPointerException, IOException {
		this.content.close();
	}

	/**
	 * Reads the Http response from the server to check if a request succeeded
	 * 
	 * @param in
	 *            The response received from the server
	 * @return either a successful or unsuccessful value
	 */
	public String getServerRequestCode(InputStream in) {
		// First line only, in the platform default charset. Returns "" for a null stream and null
		// for an empty one.
		String response = "";
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			try {
				response = reader.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

}
