/*
 * Plays a circular reveal of the whole activity window and then tells a listener it has finished.
 * show adds the fragment only once, under a fixed tag. On its first resume the fragment colors the
 * circle view from InCallPresenter's palette, clips the decor view to an oval outline on Lollipop
 * and later, and waits for the next pre-draw pass before animating. Before Lollipop no animation
 * runs, and the listener is told right away in that pre-draw pass. A fragment recreated through
 * the no-argument constructor has no center and no listener, so it reveals from the display center
 * and notifies nobody.
 */
package valnorel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Outline;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;

import com.voxsun.www.R;
import com.valnorel.android.util.MaterialColorMapUtils;

public class CircularRevealFragment extends Fragment {

    private Point revealCenter;

    private RevealListener listener;

    /**
     * Set after the first onResume, so later resumes do not replay the reveal or reapply the
     * palette.
     */
    private boolean hasAnimated = false;

    /**
     * Will only be called by android
     */
    public CircularRevealFragment() {
    }

    /**
     * Creates a new CircularRevealFragment
     * 
     * @param revealCenter
     *            the center Point from where the animation starts.
     * @param listener
     *            the listener that listens for the animation's end.
     */
    @SuppressLint("ValidFragment")
    public CircularRevealFragment(Point revealCenter, RevealListener listener) {
        this.revealCenter = revealCenter;
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.outgoing_call_animation, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hasAnimated) {
            applyPalette(InCallPresenter.getInstance().getPalette());
        }
        hasAnimated = true;
    }

    public void applyPalette(MaterialColorMapUtils.MaterialPalette palette) {
        Activity activity = getActivity();
        // If the fragment is detached nothing happens, and the listener is never called.
        if (activity != null) {
            final View decorView = activity.getWindow().getDecorView();
            if (VersionCheck.isAtLeastLollipop()) {
                setCircleOutline(decorView);
                setClipToOutlineEnabled(decorView, true);
            }
            if (palette != null) {
                // The circle is looked up in the window's decor view, not in this fragment's own
                // view. A null palette leaves the layout's own color.
                final View circleView = decorView.findViewById(R.id.outgoing_call_animation_circle_id);
                circleView.setBackgroundColor(palette.primaryColor);
            }

            decorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {

                    ViewTreeObserver observer = decorView.getViewTreeObserver();

                    // The listener removes itself first so that the reveal starts only once. An
                    // observer that is no longer alive cannot be changed, hence the check.
                    if (observer.isAlive()) {
                        observer.removeOnPreDrawListener(this);
                    }

                    if (VersionCheck.isAtLeastLollipop()) {
                        startRevealAnimation(decorView);
                    } else {
                        if (listener != null) {
                            listener.onRevealFinished(getFragmentManager());
                        }
                    }
                    // Returning false cancels this drawing pass.
                    return false;
                }
            });
        }
    }

    @RequiresApi(21)
    public void setCircleOutline(View decorView) {

        ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(-1, -1, 0, 0);
            }
        };

        decorView.setOutlineProvider(viewOutlineProvider);
    }

    @RequiresApi(21)
    private void setClipToOutlineEnabled(View decorView, boolean enabled) {
        decorView.setClipToOutline(enabled);
    }

    private void startRevealAnimation(final View decorView) {
        Animator animator = createRevealAnimator(revealCenter);

        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clipping is turned off when the animation ends, so the window is no longer
                // limited to the oval outline. The listener is then told with the current fragment
                // manager.
                setClipToOutlineEnabled(decorView, false);
                if (listener != null) {
                    listener.onRevealFinished(getFragmentManager());
                }
            }

        });
        animator.start();
    }

    @RequiresApi(21)
    private Animator createRevealAnimator(Point revealCenter) {
        Activity activity = getActivity();
        View myView = activity.getWindow().getDecorView();

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);

        // Defaults to the display center. On a 1080×1920 display, for example, the reveal starts
        // at (540, 960) unless a center was given.
        int x = displaySize.x / 2;
        int y = displaySize.y / 2;

        if (revealCenter != null) {
            x = revealCenter.x;
            y = revealCenter.y;
        }

        // The radius grows from 0 to the larger display side (1920 in that example). The duration
        // comes from the reveal_animation_duration integer resource.
        Animator anim = ViewAnimationUtils.createCircularReveal(myView, x, y, 0, Math.max(displaySize.x, displaySize.y));
        anim.setDuration(getResources().getInteger(R.integer.reveal_animation_duration));
        return anim;
    }

    public static void show(FragmentManager manager, Point revealCenter, RevealListener listener) {
        Fragment fragment = manager.findFragmentByTag("CircularRevealFragment");

        // A fragment is added only when none carries the tag, so repeated calls keep the first
        // fragment with its first center and listener. commitAllowingStateLoss lets the add
        // proceed even after the activity has saved its state.
        if (fragment == null) {
            fragment = new CircularRevealFragment(revealCenter, listener);

            manager.beginTransaction().add(R.id.main, fragment, "CircularRevealFragment").commitAllowingStateLoss();
        }
    }

    public static void hide(FragmentManager manager) {
        Fragment fragment = manager.findFragmentByTag("CircularRevealFragment");

        // If no fragment carries the tag, nothing happens.
        if (fragment != null) {
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    public interface RevealListener {
        void onRevealFinished(FragmentManager fragmentManager);
    }

}
