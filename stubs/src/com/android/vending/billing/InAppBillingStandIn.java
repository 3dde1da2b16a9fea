// Stand-in for the Google Play billing service behind IInAppBillingService (plain replacement: the
// real Play Store can't be had here). It answers unpaid: no products unless a test adds them, no owned
// items, and a purchase ends cancelled. Only a test's own setPurchasesSucceed(true) makes it pay.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class InAppBillingStandIn extends IInAppBillingService.Stub {

    private static class Product {
        String productId;
        String type;
        String title;
        String description;
        long priceAmountMicros;
        String currencyCode;
    }

    private static class Owned {
        String productId;
        String type;
        String purchaseToken;
        String json;
    }

    private final Context context;
    private final List<Product> products = new ArrayList<>();
    private final List<Owned> owned = new ArrayList<>();
    private boolean purchasesSucceed = false;
    private int orderCounter = 0;

    public InAppBillingStandIn(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String productId, String type, String title,
            String description, long priceAmountMicros, String currencyCode) {
        Product p = new Product();
        p.productId = productId;
        p.type = type;
        p.title = title;
        p.description = description;
        p.priceAmountMicros = priceAmountMicros;
        p.currencyCode = currencyCode;
        products.add(p);
    }

    public synchronized void setPurchasesSucceed(boolean succeed) {
        purchasesSucceed = succeed;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
            Bundle skusBundle) {
        ArrayList<String> ids = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
        ArrayList<String> details = new ArrayList<>();
        if (ids != null) {
            for (Product p : products) {
                if (ids.contains(p.productId) && p.type != null && p.type.equals(type)) {
                    details.add(productJson(p));
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload) {
        // The buy intent here targets an activity in the app's own package, not Play's purchase
        // screen, and when purchasesSucceed is set the purchase is recorded at once, before that
        // intent is sent; the real service records a purchase only after the user completes
        // payment.
        Intent intent = new Intent("com.android.vending.billing.PURCHASE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("sku", sku);
        intent.putExtra("type", type);
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        if (purchasesSucceed) {
            Owned o = new Owned();
            o.productId = sku;
            o.type = type;
            o.purchaseToken = UUID.randomUUID().toString();
            orderCounter++;
            o.json = purchaseJson(packageName, sku, developerPayload,
                    "STAND-IN." + orderCounter, o.purchaseToken);
            owned.add(o);
        }
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Owned o : owned) {
            if (o.type != null && o.type.equals(type)) {
                items.add(o.productId);
                data.add(o.json);
                // Every signature is an empty string, whereas Play signs each purchase's data with
                // the app's billing key; continuationToken is also ignored, so all owned items
                // come back in one page.
                signatures.add("");
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        Iterator<Owned> it = owned.iterator();
        while (it.hasNext()) {
            Owned o = it.next();
            if (o.purchaseToken.equals(purchaseToken)) {
                it.remove();
                return 0;
            }
        }
        return 8; // item not owned
    }

    private static String productJson(Product p) {
        try {
            JSONObject o = new JSONObject();
            o.put("productId", p.productId);
            o.put("type", p.type);
            o.put("title", p.title);
            o.put("description", p.description);
            // The price reads as currency code plus amount, e.g. 990000 micros in USD gives USD
            // 0.99, not the locale-formatted price string Play returns.
            o.put("price", String.format(Locale.US, "%s %.2f", p.currencyCode,
                    p.priceAmountMicros / 1000000.0));
            o.put("price_amount_micros", p.priceAmountMicros);
            o.put("price_currency_code", p.currencyCode);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String purchaseJson(String packageName, String productId, String payload,
            String orderId, String token) {
        try {
            JSONObject o = new JSONObject();
            o.put("orderId", orderId);
            o.put("packageName", packageName);
            o.put("productId", productId);
            o.put("purchaseTime", System.currentTimeMillis());
            o.put("purchaseState", 0);
            o.put("developerPayload", payload);
            o.put("purchaseToken", token);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
