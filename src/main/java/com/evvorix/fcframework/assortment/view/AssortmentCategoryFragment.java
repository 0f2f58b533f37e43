/*
 * Shows the top-level assortment list and opens the flavor screen for a tapped entry. An
 * AssortmentController fetches the list asynchronously and delivers it to AsyncAssortmentWorker,
 * which hands it to the adapter. The controller field doubles as a guard: loadAssortment starts a
 * fetch only while it is null, and onStop stops and clears it, so each return to the started state
 * fetches once more. Opening the screen also sends a screen view with a fixed category tag.
 */
package com.evvorix.fcframework.assortment.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvorix.fcframework.R;
import com.evvorix.fcframework.assortment.AssortmentController;
import com.evvorix.fcframework.assortment.model.AssortmentList;
import com.evvorix.fcframework.assortment.model.AssortmentModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;

import java.util.HashMap;

public class AssortmentCategoryFragment extends BaseFragment implements AssortmentCategoryAdapter.AssortmentClickListener {
    private static final String TAG = "AssortmentCategoryFragment";

    protected AssortmentController mController;
    private RecyclerView mRecycler;
    private AssortmentCategoryAdapter mAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        loadAssortment();

        View myView = inflater.inflate(R.layout.assortment_category_fragment, container, false);
        mRecycler = myView.findViewById(R.id.fc_assortment_recycler_categories);
        LinearLayoutManager layoutManager = new LinearLayoutManager(myView.getContext());
        mRecycler.setLayoutManager(layoutManager);
        // Starts with an empty list; the fetched list replaces it in onCompleted.
        mAdapter = new AssortmentCategoryAdapter(this);
        mRecycler.setAdapter(mAdapter);
        return myView;
    }

    /**
     * Does nothing while a controller exists, so the call from onCreateView and the one from
     * onStart that follows it start only one fetch.
     */
    protected void loadAssortment() {
        if (mController == null) {
            mController = new AssortmentController();
            mController.getAssortment(new AsyncAssortmentWorker(), getContext());
        }
    }

    @Override
    public void onClick(AssortmentModel assortment) {
        Intent mIntent = new Intent(getActivity(), AssortmentFlavorActivity.class);
        // The flavor activity reads this extra back as an AssortmentCategoryModel.
        mIntent.putExtra(AssortmentFlavorActivity.ASSORTMENT_TAG, assortment);
        // LinkingFactory receives the prepared intent and returns the one that is actually
        // started.
        getActivity().startActivity(LinkingFactory.getIntent(getContext(), mIntent));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Needed after onStop, which clears mController; on the first start the controller made in
        // onCreateView turns this into a no-op.
        loadAssortment();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onScreenViewEvent() {
        HashMap<String, String> tagging = new HashMap<>();
        tagging.put("screenCategory1", "Producten");

        MeasureFactory.screenView(getContext(), R.string.ga_assortment, tagging);
    }

    @Override
    public void onStop() {
        super.onStop();
        // mController is set in onCreateView or onStart, so it exists by the time onStop runs.
        mController.stop(getContext());
        // Cleared so that the next loadAssortment starts a new fetch.
        mController = null;
    }

    public class AsyncAssortmentWorker implements AssortmentController.IAssortmentListener {

        @Override
        public void onFailed(String errorMessage) {
            // Failures are only logged; the list keeps whatever it showed before.
            Log.e(TAG, "Failed to load assortment : " + errorMessage);
        }

        @Override
        public void onCompleted(AssortmentList assortmentModel) {
            mAdapter.loadNewdata(assortmentModel);
        }
    }
}
