/*
 * Mutable holder filled by PaymentController's listeners; any field a given response path doesn't
 * set keeps its Java default.
 */
package com.evvorix.loyaltyapp.shop;

import java.util.ArrayList;

public class PaymentMethodModel {
	public String currencyId;
	public String amount;
	public String state;

	public boolean paymentIsInteractive;
	public String paymentType;

	public String paymentRedirectUrl;
	public String paymentRedirectMethod;
	public String paymentRedirectParams;
	public ArrayList<String> options;
}
