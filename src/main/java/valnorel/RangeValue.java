/*
 * Formats min and max, then the spread with an 'm' only when above 0, then the unit in parentheses
 * when non-null.
 */
package valnorel;

public final class RangeValue extends SummaryBase {
    private String unit;
    private double minValue;
    private double maxValue;
    private double spread;

    @Override
    public String toText() {
        // For example, 1.0, 2.5, spread 0.3 and unit "kg" give "1.0, 2.5, 0.3m (kg)".
        StringBuilder sb = new StringBuilder(20);
        sb.append(minValue);
        sb.append(", ");
        sb.append(maxValue);
        if (spread > 0) {
            sb.append(", ");
            sb.append(spread);
            sb.append('m');
        }
        if (unit != null) {
            sb.append(" (");
            sb.append(unit);
            sb.append(')');
        }
        return sb.toString();
    }
}
