/*
 * Product for the codec_h264 SKU, with an H264Feature lock and a purchased flag that starts from
 * the app's stored H264 purchase state.
 */
package valnorel;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

public class H264Product extends Product {
    public H264Product() {
        // Runs after Product's constructor, which has already called getSku and createLock; both
        // return constants, so they need nothing set here.
        this.purchased = ValnorelApp.getInstance().isH264Purchased();
    }

    @Override
    public String getSku() {
        return ProductId.H264.getName();
    }

    @Override
    protected FeatureLock createLock() {
        return new H264Feature();
    }

    @Override
    protected int getLabelResId() {
        return R.string.label_codec_h264;
    }

    @Override
    protected int getDescriptionResId() {
        return R.string.label_codec_h264_description;
    }
}
