/*
 * Hosts a pager that shows the front page alone until the front page reports that SwissPassMobile
 * is available. It then shows both the front and back pages, with a row of dot indicators. The
 * front child calls activateViewPager, which switches the page count between one and two and
 * rebuilds the dots. While the fragment is resumed it holds the window at full brightness and
 * keeps the screen on, and it undoes both in onPause. An animation WebView loads a light or dark
 * asset page and gets its height recomputed from its width after each layout pass.
 */
package ch.sbb.spc;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Fragment with two QR-Codes, the customer image and the customer data.
 * This fragment contains a ViewPager {@link WrapContentHeightViewPager} that displays the
 * {@link SwissPassMobileFrontFragment} and the {@link SwissPassMobileBackFragment}.
 */
public class SwissPassMobileFragment extends Fragment implements ViewPager.OnPageChangeListener, SwissPassMobileView {

    /**
     * Dot width and height passed straight to ViewGroup.LayoutParams, so they are measured in
     * pixels.
     */
    private static final int DOT_SIZE = 32;
    private static final String ANIMATION_FILE_LIGHTMODE = "file:///android_asset/sp-ani.html";
    private static final String ANIMATION_FILE_DARKMODE = "file:///android_asset/sp-ani_darkmode.html";

    private SwissPassMobileFrontFragment swissPassMobileFrontFragment;
    private SwissPassMobileBackFragment swissPassMobileBackFragment;
    /**
     * Read by the adapter's getCount; stays 1 (front page only) until activateViewPager(true).
     */
    private int numberOfPages = 1;
    private LinearLayout llDot;
    /**
     * Holds 0 or 2 and doubles as the current pager state, which activateViewPager and
     * deactivateViewPager compare against to skip calls that change nothing.
     */
    private int numberOfDots = 0;
    private WrapContentHeightViewPager pager;
    private PagerAdapter pagerAdapter;
    private WebView animation;
    /**
     * Set from the night-mode bits in onCreateView; when the mode is undefined the default branch
     * leaves it false, so the light assets are used.
     */
    private boolean isDarkMode = false;

    /**
     * Depends on isDarkMode, so it only gives the right file after the night-mode switch in
     * onCreateView has run.
     */
    private String getAnimationFile() {
        if (!isDarkMode) {
            return ANIMATION_FILE_LIGHTMODE;
        } else {
            return ANIMATION_FILE_DARKMODE;
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.swisspassmobile_fragment, container, false);
        swissPassMobileFrontFragment = SwissPassMobileFrontFragment.newInstance();
        swissPassMobileBackFragment = SwissPassMobileBackFragment.newInstance();
        llDot = view.findViewById(R.id.llDots);
        pager = view.findViewById(R.id.swisspassmobile_viewPager);
        // The mask keeps only the night-mode bits of uiMode; in the undefined case the dot row
        // keeps its layout background.
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_NO:
                isDarkMode = false;
                llDot.setBackgroundColor(getResources().getColor(R.color.swisspass_white));
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                isDarkMode = true;
                llDot.setBackgroundColor(getResources().getColor(R.color.swisspass_darkmode_background));
                break;
            default:
                break;
        }

        animation = view.findViewById(R.id.swisspassAnimation);

        // enable JavaScript
        animation.getSettings().setJavaScriptEnabled(true);
        animation.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        animation.getSettings().setAllowFileAccess(true);
        animation.getSettings().setAllowFileAccessFromFileURLs(true);

