/*
 * Joins leftPart then rightPart through appendPart; 20 is only the builder's starting size.
 */
package valnorel;

public final class PairText extends SummaryBase {
  private String leftPart;
  private String rightPart;

  @Override
  public String toText() {
    StringBuilder sb = new StringBuilder(20);
    appendPart(leftPart, sb);
    appendPart(rightPart, sb);
    return sb.toString();
  }
}
