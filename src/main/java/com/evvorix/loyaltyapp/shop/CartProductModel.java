/*
 * Cart line tying an id and quantity to a product plus extra JSON data, all set once in the
 * constructor. The getters return the stored references, so callers share the misc object.
 */
package com.evvorix.loyaltyapp.shop;

import org.json.JSONObject;

public class CartProductModel {

    private JSONObject    mMisc;
    private String        mId;
    private int           mQuantity;
    private ProductModel mProduct;

    public CartProductModel(String id, int quantity, ProductModel product, JSONObject misc) {
        mId = id;
        mQuantity = quantity;
        mProduct = product;
        mMisc = misc;
    }

    public ProductModel getProduct() {
        return mProduct;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public String getId() {
        return mId;
    }

    public JSONObject getMisc() {
        return mMisc;
    }

}
