package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.entity.ScribblePicture;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of scribble thumbnails. An id of -3 marks an offline scribble not yet synchronised, whose
 * image lives at its own url instead of in the scribble folder.
 */
public class ScribbleListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ScribblePicture> scribbleList;
    private static final String TAG = "ScribbleList_Adapter";
    private CharSequence defaultBadgeLabel;

    public ScribbleListAdapter(Context c, ArrayList<ScribblePicture> scribbelList) {
        this.context = c;
        this.scribbleList = scribbelList;
        Log.i(TAG, "Created");
    }

    public int getCount() {
        return scribbleList.size();
    }

    public Object getItem(int position) {
        return scribbleList.get(position);
    }

    public long getItemId(int position) {
        return scribbleList.get(position).getId();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View gridView;

        if (convertView == null) {
            gridView = LayoutInflater.from(context).inflate(R.layout.scribble_grid_item, null);
        } else {
            gridView = convertView;
        }

        ImageView thumbnail = (ImageView) gridView.findViewById(R.id.scribble_thumbnail);
        TextView tvThumbnailTitle = (TextView) gridView.findViewById(R.id.scrible_thumbnail_title);
        TextView tvEmptyThumbnailTitle = (TextView) gridView.findViewById(R.id.scrible_empty_thumbnail_title);
        ViewGroup imageUpdatedNotifyer = (ViewGroup) gridView.findViewById(R.id.scribble_update_notification);

        final ScribblePicture picture = scribbleList.get(position);
        try {
            // The badge shows when the last request is older than the last markup. A missing date
            // ends in the NullPointerException branch and hides the badge.
            if (picture.getLastRequestedDate().compareTo(picture.getLastMarkupDate()) < 0) {
                imageUpdatedNotifyer.setVisibility(View.VISIBLE);
            } else {
                imageUpdatedNotifyer.setVisibility(View.GONE);
            }
        } catch (NullPointerException e) {
            imageUpdatedNotifyer.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Unsynchronised scribbles always show the badge, with the offline label.
        TextView label = (TextView) imageUpdatedNotifyer.findViewById(R.id.label);
        if (picture.getId() == -3) {
            imageUpdatedNotifyer.setVisibility(View.VISIBLE);
            if (defaultBadgeLabel == null) {
                defaultBadgeLabel = label.getText();
            }
            label.setText(R.string.scribble_offline_unsynced);
        } else if (defaultBadgeLabel != null) {
            label.setText(defaultBadgeLabel);
        }

        tvThumbnailTitle.setVisibility(View.VISIBLE);
        tvEmptyThumbnailTitle.setVisibility(View.GONE);


        PictureStorageManager manager = PictureStorageManager.getInstance(context);

        // Make sure the scribble folder exists
        final File directory = new File(Storage.getRootFolder(context).getPath() +
                "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/Scribble/");
        // Created before any path below is used, so a download has a folder to write into.
        if (!directory.exists()) {
            // Create
            directory.mkdirs();
        }

        // The local image uri
        Uri image = Uri.parse(Storage.getRootFolder(context).getPath() +
                "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/Scribble/" +
                picture.getId() + "." + "small.-!tc!-.jpg".replace("-!tc!-", String.valueOf(picture.getThumbnailCounter())));

        // The image uri will contain the uri to be loaded
        Uri imageToLoad;

        // If the image is already updated(This only happens when the scribble is not synchronized)
        if (picture.getId() == -3) {
            // Then we should get the image directly from outside the private data folder because this is a created picture.
            imageToLoad = Uri.parse(picture.getUrl());
        } else {
            // Else we should get the image inside the private data folder
            imageToLoad = image;
        }

        // If the local image doesn't exist
        File file = new File(imageToLoad.getPath());
        // A missing file blanks the thumbnail and starts a download into imageToLoad. For id 42
        // and thumbnail counter 3 the file is "42.small.3.jpg", so a new counter misses the old
        // file and fetches again.
        if (!file.exists()) {
            // Remove the image currently in the view
            thumbnail.setImageResource(android.R.color.white);
            // And download the image
            manager.downloadAndSetPicture("scribble/" + picture.getUrl() + "/" + picture.getId() + "." +
                            "small.-!tc!-.jpg".replace("-!tc!-", String.valueOf(picture.getThumbnailCounter())),
                    imageToLoad, context, new Handler(), thumbnail, this);
        } else {
            // Else we can just decode the image.
            Bitmap bmp = null;
            // But if the bitmap is a temporal scribble(We can know this as we look at the id(-3)
            if (picture.getId() == -3) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // Offline images are full size. Sampling by 16 reads every 16th pixel each way, so
                // 4000x3000 becomes about 250x187, and RGB_565 uses 2 bytes per pixel.
                options.inSampleSize = 16;
                bmp = BitmapFactory.decodeFile(imageToLoad.getPath(), options);
            } else {
                // Files in the scribble folder are already the small variant, so they decode
                // unscaled.
                bmp = BitmapFactory.decodeFile(imageToLoad.getPath());
            }

            // Finally we can set the bitmap as source
            thumbnail.setImageBitmap(bmp);
        }

        tvThumbnailTitle.setText(picture.getCreationDateString());

        return gridView;
    }


}
