/*
 * Backs a grid of color swatches, one for each resource id in mThumbIds, and marks the swatch at
 * positionToSelect with a visible border. The selected position is fixed at construction and read
 * back through getPositionToSelect. getItem returns null and every item id is 0.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import dk.brivelia.app.desktop.R;

/**
 * Adapter for a grid of selectable colors
 * 
 */
public class ColorAdapter extends BaseAdapter{
	private Context mContext;
	private int positionToSelect;

	public int getPositionToSelect() {
		return positionToSelect;
	}

	public ColorAdapter(Context context, int selectedPosition){
		mContext = context;
		positionToSelect = selectedPosition;
	}

	@Override
	public int getCount() {
		// Fixed at 15, the length of mThumbIds.
		return mThumbIds.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.capture_colorgrid_item, null); 

			if(positionToSelect == position){
				LinearLayout selectedBorder = (LinearLayout) convertView.findViewById(R.id.image_border);
				selectedBorder.setVisibility(View.VISIBLE);
			}
		}else{
			// A recycled cell may have been the selected one, so its border is hidden unless it
			// now shows the selected position. Example: with 2 selected, a cell moving from
			// position 2 to 5 loses its border, while the check below shows it again for a cell at
			// position 2.
			if(positionToSelect != position){
				LinearLayout selectedBorder = (LinearLayout) convertView.findViewById(R.id.image_border);
				selectedBorder.setVisibility(View.GONE);
			}
		}
		ImageView colorImageView = (ImageView) convertView.findViewById(R.id.capture_colorgrid_image);
		colorImageView.setImageResource(mThumbIds[position]);

		if(positionToSelect == position){
			LinearLayout selectedBorder = (LinearLayout) convertView.findViewById(R.id.image_border);
			selectedBorder.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	// references to our colors
	private Integer[] mThumbIds = { R.color.capture1, R.color.capture2, R.color.capture3,
			R.color.capture4, R.color.capture5, R.color.capture6,
			R.color.capture7, R.color.capture8, R.color.capture9,
			R.color.capture10, R.color.capture11, R.color.capture12,
			R.color.capture13, R.color.capture14, R.color.capture15
	};
}
