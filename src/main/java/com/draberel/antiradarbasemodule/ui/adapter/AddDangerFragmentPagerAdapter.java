/*
 * Supplies a fixed number of pages, each an AddDangerPageFragment built for its own position
 * index. The page count is set once in the constructor and never changes.
 */
package com.draberel.antiradarbasemodule.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.draberel.antiradarbasemodule.ui.fragment.AddDangerPageFragment;

public class AddDangerFragmentPagerAdapter extends FragmentPagerAdapter {

    private int pagesCount;

    public AddDangerFragmentPagerAdapter(FragmentManager fm, int pagesCount) {
        super(fm);
        this.pagesCount = pagesCount;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment for the position is already held,
        // so each page is built from its index alone.
        return AddDangerPageFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return pagesCount;
    }

}
