/*
 * Queries a fragment's host makes about back navigation, title bar, title and view refresh.
 */
package ch.glue.fagime.fragment;

public interface FragmentCallback {
    boolean onIsBackNavigationAllowed();
    boolean onIsBackArrowVisible();
    boolean onIsTitleBarVisible();
    CharSequence onGetTitle();
    void onRefreshViews();
}
