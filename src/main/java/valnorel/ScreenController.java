/*
 * Turns accelerometer readings into one of two orientation values and reports them to a single
 * listener after a delay, so a tilt that reverts before the delay passes is never reported. Each
 * sensor event computes the angle between the acceleration vector and the z axis. setOrientation
 * schedules a delayed message for a new value, and OrientationHandler then commits
 * pendingOrientation and calls the listener. setSensorEnabled(true) starts the readings, and
 * disabling also drops any scheduled report.
 */
package valnorel;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class ScreenController {

    public interface OrientationListener {

        void onOrientationChanged(int orientation);
    }

    private int orientation;
    private int pendingOrientation;
    private final Handler handler;
    private Sensor sensor;
    private SensorManager sensorManager;
    private OrientationListener listener;

    public ScreenController(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.handler = new OrientationHandler(this);
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }

    public void setSensorEnabled(boolean enabled) {
        synchronized (this) {
            if (enabled) {
                // Enabling resets both values to 0, so the first valid reading always schedules a
                // report.
                orientation = 0;
                pendingOrientation = 0;
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                sensorManager.unregisterListener(sensorListener);
                handler.removeMessages(1234);
            }
        }
    }

    private void handleAcceleration(double x, double y, double z) {
        // A reading with a zero on any axis is skipped.
        if (((x == 0) || (y == 0)) || (z == 0)) {
            return;
        }
        // The angle is in degrees. Example: x=3, y=4, z=5 give atan2(5, 5) = 45, so orientation 2;
        // with z=1 the angle is about 79, so orientation 1.
        double angleXY = Math.atan2(Math.hypot(x, y), z) * 180.0 / Math.PI;
        int newOrientation;
        if (angleXY > 50) {
            newOrientation = 1;
        } else {
            newOrientation = 2;
        }
        setOrientation(newOrientation);
    }

    private void setOrientation(int newOrientation) {
        synchronized (this) {
            // A value already waiting keeps its original delay instead of restarting it.
            if (pendingOrientation == newOrientation) {
                return;
            }
            handler.removeMessages(1234);
            // A reading that returns to the committed orientation cancels the pending report and
            // clears pendingOrientation to 0.
            if (orientation != newOrientation) {
                pendingOrientation = newOrientation;
                Message msg = handler.obtainMessage(1234);
                // Orientation 1 is reported after 100 ms and orientation 2 after 500 ms.
                int delayMillis = (newOrientation == 1) ? 100 : 500;
                handler.sendMessageDelayed(msg, delayMillis);
            } else {
                pendingOrientation = 0;
            }
        }
    }

    SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            handleAcceleration(event.values[0], event.values[1], event.values[2]);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    static class OrientationHandler extends Handler {
        /**
         * The weak reference lets the controller be collected while messages are still queued;
         * once it is cleared, messages are dropped.
         */
        private WeakReference<ScreenController> ownerRef;

        public OrientationHandler(ScreenController owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            final ScreenController owner = ownerRef.get();
            if (owner == null) return;
            switch (msg.what) {
                // Case 1234 falls through to default, which only breaks.
                case 1234:
                    synchronized (this) {
                        // pendingOrientation keeps the committed value, so a later reading of the
                        // same value returns early in setOrientation.
                        owner.orientation = owner.pendingOrientation;
                        if (owner.listener != null) {
                            owner.listener.onOrientationChanged(owner.orientation);
                        }
                    }
                default:
                    break;
            }
        }
    }
}
