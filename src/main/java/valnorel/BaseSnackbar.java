/*
 * Shows and hides a bar view at the bottom of a container, with requests routed through
 * SnackbarManager and delivered on the main thread by a shared Handler. A message with what 0 runs
 * showView, which attaches the view, wires up swipe-to-dismiss and slides it in. A message with
 * what 1 runs hideView, which slides the view out. When an animation ends, onViewShown or
 * onViewHidden reports to the manager first and then to the registered callbacks. Sliding is
 * skipped while an accessibility service is on, and touches or drags pause the manager's timeout
 * until released.
 */
package valnorel;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.SwipeDismissBehavior;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import android.support.annotation.IntDef;
import android.support.annotation.RestrictTo;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import com.voxsun.www.R;

public abstract class BaseSnackbar<B extends BaseSnackbar<B>> {

    /**
     * Bound to the main looper, so showView and hideView run on the UI thread whichever thread
     * queued the message. In a hide message, arg1 carries the dismiss event passed on to hideView.
     */
    static final Handler HANDLER;

    static {
        HANDLER = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 0:
                        // 显示
                        ((BaseSnackbar) message.obj).showView();
                        return true;
                    case 1:
                        // 隐藏, arg1 为隐藏事件
                        ((BaseSnackbar) message.obj).hideView(message.arg1);
                        return true;
                }
                return false;
            }
        });
    }

    private ViewGroup container;
    /**
     * Looked up lazily by isAccessibilityDisabled.
     */
    private AccessibilityManager accessibilityManager;
    /**
     * Must be set before any show or hide message is handled, because showView, hideView and
     * isAccessibilityDisabled all dereference it.
     */
    SnackbarView content;
    private ContentAnimationCallback contentCallback;
    /**
     * Identifies this bar to SnackbarManager; every manager call in this class passes it.
     */
    SnackbarManager.Callback managerCallback;
    /**
     * May stay null, in which case onViewShown and onViewHidden skip listener notification.
     */
    private List<Callback<B>> callbacks;

    protected BaseSnackbar(ViewGroup container, ContentAnimationCallback contentCallback) {
        this.container = container;
        this.contentCallback = contentCallback;
    }

    /**
     * Only asks SnackbarManager to dismiss. The hiding itself happens in hideView, which
     * ManagerCallback reaches by sending message 1 through HANDLER.
     */
    public void dismiss(int event) {
        SnackbarManager.getInstance().dismiss(managerCallback, event);
    }

    public boolean isShownOrQueued() {
        return SnackbarManager.getInstance().isCurrentOrNext(managerCallback);
    }

    /**
     * 显示视图
     */
    final void showView() {
        // Attaches only on the first show; a view that already has a parent keeps its behavior and
        // position.
        if (content.getParent() == null) {

            final ViewGroup.LayoutParams lp = content.getLayoutParams();
            // Swipe-to-dismiss and the bottom inset edge are set only when the container supplies
            // CoordinatorLayout params; in any other container the bar cannot be swiped away.
            if (lp instanceof CoordinatorLayout.LayoutParams) {
                final SwipeBehavior behavior = new SwipeBehavior();
                // Fading begins at a tenth of the swipe distance and is complete at six tenths.
                behavior.setStartAlphaSwipeDistance(0.1f);
                behavior.setEndAlphaSwipeDistance(0.6f);
                behavior.setSwipeDirection(0);
                behavior.setListener(new SwipeDismissBehavior.OnDismissListener() {
                    @Override
                    public void onDismiss(View view) {
                        // Set to GONE first, so if hideView runs it sees a view that is not
                        // VISIBLE and skips the slide-out, going straight to onViewHidden.
                        view.setVisibility(View.GONE);
                        BaseSnackbar.this.dismiss(0);
                    }

                    @Override
                    public void onDragStateChanged(int state) {
                        // Pauses the manager's timeout while the bar is dragged or settling and
                        // resumes it once idle, so the bar is not dismissed mid-gesture.
                        switch (state) {
                            case SwipeDismissBehavior.STATE_DRAGGING:
                            case SwipeDismissBehavior.STATE_SETTLING:
                                SnackbarManager.getInstance().pauseTimeout(managerCallback);
                                break;
                            case SwipeDismissBehavior.STATE_IDLE:
                                SnackbarManager.getInstance().restoreTimeoutIfPaused(managerCallback);
                                break;
                        }
                    }
                });
                ((CoordinatorLayout.LayoutParams) lp).setBehavior(behavior);
                ((CoordinatorLayout.LayoutParams) lp).insetEdge = Gravity.BOTTOM;
            }

            container.addView(content);
        }

        // Replaces any earlier attach listener. Attaching needs no action, while the detach case
        // hands hiding to onViewHidden with event 3, so the manager and callbacks still learn of a
        // bar its container removed.
        content.setOnAttachStateChangeListener(new AttachStateListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (BaseSnackbar.this.isShownOrQueued()) {
                    // 视图分离时若仍在显示或排队,则在下一轮消息中隐藏
                    HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            onViewHidden(3);
                        }
                    });
                }
            }
        });

        // A view not yet laid out has no height to offset by, so it waits for its first layout.
        // With an accessibility service on, the view appears without sliding and is reported shown
        // at once.
        if (ViewCompat.isLaidOut(content)) {
            if (isAccessibilityDisabled()) {
                animateViewIn();
            } else {
                onViewShown();
            }
        } else {
            // 需要先通过布局传递才能执行动画
            content.setOnLayoutChangeListener(new LayoutChangeListener() {
                @Override
                public void onLayoutChanged(View view, int left, int top, int right, int bottom) {
                    // Clears the listener first, so this branch runs only for the first layout
                    // pass.
                    BaseSnackbar.this.content.setOnLayoutChangeListener(null);
                    // Now that we're laid out, we can animate the view
                    if (BaseSnackbar.this.isAccessibilityDisabled()) {
                        animateViewIn();
                    } else {
                        BaseSnackbar.this.onViewShown();
                    }
                }
            });
        }
    }

    /**
     * Starts the bar one full height below its place and slides it up over 250 ms. The content
     * callback is told to animate in with 70 and 180, and onViewShown runs only when the slide
     * ends.
     */
    void animateViewIn() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // 初始偏移为视图高度
            ViewCompat.setTranslationY(content, content.getHeight());

            ViewCompat.animate(content).
                    translationY(0f).
                    setInterpolator(AnimationHelper.FAST_OUT_SLOW_IN).
                    setDuration(250L).
                    setListener(new ViewPropertyAnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(View view) {
                            contentCallback.animateContentIn(70, 180);
                        }

                        @Override
                        public void onAnimationEnd(View view) {
                            onViewShown();
                        }
                    }).
                    start();
        } else {
            // Before API 14 the XML slide-in animation is used instead, and the content callback
            // is not called.
            Animation anim = AnimationUtils.loadAnimation(content.getContext(), R.anim.design_snackbar_in);
            anim.setInterpolator(AnimationHelper.FAST_OUT_SLOW_IN);
            anim.setDuration(250L);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    onViewShown();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            content.startAnimation(anim);
        }
    }

    /**
     * Mirrors animateViewIn: it slides down by the view's height, starts the content out with 0
     * and 180, and passes the dismiss event to onViewHidden when done.
     */
    private void animateViewOut(final int event) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewCompat.animate(content).
                    translationY(content.getHeight()).
                    setInterpolator(AnimationHelper.FAST_OUT_SLOW_IN).
                    setDuration(250L).
                    setListener(new ViewPropertyAnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(View view) {
                            contentCallback.animateContentOut(0, 180);
                        }

                        @Override
                        public void onAnimationEnd(View view) {
                            onViewHidden(event);
                        }
                    }).
                    start();
        } else {
            Animation anim = AnimationUtils.loadAnimation(content.getContext(), R.anim.design_snackbar_out);
            anim.setInterpolator(AnimationHelper.FAST_OUT_SLOW_IN);
            anim.setDuration(250L);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    onViewHidden(event);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            content.startAnimation(anim);
        }
    }

    /**
     * 隐藏视图
     */
    final void hideView(int event) {
        // Animates only when no accessibility service is on and the view is visible; otherwise,
        // for example after a swipe has set it GONE, the hide completes at once.
        if (this.isAccessibilityDisabled() && this.content.getVisibility() == View.VISIBLE) {
            this.animateViewOut(event);
        } else {
            onViewHidden(event);
        }
    }

    void onViewShown() {
        // Notifies the manager first, then the listeners from the last added to the first.
        SnackbarManager.getInstance().onShown(managerCallback);
        if (callbacks != null) {
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                // This unchecked cast holds as long as each subclass passes its own type as B.
                callbacks.get(i).onShown((B) this);
            }
        }
    }

    void onViewHidden(int event) {
        // 告知管理类目前已完成显示.
        SnackbarManager.getInstance().onDismissed(managerCallback);
        if (callbacks != null) {
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                callbacks.get(i).onDismissed((B) this, event);
            }
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            // 3.0 以下的设备上手动隐藏视图
            content.setVisibility(View.GONE);
        }
        // 从父容器中移除.
        final ViewParent parent = content.getParent();
        // Removing the view from its parent is what makes the next showView attach it again.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(content);
        }
    }

    /**
     * 检查可访问性服务的状态
     * @return 无障碍服务未开启时为 true
     */
    boolean isAccessibilityDisabled() {
        // Fetched once, on first use, from the content view's context, so content must be set by
        // then.
        if (accessibilityManager == null) {
            accessibilityManager = (AccessibilityManager) content.getContext()
                    .getSystemService(Context.ACCESSIBILITY_SERVICE);
        }
        return !accessibilityManager.isEnabled();
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static class SnackbarView extends FrameLayout {

        private AttachStateListener attachStateListener;

        private LayoutChangeListener layoutChangeListener;

        protected SnackbarView(Context context) {
            this(context, null);
        }

        protected SnackbarView(Context context, AttributeSet attrs) {
            super(context, attrs);

            // The elevation attribute is optional; without it the view keeps its default
            // elevation.
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SnackbarLayout);
            if (a.hasValue(R.styleable.SnackbarLayout_elevation)) {
                ViewCompat.setElevation(this,
                        (float) a.getDimensionPixelSize(R.styleable.SnackbarLayout_elevation,
                                0));
            }
            a.recycle();

            // Made clickable so taps on the bar are consumed by it rather than passed to the views
            // beneath.
            setClickable(true);

        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // Runs after super, so the listener sees the final bounds; showView relies on this to
            // start its animation once the height is known.
            if (layoutChangeListener != null) {
                layoutChangeListener.onLayoutChanged(this, l, t, r, b);
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (attachStateListener != null) {
                attachStateListener.onViewAttachedToWindow(this);
            }
            // Requests window insets again on every attach, so inset listeners such as one that
            // sets bottom padding get current values.
            ViewCompat.requestApplyInsets(this);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (attachStateListener != null) {
                attachStateListener.onViewDetachedFromWindow(this);
            }
        }

        /**
         * Each setter holds a single listener: a later call replaces the earlier one, and null
         * turns notification off.
         */
        void setOnLayoutChangeListener(LayoutChangeListener listener) {
            layoutChangeListener = listener;
        }

        void setOnAttachStateChangeListener(AttachStateListener listener) {
            attachStateListener = listener;
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    interface LayoutChangeListener {
        void onLayoutChanged(View view, int left, int top, int right, int bottom);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    interface AttachStateListener {
        void onViewAttachedToWindow(View v);

        void onViewDetachedFromWindow(View v);
    }

    final class SwipeBehavior extends SwipeDismissBehavior<SnackbarView> {
        @Override
        public boolean canSwipeDismissView(View child) {
            return child instanceof SnackbarView;
        }

        @Override
        public boolean onInterceptTouchEvent(CoordinatorLayout parent, SnackbarView child, MotionEvent event) {
            // A touch-down inside the bar pauses the manager's timeout, and lifting or cancelling
            // resumes it. The event still goes to super, so swipe handling works as usual.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (parent.isPointInChildBounds(child, (int) event.getX(), (int) event.getY())) {
                        SnackbarManager.getInstance().pauseTimeout(managerCallback);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    SnackbarManager.getInstance().restoreTimeoutIfPaused(managerCallback);
                    break;
            }

            return super.onInterceptTouchEvent(parent, child, event);
        }
    }

    /**
     * Both hooks are empty by default; subclasses override the ones they need and receive the bar
     * typed as B.
     */
    public abstract static class Callback<B> {

        @Retention(RetentionPolicy.SOURCE)
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
        public @interface CallbackMarker {
        }


        public void onDismissed(B snackbar, int event) {
        }

        public void onShown(B snackbar) {
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public @interface DismissReason {
    }

    /**
     * Called by the slide animations so the bar's inner content can animate in step. The values
     * given are 70 and 180 on the way in and 0 and 180 on the way out, against a 250 ms slide.
     */
    public interface ContentAnimationCallback {
        void animateContentIn(int delay, int duration);

        void animateContentOut(int delay, int duration);
    }

}
