package dk.brivelia.general.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import dk.brivelia.app.desktop.R;
import dk.brivelia.general.HelperFunc;

/**
 * Implements a basic popup window.
 * 
 * Prerequisites : The underlying popup layout (R.layout.popup) must implement
 * <ul>
 * <li>a view with the id 'popup_content_holder' which in turn holds contents for the popup</li>
 * <li>a view with the id 'pointer_holder' which holds the pointer for the popup</li>
 * <li>the pointer view within the pointer holder with the id 'popup_anchor_pointer'</li>
 * </ul>
 */
public class Popup {
	/**
	 * The locations for the pointer of the popup relative to the popup itself
	 *
	 */
	public enum PointerLocation {LEFT, TOP, RIGHT, BOTTOM};
	
	/**
	 * Padding between the near popup edge (based on pointer location) and the screen border when automatically
	 * shifting the popup for optimal view (no screen overflow)
	 */
	private static final int POPUP_PADDING= 2;

	/**
	 * Context used to access system services
	 * 
	 * @see android.content.Context
	 */
	private Context context;
	
	/**
	 * Inflater used to make views from inflated layouts
	 * 
	 * @See android.view.LayoutInflater
	 */
	private LayoutInflater inflater;

	/**
	 * Manager of the windows in the application
	 * 
	 * @See android.view.WindowManager
	 */
	protected final WindowManager windowManager;
	
	/**
	 * Window showing the popup
	 * 
	 * @See android.widget.PopupWindow
	 */
	protected final PopupWindow window;
	
	/**
	 * Root view of the popup (the popup itself)
	 */
	private View root;
	
	/**
	 * EditText whose soft keyboard is hidden when the popup is touched
	 */
	private EditText focusedEdit;
	
	/**
	 * Background of the popup
	 */
	private Drawable background = null;
	
	/**
	 * Inputmethodmanager used to hide the virtual keyboard
	 * @see android.view.inputmethod.InputMethodManager
	 */
	private InputMethodManager inputMethodManager;
	
	/**
	 * Activity which holds the popup
	 */
	private Activity activity;
	
	/**
	 * The view which holds the contents of the popup
	 */
	protected ViewGroup popupContentHolder;

	
	/**
	 * The holder for the view which holds the pointer for the popup
	 */
	protected ViewGroup popupPointerHolder;
	
	/**
	 * The anchor view requesting the popup.
	 */
	protected final View anchor;
	
	/**
	 * The popup view itself
	 *  It contains the popupAnchorPointer and popupContentHolder
	 */
	protected ViewGroup popupHolder;
	
	/**
	 * The view displaying the pointer of the popup (i.e. the arrow pointing to the view which requested the popup)
	 */
	protected ImageView pointer;

	/**
	 * The pointer location of the popup relative to the view using/requesting the popup.
	 * @See PointerLocation
	 */
	private PointerLocation pointerLocation;
	
	/**
	 * Is the current device in landscape orientation?
	 */
	private boolean isLandscape;
	
	/**
	 * Construct an empty popup object
	 * 
	 * @param activity
	 *            activity holding the popup
	 * @param anchor
	 *            view which wants the popup - will determine popup position on screen
	 * @param orientation
	 * 			  rotation of the display (Surface.ROTATION_0 to Surface.ROTATION_270)
	 */
	public Popup(Activity activity, View anchor, LayoutInflater inflater, int orientation) {
		this.activity = activity;
		this.anchor = anchor;
		context = anchor.getContext();
		window = new PopupWindow(context);
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		//Determine if the current popup is oriented in landscape mode
		isLandscape = orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270;
		
		this.inflater = inflater; //Use the inflater supplied by the caller
		// Inflated without a parent, so the layout's root params are dropped. showDropDown assigns
		// them itself and casts the root to RelativeLayout.
		popupHolder = (ViewGroup) this.inflater.inflate(R.layout.popup, null);
		popupContentHolder = (ViewGroup)popupHolder.findViewById(R.id.popup_content_holder);
		popupPointerHolder = (ViewGroup)popupHolder.findViewById(R.id.pointer_holder);
		pointer = (ImageView)popupPointerHolder.findViewById(R.id.popup_anchor_pointer);
		
		//Adjust the pointer view layout based on orientation
		LinearLayout.LayoutParams pointerParams = new LinearLayout.LayoutParams(
				isLandscape?ANCHOR_POINTER_HEIGHT:ANCHOR_POINTER_WIDTH,
				isLandscape?ANCHOR_POINTER_WIDTH:ANCHOR_POINTER_HEIGHT
				);
		pointer.setLayoutParams(pointerParams);
	}
	public void setFocusedEdit(EditText focusedEdit) {
		this.focusedEdit = focusedEdit;
	};

