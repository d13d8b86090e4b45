package valnorel;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

/**
 * Product for the valnorel_gold SKU. Suffixed SKUs such as valnorel_gold_5 also resolve to it through
 * ProductLookup.
 */
public class ValnorelGoldProduct extends Product {
    public ValnorelGoldProduct() {
        // Read once at construction. Afterwards only a completed Product.purchase flow changes it.
        this.purchased = ValnorelApp.getInstance().isValnorelGoldPurchased();
    }

    @Override
    public String getSku() {
        return ProductId.VALNOREL_GOLD.getName();
    }

    @Override
    protected FeatureLock createLock() {
        return new ValnorelGoldFeature();
    }

    @Override
    protected int getLabelResId() {
        return R.string.label_valnorel_gold;
    }

    @Override
    protected int getDescriptionResId() {
        return R.string.label_valnorel_gold_description;
    }
}
