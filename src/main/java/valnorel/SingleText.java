/*
 * Returns the single stored value as is, possibly null.
 */
package valnorel;

public final class SingleText extends SummaryBase {
  private String value;

  @Override
  public String toText() {
    return value;
  }
}
