/*
 * Shares ready-made interpolator instances and two linear interpolation helpers for animation
 * code; the interpolators are static finals, so every caller uses the same objects.
 */
package valnorel;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;

public class AnimationHelper {

    public static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

    public static final Interpolator FAST_OUT_SLOW_IN = new FastOutSlowInInterpolator();

    public static final Interpolator FAST_OUT_LINEAR_IN = new FastOutLinearInInterpolator();

    public static final Interpolator LINEAR_OUT_SLOW_IN = new LinearOutSlowInInterpolator();

    public static final Interpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();

    AnimationHelper() {
    }

    /**
     * Not clamped: lerp(10, 20, 0.25) gives 12.5, and a fraction of 1.5 gives 25, past the end
     * value.
     */
    static float lerp(float startValue, float endValue, float fraction) {
        return startValue + (fraction * (endValue - startValue));
    }

    /**
     * 在两个整数之间按比例插值,结果四舍五入为整数。
     * @param startValue 基准值
     * @param endValue 最终值
     * @param fraction 動畫范围分数[0, 1]
     * @return lerp的 int
     */
    public static int lerpInt(int startValue, int endValue, float fraction) {
        // Only the offset is rounded. lerpInt(0, 10, 0.26) rounds 2.6 to 3, and since Math.round
        // rounds half up, an offset of -2.5 becomes -2.
        return startValue + Math.round(fraction * (endValue - startValue));
    }

    /**
     * Every method is empty, so a subclass overrides only the events it needs.
     */
    public static class AnimationListenerAdapter implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
