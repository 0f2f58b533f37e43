/*
 * Plain data holder that groups one partner's cart products with its shipping, administration and
 * reservation cost records and its phone requirement.
 */
package com.evvorix.loyaltyapp.shop;

import java.util.ArrayList;

public class CartPartnerModel {
    public ArrayList<CartProductModel> products;
    public PartnerModel                partner;
    public CartHandlingCostsModel      shippingCosts;
    public CartHandlingCostsModel      administrationCosts;
    public CartHandlingCostsModel      reservationCosts;
    public boolean                     phoneNumberRequired;
}
