/*
 * Shows a list of FAQ entries and opens FaqDetailActivity for a tapped entry. A list passed
 * through setFaqList before the view is built is shown at once. Otherwise the fragment loads the
 * root entries with its own FaqController and sends the overview screen view. mFaqList is the
 * shared state: the adapter, the click handler and the load listener all read it, and null means
 * nothing is loaded yet. onPause stops and drops the controller, and onResume starts a new root
 * load if no list has arrived.
 */
package com.evvorix.loyaltyapp.faq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class FaqListFragment extends BaseFragment {

    /**
     * Reads mFaqList directly, so it must be notified after that field changes.
     */
    protected FaqAdapter mFaqAdapter;

    protected ListView mListView;

    /**
     * Exists only while a root load is pending. Null after pause or when a list was supplied.
     */
    protected FaqController mFaqController;

    protected ProgressBar mProgressBar;

    /**
     * Null until supplied or loaded. The adapter counts zero rows while it is null.
     */
    protected ArrayList<FaqModel> mFaqList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.faq_list_fragment, container, false);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.faq_loading_bar);
        mFaqAdapter = new FaqAdapter();
        mListView = (ListView) rootView.findViewById(R.id.faq_listview);
        mListView.setAdapter(mFaqAdapter);

        FaqClickHandler faqClickHandler = new FaqClickHandler();
        mListView.setOnItemClickListener(faqClickHandler);

        // A null list selects the root-load mode. A supplied list is displayed directly with no
        // request.
        if (mFaqList == null) {
            FaqControllerListener faqControllerListener = new FaqControllerListener();
            initFaqController(faqControllerListener, getActivity());
            sendScreenView();
        } else {
            mFaqAdapter.notifyDataSetChanged();
            mProgressBar.setVisibility(View.INVISIBLE);
            mListView.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Left empty. The overview screen view is sent from sendScreenView when the initial root load
     * starts.
     */
    @Override
    protected void onScreenViewEvent() {

    }

    protected void sendScreenView(){
        // send screen view
        HashMap<String, String> customDimensions = new HashMap<>();
        customDimensions.put("screenCategory1", "Veelgestelde vragen");
        MeasureFactory.screenView(getContext(), R.string.ga_customerservices_faq_overview, customDimensions);
    }

    /**
     * Replaces the field with a new controller on each call, and onPause stops whichever one is
     * current.
     */
    protected void initFaqController(FaqController.FaqControllerListener faqControllerListener, Activity activity) {
        // load the root faq entries; the result is passed to the given listener
        mFaqController = new FaqController(faqControllerListener);
        mFaqController.loadFaqRootChilds(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nulling the field after stopping lets onResume recognise a root load that was
        // interrupted.
        if (mFaqController != null) {
            mFaqController.stop(getActivity());
            mFaqController = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-null mFaqList covers both a finished root load and a list from setFaqList, so
        // neither triggers a reload.
        if (mFaqController == null && mFaqList == null && mProgressBar != null) {
            // restart a root load that was stopped on pause
            mProgressBar.setVisibility(View.VISIBLE);
            initFaqController(new FaqControllerListener(), getActivity());
        }
    }

    /**
     * Call before the view is created. onCreateView then displays this list and makes no request.
     */
    public void setFaqList(ArrayList<FaqModel> faqList) {
        mFaqList = faqList;
    }

    protected class FaqClickHandler implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View clickedView, int i, long id) {
            // The row position indexes mFaqList directly, matching the adapter's ordering.
            FaqModel faqModel = mFaqList.get(i);

            MeasureFactory.uiInteraction(getActivity(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_customerservices_faq__,faqModel.getId());

            Intent faqIntent = new Intent(getActivity(), FaqDetailActivity.class);
            faqIntent.putExtra("faqId", faqModel.getId());
            // send the current action bar title with the intent so that subsequent screens can use it in their screenCategories
            faqIntent.putExtra("faqQuestion", getActivity() != null ? ((BaseActivity) getActivity()).getSupportActionBar().getTitle().toString() : "");
            startActivity(LinkingFactory.getIntent(getActivity(), faqIntent));
        }
    }

    protected class FaqControllerListener implements FaqController.FaqControllerListener {

        @Override
        public void onNoConnection() {
            mProgressBar.setVisibility(View.INVISIBLE);
            // This path shows the timeout message rather than the error from the controller.
            Toast.makeText(getActivity(), R.string.la_error_the_request_timed_out, Toast.LENGTH_LONG).show();

        }

        @Override
        public void onLoadingFailed(String error) {
            mProgressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onLoadingCompleted(ArrayList<FaqModel> faqList) {
            // Stores the list before notifying, so getCount and getView see the new rows. The list
            // is revealed only afterwards.
            mFaqList = faqList;
            mFaqAdapter.notifyDataSetChanged();
            mProgressBar.setVisibility(View.INVISIBLE);
            mListView.setVisibility(View.VISIBLE);
        }

    }

    protected class FaqAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 before any list exists, so the ListView shows no rows instead of reading a
            // null list.
            return mFaqList == null ? 0 : mFaqList.size();
        }

        @Override
        public Object getItem(int position) {
            return mFaqList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from the model's hashCode, so they are not guaranteed to be unique.
            return mFaqList.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final FaqModel faqModel = mFaqList.get(position);

            // A row is inflated and given a holder only when the ListView has no recycled view to
            // reuse.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(R.layout.faq_list_item, parent, false);

                // create view holder for efficient view recycling
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.question = (TextView) convertView.findViewById(R.id.faq_list_item_question);
                convertView.setTag(viewHolder);
            }

            // Works for both fresh and recycled rows, because each inflated row stores its holder
            // in its tag.
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.question.setText(faqModel.getQuestion());

            return convertView;

        }

    }

    /**
     * Caches the question TextView per row, so binding does not repeat findViewById.
     */
    static class ViewHolder {
        TextView question;
    }

}
