package dk.brivelia.app.desktop;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasure;
import dk.brivelia.app.desktop.fragments.SafetyRoundMeasureFragment;
import dk.brivelia.app.desktop.fragments.SafetyRoundMeasureStatusLogFragment;

/**
 * A task that has been sent: its details and its status history as two tabs. The menu and the
 * results are handled as in SafetyRoundMeasureActivity.
 */
public class SafetyRoundMeasureTabActivity extends SafetyRoundMeasureActivity implements ActionBar.TabListener {

    public static final String EXTRA_SR_MEASURE_ID = "SafetyRoundMeasureID";

    private static final int TAB_TASK = 0;
    private static final int TAB_STATUS_LOG = 1;

    private ActionBar actionBar;
    private ViewPager viewPager;

    @Override
    protected void showMeasure(Bundle savedInstanceState) {
        setContentView(R.layout.master_project_pager);

        // The pager comes first: adding the first tab selects it
        viewPager = findViewById(R.id.pager);
        // Both pages stay alive, so unsaved edits of the task survive a look at its history
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(new MeasurePagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.addTab(actionBar.newTab().setText(R.string.sr_tab_task).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(R.string.sr_tab_status_log).setTabListener(this));
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    private class MeasurePagerAdapter extends FragmentPagerAdapter {

        public MeasurePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == TAB_STATUS_LOG) {
                SafetyRoundMeasure measure = (SafetyRoundMeasure) new SafetyRoundMeasure(db).get(getIntent().getIntExtra(EXTRA_SR_MEASURE_ID, 0));
                return SafetyRoundMeasureStatusLogFragment.newInstance(measure);
            }
            Fragment fragment = new SafetyRoundMeasureFragment();
            fragment.setArguments(new Bundle(getIntent().getExtras()));
            return fragment;
        }

        /**
         * Also called for pages the fragment manager restored, so the task fragment is known for
         * the menu and the results either way.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            if (position == TAB_TASK) {
                measureFragment = (SafetyRoundMeasureFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
