package dk.brivelia.app.desktop.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dk.brivelia.app.desktop.R;

/**
 * Displays a fragment supplied with the drawable, title and text for illustration
 */
public class IllustrationFragment extends Fragment
{
    /**
     * The key string for the argument describing the drawable resource
     */
    private static final String DRAWABLE_TAG = "Drawable";

    /**
     * The key string for the argument describing the title resource
     */
    private static final String TITLE_TAG = "Title";

    /**
     * The key string for the argument describing the description resource
     */
    private static final String DESCRIPTION_TAG = "Description";

    /**
     * The view displaying the illustration drawable
     */
    private ImageView drawable;

    /**
     * The title of the illustration
     */
    private TextView title;

    /**
     * The description of the illustration
     */
    private TextView description;

    // Empty constructor required for fragment subclasses
    public IllustrationFragment()
    {
    }

    /**
     * The arguments are resource IDs, not values. They go straight to setImageResource and
     * setText.
     */
    public static IllustrationFragment newInstance(int drawable, int title, int description)
    {
        IllustrationFragment fragment = new IllustrationFragment();

        Bundle args = new Bundle();
        args.putInt(DRAWABLE_TAG, drawable);
        args.putInt(TITLE_TAG, title);
        args.putInt(DESCRIPTION_TAG, description);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Not retained, so a configuration change creates a new instance from the saved arguments.
        setRetainInstance(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // getInt returns 0 for a missing key. Title or description 0 is not a valid string
        // resource ID, so setText throws Resources.NotFoundException.
        int drawable = getArguments().getInt(DRAWABLE_TAG);
        int title = getArguments().getInt(TITLE_TAG);
        int description = getArguments().getInt(DESCRIPTION_TAG);

        View v = inflater.inflate(R.layout.illustration_slider_item, container, false);
        this.drawable = v.findViewById(R.id.illustration);
        this.title = v.findViewById(R.id.title);
        this.description = v.findViewById(R.id.description);

        this.drawable.setImageResource(drawable);
        this.title.setText(title);
        this.description.setText(description);

        return v;
    }

}
