// Stand-in for the com.jalralio.tileview library (not served by any registry): the path layer.
package com.jalralio.tileview.paths;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.jalralio.tileview.detail.DetailManager;

import java.util.ArrayList;

/**
 * Transparent layer over the tiles, as large as the scaled drawing, that draws paths given in
 * drawing pixels at the current scale.
 */
public class PathManager extends View {

    protected boolean shouldDraw = true;
    protected final Path drawingPath = new Path();

    private final DetailManager detailManager;
    private final Matrix matrix = new Matrix();
    private final ArrayList<DrawablePath> paths = new ArrayList<DrawablePath>();

    public PathManager(Context context, DetailManager detailManager) {
        super(context);
        setWillNotDraw(false);
        this.detailManager = detailManager;
    }

    public DrawablePath addPath(Path path, Paint paint) {
        DrawablePath drawablePath = new DrawablePath();
        drawablePath.path = path;
        drawablePath.paint = paint;
        return addPath(drawablePath);
    }

    public DrawablePath addPath(DrawablePath drawablePath) {
        paths.add(drawablePath);
        invalidate();
        return drawablePath;
    }

    public void removePath(DrawablePath drawablePath) {
        paths.remove(drawablePath);
        invalidate();
    }

    public void clear() {
        paths.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!shouldDraw)
            return;
        float scale = (float) detailManager.getScale();
        matrix.setScale(scale, scale);
        for (DrawablePath drawablePath : paths) {
            drawingPath.set(drawablePath.path);
            drawingPath.transform(matrix);
            drawablePath.draw(canvas, drawingPath);
        }
    }

}
