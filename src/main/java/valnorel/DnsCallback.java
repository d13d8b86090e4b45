/*
 * Callback pair that reports whether a host name lookup succeeded or failed.
 */
package valnorel;

public interface DnsCallback {

    public void onResolved();
    public void onResolveFailed();

}
