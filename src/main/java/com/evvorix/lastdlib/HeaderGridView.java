/*
 * Lets a grid show whole-row headers by wrapping the caller's adapter in HeaderAdapter. For each
 * header it places the header's view, then one invisible filler per further column, ahead of the
 * wrapped items. FullWidthLayout stretches each header across the row, and onMeasure rebuilds the
 * positions when the column count changes. performItemClick maps grid positions back to the
 * numbering the listener expects. The header list is read by both the grid and the adapter, so a
 * header added later shows up through an adapter that is already installed.
 */
package com.evvorix.lastdlib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView with header views above the items, each header a whole row as wide as the grid.
 * Item clicks count each header as one position: with one header the first item is position 1.
 */
public class HeaderGridView extends GridView {

    private static class Header {
        /**
         * Wraps the caller's view and is returned for the header's first cell each time, never
         * recycled.
         */
        FrameLayout container;
        Object data;
        /**
         * Whether that first cell can be clicked; filler cells never can.
         */
        boolean selectable;
    }

    private final ArrayList<Header> mHeaders = new ArrayList<>();
    private HeaderAdapter mHeaderAdapter;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View view, Object data, boolean isSelectable) {
        Header header = new Header();
        header.container = new FullWidthLayout(getContext());
        header.container.addView(view);
        header.data = data;
        header.selectable = isSelectable;
        mHeaders.add(header);
        if (mHeaderAdapter != null) {
            mHeaderAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mHeaderAdapter != null) {
            // Detaches the old wrapper from its adapter, so changes there no longer reach this
            // grid.
            mHeaderAdapter.mAdapter.unregisterDataSetObserver(mHeaderAdapter.mObserver);
        }
        // Headers added earlier are kept, since the new wrapper reads the same list.
        mHeaderAdapter = adapter == null ? null : new HeaderAdapter(adapter);
        super.setAdapter(mHeaderAdapter);
    }

    private int columns() {
        // getNumColumns can be below 1 before layout; the clamp keeps the divisions and the header
        // cell count valid.
        return Math.max(1, getNumColumns());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int before = columns();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // the header rows take one cell per column; redo the positions when the count changed
        if (mHeaderAdapter != null && columns() != before) {
            // With 2 headers, 2 columns give 4 header cells and 3 columns give 6, so every later
            // position moves.
            mHeaderAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        int headerCells = mHeaders.size() * columns();
        // With 2 headers and 3 columns there are 6 header cells. Grid position 3 is reported as
        // header 1, and position 7, the second item, as 7 - 6 + 2 = 3.
        int listPosition = position < headerCells ? position / columns() : position - headerCells + mHeaders.size();
        return super.performItemClick(view, listPosition, id);
    }

    /** Takes the width of the whole grid, though the grid places it in the first column. */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Uses the grid's inner width, so the header spans every column though it sits in the
            // first cell.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * The items of the given adapter after the header rows: per header the header itself and one
     * empty cell as high as it for each further column.
     */
    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter mAdapter;
        private final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Passes changes in the wrapped adapter on, so the grid redraws with them.
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        HeaderAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            mAdapter.registerDataSetObserver(mObserver);
        }

        private int headerCells() {
            return mHeaders.size() * columns();
        }

        @Override
        public int getCount() {
            return headerCells() + mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            if (position < headerCells()) {
                // Fillers have no item; only a header's first cell returns that header's data.
                return position % columns() == 0 ? mHeaders.get(position / columns()).data : null;
            }
            return mAdapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : mAdapter.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position < headerCells()) {
                return position % columns() == 0 && mHeaders.get(position / columns()).selectable;
            }
            return mAdapter.isEnabled(position - headerCells());
        }

        @Override
        public int getItemViewType(int position) {
            // Header and filler cells use the type the grid does not recycle, so they are never
            // passed to the wrapped adapter as convertView.
            return position < headerCells() ? ITEM_VIEW_TYPE_HEADER_OR_FOOTER : mAdapter.getItemViewType(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < headerCells()) {
                Header header = mHeaders.get(position / columns());
                // In a 3-column grid with 2 headers, positions 0 and 3 are the headers, and 1, 2,
                // 4 and 5 are fillers.
                if (position % columns() == 0) {
                    return header.container;
                }
                View filler = new View(parent.getContext());
                filler.setVisibility(View.INVISIBLE);
                // The filler copies the header's current height, so the header's row keeps that
                // height across every column.
                filler.setMinimumHeight(header.container.getHeight());
                return filler;
            }
            return mAdapter.getView(position - headerCells(), convertView, parent);
        }
    }
}
