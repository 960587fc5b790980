/*
 * Shows a short paged illustration guide and opens the scribble list when its start button is
 * pressed. initializeContent fills three parallel lists of drawable, title and description
 * resources, one entry per page, and the pager adapter displays them. The PageControl indicator
 * gets the same page count and follows the selected page through onPageSelected, and the current
 * page survives recreation under "n".
 */
package dk.brivelia.app.desktop;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import dk.brivelia.app.desktop.adapters.PagerAdapterIllustrationFragment;
import dk.brivelia.general.view.PageControl;

import java.util.LinkedList;

public class IllustrationSlider_Activity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private static final String TAG = "IllustrationSlider_Activity";
    /**
     * Default for "slider_type" and the only type initializeContent fills, so any other value
     * leaves the lists empty and the pager without pages.
     */
    public static final int SCRIBBLE_ILLUSTRATED_SLIDER = 0;

    private PageControl pageControl;

    private ViewPager viewPager;
    private PagerAdapterIllustrationFragment pagerAdapter;
    private Button startButton;

    /**
     * Parallel lists: the same index in all three describes one page, so each page must add an
     * entry to every list.
     */
    private LinkedList<Integer> drawables;
    private LinkedList<Integer> titles;
    private LinkedList<Integer> descriptions;
    private int sliderType;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.illustration_slider);

        getSupportActionBar().setTitle(R.string.scribble_title);

        sliderType = getIntent().getIntExtra("slider_type", SCRIBBLE_ILLUSTRATED_SLIDER);
        drawables = new LinkedList<Integer>();
        titles = new LinkedList<Integer>();
        descriptions = new LinkedList<Integer>();

        initializeContent();

        startButton = findViewById(R.id.start_button);
        startButton.setOnClickListener(this);

        viewPager = findViewById(R.id.illustration_pager);
        pagerAdapter = new PagerAdapterIllustrationFragment(getSupportFragmentManager(),
                drawables, titles, descriptions);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        pageControl = findViewById(R.id.page_number);
        // The indicator's page count follows drawables, which holds five entries for the scribble
        // slider.
        pageControl.setPageCount(drawables.size());

        Log.i(TAG, "Created");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the indicator's page number, which onPageSelected keeps equal to the pager's
        // current page.
        outState.putInt("n", pageControl.getPageNumber());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        int n = savedInstanceState.getInt("n", 0);
        // Restores the pager and the indicator together; invalidate redraws the indicator on the
        // restored page.
        viewPager.setCurrentItem(n);
        pageControl.setPageNumber(n);
        pageControl.invalidate();
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void initializeContent() {
        // Add page content here
        if (sliderType == SCRIBBLE_ILLUSTRATED_SLIDER) {
            // Illustration

            drawables.addLast(R.drawable.scribble_howto_illlustration_1);
            titles.add(R.string.scribble_slider_title_1);
            descriptions.add(R.string.scribble_slider_description_1);

            drawables.addLast(R.drawable.scribble_howto_illlustration_2);
            titles.add(R.string.scribble_slider_title_2);
            descriptions.add(R.string.scribble_slider_description_2);

            drawables.addLast(R.drawable.scribble_howto_illlustration_3);
            titles.add(R.string.scribble_slider_title_3);
            descriptions.add(R.string.scribble_slider_description_3);

            drawables.addLast(R.drawable.scribble_howto_illlustration_4);
            titles.add(R.string.scribble_slider_title_4);
            descriptions.add(R.string.scribble_slider_description_4);

            drawables.addLast(R.drawable.scribble_howto_illlustration_5);
            titles.add(R.string.scribble_slider_title_5);
            descriptions.add(R.string.scribble_slider_description_5);
        }
    }

    /**
     * Required by OnPageChangeListener; only page selection needs handling here.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onClick(View v) {
        // Finishes after opening the scribble list, so going back does not return to the guide.
        if (v.getId() == R.id.start_button) {
            Intent intent = new Intent(this, ScribbleList_Activity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onPageSelected(int position) {
        pageControl.setPageNumber(position);
        pageControl.invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
