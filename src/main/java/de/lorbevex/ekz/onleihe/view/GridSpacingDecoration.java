/*
 * Adds horizontal spacing to items laid out by a GridLayoutManager; with any other layout manager
 * only the superclass offsets apply.
 */
package de.lorbevex.ekz.onleihe.view;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
	
	private final int spacing;
	private final int ceilHalfSpacing;
	private final int floorHalfSpacing;
	
	public GridSpacingDecoration(int spacing) {
		this.spacing = spacing;
		// The halves are split so two neighbouring cells add up to the full spacing: with spacing
		// 5 the left cell's right offset is 2 and the right cell's left offset is 3, a 5-pixel
		// gap, while outer edges get the full 5.
		this.ceilHalfSpacing = (int) Math.ceil(((float) spacing) / 2d);
		this.floorHalfSpacing = (int) Math.floor(((float) spacing) / 2d);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);
		if (parent.getLayoutManager() instanceof GridLayoutManager) {
			GridLayoutManager llm = (GridLayoutManager) parent.getLayoutManager();
			int columnIndex = ((GridLayoutManager.LayoutParams)view.getLayoutParams()).getSpanIndex();
			boolean firstInRow = columnIndex == 0;
			// With a span count of 1 the only column is both first and last, so both sides get the
			// full spacing.
			boolean lastInRow = columnIndex == llm.getSpanCount() - 1;
			outRect.left = firstInRow ? spacing : ceilHalfSpacing;
			outRect.right = lastInRow ? spacing : floorHalfSpacing;
		}
	}
	
	
	
}
