/*
 * Supplies the intro pages to a ViewPager and creates a new fragment instance whenever a position
 * is requested. FragmentStatePagerAdapter may destroy pages that are out of view and keep only
 * their saved state.
 */
package ch.glue.fagime.adapter.quaberen;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ch.glue.fagime.fragment.quaberen.QuaberenIntroFragment0;
import ch.glue.fagime.fragment.quaberen.QuaberenIntroFragment1;
import ch.glue.fagime.fragment.quaberen.QuaberenIntroFragment2;
import ch.glue.fagime.fragment.quaberen.QuaberenIntroFragment3;
import ch.glue.fagime.fragment.quaberen.QuaberenIntroFragment4;

public class QuaberenIntroPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Must equal the number of distinct pages in getItem, since the pager asks for positions 0 to
     * NUM_INTRO_PAGES - 1.
     */
    private static final int NUM_INTRO_PAGES = 5;

    public QuaberenIntroPagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 0: return QuaberenIntroFragment0.newInstance();
            case 1: return QuaberenIntroFragment1.newInstance();
            case 2: return QuaberenIntroFragment2.newInstance();
            case 3: return QuaberenIntroFragment3.newInstance();
            // Position 4, and any position outside 0 to 3, gets the last page.
            default: return QuaberenIntroFragment4.newInstance();
        }
    }

    @Override
    public int getCount() {
        return NUM_INTRO_PAGES;
    }

}
