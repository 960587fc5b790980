/*
 * Pages through illustrations described by three parallel lists of resource ids (drawable, title,
 * description), creating one IllustrationFragment per position from the entries at that index. The
 * page count comes from the drawables list alone, so titles and descriptions must have at least as
 * many entries or getItem throws for the later positions.
 */
package dk.brivelia.app.desktop.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import dk.brivelia.app.desktop.fragments.IllustrationFragment;

import java.util.LinkedList;

public class PagerAdapterIllustrationFragment extends FragmentPagerAdapter {

    private LinkedList<Integer> drawables;
    private LinkedList<Integer> titles;
    private LinkedList<Integer> descriptions;
    private FragmentManager fm;

    // constructor
    public PagerAdapterIllustrationFragment(FragmentManager fm, LinkedList<Integer> drawables, LinkedList<Integer> titles, LinkedList<Integer> descriptions) {
        super(fm);
        this.drawables = drawables;
        this.titles = titles;
        this.descriptions = descriptions;
        this.fm = fm;
    }

    @Override
    public int getCount() {
        return this.drawables.size();
    }

    @Override
    public Fragment getItem(int position) {
        return IllustrationFragment.newInstance(drawables.get(position), titles.get(position), descriptions.get(position));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        FragmentTransaction trans = fm.beginTransaction();
        // Detach rather than remove: the view is torn down but the fragment stays in the manager,
        // so the pager can reattach it instead of calling getItem again.
        trans.detach((Fragment) object);
        trans.commitAllowingStateLoss();
    }

}
