/*
 * Contract for a license check that begins when start2 is called; LicenseFactory picks the
 * implementation.
 */
package valnorel;

public interface LicenseChecker {
    public void start2();
}
