/*
 * Stand-in for the analytics library's e-commerce product: its fields go into the hit.
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/**
 * This stub lacks setters the library's Product has, such as setCouponCode, setPosition and
 * setCustomDimension.
 */
public class Product {

    private final Map<String, String> mFields = new HashMap<String, String>();

    public Product setId(String id) { mFields.put("id", id); return this; }

    public Product setName(String name) { mFields.put("nm", name); return this; }

    public Product setVariant(String variant) { mFields.put("va", variant); return this; }

    public Product setBrand(String brand) { mFields.put("br", brand); return this; }

    public Product setCategory(String category) { mFields.put("ca", category); return this; }

    public Product setPrice(double price) { mFields.put("pr", String.valueOf(price)); return this; }

    public Product setQuantity(int quantity) { mFields.put("qt", String.valueOf(quantity)); return this; }

    public Map<String, String> build(String prefix) {
        Map<String, String> hit = new HashMap<String, String>();
        for (Map.Entry<String, String> field : mFields.entrySet()) {
            hit.put(prefix + field.getKey(), field.getValue());
        }
        return hit;
    }
}
