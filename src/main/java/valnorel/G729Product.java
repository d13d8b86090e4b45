/*
 * Product for the codec_g729 SKU, with a G729Feature lock and a purchased flag that starts from
 * the app's stored G729 purchase state.
 */
package valnorel;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

public class G729Product extends Product {
    public G729Product() {
        // Runs after Product's constructor, which has already called getSku and createLock; both
        // return constants, so they need nothing set here.
        this.purchased = ValnorelApp.getInstance().isG729Purchased();
    }

    @Override
    public String getSku() {
        return ProductId.G729.getName();
    }

    @Override
    protected FeatureLock createLock() {
        return new G729Feature();
    }

    @Override
    protected int getLabelResId() {
        return R.string.label_codec_g729;
    }

    @Override
    protected int getDescriptionResId() {
        return R.string.label_codec_g729_description;
    }
}
