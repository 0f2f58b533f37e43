/*
 * Bundles one order's id, state, products, voucher PDF reference, delivery address and date. All
 * values are set once through the constructor by private setters, and the getters hand back the
 * stored references.
 */
package com.evvorix.loyaltyapp.shop;

import java.util.ArrayList;
import java.util.Date;

public class OrderModel {
    private String mId;
    private String mState;
    /**
     * Order lines; getProductSize relies on this being non-null.
     */
    private ArrayList<ProductModel> mProducts;
    private String mVoucherPDF;
    private OrderDeliveryAddressModel mDeliveryAddress;

    private Date mDate;

    public OrderModel(String id, String state, ArrayList<ProductModel> products,
                      String voucherPDF, OrderDeliveryAddressModel deliveryAddress,
                      Date date ) {
        setId(id);
        setState(state);
        setProducts(products);
        setVoucherPDF(voucherPDF);
        setDeliveryAddress(deliveryAddress);
        setDate(date);
    }

    public String getId() {
        return mId;
    }

    private void setId(String id) {
        mId = id;
    }

    public String getState() {
        return mState;
    }

    private void setState(String state) {
        mState = state;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it also change this order.
     */
    public ArrayList<ProductModel> getProducts() {
        return mProducts;
    }

    private void setProducts(ArrayList<ProductModel> products) {
        mProducts = products;
    }

    /**
     * Throws NullPointerException if the order was built with a null product list.
     */
    public int getProductSize() {
        return mProducts.size();
    }

    public String getVoucherPDF() {
        return mVoucherPDF;
    }

    private void setVoucherPDF(String voucherPDF) {
        mVoucherPDF = voucherPDF;
    }

    public OrderDeliveryAddressModel getDeliveryAddress() {
        return mDeliveryAddress;
    }

    private void setDeliveryAddress(OrderDeliveryAddressModel deliveryAddress) {
        mDeliveryAddress = deliveryAddress;
    }

    public Date getDate() {
        return mDate;
    }

    private void setDate(Date date) {
        mDate = date;
    }

}
