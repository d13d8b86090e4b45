/*
 * Plain holder of public fields for one image load: context, source URI, loader, cached caller
 * info, mode, target view, result and a caller cookie.
 */
package valnorel;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

final class ImageRequest {
    public Context context;
    public Uri uri;
    public ImageLoader loader;
    public CallerInfo contactCache;
    public int mode;
    public Object result;
    public ImageView imageView;
    public Object cookie;

    private ImageRequest() {
    }
}
