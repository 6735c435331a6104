/*
 * Supplies the pages of the fire positions screen. Each page is inflated into the container, and
 * the Fireposition screen is asked to fill it. Because the page view itself is the key object,
 * isViewFromObject compares by identity and destroyItem just removes the view.
 */
package pager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import caltaro.anote.Fireposition;
import trbw.note_2b16.R;

/**
 * The two pages of the fire positions screen: fire positions, then focus points. Each page is
 * handed to the screen to be filled.
 */
public class FocusPagerAdapter extends PagerAdapter {
    private final Context context;
    private final int pageCount;
    private final Fireposition owner;

    public FocusPagerAdapter(Context context, int pageCount, Fireposition owner) {
        this.context = context;
        this.pageCount = pageCount;
        this.owner = owner;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // inflated with the screen's own theme
        View page = owner.getLayoutInflater().inflate(position == 0 ? R.layout.fp_page : R.layout.focus_page,
                container, false);
        // The page is attached to the container before it is filled. Position 0 gets the fire
        // positions layout, and every other position gets the focus points layout.
        container.addView(page);
        if (position == 0) owner.MakeContentFPs(page);
        else owner.MakeContentFocusPoints(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object page) {
        container.removeView((View) page);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object page) {
        return view == page;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles follow the same split: position 0 is the fire positions tab, and any other
        // position is focus points.
        return context.getString(position == 0 ? R.string.lab_FP : R.string.FocusPoints);
    }
}
