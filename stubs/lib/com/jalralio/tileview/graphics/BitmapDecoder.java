// Stand-in for the com.jalralio.tileview library (not served by any registry): tile decoder interface.
package com.jalralio.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Turns the file name of one tile into a bitmap. Returns null when there is no such tile.
 */
public interface BitmapDecoder {

    Bitmap decode(String fileName, Context context);

}
