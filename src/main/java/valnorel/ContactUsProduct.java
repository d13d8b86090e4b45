/*
 * Catalog entry with no SKU, lock or label, only a description; the premium features list shows it
 * as an email contact row instead of a purchase.
 */
package valnorel;

import com.voxsun.www.R;

public class ContactUsProduct extends Product {
    @Override
    public String getSku() {
        return null;
    }

    @Override
    protected FeatureLock createLock() {
        return null;
    }

    @Override
    protected int getLabelResId() {
        return 0;
    }

    @Override
    protected int getDescriptionResId() {
        return R.string.premium_features_notice;
    }
}
