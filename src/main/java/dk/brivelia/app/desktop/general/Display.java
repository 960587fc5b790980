package dk.brivelia.app.desktop.general;

import android.content.Context;
import android.util.TypedValue;

/**
 * Unit conversions and screen size, read from the display metrics of the context's resources.
 */
public class Display {

    /**
     * Density-independent pixels to screen pixels. On a 3x screen 24 dp gives 72 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Scaled pixels to screen pixels; unlike dp this follows the user's font size setting.
     */
    public static float convertSpToPixel(float sp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Width in pixels of the screen in its current orientation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
