package com.evvorix.fcframework.coupons;

import android.os.Bundle;

import com.evvorix.fcframework.R;
import com.evvorix.stdlib.LearnPager;

/**
 * First-run pages of coupon redemption. CouponDetailActivity opens it until LearnPager records
 * "coupon_first_run" as skipped or completed.
 */
public class CouponFirstRunActivity extends LearnPager {
    public static final String NAME = "coupon_first_run";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setup(NAME, R.layout.coupon_first_run_page_1, R.layout.coupon_first_run_page_2);
        setParallaxBackgroundResource(R.drawable.bg_first_run_gradiant);
    }

    // LearnPager records the outcome itself; these pages send no analytics of their own.
    @Override
    protected void onFinishedClicked() {
    }

    @Override
    protected void onSkippedClicked() {
    }

    @Override
    protected void onPageChanged(int page) {
    }
}
