/*
 * Product map whose products are picked by the in-app bitmask read from an integer resource.
 */
package valnorel;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

public class InAppProductMap extends ProductMap {
    @Override
    public int getProductMask() {
        return ValnorelApp.getContext().getResources().getInteger(R.integer.available_in_app_products);
    }
}
