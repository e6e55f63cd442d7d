/*
 * Applies the same horizontal spacing rule as the grid version to a StaggeredGridLayoutManager:
 * outer columns get the full spacing on their outer edge, and inner edges get the ceiling and
 * floor halves so adjacent gaps add up to the spacing.
 */
package de.lorbevex.ekz.onleihe.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public class StaggeredGridSpacingDecoration extends RecyclerView.ItemDecoration {
	
	private final int spacing;
	private final int ceilHalfSpacing;
	private final int floorHalfSpacing;
	
	public StaggeredGridSpacingDecoration(int spacing) {
		this.spacing = spacing;
		this.ceilHalfSpacing = (int) Math.ceil(((float) spacing) / 2d);
		this.floorHalfSpacing = (int) Math.floor(((float) spacing) / 2d);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);
		// Both casts require a StaggeredGridLayoutManager and its layout params; there is no
		// instanceof check, so with any other layout manager these casts fail.
		int columnIndex = ((StaggeredGridLayoutManager.LayoutParams)view.getLayoutParams()).getSpanIndex();
		StaggeredGridLayoutManager llm = (StaggeredGridLayoutManager) parent.getLayoutManager();
		boolean firstInRow = columnIndex == 0;
		boolean lastInRow = columnIndex == llm.getSpanCount() - 1;
		outRect.left = firstInRow ? spacing : ceilHalfSpacing;
		outRect.right = lastInRow ? spacing : floorHalfSpacing;
	}
}
