/*
 * Shows the discussion posts of one deficiency as a list with a text field and send button
 * beneath. The constructor receives the app, the deficiency and the send handler. onCreateView
 * binds the views, and onStart or refresh() re-reads the posts through TB_DeficiencyPost and swaps
 * in a new adapter. Each row shows author, date and either the message text or an attachment's
 * file name with a thumbnail or icon; tapping the attachment opens GalleryActivity for images or
 * hands other types to Storage.openMediaFile. Sending is done entirely by the caller's listener,
 * which can use getMessage() and clearMessage().
 */
package dk.brivelia.app.desktop.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.GalleryActivity;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_DeficiencyPost;
import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyPost;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.BitmapOrientationDecorator;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.asynctask.OverlayThumbnailDownloadFinishRunnable;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;
import dk.brivelia.general.view.DateTimeEdit;
import dk.brivelia.general.view.listeners.RecyclerListener;

import java.io.File;
import java.util.LinkedList;
import java.util.Random;

/**
 * The views, database and deficiency are shared by the fragment and its inner adapter, which reads
 * deficiency and app directly.
 */
public class DeficiencyMessageBoardFragment extends Fragment {
    private static final String TAG = "DeficiencyMessageBoardFragment";

    private TextView emptyMessage;
    private ListView messageBoard;
    private EditText messageEditField;
    private Button sendButton;

    private DesktopApp app;
    private SQLiteDatabase db;
    /**
     * Replaced wholesale on every show(); the adapter keeps a reference to the list it was built
     * with.
     */
    private LinkedList<DeficiencyPost> posts;
    private Deficiency deficiency;

    /**
     * Supplied by the creator and attached to the send button in onCreateView; this fragment adds
     * no send logic of its own.
     */
    private View.OnClickListener sendListener;

