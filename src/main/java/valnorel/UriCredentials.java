/*
 * Renders userPart then hostPart through appendPart.
 */
package valnorel;

import java.util.regex.Pattern;

public final class UriCredentials extends SummaryBase {

  private static final Pattern credentialPattern = Pattern.compile(":/*([^/@]+)@[^/]+");

  private String userPart;
  private String hostPart;

  @Override
  public String toText() {
    StringBuilder sb = new StringBuilder(30);
    appendPart(userPart,sb);
    appendPart(hostPart,sb);
    return sb.toString();
  }
}
