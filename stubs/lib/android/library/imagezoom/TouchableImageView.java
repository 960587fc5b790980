// Stand-in for android.library.imagezoom.TouchableImageView (not served by any registry): hands on to
// ImageViewTouch from it.sephiroth.android.library.imagezoom:imagezoom.
package android.library.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * Zoomable and pannable image view with the fit-to-screen switch and the bitmap setter that take a
 * reset flag.
 */
public class TouchableImageView extends ImageViewTouch {

    public TouchableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * When on, every image is scaled to fit the view; otherwise it keeps its own size unless it is larger.
     */
    public void setFitToScreen(boolean fitToScreen) {
        setDisplayType(fitToScreen ? DisplayType.FIT_TO_SCREEN : DisplayType.NONE);
    }

    /**
     * Shows the bitmap with the given zoom/pan matrix. Without a matrix, reset starts from the
     * default display and no reset keeps the current zoom and pan. The image cannot be zoomed out
     * below its initial display (scale 1); ImageViewTouch only keeps maxZoom when a minimum is given.
     */
    public void setImageBitmap(Bitmap bitmap, boolean reset, Matrix matrix, float maxZoom) {
        if (matrix == null && !reset)
            matrix = getDisplayMatrix();
        setImageBitmap(bitmap, matrix, 1f, maxZoom);
    }

}
