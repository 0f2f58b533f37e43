/*
 * Holds a cart id and an ordered list of partner groups, each carrying its own product entries.
 * Callers add groups and then read them back by index or count them.
 */
package com.evvorix.loyaltyapp.shop;

import java.util.ArrayList;

public class CartModel {

    private String                     id;
    private ArrayList<CartPartnerModel> partnerProducts;

    public CartModel(String id) {
        setId(id);
        setPartnerProducts(new ArrayList<CartPartnerModel>());
    }

    public String getId() {
        return id;
    }

    private void setId(String ID) {
        this.id = ID;
    }

    private ArrayList<CartPartnerModel> getPartnerProducts() {
        return partnerProducts;
    }

    private void setPartnerProducts(ArrayList<CartPartnerModel> products) {
        this.partnerProducts = products;
    }

    public void addPartnerToCart(CartPartnerModel partnerProducts) {
        this.partnerProducts.add(partnerProducts);
    }

    /**
     * Sums the number of product entries per partner, not their quantities: partners with 3 and 2
     * entries give 5. Each group's products list must be non-null.
     */
    public int countPartnerProductsInCart() {
        int counter = 0;
        for (CartPartnerModel pp : getPartnerProducts()) {
            counter += pp.products.size();
        }
        return counter;
    }

    public int getPartnerCount() {
        return partnerProducts.size();
    }

    public CartPartnerModel getPartnerByIndex(int index) {
        return partnerProducts.get(index);
    }
}
