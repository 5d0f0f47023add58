/*
 * Supplies four pages for a ViewPager: position 0 is all wallpapers, 1 premium, 2 hot, and any
 * other position double wallpapers. The title for each page comes from TAB_TITLES at the same
 * position. getCount fixes the count at four, so positions 0 to 3 always fall inside TAB_TITLES.
 */
package com.dradaza.ultra.ui_bottom.home;

import android.content.Context;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dradaza.ultra.R;
import com.dradaza.ultra.ui_bottom.Double.DoubleWallpaperFragment;
import com.dradaza.ultra.ui_bottom.Hot.HotFragment;
import com.dradaza.ultra.ui_bottom.Premium.PremiumFragment;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    @StringRes
    private static final int[] TAB_TITLES = new int[]{R.string.tab_text_allwall,R.string.tab_text_prem,R.string.tab_text_hot,R.string.tab_text_categ};
    private final Context mContext;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on each call; FragmentPagerAdapter calls getItem only when it
        // holds no fragment for that position yet.
        switch (position){
            case 0:
                return new AllWallpaper();
            case 1:
                return new PremiumFragment();
            case 2:
                return new HotFragment();
            default:
                return new DoubleWallpaperFragment();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        return 4;
    }
}
