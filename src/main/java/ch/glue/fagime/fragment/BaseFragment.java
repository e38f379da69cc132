/*
 * Supplies default answers to the FragmentCallback queries: no title, a visible title bar, back
 * navigation allowed, a back arrow shown exactly when back navigation is allowed, and a view
 * refresh that does nothing.
 */
package ch.glue.fagime.fragment;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment implements FragmentCallback
{
    @Override
    public CharSequence onGetTitle()
    {
        return null;
    }

    @Override
    public boolean onIsTitleBarVisible()
    {
        return true;
    }

    @Override
    public boolean onIsBackNavigationAllowed()
    {
        return true;
    }

    @Override
    public boolean onIsBackArrowVisible()
    {
        return onIsBackNavigationAllowed();
    }

    @Override
    public void onRefreshViews()
    {

    }
}
