/*
 * Lists the status history of one deficiency. onCreateView reads the deficiency and list IDs from
 * the fragment arguments and gets the database from the application. onStart then loads entries
 * through TB_DeficiencyStatusLog and sets a fresh adapter. Each row shows the status label, date,
 * author with company, an optional new owner, an optional comment and attachments in an
 * ImageSlider. Taps on those attachments come back through the shared ResultReceiver, which
 * forwards the attachment to IntentManager.
 */
package dk.brivelia.app.desktop.fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.TB_DeficiencyStatusLog;
import dk.brivelia.app.desktop.entity.DeficiencyListStatusLogItem;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.communication.IntentManager;
import dk.brivelia.general.view.DateTimeEdit;
import dk.brivelia.general.view.ImageSlider;
import dk.brivelia.general.view.listeners.RecyclerListener;

import java.util.LinkedList;

public class DeficiencyStatusLogFragment extends Fragment {
    /**
     * Callers put both IDs into the arguments bundle under these keys before the fragment is
     * added.
     */
    public static final String EXTRA_DEFICIENCY_ID = "dk.brivelia.app.desktop.DeficiencyStatusLogFragment.DeficiencyID";
    public static final String EXTRA_DEFICIENCY_LIST_ID = "dk.brivelia.app.desktop.DeficiencyStatusLogFragment.DeficiencyListID";
    private static final String TAG = "DeficiencyStatusLogFragment";

    private ListView statusLog;
    private SQLiteDatabase db;
    private LinkedList<DeficiencyListStatusLogItem> data;
    private DeficiencyStatusLogAdapter adapter;

    private Integer deficiencyID, deficiencyListID;
    private DesktopApp app;

    /**
     * Given to every row's ImageSlider, so attachment taps from all rows arrive here.
     */
    private ResultReceiver statusAttachmentOnClick = new ResultReceiver(null){
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Only result code 11 is acted on; any other code is ignored. The bundle must carry
            // the attachment under "attachment" and its index under "pos".
            if(resultCode == 11) {
                Attachment attachment = resultData.getParcelable("attachment");
                Integer position = resultData.getInt("pos");
                // IntentManager is initialized with the picture manager, fragment manager, this
                // list's ID and 15 before the attachment and its position are handed to
                // manageAttachmentIntent.
                IntentManager.getInstance().initialize(
                        PictureStorageManager.getInstance(getActivity()),
                        getActivity().getSupportFragmentManager(),
                        deficiencyListID,
                        15
                ).manageAttachmentIntent(
                        getActivity(),
                        attachment,
                        position,
                        0
                );

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.deficiency_fragment_general_list, container, false);
        app = (DesktopApp)getActivity().getApplication();
        db = app.getReadableDatabase();

        statusLog = (ListView)v.findViewById(R.id.listView);
        statusLog.setRecyclerListener(new RecyclerListener());

        // getArguments() must be non-null, and getInt returns 0 for a missing key.
        deficiencyID = getArguments().getInt(EXTRA_DEFICIENCY_ID);
        deficiencyListID = getArguments().getInt(EXTRA_DEFICIENCY_LIST_ID);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Covers the case where onStart runs with no database assigned yet, fetching it from the
        // application the same way onCreateView does.
        if(db == null) {
            app = (DesktopApp)getActivity().getApplication();
            db = app.getReadableDatabase();
        }

        if(deficiencyID != null) {
            // Reloaded on every onStart, so the list reflects status changes made while the
            // fragment was stopped.
            data = TB_DeficiencyStatusLog.getStatusLog(db, deficiencyID, deficiencyListID);

            adapter = new DeficiencyStatusLogAdapter(getActivity(), statusAttachmentOnClick, data, deficiencyListID);

            statusLog.setAdapter(adapter);
        }
    }

    /**
     * The row view fields are looked up again in every getView call, so they always refer to the
     * row most recently bound.
     */
    private class DeficiencyStatusLogAdapter extends BaseAdapter {

