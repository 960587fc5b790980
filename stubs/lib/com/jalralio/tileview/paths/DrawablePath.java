// Stand-in for the com.jalralio.tileview library (not served by any registry): a path with its paint.
package com.jalralio.tileview.paths;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A path in drawing pixels and the paint it is drawn with.
 */
public class DrawablePath {

    public Path path;
    public Paint paint;

    /**
     * Draws the given path, which is this path already transformed to the view's scale.
     */
    public void draw(Canvas canvas, Path drawingPath) {
        canvas.drawPath(drawingPath, paint);
    }

}
