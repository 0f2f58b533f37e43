/*
 * Holds one handling charge for a partner's cart lines: its price and whether it is paid outside
 * the app.
 */
package com.evvorix.loyaltyapp.shop;

public class CartHandlingCostsModel {
    private int price;
    private Boolean hasExternalPayment;

    public CartHandlingCostsModel(int price, boolean hasExternalPayment) {
        super();
        this.setPrice(price);
        this.setHasExternalPayment(hasExternalPayment);
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    /**
     * True only for a positive price; a negative price returns false, the same as zero.
     */
    public boolean priceIsNotZero() {
        return this.price > 0;
    }

    public Boolean hasExternalPayment() {
        return hasExternalPayment;
    }

    public void setHasExternalPayment(Boolean hasExternalPayment) {
        this.hasExternalPayment = hasExternalPayment;
    }
}
