/*
 * Lists cashback offers in a RecyclerView and reloads them through a fresh CashbackController on
 * every onResume. CashbackListWorker hides the spinner and clears the adapter, then shows either
 * the adapter's empty page or the new items. It also marks every listed id as seen, resets the
 * cashback menu count and broadcasts two local intents so other screens refresh. Tapping an item
 * opens CashbackDetailActivity with that item's id; onStop stops the current controller.
 */
package com.evvorix.loyaltyapp.cashback;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.cashback.controller.CashbackController;
import com.evvorix.loyaltyapp.cashback.controller.adapter.CashbackAdapter;
import com.evvorix.loyaltyapp.cashback.model.cashback.CashbackModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class CashbackListFragment extends BaseFragment implements CashbackAdapter.CashBackResponseListener {

	protected ProgressBar mLoadingIndicator;
	protected RecyclerView mRecycler;
	protected CashbackAdapter mAdapter;
	protected CashbackController mCashbackController;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.cashback_list_fragment, container, false);
		this.mLoadingIndicator = (ProgressBar)v.findViewById(R.id.la_cashback_list_fragment_loading_indicator);
		this.mRecycler = (RecyclerView)v.findViewById(R.id.la_cashback_list_fragment_list);
		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		this.mRecycler.setLayoutManager(llm);
		// Starts empty until the first load; this fragment receives item clicks.
		this.mAdapter = new CashbackAdapter(new ArrayList<CashbackModel>(), this);
		this.mRecycler.setAdapter(this.mAdapter);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadData();
	}

	@Override
	protected void onScreenViewEvent() {
		// Logs a screen view with fixed category dimensions, then a separate event built from a
		// new map.
		HashMap<String, String> dimensions = new HashMap<>();
		dimensions.put("screenCategory1", "Acties");
		dimensions.put("screenCategory2", "Geld-terug-actie");
		dimensions.put("contentValue1", "Geld-terug-actie");
		MeasureFactory.screenView(getContext(), R.string.ga_cashback_overview, dimensions);

		dimensions = new HashMap<>();
		dimensions.put("eventCategory", "Geld-terug-acties");
		dimensions.put("eventAction", "Screen Open");
		dimensions.put("eventLabel", "View Geld-terug-acties");
		MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_EVENT, R.string.app_tagging_ga_event, dimensions);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Null before the first load; otherwise it is the controller from the latest loadData.
		if (this.mCashbackController != null) {
			this.mCashbackController.stop(getContext());
		}
	}

	protected void showSnackBar(String message) {
		// Anchored to a view in the host activity, so it needs the fragment to be attached.
		Snackbar.make(getActivity().findViewById(R.id.la_cashback_list_fragment_frame), message, Snackbar.LENGTH_LONG).show();
	}

	@Override
	public void onCashBackClicked(Parcelable cashback, String id) {
		MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_CLICK, R.string.ga_cashback_overview_cashback__, id);
		Intent detailIntent = new Intent(getContext(), CashbackDetailActivity.class);
		detailIntent.putExtra("cashbackId", id);
		startActivity(LinkingFactory.getIntent(getContext(), detailIntent));
	}

	protected void loadData() {
		// A new controller is made per load. The earlier one is stopped first, so onStop
		// only needs to stop the most recent one.
		if (this.mCashbackController != null) {
			this.mCashbackController.stop(getContext());
		}
		this.mCashbackController = new CashbackController();
		this.mCashbackController.getCashBackList(new CashbackListWorker(), getContext());
	}

	protected class CashbackListWorker implements CashbackController.CashBackListListener {

		@Override
		public void onFailed(String message) {
			mLoadingIndicator.setVisibility(View.INVISIBLE);
			// Clears the list, so stale items are not left showing beside the error.
			mAdapter.clearAdapter();
			showSnackBar(message);
		}

		@Override
		public void onCompleted(ArrayList<CashbackModel> cashbacks) {
			mLoadingIndicator.setVisibility(View.INVISIBLE);
			// Cleared before renewing, so the result replaces the old items instead of adding to
			// them.
			mAdapter.clearAdapter();
			mRecycler.setVisibility(View.VISIBLE);
			// Runs before the empty check, so an empty result still resets the count and sends the
			// broadcasts.
			setCountResult(cashbacks);
			if (cashbacks.size() == 0) {
				mAdapter.setEmptyPage();
			} else {
				mAdapter.RenewData(cashbacks);
			}
		}

	}

	/**
	 * Collects each offer's id; for example, three offers give three ids. The count is set to 0
	 * and those ids are stored as seen before the broadcasts, so listeners of "updateMenu" and
	 * "HomeActivity:ContentUpdated" read the updated values.
	 */
	public void setCountResult(ArrayList<CashbackModel> cashbacks) {
		ArrayList<String> items = new ArrayList<>();
		for (int i = 0; i < cashbacks.size(); i++) {
			String itemId = cashbacks.get(i).getId();
			items.add(itemId);
		}

		MenuCountItemHelper.putCount(getContext(), MenuCountItemHelper.CASHBACK, 0);
		MenuCountItemHelper.addSeenItems(getContext(), MenuCountItemHelper.CASHBACK, items);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("updateMenu"));
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("HomeActivity:ContentUpdated"));
	}
}
