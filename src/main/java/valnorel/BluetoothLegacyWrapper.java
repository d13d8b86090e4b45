/*
 * Subclasses BluetoothWrapper without adding or overriding anything.
 */
package valnorel;

import com.valnorel.android.util.bluetooth.BluetoothWrapper;

public class BluetoothLegacyWrapper extends BluetoothWrapper {
}
