// Stand-in for the com.jalralio.tileview library (not served by any registry): set of detail levels.
package com.jalralio.tileview.detail;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The detail levels of a drawing, kept sorted by ascending scale (index 0 is the smallest).
 */
public class DetailLevelSet extends ArrayList<DetailLevel> {

    public void addDetailLevel(DetailLevel level) {
        add(level);
        Collections.sort(this);
    }

}
