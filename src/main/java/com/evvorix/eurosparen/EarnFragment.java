/*
 * Extends the framework earn screen so that its "where to earn" info view opens a web page in the
 * in-app browser.
 */
package com.evvorix.eurosparen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.AppBrowser;

public class EarnFragment extends com.evvorix.fcframework.EarnFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		TextView lnkinfo = (TextView)view.findViewById(R.id.la_earn_where_info);
		lnkinfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page URL comes from a string resource, and the account's auth token is
				// passed along with it.
				AppBrowser.launchAppBrowser(getString(R.string.fc_earn_where_url), getContext(), Account.getAuthToken(getContext()));
			}
		});

		return view;
	}
}
