// Stand-in for Google Analytics v4 (Play services + server): what was done with the products of a hit.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {

    public static final String ACTION_DETAIL = "detail";
    public static final String ACTION_CHECKOUT = "checkout";
    public static final String ACTION_PURCHASE = "purchase";

    private final Map<String, String> mValues = new HashMap<>();

    public ProductAction(String action) {
        mValues.put("&pa", action);
    }

    public ProductAction setTransactionId(String id) {
        mValues.put("&ti", id);
        return this;
    }

    public ProductAction setTransactionRevenue(double revenue) {
        mValues.put("&tr", Double.toString(revenue));
        return this;
    }

    public ProductAction setTransactionCouponCode(String couponCode) {
        mValues.put("&tcc", couponCode);
        return this;
    }

    public ProductAction setCheckoutStep(int step) {
        mValues.put("&cos", Integer.toString(step));
        return this;
    }

    public ProductAction setCheckoutOptions(String options) {
        mValues.put("&col", options);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(mValues);
    }
}
