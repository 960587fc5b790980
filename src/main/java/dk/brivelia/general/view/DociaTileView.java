package dk.brivelia.general.view;

import android.content.Context;
import android.graphics.Canvas;

import com.jalralio.tileview.TileView;

import dk.brivelia.general.LocationMarker;

import java.util.LinkedList;
import java.util.List;

/**
 * Custom class.<br>
 * This is same as {@link com.jalralio.tileview.TileView}, except the <b>PathManager</b> has been modified.<br>
 * The <b>PathManager</b> now accepts a list of LocationMarker as "markers"
 */
public class DociaTileView extends TileView {
    private List<LocationMarker> markers = new LinkedList<>();

    /**
     * Constructor
     * @param context
     */
    public DociaTileView(Context context) {
        // The super constructor has already added the stock path manager. It is removed here so
        // that only the custom manager below is a child view.
        super(context);
        //undo the original path manager
        this.removeView(pathManager);

        // The empty markers list is handed to the new manager and used until updatePathManager
        // stores a different list.
        pathManager = new DociaTileViewPathManager(getContext(), detailManager, markers);
        this.addView(pathManager);
    }

    /**
     * Replaces the manager's whole marker list, then invalidates so the new markers appear on the
     * next draw.
     */
    public synchronized void updatePathManager(List<LocationMarker> markerList) {
        ((DociaTileViewPathManager)pathManager).setMarkers(markerList);
        pathManager.invalidate();
    }

    /**
     * Disabling the drawing of deficiency icon value stops the rendering of numbers, or simple singular number (1, 2, 3...)
     */
    public synchronized void disableMarkerValue() {
        ((DociaTileViewPathManager)pathManager).disableMarkerValue();
        pathManager.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
