/*
 * Records the screen coordinates of each touch down in the shared point holder, then passes every
 * touch event on to normal dispatch.
 */
package valnorel;

import android.view.MotionEvent;

/**
 * Automatically tracks current touch input.
 */
public abstract class TouchTrackingActivity extends ThemedActivity {
	@Override
	public boolean dispatchTouchEvent( MotionEvent theTouchEvent ) {
		if( theTouchEvent.getAction() == MotionEvent.ACTION_DOWN ) {
			PointHolder.getInstance().setPoint( (int)theTouchEvent.getRawX(), (int)theTouchEvent.getRawY() );
		}

		return super.dispatchTouchEvent( theTouchEvent );
	}
}
