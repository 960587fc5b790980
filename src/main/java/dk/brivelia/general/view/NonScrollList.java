/*
 * Lays out each item of a ListAdapter as a child of a vertical LinearLayout, so the rows never
 * scroll on their own. setAdapter creates one view per item, each followed by a one-pixel divider,
 * and onClick forwards row clicks to the registered OnNonScrollItemClickListener.
 */
package dk.brivelia.general.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import dk.brivelia.app.desktop.R;

public class NonScrollList extends LinearLayout implements View.OnClickListener {

	ListAdapter adapter = null;
	OnNonScrollItemClickListener itemListener = null;

	public NonScrollList(Context context) {
		super(context);
		initNonScrollList(context, null);
	}

	public NonScrollList(Context context, AttributeSet attrs) {
		super(context, attrs);
		initNonScrollList(context, attrs);
	}
	
	protected void initNonScrollList(Context context, AttributeSet attrs){
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		setOrientation(LinearLayout.VERTICAL);

	}

	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;

		// Each call rebuilds every row, and later adapter changes show up only when setAdapter
		// runs again.
		removeAllViews();

		for (int i = 0; i < this.adapter.getCount(); i++) {
			// Passing null as convertView makes the adapter create each row view afresh.
			View v = this.adapter.getView(i, null, this);
			addView(v);
			v.setClickable(true);
			v.setOnClickListener(this);
			View divider = new View(getContext());
			LayoutParams dividorParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, 1);
			divider.setBackgroundResource(R.drawable.divider);
			divider.setLayoutParams(dividorParams);
			addView(divider);

		}
	}
	
	public ListAdapter getAdapter(){
		return adapter;
	}
	
	public void setOnNonScrollItemClickListener(OnNonScrollItemClickListener listener){
		itemListener = listener;
	}

	@Override
	public void onClick(View view) {
		if(itemListener != null){
			// Position and id always arrive as 0, so the listener must tell rows apart by the
			// clicked view.
			itemListener.onNonScrollItemClick(this, view, 0, 0);
		}
		
	}
}
