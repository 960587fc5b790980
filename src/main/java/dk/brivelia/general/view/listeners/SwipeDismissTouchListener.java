package dk.brivelia.general.view.listeners;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a row be dragged sideways. While it is dragged the callbacks hear which way it goes
 * (right is forward, left is backward) so the view behind it can be set up. Dragged past half its
 * width, or flung, it slides out and onDismiss is called; then it is put back in place. A shorter
 * drag slides back. Taps still reach the view's own click listener.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

	/**
	 * token is the object given to the constructor.
	 */
	public interface DismissCallbacks {
		boolean canDismiss(Object token);

		void onDismiss(View view, Object token, boolean forward);

		void onForwardMove();

		void onBackwardMove();
	}

	private final int slop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private final long animationTime;

	private final View view;
	private final Object token;
	private final DismissCallbacks callbacks;

	private int viewWidth = 1;
	private float downX;
	private float downY;
	private boolean swiping;
	private int swipingSlop;
	// 1 forward, -1 backward, 0 not told yet in this drag
	private int direction;
	private boolean animating;
	private VelocityTracker velocityTracker;

	public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
		ViewConfiguration vc = ViewConfiguration.get(view.getContext());
		slop = vc.getScaledTouchSlop();
		// Well above the system minimum, so only a deliberate fling dismisses a short drag.
		minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		animationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		this.view = view;
		this.token = token;
		this.callbacks = callbacks;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (animating) {
			return true;
		}
		if (viewWidth < 2) {
			viewWidth = view.getWidth();
		}

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				downX = event.getRawX();
				downY = event.getRawY();
				if (callbacks.canDismiss(token)) {
					velocityTracker = VelocityTracker.obtain();
					addMovement(event);
				}
				// Not consumed, so the view still sees the tap.
				return false;
			}

			case MotionEvent.ACTION_MOVE: {
				if (velocityTracker == null) {
					break;
				}
				addMovement(event);
				float deltaX = event.getRawX() - downX;
				float deltaY = event.getRawY() - downY;
				if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
					swiping = true;
					swipingSlop = (deltaX > 0 ? slop : -slop);
					if (view.getParent() != null) {
						view.getParent().requestDisallowInterceptTouchEvent(true);
					}
					// The view's press and pending click are called off.
					MotionEvent cancelEvent = MotionEvent.obtain(event);
					cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
					view.onTouchEvent(cancelEvent);
					cancelEvent.recycle();
				}
				if (swiping) {
					int newDirection = deltaX >= 0 ? 1 : -1;
					if (newDirection != direction) {
						direction = newDirection;
						if (direction > 0) {
							callbacks.onForwardMove();
						} else {
							callbacks.onBackwardMove();
						}
					}
					view.setTranslationX(deltaX - swipingSlop);
					view.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
					return true;
				}
				break;
			}

			case MotionEvent.ACTION_UP: {
				if (velocityTracker == null) {
					break;
				}
				addMovement(event);
				float deltaX = event.getRawX() - downX;
				velocityTracker.computeCurrentVelocity(1000);
				float velocityX = velocityTracker.getXVelocity();
				float absVelocityX = Math.abs(velocityX);
				float absVelocityY = Math.abs(velocityTracker.getYVelocity());
				boolean dismiss = false;
				boolean forward = false;
				if (swiping && Math.abs(deltaX) > viewWidth / 2) {
					dismiss = true;
					forward = deltaX > 0;
				} else if (swiping && minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
						&& absVelocityY < absVelocityX) {
					// A fling counts only in the direction of the drag.
					dismiss = (velocityX < 0) == (deltaX < 0);
					forward = velocityX > 0;
				}
				boolean wasSwiping = swiping;
				if (dismiss) {
					slideOut(forward);
				} else if (swiping) {
					slideBack();
				}
				reset();
				return wasSwiping;
			}

			case MotionEvent.ACTION_CANCEL: {
				if (velocityTracker == null) {
					break;
				}
				if (swiping) {
					slideBack();
				}
				reset();
				break;
			}
		}
		return false;
	}

	// Raw coordinates are used because the view moves under the finger.
	private void addMovement(MotionEvent event) {
		MotionEvent rawEvent = MotionEvent.obtain(event);
		rawEvent.setLocation(event.getRawX(), event.getRawY());
		velocityTracker.addMovement(rawEvent);
		rawEvent.recycle();
	}

	private void reset() {
		velocityTracker.recycle();
		velocityTracker = null;
		swiping = false;
		direction = 0;
	}

	private void slideOut(final boolean forward) {
		animating = true;
		view.animate()
				.translationX(forward ? viewWidth : -viewWidth)
				.alpha(0)
				.setDuration(animationTime)
				.setListener(null)
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						callbacks.onDismiss(view, token, forward);
						// The row stays in the list, so it comes back in place.
						view.setTranslationX(0);
						view.setAlpha(1);
						animating = false;
					}
				});
	}

	private void slideBack() {
		view.animate()
				.translationX(0)
				.alpha(1)
				.setDuration(animationTime)
				.setListener(null);
	}
}
