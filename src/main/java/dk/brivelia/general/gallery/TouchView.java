package dk.brivelia.general.gallery;

import android.content.Context;
import android.library.imagezoom.TouchableImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * This class creates a view which is used to draw the items in the gallery view with support to
 * zoom and pan the pictures that is displayed in the imageview in the gallery
 */
public class TouchView extends TouchableImageView implements Touchable {

	public TouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouch( View view, MotionEvent event ){
		// Routes listener callbacks into the zoom base class's own touch handling, so a
		// TouchMediator can drive pan and zoom.
		return super.onTouchEvent(event);
	}
}
