/*
 * Supplies a grid of fixed color swatches, one cell per color resource, each drawn by a preview
 * view set to that color. getItem returns null and getItemId returns 0, so callers must work with
 * positions. positionToSelect is only stored and handed back to callers and does not affect
 * drawing.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import dk.brivelia.app.desktop.R;
import dk.brivelia.general.view.ScribbleUserListColorPreview;

public class ScribbleColorAdapter extends BaseAdapter {

    private Context context;
    private int positionToSelect;
    /**
     * Array order defines grid positions, so position 0 is capture1 and position 14 is capture15.
     */
    private Integer[] mThumbIds = new Integer[]{
            R.color.capture1,
            R.color.capture2,
            R.color.capture3,
            R.color.capture4,
            R.color.capture5,
            R.color.capture6,
            R.color.capture7,
            R.color.capture8,
            R.color.capture9,
            R.color.capture10,
            R.color.capture11,
            R.color.capture12,
            R.color.capture13,
            R.color.capture14,
            R.color.capture15};

    public ScribbleColorAdapter(Context c, int positionToSelect) {
        context = c;
        this.positionToSelect = positionToSelect;
    }

    public int getCount() {
        return mThumbIds.length;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View grid;

        // Reuses a recycled cell when given one and inflates a new one only otherwise.
        if (convertView == null) {
            grid = LayoutInflater.from(context).inflate(R.layout.scribble_colorgrid_item, null);
        } else {
            grid = convertView;
        }

        ScribbleUserListColorPreview preview = (ScribbleUserListColorPreview) grid.findViewById(R.id.scribble_colorgrid_image);
        // Resolves the color resource id to its ARGB int value before handing it to the preview.
        preview.setColorFromHex(context.getResources().getColor(mThumbIds[position]));
        // Keeps the preview from taking focus away from the grid cell.
        preview.setFocusable(false);
        preview.invalidate();

        return grid;
    }

    public int getPositionToSelect() {
        return positionToSelect;
    }
}
