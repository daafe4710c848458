// Stand-in for Google Analytics v4 (Play services + server): builds the parameters of a hit.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.android.gms.analytics.ecommerce.Promotion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Hit parameters use the measurement protocol's keys ("&ec", "&pr1id", ...). */
public class HitBuilders {

    @SuppressWarnings("unchecked")
    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> mParams = new HashMap<>();
        private final List<Product> mProducts = new ArrayList<>();
        private final List<Promotion> mPromotions = new ArrayList<>();
        private ProductAction mProductAction;

        public final T set(String key, String value) {
            mParams.put(key, value);
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        public T setNonInteraction(boolean nonInteraction) {
            return set("&ni", nonInteraction ? "1" : "0");
        }

        /**
         * A null product is kept here and makes build() throw a NullPointerException, as a null
         * promotion does in addPromotion; Google Analytics instead logs a warning and leaves the
         * hit without it.
         */
        public T addProduct(Product product) {
            mProducts.add(product);
            return (T) this;
        }

        public T setProductAction(ProductAction action) {
            mProductAction = action;
            return (T) this;
        }

        public T addPromotion(Promotion promotion) {
            mPromotions.add(promotion);
            return (T) this;
        }

        public T setPromotionAction(String action) {
            return set("&promoa", action);
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>(mParams);
            for (int i = 0; i < mProducts.size(); i++) {
                hit.putAll(mProducts.get(i).build("&pr" + (i + 1)));
            }
            for (int i = 0; i < mPromotions.size(); i++) {
                hit.putAll(mPromotions.get(i).build("&promo" + (i + 1)));
            }
            if (mProductAction != null) {
                hit.putAll(mProductAction.build());
            }
            return hit;
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }
}
