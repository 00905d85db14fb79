package com.mellevex.east2westsdk;

import android.app.Activity;

import com.google.gson.Gson;
import com.mellevex.east2westsdk.view.PermissionRequestDialog;

/**
 * The game's products, from the asset e2wsdk_products.json (prices in yuan, as text).
 */
public class ConfigProducts {
    static final String PRODUCTS_FILE = "e2wsdk_products.json";
    private final Item[] mItems;

    public ConfigProducts(Activity activity) {
        Item[] items = new Gson().fromJson(PermissionRequestDialog.PreadJsonFile(PRODUCTS_FILE, activity), Item[].class);
        mItems = items == null ? new Item[0] : items;
    }

    /**
     * A copy of the product, so that a purchase with its own price and name leaves the list as it
     * is; null for an unknown index.
     */
    public Item getItem(String index) {
        for (Item item : mItems) {
            if (item.sProductIndex.equals(index)) {
                Item copy = new Item();
                copy.sProductIndex = item.sProductIndex;
                copy.sProductName = item.sProductName;
                copy.sProductPrice = item.sProductPrice;
                return copy;
            }
        }
        return null;
    }

    public static class Item {
        public String sProductIndex;
        public String sProductName;
        public String sProductPrice;
    }
}
