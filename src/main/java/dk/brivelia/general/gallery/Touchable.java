package dk.brivelia.general.gallery;

import android.view.View;

/**
 * Interface for the TouchView which is the image view in the Gallery class
 */
public interface Touchable extends View.OnTouchListener {
}