        // Prevent loading content by URL in built-in browser or other apps
        animation.setWebViewClient(new WebViewClient());
        animation.loadUrl(getAnimationFile());
        // Registered on each onCreateView and runs on every global layout pass.
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Height is the width divided by 2.667, truncated to int; for example a width of
                // 800 gives 299.96, stored as 299. Because it depends only on the width, later
                // passes produce the same height.
                int height = (int) ((animation.getLayoutParams().width) / 2.667);
                ViewGroup.LayoutParams lp = animation.getLayoutParams();
                lp.height = height;
                animation.setLayoutParams(lp);
            }
        });

        // The child fragment manager is used because the pages are fragments nested inside this
        // fragment.
        pagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());

        // With at most two pages, a limit of 2 keeps both page fragments alive, so the back page
        // is not torn down while the front one is shown.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);
        return view;
    }

    /**
     * Rebuilds every dot from scratch with the inactive image and then marks the first one active;
     * with numberOfDots 0 the row just ends up empty.
     */
    private void initDotsIndicator() {
        // Don't do anything if the fragment is not attached to the activity
        if (!isAdded()) {
            return;
        }

        // Clears the old dots so that switching between 0 and 2 never leaves extra views behind.
        llDot.removeAllViews();

        for (int i = 0; i < numberOfDots; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setLayoutParams(new android.view.ViewGroup.LayoutParams(DOT_SIZE, DOT_SIZE));
            imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dots_step_indicator_dot_inactive));
            llDot.addView(imageView);
        }

        // First element is always active while construction
        updateDotsIndicator(0);
    }

    /**
     * Gives the active image only to the dot whose index equals position; a position with no
     * matching dot leaves every dot inactive.
     */
    private void updateDotsIndicator(int position) {
        // Don't do anything if the fragment is not attached to the activity
        if (!isAdded()) {
            return;
        }

        for (int i = 0; i < llDot.getChildCount(); i++) {
            ImageView imageView = (ImageView) llDot.getChildAt(i);
            Drawable toSet = position == i
                    ? ContextCompat.getDrawable(getContext(), R.drawable.dots_step_indicator_dot_active)
                    : ContextCompat.getDrawable(getContext(), R.drawable.dots_step_indicator_dot_inactive);
            imageView.setImageDrawable(toSet);
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Keeps the dots in step with the page the user swipes to.
     */
    @Override
    public void onPageSelected(int position) {
        // Don't do anything if the fragment is not attached to the activity
        if (!isAdded()) {
            return;
        }
        updateDotsIndicator(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause, so the brightness override lasts only while this fragment is
        // resumed.
        setScreenBrightnessToMaxAndPreventScreenDim();
    }

    @Override
    public void onPause() {
        super.onPause();
        resetScreenBrightnessToUsersBrightnessAndAllowScreenDim();
    }

    /**
     * Set screen brightness to maximum and deactivate auto off for the duration of this Fragment.
     */
    private void setScreenBrightnessToMaxAndPreventScreenDim() {
        // Don't do anything if the fragment is not attached to the activity
        if (!isAdded()) {
            return;
        }
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        // 1.0f is full brightness for this window only.
        params.screenBrightness = 1.0f;
        getActivity().getWindow().setAttributes(params);
    }

    /**
     * Reset screen brightness to users brightness and allow screen auto off after the duration of this Fragment.
     */
    private void resetScreenBrightnessToUsersBrightnessAndAllowScreenDim() {
        // Don't do anything if the fragment is not attached to the activity
        if (!isAdded()) {
            return;
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE gives control back to the system brightness setting.
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getActivity().getWindow().setAttributes(params);
    }


    /**
     * Reached through the front fragment's notifyAvailability after each presenter refresh, so it
     * is called again and again with the same value.
     */
    @Override
    public void activateViewPager(final boolean activateViewpager) {
        // Don't do anything if the fragment is not attached to the activity
        if (!isAdded()) {
            return;
        }
        if (activateViewpager) {
            activateViewPager();
        } else {
            deactivateViewPager();
        }
    }

    private void activateViewPager() {
        // The guard makes repeated calls with the same state do nothing, so the adapter and dots
        // are only rebuilt when the state really changes.
        if (numberOfDots != 2) {
            numberOfDots = 2;
            numberOfPages = 2;
            // The adapter is notified before the dots are rebuilt, so the page count and the dot
            // count agree.
            pagerAdapter.notifyDataSetChanged();
            initDotsIndicator();
        }
    }

    private void deactivateViewPager() {
        if (numberOfDots != 0) {
            numberOfDots = 0;
            numberOfPages = 1;
            pagerAdapter.notifyDataSetChanged();
            initDotsIndicator();
        }
    }

    /**
     * A simple pager adapter that represents screen slides.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            // Any position other than 0 gets the back page; both instances are made once in
            // onCreateView and handed out again on every call.
            return position == 0 ? swissPassMobileFrontFragment : swissPassMobileBackFragment;
        }

        @Override
        public int getCount() {
            return numberOfPages;
        }
    }
}
