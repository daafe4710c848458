// Stand-in for Google Analytics v4 (Play services + server): a product in an ecommerce hit.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {

    private final Map<String, String> mValues = new HashMap<>();

    public Product setId(String id) {
        mValues.put("id", id);
        return this;
    }

    public Product setName(String name) {
        mValues.put("nm", name);
        return this;
    }

    public Product setPrice(double price) {
        mValues.put("pr", Double.toString(price));
        return this;
    }

    public Product setQuantity(int quantity) {
        mValues.put("qt", Integer.toString(quantity));
        return this;
    }

    public Product setCouponCode(String couponCode) {
        mValues.put("cc", couponCode);
        return this;
    }

    /** The values under a key prefix such as "&pr1". */
    public Map<String, String> build(String prefix) {
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, String> entry : mValues.entrySet()) {
            out.put(prefix + entry.getKey(), entry.getValue());
        }
        return out;
    }
}
