/*
 * Animates a TextView's scale between two transition scenes. It records scaleX in each scene and,
 * when the start and end values differ, drives both scaleX and scaleY of the end view from one
 * value to the other.
 */
package valnorel;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.support.annotation.Keep;
import android.support.annotation.RequiresApi;
import android.support.transition.Transition;
import android.support.transition.TransitionValues;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

@RequiresApi(14)
@Keep
public class TextScaleTransition extends Transition {
    private static final String PROPNAME_SCALE = "android:textscale:scale";

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        captureScale(transitionValues);
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        captureScale(transitionValues);
    }

    private void captureScale(TransitionValues transitionValues) {
        if (transitionValues.view instanceof TextView) {
            final TextView textview = (TextView) transitionValues.view;
            // Only scaleX is recorded, and createAnimator writes that one value to both axes.
            transitionValues.values.put(PROPNAME_SCALE, textview.getScaleX());
        }
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        ValueAnimator animator = null;

        // Returns no animator when either scene lacks the view or the view is not a TextView in
        // both.
        if (startValues == null || endValues == null) {
            return null;
        }
        if (!(startValues.view instanceof TextView) || !(endValues.view instanceof TextView)) {
            return null;
        }

        final TextView endView = (TextView) endValues.view;
        Map<String, Object> startVals = startValues.values;
        Map<String, Object> endVals = endValues.values;
        // A missing recorded scale counts as 1, the unscaled size.
        float startSize = 1f;
        if (startVals.get(PROPNAME_SCALE) != null) {
            startSize = (Float) startVals.get(PROPNAME_SCALE);
        }

        float endSize = 1f;
        if (endVals.get(PROPNAME_SCALE) != null) {
            endSize = (Float) endVals.get(PROPNAME_SCALE);
        }

        // Equal scales leave the animator null, which tells the transition framework there is
        // nothing to run.
        if (startSize != endSize) {
            animator = ValueAnimator.ofFloat(startSize, endSize);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // From 1.0 to 1.5, for example, an animated fraction of 0.5 draws the view at
                    // 1.25 on both axes.
                    float animatedValue = (Float) animation.getAnimatedValue();
                    endView.setScaleX(animatedValue);
                    endView.setScaleY(animatedValue);
                }
            });
        }

        return animator;
    }
}
