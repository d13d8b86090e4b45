/*
 * Draws the answer pad and turns a drag of its handle into one listener call. Touch events feed
 * moveHandle, which keeps the handle offset (handleX, handleY, measured from the view's center)
 * inside the target circle and records activeTarget; onDraw paints targets, labels and handle from
 * that same state. Drawing and hit testing share getTargetAngle and getTargetRadius, so a target
 * snaps exactly where it is drawn. On finger lift the reached target is copied, the pad is reset,
 * and trigger then picks the listener call from the target's drawable id. Each constructor loads
 * the audio target set, so the pad works without further setup.
 */
package com.valnorel.android.incallui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.voxsun.www.R;

/**
 * The answer pad of an incoming call: a handle in the middle and targets on a circle around it,
 * one per entry of the target array (entry i sits at i / count of a full turn, counterclockwise
 * from the right; an empty entry leaves its place free), each with its description written under
 * it. Dragging the handle onto a target and letting go triggers it: answer, decline, accept or
 * decline a video request. Other targets reject the call.
 */
public class GlowPadWrapper extends View {

    /**
     * What the pad reports. Decline goes to answerVideoCall and declining a video request to
     * startInCallActivity, as AnswerPresenter expects.
     */
    public interface AnswerListener {
        void answerAudioCall(Context context);

        void answerVideoCall(Context context);

        void startInCallActivity(Context context);

        void onRejectCall();
    }

    /**
     * Targets are drawn at half opacity and the reached one at full; the handle does the reverse
     * and dims while a target is reached.
     */
    private static final int INACTIVE_ALPHA = 128;
    private static final int ACTIVE_ALPHA = 255;
    private static final long RESET_DURATION_MS = 200;
    /**
     * Translucent black, drawn behind each label.
     */
    private static final int LABEL_BACKGROUND = 0x99000000;

    private AnswerListener answerListener;

    /**
     * The array last loaded, so callers can tell which target set is showing.
     */
    private int targetResourceId;
    /**
     * Both arrays are indexed by target position and start empty, so drawing or touching before
     * any load does nothing; an entry's drawable is null where its id is 0.
     */
    private int[] targetDrawableIds = new int[0];
    private Drawable[] targetDrawables = new Drawable[0];
    /**
     * Indexed like the targets but possibly shorter or null; every reader checks both before use.
     */
    private String[] targetDescriptions;
    private String[] directionDescriptions;
    private Drawable handleDrawable;

    /**
     * True only between a down on the handle and the matching up or cancel.
     */
    private boolean dragging = false;
    /**
     * Offsets in pixels from the view's center, not view coordinates.
     */
    private float handleX = 0f;
    private float handleY = 0f;
    /**
     * Index of the target the handle is over, or -1 for none.
     */
    private int activeTarget = -1;
    private ValueAnimator resetAnimator;
    /**
     * One paint reused on each draw; drawLabel switches its color between backing and text.
     */
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GlowPadWrapper(Context context) {
        super(context);
        showAudioTargets();
    }

