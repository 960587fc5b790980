/*
 * Walks the detail levels from the last index down and returns the level just after the first one
 * whose scale is below the requested scale; an empty set gives null and a single level is always
 * returned.
 */
package com.jalralio.tileview.tiles.selector;

import com.jalralio.tileview.detail.DetailLevel;
import com.jalralio.tileview.detail.DetailLevelSet;

public class TileSetSelectorMinimalUpScale implements TileSetSelector {

    @Override
    public DetailLevel find(double scale, DetailLevelSet detailLevels) {

        if (detailLevels.size() == 0) {
            return null;
        }

        if (detailLevels.size() == 1) {
            return detailLevels.get(0);
        }

        DetailLevel best = null;

        int size = detailLevels.size();
        // when no level is below the requested scale, the last one visited (index 0) is returned
        for (int i = size - 1; i >= 0; i--) {
            DetailLevel level = detailLevels.get(i);
            best = level;
            final double currentScale = level.getScale();
            // For scales 0.25, 0.5, 1.0 and a request of 0.7, index 2 (1.0) is skipped, index 1
            // (0.5) matches, and index 2 is returned; a request of 2 matches at the last index and
            // returns it unchanged.
            if (currentScale < scale) {
                if (i < size - 1) {
                    best = detailLevels.get(i + 1);
                }
                break;
            }
        }

        return best;

    }

}
