/*
 * Loads a fixed set of feature switches from the app's bool resources once and hands them out
 * through read-only accessors. getInstance builds the single shared instance on its first call, so
 * only the Context passed then is ever read. Later calls ignore their argument, and the flags keep
 * the values read at that moment.
 */
package com.evvorix.lastdlib;

import android.content.Context;

import com.evvorix.loyaltyapp.R;

public class Modules {
	/**
	 * Null until the first getInstance call; after that it holds the one cached instance for the
	 * life of the process.
	 */
	private static Modules msInstance;
	
	private boolean SHOP_REVIEW;
	private boolean SHOP_SEARCH;
	private boolean SHOP_OVERVIEW;
	private boolean SHOP_GRID;
	private boolean SHOP_CATEGORIES;
	private boolean SHOP_ORDER_OVERVIEW_CATAGORIES;
	private boolean COUPONS;
	private boolean CUSTOMERCARD;
	private boolean SAVER_BOOK;
	private boolean EDIT_ACCOUNT;
	private boolean CASHBACK;
	private boolean FACEBOOK;
	private boolean SAVINGSACCOUNT;
	private boolean ACCOUNT_ACTIVATION;
	private boolean NEWS_MENU;
	private boolean SHOP_CART;
	private boolean SHOP_ORDER;
	
	/**
	 * Every flag is read here rather than on demand, so each listed bool resource must exist.
	 * Resources.getBoolean throws NotFoundException for a missing id. Being protected, the
	 * constructor can also be reached from subclasses and same-package code outside getInstance.
	 */
	protected Modules(Context context) {
		SHOP_REVIEW = context.getResources().getBoolean(R.bool.SHOP_REVIEW);
		SHOP_SEARCH = context.getResources().getBoolean(R.bool.SHOP_SEARCH);
		SHOP_OVERVIEW = context.getResources().getBoolean(R.bool.SHOP_OVERVIEW);
		SHOP_GRID = context.getResources().getBoolean(R.bool.SHOP_GRID);
		SHOP_CATEGORIES = context.getResources().getBoolean(R.bool.SHOP_CATEGORIES);
		// This flag comes from the SHOP_ORDER_OVERVIEW_CATEGORIES resource and is returned by the
		// accessor of that name.
		SHOP_ORDER_OVERVIEW_CATAGORIES = context.getResources().getBoolean(R.bool.SHOP_ORDER_OVERVIEW_CATEGORIES);		
		COUPONS = context.getResources().getBoolean(R.bool.COUPONS);
		CUSTOMERCARD = context.getResources().getBoolean(R.bool.CUSTOMERCARD);
		SAVER_BOOK = context.getResources().getBoolean(R.bool.SAVER_BOOK);
		EDIT_ACCOUNT =  context.getResources().getBoolean(R.bool.EDIT_ACCOUNT);
		CASHBACK = context.getResources().getBoolean(R.bool.CASHBACK);
		FACEBOOK = context.getResources().getBoolean(R.bool.FACEBOOK);
		SAVINGSACCOUNT =  context.getResources().getBoolean(R.bool.SAVINGSACCOUNT);
		// Filled from ACCOUNT_ACTIVATION_POLL_DIRECT and returned by
		// ACCOUNT_ACTIVATION_DIRECT_POLL(). All three names refer to this one flag.
		ACCOUNT_ACTIVATION =  context.getResources().getBoolean(R.bool.ACCOUNT_ACTIVATION_POLL_DIRECT);
		NEWS_MENU =  context.getResources().getBoolean(R.bool.NEWS_MENU);
		SHOP_CART =  context.getResources().getBoolean(R.bool.SHOP_CART);
		SHOP_ORDER =  context.getResources().getBoolean(R.bool.SHOP_ORDER);
	}

	/**
	 * Only the first call creates the instance; a different Context passed later has no effect on
	 * the returned flags.
	 */
	public static Modules getInstance(Context context) {
		if (msInstance == null) {
			msInstance = new Modules(context);
		}
		return msInstance;
	} 	
	
	/**
	 * Returns the SAVINGSACCOUNT field, which was read from the SAVINGSACCOUNT resource.
	 */
	public boolean SAVINGS_ACCOUNT() {
		return SAVINGSACCOUNT;
	}	
	
	public boolean SHOP_REVIEW() {
		return SHOP_REVIEW;
	}
	
	public boolean SHOP_SEARCH() {
		return SHOP_SEARCH;
	}	
	
	public boolean SHOP_OVERVIEW() {
		return SHOP_OVERVIEW;
	}	
	
	public boolean SHOP_GRID() {
		return SHOP_GRID;
	}	
	
	public boolean SHOP_CATEGORIES() {
		return SHOP_CATEGORIES;
	}	
	
	public boolean SHOP_ORDER_OVERVIEW_CATEGORIES() {
		return SHOP_ORDER_OVERVIEW_CATAGORIES;
	}		

	public boolean COUPONS() {
		return COUPONS;
	}		
	
	public boolean CUSTOMERCARD() {
		return CUSTOMERCARD;
	}
	
	public boolean SAVER_BOOK() {
		return SAVER_BOOK;
	}	
	
	public boolean ACCOUNT_ACTIVATION_DIRECT_POLL() {
		return ACCOUNT_ACTIVATION;
	}	
	
	public boolean EDIT_ACCOUNT() {
		return EDIT_ACCOUNT;
	}	
	
	public boolean CASHBACK() {
		return CASHBACK;
	}
	
	public boolean FACEBOOK() {
		return FACEBOOK;
	}		
	
	public boolean NEWS_MENU() {
		return NEWS_MENU;
	}
	
	public boolean SHOP_CART() {
		return SHOP_CART;
	}	
	
	public boolean SHOP_ORDER() {
		return SHOP_ORDER;
	}
}
