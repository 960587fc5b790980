package dk.brivelia.general.gallery;

import android.view.MotionEvent;
import android.view.View;

/**
 * This handles touch events for the images in the Gallery gallery
 */
public class TouchMediator implements View.OnTouchListener{
    public enum State{
        DEFAULT,
    }

    private State state;

    private Touchable touchable;

    /**
     * Holds a single state, not a stack; a second push overwrites the first.
     */
    public void pushState( State state ){
        this.state = state;
    }

    /**
     * Returns the current state and resets it to DEFAULT, so a second pop yields DEFAULT.
     */
    public State popState(){
        State old_state = this.state;
        this.state = State.DEFAULT;
        return old_state;
    }

    public TouchMediator( Touchable touchable ){
        this.state = State.DEFAULT;
        this.touchable = touchable;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Since we are using the android imagezoom picture class we pass what we get to this
        if( this.state == State.DEFAULT ) {
            // The event counts as consumed even if the touchable ignores it. Other states return
            // false so the event falls through.
            this.touchable.onTouch(view, motionEvent);
            return true;
        }

        return false;
    }
}
