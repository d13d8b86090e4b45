/*
 * Returns the stored text unchanged, or null if it was never set.
 */
package valnorel;

public final class PlainText extends SummaryBase {
  private String text;

  @Override
  public String toText() {
    return text;
  }
}
