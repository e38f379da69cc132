/*
 * Lets a holder trigger a fragment's data load and mark it updated.
 */
package ch.glue.fagime.fragment;

public interface FavoriteFragmentUpdatable {
    void updateFragment();
    void hasBeenUpdated(boolean isUpdated);
}
