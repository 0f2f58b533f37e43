package com.evvorix.fcframework.yoghurtbarn.saverbook;

import android.os.Bundle;

import com.evvorix.fcframework.R;
import com.evvorix.stdlib.LearnPager;

/**
 * First-run pages of the stamp card. SaverBookFragment opens it until LearnPager records
 * "saver_book_first_run" as skipped or completed.
 */
public class SaverBookFirstRunActivity extends LearnPager {
    public static final String NAME = "saver_book_first_run";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setup(NAME, R.layout.yoghurtbarn_saverbook_first_run_page_1, R.layout.yoghurtbarn_saverbook_first_run_page_2);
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
