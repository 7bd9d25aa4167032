/*
 * Stand-in for the analytics library's e-commerce product action: its fields go into the hit.
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/**
 * This stub lacks the library's setters for revenue, tax, shipping, coupon and checkout step.
 */
public class ProductAction {

    public static final String ACTION_ADD = "add";
    public static final String ACTION_REMOVE = "remove";
    public static final String ACTION_PURCHASE = "purchase";

    private final Map<String, String> mFields = new HashMap<String, String>();

    public ProductAction(String action) {
        mFields.put("&pa", action);
    }

    public ProductAction setProductActionList(String list) {
        mFields.put("&pal", list);
        return this;
    }

    public ProductAction setTransactionId(String transactionId) {
        mFields.put("&ti", transactionId);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mFields);
    }
}
