/*
 * Stand-in for the analytics library's hit builders: a hit is a map of parameters.
 */
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HitBuilders {

    /**
     * Only products and a product action can be added in this stub; the library's HitBuilder also
     * has setters such as set and setCustomDimension.
     */
    public static class HitBuilder<T extends HitBuilder> {
        private final Map<String, String> mParams = new HashMap<String, String>();
        private final List<Product> mProducts = new ArrayList<Product>();
        private ProductAction mProductAction;

        HitBuilder(String hitType) {
            mParams.put("&t", hitType);
        }

        @SuppressWarnings("unchecked")
        public T addProduct(Product product) {
            mProducts.add(product);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setProductAction(ProductAction action) {
            mProductAction = action;
            return (T) this;
        }

        /** Products are numbered from 1 (&pr1id, &pr1nm, ...), as the action's fields go under &pa. */
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>(mParams);
            for (int i = 0; i < mProducts.size(); i++) {
                hit.putAll(mProducts.get(i).build("&pr" + (i + 1)));
            }
            if (mProductAction != null) {
                hit.putAll(mProductAction.build());
            }
            return hit;
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }
}