    /**
     * Works only after onCreateView has assigned messageEditField.
     */
    public String getMessage(){
        return messageEditField.getText().toString();
    }
    /**
     * Besides emptying the field, hides the soft keyboard using the field's window token;
     * getActivity() must be non-null, so the fragment has to be attached.
     */
    public void clearMessage(){

        messageEditField.setText("");
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageEditField.getWindowToken(), 0);
    }

    /**
     * Leaves app, db, deficiency, posts and sendListener null, so show() draws nothing and the
     * send button gets a null click listener.
     */
    public DeficiencyMessageBoardFragment(){
    }

    /**
     * Opens the readable database once here and starts with an empty post list until show() loads
     * the real one.
     */
    public DeficiencyMessageBoardFragment(DesktopApp app, Deficiency deficiency, View.OnClickListener sendListener){
        this.app = app;
        this.db = app.getReadableDatabase();
        this.deficiency = deficiency;
        posts = new LinkedList<DeficiencyPost>();
        this.sendListener = sendListener;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.deficiency_list_message_board, container, false);



        emptyMessage = (TextView)v.findViewById(R.id.emptyMessage);

        messageBoard = (ListView) v.findViewById(R.id.messageBoard);
        // The RecyclerListener is notified as rows leave the screen and go to the ListView's scrap
        // heap.
        messageBoard.setRecyclerListener(new RecyclerListener());


        messageEditField = (EditText) v.findViewById(R.id.messageBoardField);

        sendButton = (Button)v.findViewById(R.id.messageSend);
        sendButton.setOnClickListener(sendListener);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading here means posts are re-read each time the fragment becomes visible again.
        show();
    }

    /**
     * The isAdded() guard matters because show() touches the views and getActivity(), which are
     * not usable before attachment or after detachment.
     */
    public void refresh() {
        if(isAdded()){
            show();
        }
    }

    /**
     * A null deficiency skips everything, leaving the views as inflated.
     */
    private void show(){
        if(deficiency != null) {
            posts = TB_DeficiencyPost.getPosts(db, deficiency.getID());

            // INVISIBLE keeps the list's layout space while the empty message is shown, and GONE
            // removes the message entirely.
            if (posts.size() == 0) {
                emptyMessage.setVisibility(View.VISIBLE);
                messageBoard.setVisibility(View.INVISIBLE);
            }
            else {
                emptyMessage.setVisibility(View.GONE);
                messageBoard.setVisibility(View.VISIBLE);
            }
                // A new adapter is set even when there are no posts, so a list that previously had
                // rows is emptied too.
                messageBoard.setAdapter(new DeficiencyMessageBoardAdapter(getActivity(), getActivity().getSupportFragmentManager(), posts));
        }
    }

    /**
     * Rows are recycled, so every branch below sets the visibility and image of each child view
     * again rather than relying on the inflated state.
     */
    protected class DeficiencyMessageBoardAdapter extends BaseAdapter {

        private Context context;
        private FragmentManager fragmentManager;
        private LayoutInflater inflater;
        private LinkedList<DeficiencyPost> posts;
        private PictureStorageManager psm;

        public DeficiencyMessageBoardAdapter(Context context, FragmentManager fragmentManager, LinkedList<DeficiencyPost> posts) {
            this.context = context;
            this.fragmentManager = fragmentManager;
            psm = PictureStorageManager.getInstance(context);
            inflater = LayoutInflater.from(context);
            this.posts = posts;
        }

        @Override
        public int getCount() {
            return posts.size();
        }

        @Override
        public Object getItem(int pos) {
            return posts.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return posts.get(pos).getID();
        }

        @Override
        public View getView(int pos, View v, ViewGroup vg) {

            ViewHolder holder = null;
            final DeficiencyPost post = posts.get(pos);
            // The deficiency list ID as a string is the folder key PictureStorageManager uses for
            // this list's files.
            final String dlString = String.valueOf(deficiency.getDeficiencyListID());

            if(v==null)
            {
                v = inflater.inflate(R.layout.deficiency_list_message_board_item,null);
                holder = new ViewHolder();

                holder.userName = (TextView)v.findViewById(R.id.messageUserName);
                holder.date = (TextView)v.findViewById(R.id.messageDate);
                holder.message = (TextView)v.findViewById(R.id.message);
                holder.photo = (ImageView) v.findViewById(R.id.post_photo);
                holder.file = (ImageView) v.findViewById(R.id.post_file);
                holder.postFileLayout = (LinearLayout) v.findViewById(R.id.view_box);


                v.setTag(holder);
            }
            else holder = (ViewHolder)v.getTag();

            // Name and company go on two lines, both passed through HelperFunc.asciiToString.
            holder.userName.setText(HelperFunc.asciiToString(post.getUserName()+ "\n" + post.getCompanyName()));
            // The stored date is a numeric string; Long.valueOf throws NumberFormatException if it
            // is not.
            holder.date.setText(DateTimeEdit.getDateTimeString(Long.valueOf(post.getDate()), context));

            // A null file ID marks a plain text post; otherwise the text area shows the
            // attachment's file name instead of the message.
            if(post.getFilesID() == null){
                holder.postFileLayout.setVisibility(View.GONE);
                holder.message.setText(HelperFunc.asciiToString(post.getMessage()));
            }
            else {
                holder.postFileLayout.setVisibility(View.VISIBLE);
                holder.message.setText(HelperFunc.asciiToString(post.getFilesName()));

                // Type 3 uses the separate file icon view; every other type shows its image in the
                // photo view.
                if(post.getFileType() == 3) {
                    holder.file.setVisibility(View.VISIBLE);
                    holder.photo.setVisibility(View.GONE);
                }else{
                    holder.file.setVisibility(View.GONE);
                    holder.photo.setVisibility(View.VISIBLE);
                }

                // Type 0 is treated as an image, 1 as video and 2 as audio, matching the MIME
                // types chosen in the click listener below; 3 is a generic file.
                switch(post.getFileType()) {
                    case 0:
                        // Picture variant 7 is the one used for in-row thumbnails; the gallery
                        // below asks for variant 5.
                        Uri picuri = psm.getPictureUri(dlString, post.getFilesID(), 7);
                        File image = new File(picuri.getPath());
                        // Cleared first so a recycled row does not show the previous post's
                        // picture while a download is pending.
                        holder.photo.setImageDrawable(null);
                        if (!image.exists()) {
                            // The download is asynchronous; psm receives the target ImageView and
                            // this adapter along with a fresh Handler.
                            psm.downloadAndSetPicture(dlString, post.getFilesID(), 7, context, new Handler(), holder.photo, this);
                        } else {
                            BitmapOrientationDecorator decorator = new BitmapOrientationDecorator(context, picuri);
                            holder.photo.setImageBitmap(decorator.getBitmap());
                        }
                        break;
                    case 1:
                        // The default video icon stays until a thumbnail is available.
                        holder.photo.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_video_default));

                        Uri uri;
                        uri = psm.getPictureUri(dlString, post.getFilesID(), 7);
                        File file = new File(uri.getPath());
                        if (!file.exists()) {
                            // When the thumbnail download finishes,
                            // OverlayThumbnailDownloadFinishRunnable receives the photo view and
                            // the file path to display.
                            psm.downloadPicture(
                                    dlString,
                                    post.getFilesID(),
                                    7,
                                    context,
                                    new Handler(),
                                    new OverlayThumbnailDownloadFinishRunnable(
                                            context,
                                            0,
                                            holder.photo,
                                            uri.getPath()
                                    )
                            );
                        } else {
                            // A cached thumbnail is overlaid with the play icon so video rows are
                            // distinguishable from pictures.
                            Drawable thumb = dk.brivelia.app.desktop.io.PictureStorageManager.getInstance(context).overlayPicture(context, uri.getPath(), R.drawable.icon_play_video);
                            holder.photo.setImageDrawable(thumb);
                        }
                        break;
                    case 2:
                        holder.photo.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_audio_default));
                        break;
                    case 3:
                        // The icon resource comes from Storage.getFileIcon, keyed by the post's
                        // file extension and app.iconExtensionDeficiencyListId.
                        holder.file.setImageDrawable(context.getResources().getDrawable(Storage.getFileIcon(app.iconExtensionDeficiencyListId, post.getFilesExtension())));
                        break;
                }
            }

            // One listener serves both the photo and file views and captures this row's post, so
            // taps act on the post bound at this getView call.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ProgressDialogFragment pdf = ProgressDialogFragment.newInstance(ProgressDialogFragment.ProgressDialogFragmentStyle.PROGRESS_FRAGMENT_STYLE_SPINNER);

                    // Any non-image type is opened through Storage.openMediaFile with a MIME type
                    // derived from the post.
                    if(post.getFileType()!=0) {
                        String type;
                        if(post.getFileType() == 1)
                            type = "video/*";
                        else if(post.getFileType() == 2)
                            type = "audio/*";
                        else {
                            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(post.getFilesExtension());
                            if (type == null)
                                type = "*/*";
                        }

                        Storage.openMediaFile(context,deficiency.getDeficiencyListID(),post.getFilesID(),post.getFilesExtension(),type, pdf, fragmentManager, DIALOG_ATTACHMENT_DOWNLOAD_TAG);

                    }else {

                        // Images open in GalleryActivity, which receives a one-element "content"
                        // array holding the picture URI.
                        Intent picIntent = new Intent(context, GalleryActivity.class);
                        PictureStorageManager psm = PictureStorageManager.getInstance(context);
                        Uri uri = psm.getPictureUri(dlString, post.getFilesID(), 5);
                        File file = new File(uri.getPath());

                        picIntent.putExtra("content", new String[]{uri.toString()});
                        if (!file.exists()) {
                            // A random suffix makes the dialog tag differ between taps, and the
                            // isAdded() check stops the same dialog instance from being shown
                            // twice.
                            if (!pdf.isAdded())
                                pdf.show(fragmentManager, DIALOG_ATTACHMENT_DOWNLOAD_TAG+(new Random().nextInt()));
                            // The gallery starts only after the download callback runs, once the
                            // spinner is dismissed, so it opens on a file that now exists.
                            psm.downloadPicture(dlString, post.getFilesID(), 5, context, new Handler(), new SynchronizeFinishRunnable() {
                                @Override
                                public void run() {
                                    if (pdf != null) pdf.dismiss();
                                    context.startActivity(picIntent);
                                }
                            });
                        } else {
                            context.startActivity(picIntent);
                        }
                    }
                }
            };
            holder.photo.setOnClickListener(listener);
            holder.file.setOnClickListener(listener);

            return v;
        }

        /**
         * Caches a row's child views so getView avoids repeated findViewById calls on recycled
         * rows.
         */
        private class ViewHolder {
            protected TextView userName;
            protected TextView message;
            protected TextView date;
            protected LinearLayout postFileLayout;
            protected ImageView photo;
            protected ImageView file;
        }
    }

    /**
     * Base tag for the attachment download spinner, passed to Storage.openMediaFile and used with
     * a random suffix for picture downloads.
     */
    private static final String DIALOG_ATTACHMENT_DOWNLOAD_TAG = "AttachmentDownload";

}
