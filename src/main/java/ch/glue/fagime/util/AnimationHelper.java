/*
 * Builds alpha animations with a decelerating interpolator and uses them to fade views in or out.
 * The fade helpers set the view's visibility at the phase where it fits: the fade-out hides the
 * view only after the animation ends, while the fade-in makes it visible as soon as the animation
 * starts.
 */
package ch.glue.fagime.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;

public class AnimationHelper {
    private static final String TAG = "AnimationHelper";

    private enum AnimationMode {COLLAPSING, EXPANDING}

    public static Animation createFadeInAnimation(final long duration, final boolean fillAfter) {
        // Alpha runs from 0 (fully transparent) to 1 (opaque); the fade-out below is the same call
        // reversed.
        return createAlphaAnimation(duration, 0, 1f, fillAfter);
    }

    public static Animation createFadeOutAnimation(final long duration, final boolean fillAfter) {
        return createAlphaAnimation(duration, 1, 0f, fillAfter);
    }

    public static Animation createAlphaAnimation(final long duration, final float from, final float to,
                                                 final boolean fillAfter) {
        Animation a = new AlphaAnimation(from, to);
        a.setInterpolator(new DecelerateInterpolator());
        a.setDuration(duration);
        // With fillAfter true the final alpha stays in place after the animation; with false the
        // view snaps back to its pre-animation alpha.
        a.setFillAfter(fillAfter);
        return a;
    }

    public static void fadeOutView(@NonNull final View view, long duration, final boolean gone) {
        // fillAfter is true so the view stays transparent until the end listener changes its
        // visibility, instead of flashing back to opaque.
        Animation a = createFadeOutAnimation(duration, true);
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE also frees the view's space in the layout; INVISIBLE keeps the space but
                // draws nothing.
                view.setVisibility(gone ? View.GONE : View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        a.setAnimationListener(listener);
        view.startAnimation(a);
    }

    public static void fadeInView(@NonNull final View view, long duration) {
        Animation a = createFadeInAnimation(duration, true);
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The view becomes visible only when the animation begins, so it first shows at
                // alpha 0 and fades up from there.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        a.setAnimationListener(listener);
        view.startAnimation(a);
    }
}
