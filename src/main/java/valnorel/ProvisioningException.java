/*
 * Checked exception with a message, thrown for provisioning failures such as a missing QR scan
 * result.
 */
package valnorel;

public class ProvisioningException extends Exception {
  public ProvisioningException(String message) {
    super(message);
  }
}
