// Stand-in for the com.jalralio.tileview library (not served by any registry): size, scale and detail levels.
package com.jalralio.tileview.detail;

import com.jalralio.tileview.tiles.selector.TileSetSelector;
import com.jalralio.tileview.tiles.selector.TileSetSelectorMinimalUpScale;

/**
 * Holds the drawing's size in pixels, the current scale and the detail levels, and keeps the level
 * that the selector picks for the current scale.
 */
public class DetailManager {

    private final DetailLevelSet detailLevels = new DetailLevelSet();
    private final TileSetSelector tileSetSelector = new TileSetSelectorMinimalUpScale();
    private DetailLevel currentDetailLevel;
    private double scale = 1;
    private int width;
    private int height;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
        currentDetailLevel = tileSetSelector.find(scale, detailLevels);
    }

    public void addDetailLevel(float scale, String pattern, String downsample, int tileWidth, int tileHeight) {
        detailLevels.addDetailLevel(new DetailLevel(scale, pattern, downsample, tileWidth, tileHeight));
        currentDetailLevel = tileSetSelector.find(this.scale, detailLevels);
    }

    public DetailLevel getCurrentDetailLevel() {
        return currentDetailLevel;
    }

}
