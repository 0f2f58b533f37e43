package com.evvorix.stdlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Item decoration for RecyclerView that includes a divider between the items in the view.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable mDivider;

    /**
     * Both are off by default, so dividers appear only between items.
     */
    private boolean mShowFirstDivider = false;
    private boolean mShowLastDivider = false;

    // Orientation of the layout manager, -1 until resolved
    int mOrientation = -1;

    /**
     * DividerItemDecoration for drawing a divider between the views.
     * @param context Context.
     * @param attrs Attributes.
     */
    public DividerItemDecoration(Context context, AttributeSet attrs) {
        // Uses the theme's android:listDivider. If the theme does not define it, getDrawable
        // returns null and the decoration draws nothing.
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        this.mDivider = array.getDrawable(0);
        // The drawable is already read, so the array must not be used after recycling.
        array.recycle();
    }

    /**
     * DividerItemDecoration for drawing a divider between the views.
     * @param context Context.
     * @param resId Drawable resource id.
     */
    public DividerItemDecoration(Context context, @DrawableRes int resId) {
        mDivider = ContextCompat.getDrawable(context, resId);
    }

    /**
     * DividerItemDecoration for drawing a divider between the views.
     * @param divider Drawable divider.
     */
    public DividerItemDecoration(Drawable divider) {
        mDivider = divider;
    }

    /**
     * DividerItemDecoration for drawing a divider between the views.
     * @param context Context.
     * @param attrs Attributes.
     * @param includeFirstDivider boolean includeFirstDivider.
     * @param includeLastDivider boolean includeLastDivider.
     */
    public DividerItemDecoration(Context context, AttributeSet attrs, boolean includeFirstDivider, boolean includeLastDivider) {
        this(context, attrs);
        this.mShowFirstDivider = includeFirstDivider;
        this.mShowLastDivider = includeLastDivider;
    }

    /**
     * DividerItemDecoration for drawing a divider between the views.
     * @param context Context.
     * @param resId int resId.
     * @param includeFirstDivider boolean includeFirstDivider.
     * @param includeLastDivider boolean includeLastDivider.
     */
    public DividerItemDecoration(Context context, @DrawableRes int resId, boolean includeFirstDivider, boolean includeLastDivider) {
        this(context, resId);
        this.mShowFirstDivider = includeFirstDivider;
        this.mShowLastDivider = includeLastDivider;
    }

    /**
     * DividerItemDecoration for drawing a divider between the views.
     * @param divider Drawable divider.
     * @param includeFirstDivider boolean includeFirstDivider.
     * @param includeLastDivider boolean includeLastDivider.
     */
    public DividerItemDecoration(Drawable divider, boolean includeFirstDivider, boolean includeLastDivider) {
        this(divider);
        this.mShowFirstDivider = includeFirstDivider;
        this.mShowLastDivider = includeLastDivider;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Without a drawable no space is reserved, matching onDrawOver, which then draws nothing.
        if (mDivider == null) {
            return;
        }
        int childPosition = parent.getChildAdapterPosition(view);
        // Space goes before each item (top or left), so position 0 gets none unless a first
        // divider is shown. Views without an adapter position get no offset.
        if ((childPosition == RecyclerView.NO_POSITION) || (childPosition == 0 && !mShowFirstDivider)) {
            return;
        }
        // The orientation is resolved once and cached. Only a LinearLayoutManager or a subclass of
        // it is accepted; anything else throws.
        if (mOrientation == -1) getOrientation(parent);
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            outRect.top = mDivider.getIntrinsicHeight();
            // The last item also gets a trailing gap of the same size, e.g. a 2px divider gives
            // top 2 and bottom 2.
            if (mShowLastDivider && childPosition == state.getItemCount() - 1){
                outRect.bottom = outRect.top;
            }
        } else {
            // Any orientation other than VERTICAL is treated as horizontal.
            outRect.left = mDivider.getIntrinsicWidth();
            if (mShowLastDivider && childPosition == state.getItemCount() - 1){
                outRect.right = outRect.left;
            }
        }

    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (mDivider == null) {
            super.onDrawOver(c, parent, state);
            return;
        }

        // Initialization needed because only one pair is set per orientation
        int left = 0, right = 0, top = 0, bottom = 0, orientation;
        int size;

        if (mOrientation != -1) orientation = mOrientation;
        else orientation = getOrientation(parent);
        // Only attached children are drawn, so dividers follow the visible range.
        int childCount = parent.getChildCount();

        if (orientation == LinearLayoutManager.VERTICAL) {
            size = mDivider.getIntrinsicHeight();
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();

        } else { //horizontal
            size = mDivider.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        for (int i = mShowFirstDivider ? 0 : 1; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            if (orientation == LinearLayoutManager.VERTICAL) {
                // Places the divider in the gap above the top margin. Example: child top 100,
                // margin 8, size 2 gives bounds 90 to 92.
                top = child.getTop() - params.topMargin - size;
                bottom = top + size;
            } else { //horizontal
                left = child.getLeft() - params.leftMargin - size;
                right = left + size;
            }
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }

        // show last divider
        if (mShowLastDivider && childCount > 0) {
            View child = parent.getChildAt(childCount - 1);
            // Drawn only when the last attached child is the adapter's last item, so no trailing
            // divider appears partway through the list.
            if (parent.getChildAdapterPosition(child) == state.getItemCount() - 1) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                if (orientation == LinearLayoutManager.VERTICAL) {
                    top = child.getBottom() + params.bottomMargin;
                    bottom = top + size;
                } else { //horizontal
                    left = child.getRight() + params.rightMargin;
                    right = left + size;
                }
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }

    }

    /**
     * Once resolved, the cached value is returned even if the layout manager later changes
     * orientation.
     */
    private int getOrientation(RecyclerView parent) {
        if (mOrientation != -1){
            return mOrientation;
        }

        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            mOrientation = layoutManager.getOrientation();
        } else {
            throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager.");
        }

        return mOrientation;
    }
}
