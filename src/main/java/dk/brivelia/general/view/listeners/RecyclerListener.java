package dk.brivelia.general.view.listeners;

import android.view.View;
import android.widget.AbsListView;

/**
 * Set on lists whose rows hold input fields. A row that scrolls out of sight and goes to the
 * scrap heap gives up its focus, so typing does not go on into a hidden row that is about to be
 * reused for another item.
 */
public class RecyclerListener implements AbsListView.RecyclerListener {

	@Override
	public void onMovedToScrapHeap(View view) {
		if (view.hasFocus()) {
			view.clearFocus();
		}
	}
}
