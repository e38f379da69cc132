/*
 * Vertical LinearLayout that animates its own height to hide or reveal its content, running at
 * most one collapse or expand at a time. collapse and expand start an animation at once only when
 * none is running and none is queued; otherwise they append a request to a FIFO queue. Each
 * animation drives a ValueAnimator from 0 to 1 and writes the interpolated height into the layout
 * params. On its last frame it clears currentAnimationType, calls the callback and starts the next
 * queued request. Duration scales with the pixel distance travelled, so taller content animates
 * for longer.
 */
package ch.glue.fagime.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Very simple vertical layout with the ability to collapse and to expand into view. Animation duration is dynamically
 * computed based on the height of the collapsed layout. The animation duration is proportional to the layout height.
 */
public class CollapsibleVerticalLayout extends LinearLayout {

    public interface CollapseCallback {
        void onCollapseEnded();
    }

    public interface ExpandCallback {
        void onExpandEnded();
    }

    public enum AnimationType {
        COLLAPSE,
        EXPAND;
    }

    private static final String TAG = CollapsibleVerticalLayout.class.getSimpleName();

    /**
     * Pending requests in arrival order, taken one at a time by startNextAnimation when the
     * running animation finishes.
     */
    private ConcurrentLinkedQueue<EnqueuedAnimation> animationQueue = new ConcurrentLinkedQueue<>();

    /**
     * Type of the animation in progress, or null when idle; the idle check in collapse and expand
     * reads it.
     */
    private AnimationType currentAnimationType;

    private int startHeight;
    private int targetHeight;

    /**
     * Divided by density in computeAnimationDuration, so animations move at 0.4 dp per
     * millisecond.
     */
    private static final float ANIMATION_SPEED = 0.4f;
    private float density;


    /**
     * Queued request whose callback is held through a WeakReference; get() returns null once it
     * has been collected, and the animation then runs without a callback.
     */
    private class EnqueuedAnimation {
        AnimationType animationType;
        WeakReference<Object> callbackRef;

        EnqueuedAnimation(@NonNull final AnimationType animationType, @Nullable final Object callback) {
            this.animationType = animationType;
            this.callbackRef = new WeakReference<Object>(callback);
        }

        @NonNull
        @Override
        public String toString() {
            return animationType.toString();
        }
    }

    public CollapsibleVerticalLayout(@NonNull final Context context) {
        super(context);
        init(context);
    }

