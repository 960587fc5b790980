/*
 * Pages through a list of URIs, building one GalleryFragment per position from the URI at that
 * index; the page count is the list's size. The list is held by reference, so changes to it change
 * what the pager reports. destroyItem removes the fragment in its own transaction, committed even
 * after state is saved, so a page scrolled away is dropped and recreated by getItem when it is
 * shown again.
 */
package dk.brivelia.app.desktop.adapters;

import android.net.Uri;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import dk.brivelia.app.desktop.fragments.GalleryFragment;

import java.util.List;

public class GalleryAdapter extends FragmentPagerAdapter {

    private List<Uri> content;
    private FragmentManager fm;

    // constructor
    public GalleryAdapter(FragmentManager fm, List<Uri> content) {
        super(fm);
        this.content = content;
        this.fm = fm;
    }

    @Override
    public int getCount() {
        return content.size();
    }

    @Override
    public Fragment getItem(int position) {
        return GalleryFragment.newInstance(content.get(position));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        FragmentTransaction trans = fm.beginTransaction();
        // Remove, not detach, so the fragment leaves the manager entirely.
        trans.remove((Fragment) object);
        trans.commitAllowingStateLoss();
    }

}
