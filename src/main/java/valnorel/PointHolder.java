/*
 * Holds one process-wide mutable Point, and getPoint returns that live object. hasPoint treats (0,
 * 0) as unset, so storing (0, 0) reads as having no point.
 */
package valnorel;

import android.graphics.Point;

public class PointHolder {
    private Point point = new Point();

    private static PointHolder INSTANCE = new PointHolder();

    private PointHolder() {
        
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(int x, int y) {
        point.set(x, y);
    }

    public boolean hasPoint() {
        return point.x != 0 || point.y != 0;
    }

    public static PointHolder getInstance() {
        return INSTANCE;
    }
}
