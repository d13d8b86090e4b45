/*
 * Provides fade, scale and resize animations for views, plus three shared interpolators. Fades and
 * scales use the view's ViewPropertyAnimator: each sets the start alpha or scale, cancels what is
 * running, then sets the target and listener, and a duration of -1 keeps the duration already set.
 * Fade-out and scale-out set the view to GONE when they end or are cancelled, while fade-in and
 * scale-in make it VISIBLE when they start. Duration, interpolator and start delay stay on a
 * view's animator, so they carry over into that view's later animations.
 */
package valnorel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;
import android.support.v4.view.animation.PathInterpolatorCompat;

public class ViewAnimations {

    /**
     * Cubic Bezier control points (x1, y1, x2, y2). Decelerate starts fast and eases into the end,
     * and scaleIn uses it; accelerate eases out of the start, and scaleOut uses it; standard eases
     * both ends.
     */
    public static final Interpolator DECELERATE_INTERPOLATOR = PathInterpolatorCompat.create(0, 0, 0.2f, 1);
    public static final Interpolator ACCELERATE_INTERPOLATOR = PathInterpolatorCompat.create(0.4f, 0, 1, 1);
    public static final Interpolator STANDARD_INTERPOLATOR = PathInterpolatorCompat.create(0.4f, 0, 0.2f, 1);

    /**
     * Empty callbacks, so callers of the two WithListener fades override only what they need.
     */
    public static class AnimationListener {
        public void onAnimationEnd() {

        }

        public void onAnimationCancelled() {

        }
    }

    /**
     * Fades the first view in and the second view out with the same duration.
     */
    public static void crossFade(View inView, View outView, final int duration) {
        fadeIn(inView, duration);
        fadeOut(outView, duration);
    }

    public static void fadeOut(final View view, final int duration) {
        fadeOutWithListener(view, duration, null);
    }

    public static void fadeOutWithListener(final View view, final int duration, final AnimationListener listener) {
        // Forces full opacity first, so the fade covers the whole range from 1 to 0 even on a
        // half-faded view.
        view.setAlpha(1f);

        final ViewPropertyAnimator animator = view.animate();
        // Stops any animation still running on this view's animator before the new one is set up.
        animator.cancel();
        animator.alpha(0f);

        // withLayer exists from API 16; it renders the view into a hardware layer while the
        // animation runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            animator.withLayer();
        }

        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(final Animator animation) {
                // Cancel leaves the view hidden and fully transparent, the same end state as a
                // finished fade-out.
                view.setVisibility(View.GONE);
                view.setAlpha(0f);
                if (listener != null) {
                    listener.onAnimationCancelled();
                }
            }

            @Override
            public void onAnimationEnd(final Animator animator) {
                view.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        });

        // -1 keeps the animator's current duration, which may have been set by an earlier
        // animation on the same view.
        if (duration != -1) {
            animator.setDuration(duration);
        }

        animator.start();
    }

    public static void fadeIn(final View view, final int duration) {
        fadeInWithListener(view, duration, 0, null);
    }

    public static void fadeInWithListener(final View view, final int duration, final int delay, final AnimationListener listener) {
        // Starts from transparent. The view keeps its old visibility until onAnimationStart, which
        // comes after any delay.
        view.setAlpha(0f);

        final ViewPropertyAnimator animator = view.animate();
        animator.cancel();
        // Always set, so a delay of 0 also clears one left by an earlier call.
        animator.setStartDelay(delay);
        animator.alpha(1f);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            animator.withLayer();
        }

        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animator) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
                // Cancel jumps to fully opaque. Visibility stays as onAnimationStart left it, or
                // unchanged if the start never came.
                view.setAlpha(1f);
                if (listener != null) {
                    listener.onAnimationCancelled();
                }
            }

            @Override
            public void onAnimationEnd(final Animator animator) {
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        });

        if (duration != -1) {
            animator.setDuration(duration);
        }

        animator.start();
    }

    public static void scaleIn(final View view, final int duration, final int delay) {

        // Grows from 0 to 1 on the decelerate curve; the view becomes VISIBLE at start, and its
        // scale snaps to 1 on cancel.
        animateScale(view, 0, 1, duration, delay, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animator) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(final Animator animator) {
                view.setScaleX(1f);
                view.setScaleY(1f);
            }
        }, DECELERATE_INTERPOLATOR);
    }

    public static void scaleOut(final View view, final int duration) {
        // Runs with no start delay, and hides the view both on end and on cancel, with its scale
        // left at 0.
        animateScale(view, 1, 0, duration, 0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animator) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(final Animator animator) {
                view.setVisibility(View.GONE);
                view.setScaleX(0f);
                view.setScaleY(0f);
            }
        }, ACCELERATE_INTERPOLATOR);
    }

    /**
     * Animates the layout width and height linearly from the current size, using ValueAnimator's
     * default duration and interpolator. A view not yet laid out reports 0 and grows from zero.
     * Example: from a width of 100 to 300, an animated value of 0.5 gives 100 + 200 * 0.5 = 200.
     */
    public static void resizeTo(final View view, final int toWidth, final int toHeight) {

        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

        final int fromWidth = view.getWidth();
        final int fromHeight = view.getHeight();
        final int deltaWidth = toWidth - fromWidth;
        final int deltaHeight = toHeight - fromHeight;

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animator) {
                final float value = (Float) animator.getAnimatedValue();
                // Truncated to int on each frame; requestLayout then applies the new size.
                view.getLayoutParams().width = (int) (fromWidth + deltaWidth * value);
                view.getLayoutParams().height = (int) (fromHeight + deltaHeight * value);
                view.requestLayout();
            }
        });

        animator.start();

    }

    /**
     * The scales are ints, so only whole values such as 0 and 1 can be passed.
     */
    private static void animateScale(final View view, final int startScale, final int endScale, final int duration, final int delay, final AnimatorListenerAdapter listener, final Interpolator interpolator) {

        view.setScaleX(startScale);
        view.setScaleY(startScale);

        final ViewPropertyAnimator animator = view.animate();
        animator.cancel();
        // The interpolator stays on the view's animator, and fades set none, so a later fade on
        // the same view runs with it too.
        animator.setInterpolator(interpolator)
                .scaleX(endScale)
                .scaleY(endScale)
                .setListener(listener);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            animator.withLayer();
        }
        if (duration != -1) {
            animator.setDuration(duration);
        }

        // scaleOut passes 0 here, which clears any delay left on the animator by an earlier call.
        animator.setStartDelay(delay);
        animator.start();
    }
}
