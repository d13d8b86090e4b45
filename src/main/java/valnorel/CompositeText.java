/*
 * Passes firstPart, secondPart, then thirdPart to appendPart in that order and returns the joined
 * text.
 */
package valnorel;

public final class CompositeText extends SummaryBase {
  private String secondPart;
  private String thirdPart;
  private String firstPart;

  @Override
  public String toText() {
    StringBuilder sb = new StringBuilder(30);
    appendPart(firstPart, sb);
    appendPart(secondPart, sb);
    appendPart(thirdPart, sb);
    return sb.toString();
  }
}
