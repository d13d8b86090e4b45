/*
 * Starts a WiFi scan on the owner's WifiManager and re-posts itself every 30 seconds; a
 * SecurityException skips the re-post and ends the cycle.
 */
package valnorel;

class WifiScanTask implements Runnable {
  final NetworkMonitor owner;
  
  WifiScanTask(NetworkMonitor owner) {
    this.owner = owner;
  }
  
  @Override
  public void run() {
    try {
      this.owner.wifiManager.startScan();
      this.owner.handler.postDelayed(this, 30000L);
    } catch (SecurityException e) {
      Log2.log("NetworkConnection", "SecurityException when start WiFi scanner e=" + e);
    } 
  }
}