    public GlowPadWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        showAudioTargets();
    }

    public GlowPadWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        showAudioTargets();
    }

    /**
     * Until told otherwise the pad offers answering and declining an audio call.
     */
    private void showAudioTargets() {
        setTargetResources(R.array.incoming_call_widget_audio_without_sms_targets);
        setTargetDescriptionsResourceId(
                R.array.incoming_call_widget_audio_without_sms_target_descriptions);
        setDirectionDescriptionsResourceId(
                R.array.incoming_call_widget_audio_without_sms_direction_descriptions);
        setHandleDrawable(R.drawable.ic_incall_audio_handle);
    }

    public void setAnswerListener(AnswerListener listener) {
        this.answerListener = listener;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    /**
     * Resets without animation, so no animator runs while hidden and the handle is centered when
     * shown again.
     */
    public void hide() {
        reset(false);
        setVisibility(View.GONE);
    }

    public int getTargetResourceId() {
        return targetResourceId;
    }

    /**
     * Loads the targets from an array of drawables; an empty entry is a free place.
     */
    public void setTargetResources(int resourceId) {
        targetResourceId = resourceId;
        Resources res = getResources();
        TypedArray array = res.obtainTypedArray(resourceId);
        int count = array.length();
        targetDrawableIds = new int[count];
        targetDrawables = new Drawable[count];
        for (int i = 0; i < count; i++) {
            // An empty entry yields the default 0, which becomes a null drawable and so a free
            // place on the circle.
            int id = array.getResourceId(i, 0);
            targetDrawableIds[i] = id;
            targetDrawables[i] = id != 0 ? ContextCompat.getDrawable(getContext(), id) : null;
        }
        // The typed array must not be read after it is recycled, so all ids are copied out first.
        array.recycle();
        // The old index may not exist in the new set, so any reached target is dropped.
        activeTarget = -1;
        invalidate();
    }

    public void setTargetDescriptionsResourceId(int resourceId) {
        // A resource id of 0 gives null, which turns off both labels and announcements.
        targetDescriptions = loadDescriptions(resourceId);
    }

    public void setDirectionDescriptionsResourceId(int resourceId) {
        directionDescriptions = loadDescriptions(resourceId);
    }

    public void setHandleDrawable(int resourceId) {
        handleDrawable = ContextCompat.getDrawable(getContext(), resourceId);
        invalidate();
    }

    /**
     * Ends any drag and brings the handle back to the middle, sliding when animate is set.
     */
    public void reset(boolean animate) {
        dragging = false;
        activeTarget = -1;
        // Cancelling first keeps two animators from writing handleX and handleY at once.
        if (resetAnimator != null) {
            resetAnimator.cancel();
            resetAnimator = null;
        }
        // A handle already at the center has nothing to slide back from, so it takes the direct
        // branch.
        if (animate && (handleX != 0f || handleY != 0f)) {
            final float startX = handleX;
            final float startY = handleY;
            // The animated value scales the starting offset down to zero: a start of (120, -40) is
            // at (60, -20) halfway through.
            resetAnimator = ValueAnimator.ofFloat(1f, 0f);
            resetAnimator.setDuration(RESET_DURATION_MS);
            resetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = (Float) animation.getAnimatedValue();
                    handleX = startX * fraction;
                    handleY = startY * fraction;
                    invalidate();
                }
            });
            resetAnimator.start();
        } else {
            handleX = 0f;
            handleY = 0f;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float radius = getTargetRadius();
        for (int i = 0; i < targetDrawables.length; i++) {
            Drawable target = targetDrawables[i];
            if (target == null) {
                continue;
            }
            // Empty entries still hold their slots, so the angle comes from the index. With four
            // entries, index 1 is at a quarter turn, that is x = centerX and y = centerY - radius,
            // straight above; y is subtracted because screen y grows downward.
            double angle = getTargetAngle(i);
            float x = centerX + (float) (radius * Math.cos(angle));
            float y = centerY - (float) (radius * Math.sin(angle));
            target.setAlpha(i == activeTarget ? ACTIVE_ALPHA : INACTIVE_ALPHA);
            drawCentered(canvas, target, x, y);
            // The label's top edge sits at the bottom of the target's drawable.
            drawLabel(canvas, i, x, y + target.getIntrinsicHeight() / 2f);
        }
        if (handleDrawable != null) {
            // The handle is drawn last so it lies over any target it reaches.
            handleDrawable.setAlpha(activeTarget >= 0 ? INACTIVE_ALPHA : ACTIVE_ALPHA);
            drawCentered(canvas, handleDrawable, centerX + handleX, centerY + handleY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled pad passes every touch on to other views.
        if (!isEnabled()) {
            return false;
        }
        // Touch coordinates are turned into offsets from the center, the same frame as handleX and
        // handleY.
        float x = event.getX() - getWidth() / 2f;
        float y = event.getY() - getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only when the finger lands within the handle radius of the center;
                // any other down is refused, so that gesture is never tracked.
                if (Math.hypot(x, y) <= getHandleRadius()) {
                    // A slide-back still in progress is stopped so the handle follows the finger
                    // at once.
                    if (resetAnimator != null) {
                        resetAnimator.cancel();
                        resetAnimator = null;
                    }
                    dragging = true;
                    moveHandle(x, y);
                    announceDirections();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    moveHandle(x, y);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Copied because reset clears activeTarget; the handle slides back only when
                    // no target was reached and otherwise jumps to the center.
                    int target = activeTarget;
                    reset(target < 0);
                    if (target >= 0) {
                        trigger(target);
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    reset(true);
                    return true;
                }
                return false;
            default:
                // Other actions, such as a second pointer, are consumed only while a drag is in
                // progress.
                return dragging;
        }
    }

    /**
     * Moves the handle to the finger, held within the target circle, and marks the target it
     * reaches.
     */
    private void moveHandle(float x, float y) {
        float radius = getTargetRadius();
        double distance = Math.hypot(x, y);
        // Outside the circle the point is scaled back onto it along the same line: with radius 200
        // and the finger at (300, 400), 500 away, the handle goes to (120, 160).
        if (distance > radius && distance > 0) {
            x = (float) (x * radius / distance);
            y = (float) (y * radius / distance);
        }
        handleX = x;
        handleY = y;

        // The first target, in array order, within the handle radius of the handle wins.
        int found = -1;
        float snap = getHandleRadius();
        for (int i = 0; i < targetDrawables.length; i++) {
            if (targetDrawables[i] == null) {
                continue;
            }
            double angle = getTargetAngle(i);
            float targetX = (float) (radius * Math.cos(angle));
            // The y offset is negated to match onDraw, which places angles counterclockwise on a
            // y-down screen.
            float targetY = (float) (-radius * Math.sin(angle));
            if (Math.hypot(x - targetX, y - targetY) <= snap) {
                found = i;
                break;
            }
        }
        // Announcing only on a change keeps small moves over the same target from repeating it.
        if (found != activeTarget) {
            activeTarget = found;
            if (found >= 0) {
                announceTarget(found);
            }
        }
        invalidate();
    }

    private void trigger(int target) {
        // Without a listener a release on a target only resets the pad.
        if (answerListener == null) {
            return;
        }
        // The action depends on the target's drawable, not its position, so a target array may
        // order its entries freely.
        int drawableId = targetDrawableIds[target];
        Context context = getContext();
        if (drawableId == R.drawable.ic_lockscreen_answer
                || drawableId == R.drawable.ic_lockscreen_answer_video) {
            // For a call with a video request, AnswerPresenter turns this into the acceptance.
            answerListener.answerAudioCall(context);
        } else if (drawableId == R.drawable.ic_lockscreen_decline) {
            answerListener.answerVideoCall(context);
        } else if (drawableId == R.drawable.ic_lockscreen_decline_video) {
            answerListener.startInCallActivity(context);
        } else {
            answerListener.onRejectCall();
        }
    }

    private double getTargetAngle(int index) {
        // Entries are spread evenly over a full turn: four entries sit at 0, π/2, π and 3π/2.
        return targetDrawables.length == 0 ? 0d : 2d * Math.PI * index / targetDrawables.length;
    }

    /**
     * Radius of the circle the targets sit on: as large as the view allows with the biggest
     * target fully inside.
     */
    private float getTargetRadius() {
        // The larger side of the largest target, so even that target fits inside the view.
        int largest = 0;
        for (Drawable target : targetDrawables) {
            if (target != null) {
                largest = Math.max(largest, Math.max(target.getIntrinsicWidth(),
                        target.getIntrinsicHeight()));
            }
        }
        // Half of the smaller padded dimension less half the largest target: a 600 by 800 view
        // without padding and 100-pixel targets gives 300 - 50 = 250; a view too small for the
        // targets gives 0.
        float available = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        return Math.max(available - largest / 2f, 0f);
    }

    /**
     * How near the handle the finger has to start, and how near a target the handle has to
     * come: half the handle's size, at least 24 dp.
     */
    private float getHandleRadius() {
        // With density 2 the floor is 48 pixels; a 120-pixel handle raises it to 60.
        float minimum = 24f * getResources().getDisplayMetrics().density;
        if (handleDrawable == null) {
            return minimum;
        }
        return Math.max(minimum, Math.max(handleDrawable.getIntrinsicWidth(),
                handleDrawable.getIntrinsicHeight()) / 2f);
    }

    private String[] loadDescriptions(int resourceId) {
        if (resourceId == 0) {
            return null;
        }
        TypedArray array = getResources().obtainTypedArray(resourceId);
        String[] descriptions = new String[array.length()];
        for (int i = 0; i < descriptions.length; i++) {
            // A non-text entry gives null, which the readers skip like an empty description.
            CharSequence text = array.getText(i);
            descriptions[i] = text != null ? text.toString() : null;
        }
        array.recycle();
        return descriptions;
    }

    private void announceDirections() {
        if (directionDescriptions == null) {
            return;
        }
        // The non-empty descriptions are joined with spaces into one announcement.
        StringBuilder text = new StringBuilder();
        for (String description : directionDescriptions) {
            if (!TextUtils.isEmpty(description)) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(description);
            }
        }
        if (text.length() > 0) {
            announceForAccessibility(text);
        }
    }

    private void announceTarget(int target) {
        // The bounds check covers a description array shorter than the target array.
        if (targetDescriptions != null && target < targetDescriptions.length
                && !TextUtils.isEmpty(targetDescriptions[target])) {
            announceForAccessibility(targetDescriptions[target]);
        }
    }

    /**
     * Writes the target's description under it, white on a dark backing so that it reads on any
     * photo, kept within the view.
     */
    private void drawLabel(Canvas canvas, int index, float x, float top) {
        if (targetDescriptions == null || index >= targetDescriptions.length
                || TextUtils.isEmpty(targetDescriptions[index])) {
            return;
        }
        String label = targetDescriptions[index];
        float padding = 4f * getResources().getDisplayMetrics().density;
        // Text size uses scaledDensity, so the label follows the user's font size setting, while
        // the padding uses plain density.
        labelPaint.setTextSize(14f * getResources().getDisplayMetrics().scaledDensity);
        Paint.FontMetrics metrics = labelPaint.getFontMetrics();
        float half = labelPaint.measureText(label) / 2f + padding;
        // The box is kept within the view: with width 400, half 60 and x 380, left becomes
        // min(280, 320) = 280; a label wider than the view starts at 0.
        float left = Math.max(0f, Math.min(getWidth() - 2f * half, x - half));
        labelPaint.setColor(LABEL_BACKGROUND);
        // The box height is the padding on both sides plus the line height, descent minus the
        // negative ascent.
        canvas.drawRect(left, top, left + 2f * half,
                top + 2f * padding + metrics.descent - metrics.ascent, labelPaint);
        labelPaint.setColor(Color.WHITE);
        // Ascent is negative, so subtracting it puts the baseline one ascent below the top
        // padding, inside the box.
        canvas.drawText(label, left + padding, top + padding - metrics.ascent, labelPaint);
    }

    private static void drawCentered(Canvas canvas, Drawable drawable, float x, float y) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Bounds use the drawable's own size, rounded to whole pixels, centered on the given
        // point.
        int left = Math.round(x - width / 2f);
        int top = Math.round(y - height / 2f);
        drawable.setBounds(left, top, left + width, top + height);
        drawable.draw(canvas);
    }
}
