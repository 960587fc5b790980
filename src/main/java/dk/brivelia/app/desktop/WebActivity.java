/*
 * Shows one web page in a WebView and closes once paused. The URL and title come from intent
 * extras. The web client reports page start and finish through the ResultReceiver from
 * getEventListener, which shows a loading dialog on start and dismisses it on finish.
 */
package dk.brivelia.app.desktop;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import dk.brivelia.app.desktop.fragments.ProgressDialogFragment;
import dk.brivelia.general.communication.DociaWebViewClient;

public class WebActivity extends BaseActivity {

	private static final String DIALOG_LOADING = "DialogLoading";
	public static final String URL_EXTRA = "UrlExtra";
	public static final String TITLE_EXTRA = "TitleExtra";

	private WebView webView;
	private ProgressDialogFragment progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_activity);

		String url = getIntent().getStringExtra(URL_EXTRA);
		setTitle(getIntent().getStringExtra(TITLE_EXTRA));

		webView = findViewById(R.id.webView);

		webView.getSettings().setJavaScriptEnabled(true);
		// JavaScript on, cache off, so each load is fetched from the network.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebViewClient(new DociaWebViewClient(this, getEventListener(true)));
		webView.setWebChromeClient(new WebChromeClient());
		webView.loadUrl(url);
		Log.i("WebView", webView.getSettings().getUserAgentString());
	}

	@Override
	protected void onResume() {

		super.onResume();
		progressDialog = ProgressDialogFragment.newInstance();
	}

	@Override
	protected void onPause() {

		// Leaving the screen ends the activity, so returning needs a new launch.
		progressDialog = null;
		finish();
		super.onPause();
	}

	/**
	 * progressDialog is replaced here and in onResume; the receiver reads the field, so it always
	 * uses the current instance.
	 */
	public ResultReceiver getEventListener(final boolean showDialog) {

		progressDialog = ProgressDialogFragment.newInstance();
		return new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {

				// resultCode must be an ordinal of DociaWebClientCommand, or the values() lookup
				// throws.
				switch (DociaWebViewClient.DociaWebClientCommand.values()[resultCode]) {

					case ON_START: {

						if (showDialog && progressDialog != null) progressDialog.show(getSupportFragmentManager(), DIALOG_LOADING);
						break;
					}
					case ON_FINISH: {

						// Only a dialog that was added is dismissed; an IllegalStateException, as
						// after the activity state is saved, is printed instead of crashing.
						if (progressDialog != null && progressDialog.isAdded() && showDialog) {

							try {
								progressDialog.dismiss();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (NullPointerException e) {
								e.printStackTrace();
							}
						}
						break;
					}
				}
			}
		};
	}
}
