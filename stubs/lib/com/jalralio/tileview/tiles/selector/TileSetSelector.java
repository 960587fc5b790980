// Stand-in for the com.jalralio.tileview library (not served by any registry): detail level selector.
package com.jalralio.tileview.tiles.selector;

import com.jalralio.tileview.detail.DetailLevel;
import com.jalralio.tileview.detail.DetailLevelSet;

/**
 * Picks the detail level whose tiles are drawn at the given scale.
 */
public interface TileSetSelector {

    DetailLevel find(double scale, DetailLevelSet detailLevels);

}
