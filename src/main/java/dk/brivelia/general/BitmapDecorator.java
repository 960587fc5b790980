package dk.brivelia.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Base class to which all decorators
 * must adapt. getBitmap() acts as the
 * general entry point.
 * 
 */
public abstract class BitmapDecorator {   
    protected Context context;
    protected Bitmap bitmap;
    protected Uri source;

    /**
     * This is null for the Uri constructor until a subclass decodes the source.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Constructor for BitmapDecorator.
     * 
     * @param context application context
     * @param bitmap bitmap
     */
    public BitmapDecorator(Context context, Bitmap bitmap)
    {
        this.context = context;
        this.bitmap = bitmap;
    }

    /**
     * Constructor for BitmapDecorator.
     * 
     * @param context application context
     * @param source uri
     */
    public BitmapDecorator(Context context, Uri source)
    {
        // bitmap stays null here; subclasses fill it from source.
        this.context = context;
        this.source = source;
    }
}