	public PopupWindow getWindow() {
		return window;
	}

	/**
	 * Any code that is common to showing or 
	 * dropping down the popup
	 */
	protected void preShow() {
		// setContentView must be called first. It also sets pointerLocation, which showDropDown
		// switches on.
		if (root == null)
			throw new IllegalStateException("Failed to show popup");

		for (int i = 0; i < popupContentHolder.getChildCount(); i++) {
			popupContentHolder.getChildAt(i).setEnabled(true);
		}
		popupPointerHolder.setVisibility(View.VISIBLE);

		if (background == null) {
			window.setBackgroundDrawable(new BitmapDrawable(context.getResources()));	
		} else {
			// A custom background goes on the content holder only, so the pointer area outside it
			// uses the window background instead.
			window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			HelperFunc.setBackground(popupContentHolder, background);
		}
		
		// Intercept touches on the popup window
		window.setTouchInterceptor(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(focusedEdit!=null){
					//Force hide the focused edit (or a virtual keyboard might hover on the popup)
					inputMethodManager.hideSoftInputFromWindow(focusedEdit.getWindowToken(), 0);
				}
				
				// Touches outside the content holder, including those on the pointer, are also
				// forwarded to the activity.
				if (!isPointInsideView(event.getRawX(), event.getRawY(),popupContentHolder)) {
					// Pass touches outside the popup content on to the activity
					activity.dispatchTouchEvent(event);
				}
				// Returning false leaves other touches to the popup's own views. Outside touches
				// dismiss the popup and are consumed.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					dismiss();
					return true;
				} else {
					return false;
				}
			}
		});
		
		window.setWidth(LayoutParams.WRAP_CONTENT);
		window.setHeight(LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setContentView(popupHolder);
	}
	
	/**
	 * Change the background based on the given drawable
	 * 
	 * @param backgroundDrawable
	 *            The new background drawable
	 * @See android.graphics.drawable.Drawable
	 */
	public void setBackgroundDrawable(Drawable backgroundDrawable) {
		this.background = backgroundDrawable;
	}

	/**
	 * Set the view given in the first parameter
	 * as content in the popup
	 * 
	 * @param root
	 * @param pointerLocation
	 */
	public void setContentView(View root, PointerLocation pointerLocation) {
		this.root = root;
		// Each call adds another child, and earlier content is not removed.
		popupContentHolder.addView(this.root);
		this.pointerLocation = pointerLocation;
	}

	/**
	 * Inflate the view from the given layoutResID and use it
	 * to set the popup content
	 * @param layoutResID
	 * @param pointerLocation
	 */
	public void setContentView(int layoutResID, PointerLocation pointerLocation) {
		this.setContentView(inflater.inflate(layoutResID, null), pointerLocation);
	}

	/**
	 * Set listener on window dismissed.
	 * 
	 * @param listener
	 */
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		window.setOnDismissListener(listener);
	}

	public void showDropDown() {
		showDropDown(0, 0);
	}
	
	public void showAtLocation(View parent, int gravity, int x, int y) {
		preShow();
		window.setAnimationStyle(android.R.style.Animation_Dialog);
		window.showAtLocation(parent, gravity, x, y);
	}

	/**
	 * Show the popup pointing at the anchor in the way determined by pointerLocation
	 * @param xOffset
	 * @param yOffset
	 */
	public void showDropDown(int xOffset, int yOffset) {
		// Must run first. It installs popupHolder as the window content that is measured and cast
		// below.
		preShow();

		window.setAnimationStyle(android.R.style.Animation_Dialog);

		Display display = windowManager.getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]
				+ anchor.getHeight());

		// Measure the content
		RelativeLayout contentHolder = (RelativeLayout)window.getContentView();
		RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		contentHolder.setLayoutParams(contentLayoutParams);
		// A spec of 0 is UNSPECIFIED in both directions, so the size measured is the content's
		// preferred size.
		contentHolder.measure(0, 0);
		final int measuredContentWidth = contentHolder.getMeasuredWidth();
		final int measuredContentHeight=contentHolder.getMeasuredHeight();

		// Check if popup exceeds screen limits
		int additionalMoveRight=(anchorRect.left + measuredContentWidth + POPUP_PADDING) > screenWidth?anchorRect.left+measuredContentWidth+POPUP_PADDING-ANCHOR_POINTER_WIDTH-screenWidth:0; //Move the popup this many pixels to fits on screen if it's outside the screen
		// Same check vertically, without subtracting the pointer size.
		int additionalMoveDown=(anchorRect.top + measuredContentHeight + POPUP_PADDING) > screenHeight?anchorRect.top+measuredContentHeight+POPUP_PADDING-screenHeight:0;

		int xPos = 0, yPos = 0; //Position of the popup
		int confLeftMargin = 0, confRightMargin = 0, confTopMargin = 0, confBottomMargin = 0; // Margin of the pointer relative to the popup

		//Position the popup relative to the anchor based on the pointer location
		switch(pointerLocation){
		case TOP:
			xPos = anchorRect.left;
			yPos = anchorRect.bottom + ANCHOR_POINTER_HEIGHT / 2; // we add a space between anchor and arrow
			// Example: with an anchor 40 px wide and no offsets, the margin is 20 - 3 - 1 = 16.
			confLeftMargin = anchor.getWidth() / 2 - ANCHOR_POINTER_HEIGHT / 2 + xOffset + additionalMoveRight-1; //set the margin relative to the popup background
			pointer.setBackgroundResource(R.drawable.top_triangle);
			break;
		case BOTTOM:
			xPos = anchorRect.left;
			// Places the popup above the anchor, leaving room for the pointer plus padding.
			yPos = anchorRect.top - measuredContentHeight-ANCHOR_POINTER_HEIGHT-POPUP_PADDING;
			confLeftMargin = anchor.getWidth() / 2 - ANCHOR_POINTER_WIDTH / 2 + xOffset + additionalMoveRight;
			// The pointer sits at the content's bottom edge, overlapping it by 1 px.
			confTopMargin = measuredContentHeight-1 ;
			pointer.setBackgroundResource(R.drawable.bottom_triangle);
			break;
		case LEFT:
			xPos = anchorRect.right + ANCHOR_POINTER_HEIGHT / 2; // we add a space between anchor and arrow
			yPos = anchorRect.top;
			confTopMargin = anchor.getHeight() / 2 - ANCHOR_POINTER_HEIGHT / 2 + yOffset + additionalMoveDown;
			pointer.setBackgroundResource(R.drawable.right_triangle);
			break;
		case RIGHT:
			// Places the popup left of the anchor, and the pointer at the content's right edge.
			xPos = anchorRect.left - measuredContentWidth - ANCHOR_POINTER_HEIGHT-POPUP_PADDING;
			yPos = anchorRect.top;
			confLeftMargin = measuredContentWidth - POPUP_PADDING;
			confTopMargin = anchor.getHeight() / 2 - ANCHOR_POINTER_HEIGHT / 2 + yOffset  + additionalMoveDown;
			pointer.setBackgroundResource(R.drawable.left_triangle);
			break;
		}

		//Update the pointer position
		contentLayoutParams.setMargins(confLeftMargin, confTopMargin, confRightMargin, confBottomMargin);
		popupPointerHolder.setLayoutParams(contentLayoutParams);


		
		// If showing fails, the exception is only printed and the popup stays hidden.
		try{
			window.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, xPos, yPos);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Check if point with screen coordinates (x,y)
	 * is inside given view rectangle.
	 * 
	 * @param x
	 * @param y
	 * @param view
	 * @return true if touches rectangle of given view
	 */
	private boolean isPointInsideView(float x, float y, View view) {
		int location[] = new int[2];
		view.getLocationOnScreen(location);
		int viewX = location[0];
		int viewY = location[1];

		// Point is inside view bounds?
		if ((x > viewX && x < (viewX + view.getWidth())) && (y > viewY && y < (viewY + view.getHeight()))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Hide the popup window
	 */
	public void dismiss() {
		
		// preShow re-enables these children and makes the pointer holder visible again.
		for (int i = 0; i < popupContentHolder.getChildCount(); i++) {
			View view = popupContentHolder.getChildAt(i);
			view.setSelected(false);
			view.setEnabled(false);
		}

		popupPointerHolder.setVisibility(View.INVISIBLE);
		
		window.dismiss();
		
	}
		

	private static final int ANCHOR_POINTER_HEIGHT=6;
	private static final int ANCHOR_POINTER_WIDTH=9;

}
