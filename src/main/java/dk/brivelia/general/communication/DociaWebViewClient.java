/*
 * Passes WebView page-load events to a ResultReceiver as enum ordinals, and logs and shows a toast
 * for load errors. onPageStarted and onPageFinished each send one code with a null bundle. This
 * class never sends ON_PROGRESS_CHANGED.
 */
package dk.brivelia.general.communication;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ResultReceiver;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class DociaWebViewClient extends WebViewClient {

    private static final String TAG = "DociaWebViewClient";

    private Context context;
    /**
     * Must be non-null, because both page callbacks call send on it without a check.
     */
    private ResultReceiver progressReceiver;

    public DociaWebViewClient(Context context, ResultReceiver progressReceiver) {
        super();
        this.context = context;
        this.progressReceiver = progressReceiver;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // The result code is the enum ordinal, so the receiving side must compare it against
        // ordinal() values.
        progressReceiver.send(DociaWebClientCommand.ON_START.ordinal(), null);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        progressReceiver.send(DociaWebClientCommand.ON_FINISH.ordinal(), null);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e(TAG, "Failed to load url: " + failingUrl + ". Error code: " + errorCode + ". Description: " + description);

        Toast.makeText(context, description, Toast.LENGTH_LONG).show();

        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * The ordinals are the result codes: ON_START is 0, ON_PROGRESS_CHANGED is 1 and ON_FINISH is
     * 2. Reordering these constants changes the codes that receivers see.
     */
    public enum DociaWebClientCommand {
        ON_START,
        ON_PROGRESS_CHANGED,
        ON_FINISH
    }
}
