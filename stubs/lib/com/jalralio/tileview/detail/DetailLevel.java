// Stand-in for the com.jalralio.tileview library (not served by any registry): one detail level.
package com.jalralio.tileview.detail;

/**
 * One set of tiles cut from the drawing at a given scale. The tile files are named by a pattern in
 * which %row% and %col% (both counted from 0) are replaced by the tile's row and column.
 */
public class DetailLevel implements Comparable<DetailLevel> {

    private final double scale;
    private final String pattern;
    private final String downsample;
    private final int tileWidth;
    private final int tileHeight;

    public DetailLevel(double scale, String pattern, String downsample, int tileWidth, int tileHeight) {
        this.scale = scale;
        this.pattern = pattern;
        this.downsample = downsample;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    public double getScale() {
        return scale;
    }

    /**
     * File name of a small picture of the whole level drawn under its tiles; empty or null for none.
     */
    public String getDownsample() {
        return downsample;
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }

    public String getTilePath(int row, int col) {
        return pattern.replace("%row%", String.valueOf(row)).replace("%col%", String.valueOf(col));
    }

    @Override
    public int compareTo(DetailLevel other) {
        return Double.compare(scale, other.scale);
    }

}
