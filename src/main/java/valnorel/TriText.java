/*
 * Passes firstText, secondText and password to appendPart in that order, so password is part of
 * the text.
 */
package valnorel;

public final class TriText extends SummaryBase{
  private String firstText;
  private String secondText;
  private String password;

  @Override
  public String toText() {
    StringBuilder sb = new StringBuilder(80);
    appendPart(firstText, sb);
    appendPart(secondText, sb);
    appendPart(password, sb);
    return sb.toString();
  }
}
