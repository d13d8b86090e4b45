/*
 * Product map whose products are picked by the activation bitmask read from an integer resource.
 */
package valnorel;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

public class ActivationProductMap extends ProductMap {
    @Override
    protected int getProductMask() {
        return ValnorelApp.getContext().getResources().getInteger(R.integer.available_products_for_activation_list);
    }
}
