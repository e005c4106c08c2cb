package com.android.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play billing's Inventory: the purchases owned when it was queried.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new LinkedHashMap<>();

    Inventory(List<Purchase> owned) {
        for (Purchase purchase : owned) {
            mPurchases.put(purchase.getSku(), purchase);
        }
    }

    public List<String> getAllOwnedSkus(String itemType) {
        return new ArrayList<>(mPurchases.keySet());
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}
