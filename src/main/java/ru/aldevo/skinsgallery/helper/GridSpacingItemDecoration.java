package ru.aldevo.skinsgallery.helper;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * ItemDecoration that puts spacing around grid items; items on the outer edges get the full spacing.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

	/**
	 * Outer edges get the full spacing and inner sides get half, so two neighbors add up to one
	 * full gap. With spacing 10 that is 5 + 5 = 10 between items and 10 at the borders. With
	 * spacing 1, halfSpacing is 0, so only the outer edges get 1 px.
	 */
	private int spacing;
	/**
	 * Orientation and span count are read once, on the first getItemOffsets call, and kept; a
	 * later change of layout manager is not picked up.
	 */
	private int orientation = -1; // determined on first use
	private int spanCount = -1; // determined on first use

	private int halfSpacing;

	public GridSpacingItemDecoration(int spacing) {
		this.spacing = spacing;
		this.halfSpacing = spacing / 2;
	}

	/**
	 * Returns -1 for an unrecognized layout manager, which makes getItemOffsets skip the offsets.
	 */
	protected int getSpanCount(RecyclerView parent) {
		// find the number of columns in grid
		int spanCount = -1;
		RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

		if (layoutManager instanceof GridLayoutManager) {
			spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
		} else if (layoutManager instanceof StaggeredGridLayoutManager) {
			spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
		} else if (layoutManager instanceof LinearLayoutManager) {
            spanCount = 1;
        }
		return spanCount;
	}

    protected int getSpanSize(RecyclerView parent, int pos) {
        // find the span size of given position
        int spanCount = -1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            spanCount = gridLayoutManager.getSpanSizeLookup().getSpanSize(pos);
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = 1;
        } else if (layoutManager instanceof LinearLayoutManager) {
            spanCount = 1;
        }

        return spanCount;
    }

	/**
	 * This reads the cached spanCount field, so it must run after getItemOffsets has filled that
	 * field.
	 */
	protected int getSpanIndex(RecyclerView parent, int pos) {
		// find the index of the column which the position belongs to, index from 0
		int spanIndex = -1;
		RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

		if (layoutManager instanceof GridLayoutManager) {
			GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
			spanIndex = gridLayoutManager.getSpanSizeLookup().getSpanIndex(pos, spanCount);
		} else if (layoutManager instanceof StaggeredGridLayoutManager) {
			spanIndex = pos % spanCount;
		} else if (layoutManager instanceof LinearLayoutManager) {
            spanIndex = 0;
        }

		return spanIndex;
	}

	protected int getOrientation(RecyclerView parent) {
		// which orientation are we using
		int orientation = OrientationHelper.VERTICAL;
		RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
		if (layoutManager instanceof LinearLayoutManager) {
			LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
			orientation = linearLayoutManager.getOrientation();
		} else if (layoutManager instanceof GridLayoutManager) {
			GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
			orientation = gridLayoutManager.getOrientation();
		} else if (layoutManager instanceof StaggeredGridLayoutManager) {
			StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
			orientation = staggeredGridLayoutManager.getOrientation();
		}
		return orientation;
	}

    /**
     * In a vertical list the left edge is the first span; in a horizontal one it is the first row
     * of items.
     */
    protected boolean isLeftEdge(RecyclerView parent, int itemCount, int pos, int spanSize, int spanIdx) {
        boolean leftEdge = false;
        if (orientation == OrientationHelper.VERTICAL) {
            leftEdge = spanIdx == 0;
        } else {
            //  just check if position of the first row if in the first span
            if (pos == 0) {
                leftEdge = true;
            } else  {
                leftEdge = isInFirstRow(pos < spanCount, parent, pos);
            }
        }
        return leftEdge;
    }

    protected boolean isTopEdge(RecyclerView parent, int itemCount, int pos, int spanSize, int spanIdx) {
        boolean topEdge = false;
        if (orientation == OrientationHelper.VERTICAL) {
            // just check if position of the first row if in the first span
            if (pos == 0) {
                topEdge = true;
            } else  {
                topEdge = isInFirstRow(pos < spanCount, parent, pos);
            }
        } else {
            topEdge = (spanIdx == 0);
        }
        return topEdge;
    }

    protected boolean isRightEdge(RecyclerView parent, int itemCount, int pos, int spanSize, int spanIdx) {
        boolean rightEdge = false;
        if (orientation == OrientationHelper.VERTICAL) {
            // An item ends the row when its spans reach spanCount; with 2 spans, spanIdx 1 and
            // size 1 gives 1 + 1 = 2.
            rightEdge = (spanIdx + spanSize) == spanCount;
        } else {
            rightEdge = isInLastRow(pos >= (itemCount - spanCount), parent, itemCount, pos, spanIdx);
        }
        return rightEdge;
    }

    protected boolean isBottomEdge(RecyclerView parent, int itemCount, int pos, int spanSize, int spanIdx) {
        boolean bottomEdge = false;
        if (orientation == OrientationHelper.VERTICAL) {
            bottomEdge =  isInLastRow(pos >= (itemCount - spanCount), parent, itemCount, pos, spanIdx);
        } else {
            bottomEdge = (spanIdx + spanSize) == spanCount;
        }
        return bottomEdge;
    }

    // this method look ahead from given position to spans to test if position
    // is within the last row
    protected boolean isInLastRow(boolean inLastSpan, RecyclerView parent, int itemCount, int pos, int spanIdx) {
        boolean res = false;
        if (inLastSpan) {
            int spansAfterPos = 0;
            for (int i=pos; i < itemCount; i++) {
                spansAfterPos += getSpanSize(parent, i);
            }
            // inLastSpan is a cheap precheck, so the loop runs only for the last spanCount
            // positions.
            res = inLastSpan && (spansAfterPos <= (spanCount - spanIdx));
        }
        return res;
    }

    // this method looks behind from given position to spans to test if position
    // is within the first row
    protected boolean isInFirstRow(boolean inFirstSpan, RecyclerView parent, int pos) {
        boolean res = false;
        if (inFirstSpan) {
            int totalSpans = 0;
            for (int i = pos; i >=0; i--) {
                totalSpans += getSpanSize(parent, i);
            }
            res = inFirstSpan && (totalSpans <= spanCount);
        }
        return res;
    }

	/**
	 * Every side starts at halfSpacing and is raised to the full spacing where the item touches an
	 * outer edge.
	 */
	protected void applyOffsets(Rect outRect, RecyclerView parent, int itemCount, int pos, int spanSize, int spanIdx) {
		outRect.top = halfSpacing;
		outRect.bottom = halfSpacing;
		outRect.left = halfSpacing;
		outRect.right = halfSpacing;

        boolean lf  = isTopEdge(parent, itemCount, pos, spanSize, spanIdx);
        if (lf) {
            outRect.top = spacing; // only for top row the top gets the full spacing
        }

        boolean ls =  isLeftEdge(parent, itemCount, pos, spanSize, spanIdx);
		if (ls) {
			outRect.left = spacing; // only for left edge row the left gets the full spacing
		}

        boolean rs =  isRightEdge(parent, itemCount, pos, spanSize, spanIdx);
        if (rs) {
            outRect.right = spacing; // only for last edge the right gets the full spacing
        }

        boolean bs =  isBottomEdge(parent, itemCount, pos, spanSize, spanIdx);
        if (bs) {
            outRect.bottom = spacing; // only for last row will get the full bottom spacing
        }
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);

		if (orientation == -1) {
			orientation = getOrientation(parent);
		}
		if (spanCount == -1) {
			spanCount = getSpanCount(parent);
		}

		// This item count drives the last-row checks in isInLastRow.
		int totalItemCount = parent.getLayoutManager().getItemCount();

		int pos = parent.getChildAdapterPosition(view);

		int spanSize = getSpanSize(parent, pos);
		int spanIdx = getSpanIndex(parent, pos);

		// Checked after the span lookups; when spanCount is still -1, only the offsets set by the
		// super call remain.
		if (spanCount < 1) return; // span count could not be determined
		applyOffsets(outRect, parent, totalItemCount, pos, spanSize, spanIdx);
	}

}
