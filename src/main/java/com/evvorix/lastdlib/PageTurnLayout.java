/*
 * Turns between child pages by dragging. onInterceptTouchEvent takes a horizontal drag away from
 * the children once it passes the touch slop. onTouchEvent then tracks the target neighbour and
 * how far the turn has come, and dispatchDraw paints both pages split at that edge, with a shadow.
 * On release, finishTurn animates the offset to the full width or back to zero. It then either
 * makes the target current and tells the listener, or ends the turn. Only the current and target
 * pages are visible at any time.
 */
package com.evvorix.lastdlib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Pages (its children, page 0 first) shown one at a time, turned by a swipe: swiping left lifts
 * the shown page from its right edge and shows the next one under it, swiping right brings the
 * previous one back. A swipe past a third of the width turns the page and reports the new page to
 * the OnPageTurnedListener; a shorter one falls back.
 */
public class PageTurnLayout extends FrameLayout {

    public interface OnPageTurnedListener {
        void onPageTurned(int pNewPageId);
    }

    private int mCurrentPage;
    private boolean mTurningEnabled = true;
    private OnPageTurnedListener mListener;

    private final int mTouchSlop;
    private final Paint mFoldPaint = new Paint();
    private final float mFoldWidth;
    private float mDownX;
    private boolean mDragging;
    /**
     * -1 while no turn is under way.
     */
    private int mTargetPage = -1;
    /** How far (0 to the width) the turn has come. */
    private float mTurnOffset;
    private ValueAnimator mAnimator;

    public PageTurnLayout(Context context) {
        this(context, null);
    }

    public PageTurnLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mFoldWidth = 16 * context.getResources().getDisplayMetrics().density;
    }

    public void setOnPageTurnedListener(OnPageTurnedListener listener) {
        mListener = listener;
    }

    public void enableTurning() {
        mTurningEnabled = true;
    }

    public void disableTurning() {
        mTurningEnabled = false;
        // Any turn in progress is dropped, leaving the current page shown.
        endTurn();
    }

    /**
     * Shows the page at once, without telling the listener.
     */
    public void setCurrentPage(int page) {
        endTurn();
        // Clamped to the children: with 3 pages, 5 becomes 2 and -1 becomes 0. With no children it
        // is 0.
        mCurrentPage = Math.max(0, Math.min(page, getChildCount() - 1));
        updateVisibility();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        updateVisibility();
    }

    private void updateVisibility() {
        for (int i = 0; i < getChildCount(); i++) {
            // INVISIBLE rather than GONE, so hidden pages keep their layout and are ready to draw
            // during a turn.
            getChildAt(i).setVisibility(i == mCurrentPage || i == mTargetPage ? VISIBLE : INVISIBLE);
        }
        invalidate();
    }

    private void endTurn() {
        if (mAnimator != null) {
            // Listeners are removed first, because cancel also ends the animation and would
            // otherwise run the end handler.
            mAnimator.removeAllListeners();
            mAnimator.cancel();
            mAnimator = null;
        }
        mDragging = false;
        mTargetPage = -1;
        mTurnOffset = 0;
        updateVisibility();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mTurningEnabled) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down point is kept here because a DOWN that a child handles never reaches
                // onTouchEvent, yet the drag is measured from it.
                mDownX = event.getX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                }
                break;
        }
        // Once true, the gesture is taken from the child and its remaining events come to
        // onTouchEvent.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored while a turn animates.
        if (!mTurningEnabled || mAnimator != null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = mDownX - event.getX();
                // A drag to the left (dx > 0) aims at the next page and a drag to the right at the
                // previous one. The target follows the direction if it changes mid-drag.
                int target = dx > 0 ? mCurrentPage + 1 : mCurrentPage - 1;
                if (target < 0 || target >= getChildCount()) {
                    // There is no page before the first or after the last, so the target is -1 and
                    // the drag draws no turn.
                    target = -1;
                }
                if (target != mTargetPage) {
                    mTargetPage = target;
                    updateVisibility();
                }
                // The drag distance is capped at the width: on a layout 900 px wide, a 1200 px
                // drag gives 900.
                mTurnOffset = target == -1 ? 0 : Math.min(Math.abs(dx), getWidth());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                if (mTargetPage != -1) {
                    // More than a third of the width turns the page. At 900 px wide a 350 px drag
                    // turns and a 250 px drag falls back. A cancelled gesture always falls back.
                    boolean turn = event.getActionMasked() == MotionEvent.ACTION_UP && mTurnOffset > getWidth() / 3f;
                    finishTurn(turn);
                }
                return true;
        }
        return false;
    }

    private void finishTurn(final boolean turn) {
        // Animates from the current offset to the full width to finish the turn, or to zero to
        // fall back, over 250 ms.
        mAnimator = ValueAnimator.ofFloat(mTurnOffset, turn ? getWidth() : 0);
        mAnimator.setDuration(250);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mTurnOffset = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                int newPage = mTargetPage;
                // The target is read first because endTurn resets it. mAnimator is cleared so that
                // setCurrentPage's endTurn does not cancel this animator, which has already
                // finished.
                mAnimator = null;
                if (turn) {
                    setCurrentPage(newPage);
                    if (mListener != null) {
                        mListener.onPageTurned(newPage);
                    }
                } else {
                    endTurn();
                }
            }
        });
        mAnimator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mTargetPage == -1 || mCurrentPage >= getChildCount()) {
            super.dispatchDraw(canvas);
            return;
        }
        long time = getDrawingTime();
        View current = getChildAt(mCurrentPage);
        View target = getChildAt(mTargetPage);
        // forward: the shown page is lifted from the right; back: the previous page comes in from the left
        View under = mTargetPage > mCurrentPage ? target : current;
        View over = mTargetPage > mCurrentPage ? current : target;
        // Going forward, the upper page keeps the width minus the offset from the left; going
        // back, it keeps the offset itself. At 900 px wide with an offset of 300, the edge is at
        // 600 forward and 300 back.
        float edge = mTargetPage > mCurrentPage ? getWidth() - mTurnOffset : mTurnOffset;
        drawChild(canvas, under, time);
        canvas.save();
        // Only the part of the upper page left of the edge is drawn, so the page underneath shows
        // to its right.
        canvas.clipRect(0, 0, edge, getHeight());
        drawChild(canvas, over, time);
        canvas.restore();
        // the fold's shadow on the page underneath
        mFoldPaint.setShader(new LinearGradient(edge, 0, edge + mFoldWidth, 0, 0x55000000, 0x00000000, Shader.TileMode.CLAMP));
        // The shadow sits just right of the edge and fades out across mFoldWidth.
        canvas.drawRect(edge, 0, edge + mFoldWidth, getHeight(), mFoldPaint);
    }
}
