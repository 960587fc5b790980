/*
 * Shows a server-rendered summary chart for one deficiency list in a WebView. onCreateView reads
 * the list id from the fragment arguments, builds the chart URL once with the locally stored
 * session key and sets up the views. onStart then calls load, which shows the page only when a
 * network connection exists and otherwise shows a toast. getEventListener turns the web client's
 * start and finish events into showing and dismissing a progress dialog.
 */
package dk.brivelia.app.desktop.fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_Session;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.general.communication.DociaWebViewClient;

public class DeficiencyChartsFragment extends Fragment {

    private static final String TAG = "DeficiencyChartsFragment";
    private static final String DIALOG_LOADING = "DialogLoading";

    private SQLiteDatabase db;
    private Integer deficiencyListID;
    private WebView chartsView;
    private TextView emptyMessage;
    private String server;
    private Context context;
    private String chartsUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The fragment must be created with arguments; if the "deficiencyListID" key is absent,
        // Bundle.getInt yields 0.
        deficiencyListID = getArguments().getInt("deficiencyListID");

        DesktopApp app = (DesktopApp) getActivity().getApplication();
        db = app.getReadableDatabase();
        server = ConfigurationFragment.getServer(getActivity());
        context = getActivity();

        // The URL is fixed here, so a session key stored later is not used until the view is
        // created again.
        chartsUrl = "https://" + server + "/mc";
        chartsUrl += "?cmd=mobile.deficiencylist.summary";
        chartsUrl += ("&sessionkey=" + TB_Session.getSessionKey(db));
        chartsUrl += "&list_id=" + deficiencyListID.toString();

        View view = inflater.inflate(R.layout.deficiency_list_charts, container, false);

        // prepare screenobjects
        chartsView = (WebView) view.findViewById(R.id.chartsWebView);
        chartsView.getSettings().setJavaScriptEnabled(true);
        emptyMessage = (TextView) view.findViewById(R.id.emptyMessage);
        // The WebView starts hidden behind the empty message; load swaps them only when connected,
        // so offline the message stays.
        chartsView.setVisibility(View.GONE);
        emptyMessage.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The page reloads on every start, with no progress dialog and a cache-first policy.
        load(getActivity(), false);
    }

    public ResultReceiver getEventListener(final boolean showDialog) {
        // prepare the progress dialog
        final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance();

        // With a null Handler, onReceiveResult runs directly on the thread that calls send.
        ResultReceiver eventListener = new ResultReceiver(null) {

            protected void onReceiveResult(int eventType, Bundle extras) {
                // eventType is used as an ordinal of DociaWebClientCommand; an out-of-range value
                // throws ArrayIndexOutOfBoundsException.
                DociaWebViewClient.DociaWebClientCommand event = DociaWebViewClient.DociaWebClientCommand.values()[eventType];
                switch (event) {
                    case ON_START: {
                        if (showDialog) {
                            progressDialog.show(getActivity().getSupportFragmentManager(), DIALOG_LOADING);
                        }
                        break;
                    }
                    case ON_FINISH: {
                        // isAdded avoids dismissing a dialog that was never shown; dismiss can
                        // still throw if the activity state is already saved, so that is caught
                        // and logged.
                        if (progressDialog.isAdded() && showDialog) {
                            try {
                                progressDialog.dismiss();
                            } catch (IllegalStateException error) {
                                error.printStackTrace();
                            } catch (NullPointerException error) {
                                error.printStackTrace();
                            }
                        }
                        break;
                    }
                }
            }
        };

        return eventListener;
    }

    public void load(Context context, boolean showDialog) {
        // A null context falls back to the activity; if the fragment is detached and that is null
        // too, nothing happens.
        if (context == null) {
            context = getActivity();
        }

        if (context != null) {
            try {
                if (BO_ServerComm.isConnected(context)) {
                    chartsView.setVisibility(View.VISIBLE);
                    emptyMessage.setVisibility(View.GONE);
                    // A dialog-driven load (showDialog true) bypasses the cache; a plain load uses
                    // a cached copy when one exists.
                    chartsView.getSettings().setCacheMode((showDialog) ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    // A new client is attached on each load so that its listener matches this
                    // call's showDialog flag.
                    chartsView.setWebViewClient(new DociaWebViewClient(context, getEventListener(showDialog)));
                    chartsView.loadUrl(chartsUrl);
                } else {
                    Toast toast = Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT);
                    toast.show();
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

}
