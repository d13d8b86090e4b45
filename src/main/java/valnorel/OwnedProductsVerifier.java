/*
 * Posts device and app details, with a fresh nonce, to the purchase verification endpoint and
 * parses the XML reply. If the reply's nonce is one NonceStore knows, each listed SKU that
 * resolves in the given product map has its lock unlocked; the callback then succeeds and the
 * nonce is removed. An unknown nonce or a network failure is reported to the callback as an error,
 * and nothing is unlocked.
 */
package valnorel;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OwnedProductsVerifier extends RequestBase {
    private final ProductMap products;

    public OwnedProductsVerifier(ProductMap products) {
        this.products = products;
    }

    @Override
    public void send(final ResultCallback callback) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("google_account", DeviceInfo.getAccounts());
        params.put("device_id_new", DeviceInfo.getDeviceId());
        params.put("manufacturer", DeviceInfo.getManufacturer());
        params.put("model", DeviceInfo.getModel());
        params.put("version_name", DeviceInfo.getVersionName());
        params.put("version_code", DeviceInfo.getVersionCode());
        params.put("v3", "true");
        // The reply is trusted only if it echoes a nonce NonceStore knows.
        params.put("nonce", DeviceInfo.getNonce());
        params.put("package_name", DeviceInfo.getPackageName());
        params.put("owned_v2_products", "true");

        // Method 1 is POST in Volley's Request.Method; the form fields come from the getParams
        // override below.
        XmlRequest<OwnedProductsResponse> request = new XmlRequest<OwnedProductsResponse>(1, "https://oem.vendor.example/in_app_purchase_verify.php", OwnedProductsResponse.class,
                new Response.Listener<OwnedProductsResponse>() {
                    @Override
                    public void onResponse(OwnedProductsResponse response) {
                        // Long.valueOf throws NumberFormatException if the nonce is not numeric.
                        long nonce = Long.valueOf(response.getNonce());

                        if (NonceStore.isNonceKnown(nonce)) {
                            grantProducts(response.getProducts());
                            callback.onSuccess("OK");
                            // Removing the nonce after use makes a second copy of the same reply
                            // fail with Wrong nonce.
                            NonceStore.removeNonce(nonce);
                        } else {
                            callback.onError("Wrong nonce");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError("Connection error");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        request.setRetryPolicy(new RetryPolicy());
        enqueue(request);
    }

    /**
     * A missing product list grants nothing; a null or unknown SKU is logged and skipped without
     * stopping the loop.
     */
    private void grantProducts(List<OwnedProduct> products0) {
        if (products0 != null) {
            for (OwnedProduct op : products0) {
                try {
                    Product product = ProductLookup.lookup(op.getSku(), products);
                    FeatureLock lock = product.getLock();
                    lock.unlock();
                } catch (IllegalArgumentException e) {
                    Log2.log("OemV2OwnedProducts", e.getMessage());
                }
            }
        }
    }
}