    public CollapsibleVerticalLayout(@NonNull final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CollapsibleVerticalLayout(@NonNull final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super (context, attrs, defStyleAttr);
        init(context);
    }

    private void init(@NonNull final Context context) {
        this.setOrientation(LinearLayout.VERTICAL);

        // computeAnimationDuration divides by density, hence the fallback below.
        this.density = context.getResources().getDisplayMetrics().density;
        // just in case the density is 0
        if (this.density <= 0) {
            this.density = 1f;
        }
    }

    /**
     * Synchronized so the idle check and the enqueue happen together for concurrent callers.
     */
    public synchronized void collapse(@Nullable final CollapseCallback callback) {
        if (currentAnimationType == null && animationQueue.isEmpty()) {
            internalCollapse(callback);
        } else {
            animationQueue.add(new EnqueuedAnimation(AnimationType.COLLAPSE, callback));
        }
    }

    private void internalCollapse(@Nullable final CollapseCallback callback) {
        currentAnimationType = AnimationType.COLLAPSE;

        // A GONE view counts as already collapsed, which makes the duration 0.
        final int initialHeight = getVisibility() == GONE ? 0 : getMeasuredHeight();

        this.startHeight = initialHeight;
        this.targetHeight = 0;

        // Example: 400 px tall at density 2 gives 400 / (0.4 * 2) = 500 ms.
        final int animationDuration = computeAnimationDuration(startHeight, targetHeight);

        final int newHeight = getVisibility() == GONE ? 0 : initialHeight;
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setDuration(animationDuration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private boolean done;

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Keeps the finishing steps from running twice if the final value arrives more
                // than once.
                if (done) {
                    return;
                }

                final float value = (Float)valueAnimator.getAnimatedValue();

                if (value < 1) {
                    // Height shrinks linearly: with startHeight 400 and value 0.25, 400 - 100 =
                    // 300 px.
                    final int animatedHeight = (int)(startHeight * value);
                    updateLayoutHeight(startHeight - animatedHeight);
                } else {
                    done = true;
                    updateLayoutHeight(0);
                    // Ending GONE is what makes a later collapse start from height 0.
                    setVisibility(GONE);

                    // Cleared before the callback, so a callback that calls collapse or expand
                    // while the queue is empty starts that animation directly.
                    currentAnimationType = null;

                    if (callback != null) {
                        callback.onCollapseEnded();
                    }
                    // Runs after the callback, so anything the callback queued waits behind
                    // earlier requests.
                    startNextAnimation();
                }
            }
        });
        valueAnimator.start();
    }

    public synchronized void expand(@Nullable final ExpandCallback callback) {
        // if an animation is running --> enqueue the request
        if (currentAnimationType == null && animationQueue.isEmpty()) {
            internalExpand(callback);
        } else {
            animationQueue.add(new EnqueuedAnimation(AnimationType.EXPAND, callback));
        }
    }

    /**
     * Reads the layout params without a null check, so the view must already belong to a parent.
     */
    public void internalExpand(@Nullable final ExpandCallback callback) {
        currentAnimationType = AnimationType.EXPAND;

        // measure the content to find the height to expand to
        final int layoutWidth = getLayoutParams().width;
        // Target width: a fixed width from the params, else the parent's current width, else this
        // view's own width.
        final int fullWidth = layoutWidth >= 0 ? layoutWidth
                : (getParent() instanceof View ? ((View) getParent()).getWidth() : getWidth());
        // MATCH_PARENT and fixed widths are measured EXACTLY, WRAP_CONTENT as an upper bound; an
        // UNSPECIFIED height yields the full content height to expand to.
        final int widthMode = layoutWidth == ViewGroup.LayoutParams.WRAP_CONTENT
                ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY;
        measure(View.MeasureSpec.makeMeasureSpec(fullWidth, widthMode),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        this.startHeight = 0;
        this.targetHeight = getMeasuredHeight();

        final int animationDuration = computeAnimationDuration(startHeight, targetHeight);

        // Set to 0 before becoming visible, so the view does not appear at full height before the
        // first frame.
        getLayoutParams().height = startHeight;
        setVisibility(View.VISIBLE);

        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setDuration(animationDuration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private boolean done;

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (done) {
                    return;
                }

                final float value = (Float)valueAnimator.getAnimatedValue();

                if (value < 1) {
                    // Example: targetHeight 300 and value 0.5 gives 150 px.
                    int newHeight = (int)(targetHeight * value);
                    updateLayoutHeight(newHeight);
                } else {
                    done = true;
                    // Ends on WRAP_CONTENT rather than the measured pixels, so later content
                    // changes still resize the layout.
                    updateLayoutHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

                    currentAnimationType = null;

                    if (callback != null) {
                        callback.onExpandEnded();
                    }
                    startNextAnimation();
                }
            }
        });
        valueAnimator.start();
    }

    /**
     * A null argument asks whether any animation is running; otherwise whether that type is.
     */
    public boolean isAnimationRunning(final AnimationType animationType) {
        return ((animationType != null) && (currentAnimationType == animationType))
                || ((animationType == null) && (currentAnimationType != null));
    }

    public AnimationType getTypeOfRunningAnimation() {
        return currentAnimationType;
    }

    public boolean isAnimationPending() {
        return !animationQueue.isEmpty();
    }

    public AnimationType getTypeOfNextPendingAnimation() {
        final EnqueuedAnimation next = animationQueue.peek();
        return next != null ? next.animationType : null;
    }

    /**
     * Truncated to whole milliseconds; equal heights give 0.
     */
    private int computeAnimationDuration(final int startHeight, final int targetHeight) {
        return (int) (Math.abs(targetHeight - startHeight) / (ANIMATION_SPEED * density));
    }

    /**
     * Changing the params alone does not relayout; requestLayout makes each frame show.
     */
    private void updateLayoutHeight(final int newHeight) {
        getLayoutParams().height = newHeight;
        requestLayout();
    }

    /**
     * Starts at most one queued request; that animation calls back here when it ends, which drains
     * the queue in order.
     */
    private void startNextAnimation() {
        final EnqueuedAnimation enqueuedAnimation = animationQueue.poll();
        if (enqueuedAnimation != null) {
            switch(enqueuedAnimation.animationType) {
                case COLLAPSE:
                    internalCollapse((CollapseCallback) enqueuedAnimation.callbackRef.get());
                    break;
                case EXPAND:
                    internalExpand((ExpandCallback) enqueuedAnimation.callbackRef.get());
                    break;
            }
        }
    }
}
