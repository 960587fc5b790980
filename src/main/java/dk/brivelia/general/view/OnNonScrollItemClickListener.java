/*
 * Callback that NonScrollList invokes with itself and the clicked row view.
 */
package dk.brivelia.general.view;

import android.view.View;

public interface OnNonScrollItemClickListener {
	
	public abstract void onNonScrollItemClick(View parent, View v, int i, long l);
	
}
