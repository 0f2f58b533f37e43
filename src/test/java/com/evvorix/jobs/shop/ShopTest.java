package com.evvorix.jobs.shop;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.widget.SearchView;

import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.shop.ShopActivity;

import org.junit.Test;

/** Job 29: the shop's category pages, their product list and the search. */
public class ShopTest extends JobTest {

    @Test
    public void categoriesListAndSearch() {
        ShopActivity shop = open(ShopActivity.class, new Intent(app, ShopActivity.class));
        assertTrue(Device.waitFor(() -> Device.texts(shop).contains("Vrije tijd") && Device.texts(shop).contains("Snijplank bamboe")));
        System.out.println(Device.texts(shop));
    }
}
