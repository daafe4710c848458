// Stand-in for Google Analytics v4 (Play services + server): an internal promotion shown or clicked.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Promotion {

    public static final String ACTION_CLICK = "click";

    private final Map<String, String> mValues = new HashMap<>();

    public Promotion setId(String id) {
        mValues.put("id", id);
        return this;
    }

    public Promotion setName(String name) {
        mValues.put("nm", name);
        return this;
    }

    public Promotion setCreative(String creative) {
        mValues.put("cr", creative);
        return this;
    }

    public Promotion setPosition(String position) {
        mValues.put("ps", position);
        return this;
    }

    /** The values under a key prefix such as "&promo1". */
    public Map<String, String> build(String prefix) {
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, String> entry : mValues.entrySet()) {
            out.put(prefix + entry.getKey(), entry.getValue());
        }
        return out;
    }
}