        private TextView status;
        private TextView date;
        private TextView author;
        private TextView comment;
        private ImageSlider files;
        private TextView newOwner;
        private TextView newOwnerTitle;
        private TableRow commentRow;
        private TableRow photoRow;

        private Context context;
        private ResultReceiver receiver;
        private LinkedList<DeficiencyListStatusLogItem> logItems;
        private int deficiencyListID;

        public DeficiencyStatusLogAdapter(Context context, ResultReceiver receiver, LinkedList<DeficiencyListStatusLogItem> logItems, int deficiencyListID) {
            this.context = context;
            this.receiver = receiver;
            this.logItems = logItems;
            this.deficiencyListID = deficiencyListID;
        }

        @Override
        public int getCount() {
            return logItems.size();
        }

        @Override
        public Object getItem(int pos) {
            return logItems.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // The status log ID serves as the stable row ID.
            return logItems.get(pos).getStatusLogID();
        }

        @Override
        public View getView(int pos, View v, ViewGroup container) {

            if (v == null) {

                LayoutInflater inflater = LayoutInflater.from(context);
                v = inflater.inflate(R.layout.deficiency_status_log_item, null);
            }

            DeficiencyListStatusLogItem item = logItems.get(pos);

            status     = (TextView)v.findViewById(R.id.status_text);
            date       = (TextView)v.findViewById(R.id.date_text);
            author     = (TextView)v.findViewById(R.id.author_text);
            comment    = (TextView)v.findViewById(R.id.comment_text);
            files      = (ImageSlider)v.findViewById(R.id.attachments);
            newOwner   = (TextView)v.findViewById(R.id.newowner_text);
            newOwnerTitle   = (TextView)v.findViewById(R.id.newowner_title);
            commentRow = (TableRow) v.findViewById(R.id.comment_row);
            photoRow = (TableRow) v.findViewById(R.id.photo_row);

            int statusId = item.getStatus().intValue();
            // The numeric status is mapped to a string resource by
            // TB_Deficiency.getStatusValueByID and resolved with this context.
            String statusString = context.getResources().getString(TB_Deficiency.getStatusValueByID(statusId));


            // Defaults stay empty if anything in the try block throws. For example, a non-numeric
            // date fails on the first line, so author, new owner and comment all remain "".
            String strDate = "";
            String strAuthor = "";
            String strNewOwner = "";
            String strComment = "";

            try {
                strDate = DateTimeEdit.getDateTimeString(Long.valueOf(item.getDate()),context);
                strAuthor = item.getAuthor() + " - " + item.getCompany();
                strNewOwner = item.getNewOwner();
                strComment = item.getComment();

            } catch(NumberFormatException nfe){
                nfe.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            status.setText(statusString);
            date.setText(strDate);
            author.setText(HelperFunc.asciiToString(strAuthor));

            // The new owner label and its title are hidden together when there is no new owner, so
            // no dangling title appears.
            if(strNewOwner != null && strNewOwner.length() > 0 ) {
                newOwner.setVisibility(View.VISIBLE);
                newOwnerTitle.setVisibility(View.VISIBLE);
                newOwner.setText(strNewOwner);
            }else{
                newOwner.setVisibility(View.GONE);
                newOwnerTitle.setVisibility(View.GONE);
            }

            if(item.getComment() != null && item.getComment().length() > 0) {
                comment.setText(strComment);
                commentRow.setVisibility(View.VISIBLE);
            } else {
                commentRow.setVisibility(View.GONE);
            }
            // Rows with status files get the slider filled with default drawables and the shared
            // receiver, then initialized from the database with the files, true and 7.
            if(item.getStatusFiles() == null) {

                photoRow.setVisibility(View.GONE);
            }else{
                photoRow.setVisibility(View.VISIBLE);
                files.setVisibility(View.VISIBLE);
                files.addDefaultStatusDrawables(app, deficiencyListID, item.getStatusFiles())
                        .addResultReceiver(receiver)
                        .initialize(db, item.getStatusFiles(), true, 7);
            }

            return v;
        }
    }
}
