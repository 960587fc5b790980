package dk.brivelia.app.desktop.fragments;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import dk.brivelia.app.desktop.R;
import dk.brivelia.general.BitmapOrientationDecorator;
import dk.brivelia.general.gallery.TouchView;

/**
 * Shows a single zoomable image of the gallery
 */
public class GalleryFragment extends Fragment
{

    /**
     * The key string for the argument holding the content URI (Uri.toString())
     */
    private static final String CONTENT_TAG = "Content";

    /**
     * The maximum zoom level for images
     */
    private static final float MAX_ZOOM = 5;

    /**
     * The bitmap to show
     */
    private Bitmap bmp;

    /**
     * The view displaying the content to show
     */
    private TouchView contentView;

    // Empty constructor required for fragment subclasses
    public GalleryFragment()
    {
    }

    public static GalleryFragment newInstance(Uri bitmapUri)
    {
        GalleryFragment f = new GalleryFragment();

        Bundle args = new Bundle();
        args.putString(CONTENT_TAG, bitmapUri.toString());
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setRetainInstance(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        // Frees the bitmap's pixels. The view must not draw this bitmap after the fragment is
        // destroyed.
        if (bmp != null) bmp.recycle();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Uri content = Uri.parse(getArguments().getString(CONTENT_TAG));
        View v = inflater.inflate(R.layout.gallery_item, container, false);

        setContent(contentView = (TouchView) v.findViewById(R.id.gallery_touch_view), content);

        return v;
    }

    /**
     * Writes the content to the content view
     *
     * @param contentView the view showing the content to show
     * @param content the content to show
     */
    public void setContent(TouchView contentView, Uri content)
    {
        BitmapOrientationDecorator bitmapOrientationDecorator = new BitmapOrientationDecorator(getActivity(), content);
        bmp = bitmapOrientationDecorator.getBitmap();
        // If decoding fails, the view stays empty. Zoom is capped at MAX_ZOOM, which is 5.
        if (bmp != null) contentView.setImageBitmap(bmp, true, null, MAX_ZOOM);
    }

}
