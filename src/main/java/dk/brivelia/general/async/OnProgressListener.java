/*
 * Callback that receives progress as a Bundle of keyed values.
 */
package dk.brivelia.general.async;

import android.os.Bundle;

public interface OnProgressListener
{
    void onProgress(Bundle progressInfo);
}
