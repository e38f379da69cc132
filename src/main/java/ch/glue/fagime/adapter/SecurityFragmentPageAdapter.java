package ch.glue.fagime.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages of a ticket's security elements, one fragment per validity. The list is held by reference:
 * its owner refills it and calls notifyDataSetChanged, which rebuilds every page.
 */
public class SecurityFragmentPageAdapter extends FragmentStatePagerAdapter {

    private final List<Fragment> fragments;

    public SecurityFragmentPageAdapter(@NonNull FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // The fragments are replaced on every refresh, so no page is kept.
        return POSITION_NONE;
    }
}
