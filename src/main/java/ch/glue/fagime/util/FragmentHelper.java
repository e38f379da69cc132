package ch.glue.fagime.util;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ch.glue.fagime.fragment.RoutingDetailsFragment;
import ch.glue.fagime.fragment.RoutingSettingsFragment;

import java.util.List;

/**
 * Helper class for managing Fragments
 */

public class FragmentHelper {
    //---------- Constants ----------

    private final static String TAG = FragmentHelper.class.getSimpleName();

    //---------- Static functions ----------

    /*
       Finds the currently displayed fragment in the container view
     */
    /**
     * Finds the fragment associated with the supplied FragmentActivity and container
     *
     * @param activity    Activity
     * @param containerId Container view ID
     * @return The fragment if successful
     */
    public static Fragment getFragmentInView(FragmentActivity activity, int containerId) {
        // Returns null when the activity is null or nothing has been added to or inflated into
        // that container.
        if (activity == null) {
            return null;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(containerId);

        return fragment;
    }

    /*
      Searches for a fragment associated with the given FragmentActivity and tag
     */

    /**
     * Searches for a fragment associated with the given FragmentActivity and tag
     *
     * @param activity Activity
     * @param tag      Tag of the fragment
     * @return The fragment if successful
     */
    @Nullable
    public static Fragment getFragmentByTag(FragmentActivity activity, @NonNull String tag) {
        if (activity == null) {
            return null;
        }

        return getFragmentByTag(activity.getSupportFragmentManager(), tag);
    }

    /*
       Searches for a fragment associated with the given fragment manager and tag
     */

    /**
     * Searches for a fragment associated with the given fragment manager and tag
     *
     * @param fragmentManager Fragment manager
     * @param tag             Tag of the fragment
     * @return The fragment if successful
     */
    @Nullable
    public static Fragment getFragmentByTag(FragmentManager fragmentManager, @NonNull String tag) {
        if (fragmentManager == null) {
            return null;
        }

        return fragmentManager.findFragmentByTag(tag);
    }

    /*
      Removes the topmost fragment from the specified container view

      This won't work when showing the fragment container views permanently!
     */

    /**
     * Removes the topmost fragment from the specified container view
     * <p>
     * This won't work when showing the fragment container views permanently!
     *
     * @param activity    Activity
     * @param containerId Container view ID
     */
    public static void removeTopmostFragmentFromView(FragmentActivity activity, int containerId) {
        if (activity == null) {
            return;
        }

        // The removal is not added to the back stack, so Back cannot bring this fragment back.
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(containerId);

        if (fragment != null) {
            try {
                // Runs synchronously and is also allowed after the activity state has been saved.
                // A failure is logged and swallowed, so callers cannot tell whether the fragment
                // is gone.
                fragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            } catch (IllegalStateException ex) {
                Logger.e(TAG, "Error removing fragment from container view", ex);
            }
        }
    }

    /*
      Checks if a fragment's view is currently visible or not
     */

    /**
     * Checks if a fragment's view is currently visible or not
     *
     * @param fragment Fragment to check
     * @return The visibility
     */
    public static boolean isFragmentViewVisible(Fragment fragment) {
        if (fragment != null) {
            View view = fragment.getView();

            if (view != null) {
                // getGlobalVisibleRect() is false when the view is detached, hidden or fully
                // clipped. So a fragment that is added but scrolled or covered out of the window
                // also counts as not visible.
                return view.getGlobalVisibleRect(new Rect());
            }
        }

        // Also reached before the fragment's view is created and after it is destroyed.
        return false;
    }

    /*
      Pops the top fragment from the back stack (if any) causing it to be destroyed
     */

    public static void popTopFragmentFromBackStack(FragmentActivity activity) {
        if (activity == null) {
            Logger.e(TAG, "Activity is null, cannot pop fragment from back stack");

            return;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        try {
            // Pops synchronously. An empty back stack is a no-op, and an IllegalStateException is
            // only logged.
            fragmentManager.popBackStackImmediate();
        } catch (IllegalStateException ex) {
            Logger.e(TAG, "Could not pop fragment from back stack", ex);
        }
    }

    /*
      Removes all fragments from the back stack except those which represent favorites
     */

    public static void clearBackStackKeepingFavoriteFragments(FragmentActivity activity) {
        if (activity == null) {
            Logger.e(TAG, "Activity is null, cannot clear back stack");

            return;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // The count is read once. Each iteration pops one entry, and a failed pop still advances
        // i, so the loop always ends after this many attempts.
        int backStackEntries = fragmentManager.getBackStackEntryCount();

        for (int i = 0; i < backStackEntries; i++) {
            try {
                fragmentManager.popBackStackImmediate();
            } catch (IllegalStateException ex) {
                Logger.e(TAG, "Could not pop back stack entry at index " + i + ", ignoring", ex);
            }
        }
    }

    /**
     * Removes all non-visible RoutingSettingsFragment and RoutingDetailsFragment instances that are currently in memory
     *
     * @param activity Activity
     */
    public static void removeNonVisibleRoutingSettingsAndRoutingDetailsFragments(FragmentActivity activity) {
        if (activity == null) {
            Logger.e(TAG, "Activity is null, cannot remove fragments");

            return;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();

        if (fragments != null) {
            final int fragmentCount = fragments.size();

            // Walks from the last index down. If removals shrink the list, the lower indices still
            // point at fragments not yet visited.
            for (int i = fragmentCount - 1; i >= 0; i--) {
                Fragment fragment = fragments.get(i);
                // Visibility is taken before any removal in this pass. It feeds both the removal
                // test and the log name.
                boolean fragmentVisible = isFragmentViewVisible(fragment);

                String fragmentName = "";

                if (fragment != null) {
                    final String className = fragment.getClass().getSimpleName();
                    final String fragmentId = Integer.toHexString(fragment.getId());
                    String fragmentTag = fragment.getTag();

                    if (fragmentTag == null) {
                        fragmentTag = "<none>";
                    }

                    // Used only in the error log. It is built for every fragment, including the
                    // ones that are kept.
                    fragmentName = className + " (ID = 0x" + fragmentId + ", tag = " + fragmentTag + ", visible = " + fragmentVisible + ")";
                }

                if (!fragmentVisible) {
                    // A null entry fails instanceof, so it is skipped here without a null check.
                    if (fragment instanceof RoutingSettingsFragment || fragment instanceof RoutingDetailsFragment) {
                        try {
                            fragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
                        } catch (IllegalStateException ex) {
                            Logger.e(TAG, "Could not remove " + fragmentName, ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes all favorite fragments that are currently in memory
     *
     * @param activity Activity
     */
    public static void removeAllFavoriteFragments(FragmentActivity activity) {
        if (activity == null) {
            Logger.e(TAG, "Activity is null, cannot remove fragments");

            return;
        }

        removeAllFavoriteFragments(activity.getSupportFragmentManager());
    }

    /**
     * Removes all favorite fragments that are currently in memory
     *
     * @param fragmentManager Fragment manager
     */
    public static void removeAllFavoriteFragments(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            Logger.e(TAG, "Fragment manager is null, cannot remove fragments");

            return;
        }

        List<Fragment> fragments = fragmentManager.getFragments();

        if (fragments != null) {
            final int fragmentCount = fragments.size();

            for (int i = fragmentCount - 1; i >= 0; i--) {
                Fragment fragment = fragments.get(i);
                String fragmentName;

                if (fragment != null) {
                    final String className = fragment.getClass().getSimpleName();
                    final String fragmentId = Integer.toHexString(fragment.getId());
                    String fragmentTag = fragment.getTag();

                    if (fragmentTag == null) {
                        fragmentTag = "<none>";
                    }

                    fragmentName = className + " (ID = 0x" + fragmentId + ", tag = " + fragmentTag + ")";

                    if (fragmentTag.startsWith("favFrag")) {
                        try {
                            fragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
                        } catch (IllegalStateException ex) {
                            Logger.e(TAG, "Could not remove " + fragmentName, ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes all RoutingSettingsFragment and RoutingDetailsFragment instances that are currently in memory
     *
     * @param activity Activity
     */
    public static void removeAllRoutingSettingsAndRoutingDetailsFragments(FragmentActivity activity) {
        if (activity == null) {
            Logger.e(TAG, "Activity is null, cannot remove fragments");

            return;
        }

        removeAllRoutingSettingsAndRoutingDetailsFragments(activity.getSupportFragmentManager());
    }

    /**
     * Removes all RoutingSettingsFragment and RoutingDetailsFragment instances that are currently in memory
     *
     * @param fragmentManager Fragment manager
     */
    public static void removeAllRoutingSettingsAndRoutingDetailsFragments(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            Logger.e(TAG, "Fragment manager is null, cannot remove fragments");

            return;
        }

        List<Fragment> fragments = fragmentManager.getFragments();

        if (fragments != null) {
            final int fragmentCount = fragments.size();

            for (int i = fragmentCount - 1; i >= 0; i--) {
                Fragment fragment = fragments.get(i);
                String fragmentName = "";

                if (fragment != null) {
                    final String className = fragment.getClass().getSimpleName();
                    final String fragmentId = Integer.toHexString(fragment.getId());
                    String fragmentTag = fragment.getTag();

                    if (fragmentTag == null) {
                        fragmentTag = "<none>";
                    }

                    fragmentName = className + " (ID = 0x" + fragmentId + ", tag = " + fragmentTag + ")";
                }

                // Unlike the non-visible variant, this removes matching fragments even while they
                // are on screen.
                if (fragment instanceof RoutingSettingsFragment || fragment instanceof RoutingDetailsFragment) {
                    try {
                        fragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
                    } catch (IllegalStateException ex) {
                        Logger.e(TAG, "Could not remove " + fragmentName, ex);
                    }
                }
            }
        }
    }

    /*
      Hides the fragment associated with the given fragment manager and tag
     */

    /**
     * Hides the fragment associated with the given fragment manager and tag
     *
     * @param fragmentManager Fragment manager to use
     * @param tag             Tag associated with fragment to hide
     */
    public static void hideFragment(@Nullable FragmentManager fragmentManager, @NonNull String tag) {
        if (fragmentManager == null) {
            // ignore
            return;
        }

        Fragment fragment = fragmentManager.findFragmentByTag(tag);

        if (fragment == null) {
            // ignore
            return;
        }

        // Asynchronous and not on the back stack. The fragment stays added with its view hidden,
        // so findFragmentByTag still finds it. A missing manager or tag is ignored silently.
        fragmentManager.beginTransaction().hide(fragment).commitAllowingStateLoss();
    }

    /*
      Unhides the fragment associated with the given fragment manager and tag
     */

    /**
     * Unhides the fragment associated with the given fragment manager and tag
     *
     * @param fragmentManager Fragment manager to use
     * @param tag             Tag associated with fragment to unhide
     */
    public static void unhideFragment(@Nullable FragmentManager fragmentManager, @NonNull String tag) {
        if (fragmentManager == null) {
            // ignore
            return;
        }

        Fragment fragment = fragmentManager.findFragmentByTag(tag);

        if (fragment == null) {
            // ignore
            return;
        }

        // Counterpart of hideFragment(). It is asynchronous, and nothing happens when no fragment
        // has this tag.
        fragmentManager.beginTransaction().show(fragment).commitAllowingStateLoss();
    }

    /**
     * Shows the specified fragment in the designated container view
     *
     * @param activity       FragmentActivity to use
     * @param containerId    Container view ID
     * @param addToBackStack Whether to add to the back stack or not
     * @param tag            Tag to assign to the fragment
     * @param fragment       Fragment to show
     */
    public static void showFragmentInContainer(@NonNull FragmentActivity activity, int containerId, boolean addToBackStack, @Nullable String tag, @NonNull Fragment fragment) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        showFragmentInContainer(fragmentManager, containerId, addToBackStack, tag, fragment);
    }

    /*
      Shows the specified fragment in the designated container view
     */

    /**
     * Shows the specified fragment in the designated container view
     *
     * @param fragmentManager Fragment manager to use
     * @param containerId     Container view ID
     * @param addToBackStack  Whether to add to the back stack or not
     * @param tag             Tag to assign to the fragment
     * @param fragment        Fragment to show
     */
    public static void showFragmentInContainer(@NonNull FragmentManager fragmentManager, int containerId, boolean addToBackStack, @Nullable String tag, @NonNull Fragment fragment) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // replace() removes every fragment currently added to this container before adding the new
        // one.
        fragmentTransaction.replace(containerId, fragment, tag);

        if (addToBackStack) {
            // The same tag names the back-stack entry, so it can be used as the name for a later
            // pop.
            fragmentTransaction.addToBackStack(tag);
        }

        // commit() is asynchronous and throws IllegalStateException once the activity state has
        // been saved. This differs from the state-loss-tolerant commits used elsewhere in this
        // class.
        fragmentTransaction.commit();
    }

    //---------- Helper functions for debugging ----------

    public static void logFragments(FragmentActivity activity, String methodName) {
    }

    public static void logFragments(FragmentManager fragmentManager, String methodName) {
    }

    public static void logBackStack(FragmentActivity activity, String methodName) {
    }

    public static void logFragmentInContainerView(FragmentActivity activity, String methodName, int containerId) {
    }

    public static void logFragmentInContainerView(Context context, FragmentManager fragmentManager, String methodName, int containerId) {
    }
}
