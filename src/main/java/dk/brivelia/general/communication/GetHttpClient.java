/*
 * Runs HTTP GET requests with Apache DefaultHttpClient. The query string is built from a map, with
 * each value URL-encoded. The instance get overloads store the last response in a field, and the
 * status and content accessors read from that field, so get must run first. The static getResponse
 * does the actual request for both the get overloads and the static getStream methods. Failures
 * are printed rather than thrown, and come back as null, 0 or an empty string.
 */
package dk.brivelia.general.communication;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

/**
 * Manages the connection with the server side
 */
public class GetHttpClient {

    private static final String TAG = "GetHttpClient";

    /**
     * Used to URL-encode parameter values. serverEncoding below is used to decode response bodies
     * in getContent.
     */
    protected static String mobileEncoding = "UTF-8";
    protected static String serverEncoding = "UTF-8";

    /**
     * In milliseconds. It is applied only as the connection timeout; no read timeout is set here.
     */
    private final static int TIMEOUT = 25000;
    /**
     * Stays null until a get call runs. A get that fails overwrites the field with null.
     */
    private HttpResponse response;

    public int getStatusCode() {
        // Returns 0 when no response is kept, for example before any get call or after a failed
        // one.
        return this.response == null ? 0 : this.response.getStatusLine().getStatusCode();
    }

    public boolean statusOk() {
        // Both 200 OK and 304 Not Modified count as success.
        return getStatusCode() == HttpStatus.SC_OK || getStatusCode() == HttpStatus.SC_NOT_MODIFIED;
    }

    /**
     * Decodes the body with serverEncoding in 512-character chunks. Returns null, not "", for an
     * empty body, and also returns null on any exception.
     */
    public String getContent() {
        String content = null;
        try {
            if (this.response != null) {
                StringBuilder contentbuilder = new StringBuilder();
                InputStreamReader is = new InputStreamReader(this.response.getEntity().getContent(), serverEncoding);
                char[] buf = new char[512];
                int read;
                // The reader returns -1 at end of stream, which ends the loop.
                while ((read = is.read(buf, 0, 512)) > 0) {
                    contentbuilder.append(buf, 0, read);
                }
                if (contentbuilder.length() > 0)
                    content = contentbuilder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    public InputStream getContentStream() {
        InputStream inputStream = null;
        try {
            if (this.response != null) {
                inputStream = this.response.getEntity().getContent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * A missing entity throws NullPointerException, which is caught here and turned into 0.
     */
    public long getContentLength() {
        try {
            return this.response != null ? this.response.getEntity().getContentLength() : 0;
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            return 0;
        }
    }


    /**
     * Performs a GET request and keeps the response.
     *
     * @return whether a response was received
     */
    public boolean get(String url, Map<String, String> reqParams) {
        boolean success = true;

        // A failed request replaces any earlier response, so later status calls report 0.
        this.response = getResponse(url, reqParams, null);

        if (this.response == null)
            success = false;

        return success;
    }

    /**
     * Concatenates the url to the parameters and return it.
     */
    public String getURL(String url, Map<String, String> params) {
        try {
            StringBuilder newUrl = new StringBuilder(url);

            // Append parameters
            if (params != null && !params.isEmpty()) {
                newUrl.append('?');
                for (Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, String> param = iterator.next();
                    if (param != null) {
                        String urlstr = String.format("%s=%s", param.getKey().trim(), URLEncoder.encode(param.getValue().trim(), mobileEncoding));
                        newUrl.append(urlstr);
                    }
                    // Adds '&' only when another entry follows, so the query never ends with a
                    // separator.
                    if (iterator.hasNext())
                        newUrl.append('&');
                }
            }

            return newUrl.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Performs a GET request within the given context and keeps the response.
     *
     * @return whether a response was received
     */
    public boolean get(String url, Map<String, String> reqParams, HttpContext httpContext) {
        boolean success = true;

        this.response = getResponse(url, reqParams, httpContext);

        if (this.response == null)
            success = false;

        return success;
    }

    /**
     * Get server response
     *
     * @return the response, or null if the request failed
     */
    public static HttpResponse getResponse(String url, Map<String, String> reqParams, HttpContext httpContext) {
        HttpResponse response = null;

        try {
            StringBuilder newUrl = new StringBuilder(url);

            // Append parameters
            if (reqParams != null && !reqParams.isEmpty()) {
                newUrl.append('?');
                for (Iterator<Map.Entry<String, String>> iterator = reqParams.entrySet().iterator(); iterator
                        .hasNext(); ) {
                    Map.Entry<String, String> param = iterator.next();
                    if (param != null) {
                        String urlstr = String.format("%s=%s", param.getKey().trim(), URLEncoder.encode(param
                                .getValue().trim(), mobileEncoding));
                        newUrl.append(urlstr);
                    }
                    if (iterator.hasNext())
                        newUrl.append('&');
                }
            }

            HttpGet httpGet = new HttpGet(new URI(newUrl.toString()));
            // Each call creates a new client, so nothing is shared between requests unless a
            // context is passed in.
            HttpClient httpClient = new DefaultHttpClient();
            Log.i(TAG, "Send server request " + newUrl.toString());
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), TIMEOUT);
            // Execute the get request
            response = httpContext == null ? httpClient.execute(httpGet) : httpClient.execute(httpGet, httpContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Gets a InputStream from url and parameters
     */
    public static InputStream getStream(String url, Map<String, String> reqParams) {
        InputStream inStream = null;

        HttpResponse response = getResponse(url, reqParams, null);

        try {
            if (response != null)
                inStream = response.getEntity().getContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inStream;
    }

    /**
     * Gets an InputStream from url and parameters within the given context
     */
    public static InputStream getStream(String url, Map<String, String> reqParams, HttpContext httpContext) {
        InputStream inStream = null;

        HttpResponse response = getResponse(url, reqParams, httpContext);

        try {
            if (response != null)
                inStream = response.getEntity().getContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inStream;
    }

    /**
     * Reads the Http response from the server to check if a request succeeded
     *
     * @param in The response received from the server
     * @return either a successful or unsuccessful value
     */
    public String getServerRequestCode(InputStream in) {
        String response = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            try {
                response = reader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }catch (NullPointerException npe) {
            npe.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

}
