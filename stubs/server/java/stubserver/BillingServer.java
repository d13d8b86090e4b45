/*
 * Stand-in for the vendor's billing verification servers (billing.example, oem.vendor.example),
 * served by StubServer. It knows only the purchases the app reported to it in this run
 * (in_app_purchase_state_changed); it holds no store key and asks no store, so a purchase exists
 * here only when the Play billing stand-in handed one to the app (a test's own call).
 */
package stubserver;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The answers, as the app's PurchaseResponse, DeveloperPayload and OwnedProductsResponse read them;
 * every purchase answer echoes the request's nonce:
 * <ul>
 * <li>in_app_get_developer_payload.php: a new payload.</li>
 * <li>in_app_purchase_state_changed.php (signed_data, signature): records the purchase; "OK" when
 * its state is purchased, else the state it has.</li>
 * <li>billing.example/in_app_purchase_verify.php (order_id, package_name): "OK" only for a recorded
 * purchase in the purchased state, "Purchase not recorded" for one never reported.</li>
 * <li>oem.vendor.example/in_app_purchase_verify.php: the SKUs recorded as purchased for the
 * request's device id or account.</li>
 * </ul>
 */
final class BillingServer {
    private static final String NOT_RECORDED = "Purchase not recorded";

    private final SecureRandom random = new SecureRandom();
    /**
     * Recorded purchases by order id: their signed fields plus the device and account that
     * reported them.
     */
    private final Map<String, Map<String, String>> purchases = new LinkedHashMap<>();

    /**
     * The XML answer for the request, or null for a path this server does not have.
     */
    synchronized String answer(String host, String path, Map<String, String> params) {
        if (host.equals("oem.vendor.example")) {
            return path.equals("/in_app_purchase_verify.php") ? ownedProducts(params) : null;
        }
        switch (path) {
            case "/in_app_get_developer_payload.php":
                return "<developer_payload><payload>" + new BigInteger(64, random).toString(16)
                        + "</payload></developer_payload>";
            case "/in_app_purchase_state_changed.php":
                return purchaseResponse(params, stateChanged(params));
            case "/in_app_purchase_verify.php":
                Map<String, String> purchase = purchases.get(params.get("order_id"));
                String message = purchase == null || !purchase.get("packageName").equals(params.get("package_name"))
                        ? NOT_RECORDED : stateMessage(purchase);
                return purchaseResponse(params, message);
            default:
                return null;
        }
    }

    private String stateChanged(Map<String, String> params) {
        String signedData = params.get("signed_data");
        String signature = params.get("signature");
        if (signedData == null || signature == null || signature.isEmpty()) {
            return "Signature missing";
        }
        Map<String, String> purchase = new LinkedHashMap<>();
        for (String field : new String[] {"orderId", "packageName", "productId", "purchaseState"}) {
            Matcher value = Pattern.compile("\"" + field + "\"\\s*:\\s*\"?([^\",}]*)").matcher(signedData);
            if (!value.find() || value.group(1).trim().isEmpty()) {
                return "Invalid purchase data";
            }
            purchase.put(field, value.group(1).trim());
        }
        purchase.put("device", String.valueOf(params.get("device_id_new")));
        purchase.put("account", String.valueOf(params.get("google_account")));
        purchases.put(purchase.get("orderId"), purchase);
        return stateMessage(purchase);
    }

    /**
     * Play's purchase states: 0 purchased, 1 cancelled, 2 refunded.
     */
    private static String stateMessage(Map<String, String> purchase) {
        switch (purchase.get("purchaseState")) {
            case "0":
                return "OK";
            case "1":
                return "Purchase cancelled";
            case "2":
                return "Purchase refunded";
            default:
                return "Unknown purchase state";
        }
    }

    private String ownedProducts(Map<String, String> params) {
        List<String> skus = new ArrayList<>();
        for (Map<String, String> purchase : purchases.values()) {
            boolean sameOwner = matches(purchase.get("device"), params.get("device_id_new"))
                    || matches(purchase.get("account"), params.get("google_account"));
            if (sameOwner && purchase.get("packageName").equals(params.get("package_name"))
                    && purchase.get("purchaseState").equals("0") && !skus.contains(purchase.get("productId"))) {
                skus.add(purchase.get("productId"));
            }
        }
        StringBuilder xml = new StringBuilder("<v2_owned_products><nonce>")
                .append(escape(params.get("nonce"))).append("</nonce><v2_products>");
        for (String sku : skus) {
            xml.append("<v2_product><sku>").append(escape(sku)).append("</sku></v2_product>");
        }
        return xml.append("</v2_products></v2_owned_products>").toString();
    }

    private static boolean matches(String recorded, String asked) {
        return asked != null && !asked.isEmpty() && !asked.equals("null") && asked.equals(recorded);
    }

    private static String purchaseResponse(Map<String, String> params, String message) {
        return "<purchase_response><nonce>" + escape(params.get("nonce")) + "</nonce><message>"
                + escape(message) + "</message></purchase_response>";
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
