/*
 * Shows each venue as one text row in a RecyclerView and reports the id of a tapped venue to the
 * listener given at construction. onCreateViewHolder inflates a TextView row whose holder
 * registers itself as the click handler, and onBindViewHolder writes the venue name into it. On a
 * tap the holder finds its adapter through the hosting RecyclerView and looks up the venue by the
 * holder's adapter position.
 */
package com.evvorix.fcframework.yoghurtbarn.venue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvorix.fcframework.R;
import com.evvorix.fcframework.yoghurtbarn.venue.model.VenueModel;

import java.util.List;

public class VenueAdapter extends RecyclerView.Adapter<VenueAdapter.ViewHolder>

{
    /**
     * Per adapter instance. The static ViewHolder reaches them in onClick through the
     * RecyclerView that currently hosts its item view.
     */
    private List<VenueModel> mDataset;
    private VenueItemSelectedListener mVenueItemSelectedListener;

    public VenueAdapter(List<VenueModel> dataset, VenueItemSelectedListener venueItemSelectedListener) {
        this.mDataset = dataset;
        mVenueItemSelectedListener = venueItemSelectedListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout's root must be a TextView or the cast throws; attachToRoot is false so
        // RecyclerView attaches the row itself.
        TextView v = (TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.yoghurtbarn_saverbook_venue_text_view, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position indexes mDataset directly, so rows appear in list order.
        holder.mTextView.setText(mDataset.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {

        public TextView mTextView;

        public ViewHolder(TextView v)
        {
            super(v);
            mTextView = v;
            // The listener is set once when the holder is created, so rebinding the holder to
            // another position needs no new listener.
            mTextView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The cast relies on the row's parent being the RecyclerView; it yields whatever
            // adapter is installed at tap time.
            VenueAdapter adapter = (VenueAdapter) ((RecyclerView) v.getParent()).getAdapter();
            // The current adapter position, not the position at bind time, picks the venue from
            // that adapter's list.
            VenueModel venueModel = adapter.mDataset.get(getAdapterPosition());
            adapter.mVenueItemSelectedListener.venueItemSelected(venueModel.getId());
        }
    }

    /**
     * Receives the id of the tapped venue; VenueListActivity implements it.
     */
    interface VenueItemSelectedListener {
        public void venueItemSelected(String venueId);
    }
}
