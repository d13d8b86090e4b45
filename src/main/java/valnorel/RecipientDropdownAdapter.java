/*
 * Chips adapter for the recipient dropdown; it passes 10 and 1 to the base constructor and uses
 * im_chips_recipient_dropdown_item as its row layout.
 */
package valnorel;

import android.content.Context;

import com.voxsun.www.R;

public class RecipientDropdownAdapter extends ChipsAdapterBase {

    public RecipientDropdownAdapter(Context context) {
        super(context, 10, 1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.im_chips_recipient_dropdown_item;
    }
}
