package com.miverel.esafeme.launcher.view.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter over the given page fragments; setPageWidth(n) shows n pages across the screen.
 */
public class MyPagerAdapter extends FragmentPagerAdapter {

    /** Item ids given so far: each adapter's pages get new ids, so a reload shows its own fragments. */
    private static long itemIds;

    private final List<Fragment> fragments;
    private final long firstItemId;
    private float pageWidth = 1f;

    public MyPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
        firstItemId = itemIds;
        itemIds += fragments.size();
    }

    public void setPageWidth(int pagesAcross) {
        pageWidth = 1f / pagesAcross;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public long getItemId(int position) {
        return firstItemId + position;
    }

    @Override
    public float getPageWidth(int position) {
        return pageWidth;
    }
}
