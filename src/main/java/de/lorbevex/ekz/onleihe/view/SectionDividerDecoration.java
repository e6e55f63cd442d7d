/*
 * Separates section items of a StaggeredItemAdapter with a divider loaded from a drawable
 * resource. Only items of view type 2 are affected: they get the divider height as bottom offset
 * and a divider drawn just above and just below them across the child's own width. With any other
 * adapter both methods return before changing anything.
 */
package de.lorbevex.ekz.onleihe.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.StaggeredItemAdapter;

public class SectionDividerDecoration extends RecyclerView.ItemDecoration {

  private final Drawable divider;
  
  public SectionDividerDecoration(Context context) {
  	divider = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.result_list_divider);
  }

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);
		int itemPosition = parent.getChildAdapterPosition(view);
		if(!(parent.getAdapter() instanceof StaggeredItemAdapter)) {
			return;
		}
		if(((StaggeredItemAdapter) parent.getAdapter()).getItemViewType(itemPosition) != 2) {
			return;
		}
		// Left, top and right are forced to 0, overriding whatever the superclass set.
		outRect.top = 0;
		outRect.left = 0;
		outRect.right = 0;
		outRect.bottom = divider.getIntrinsicHeight();
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// onDraw paints before the children, so anything a child draws over the same area covers
		// the divider.
		if(!(parent.getAdapter() instanceof StaggeredItemAdapter)) {
			return;
		}
		StaggeredItemAdapter adapter = (StaggeredItemAdapter)parent.getAdapter();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			int position = parent.getChildAdapterPosition(child);
			int type = adapter.getItemViewType(position);
			if(type != 2) {
				continue;
			}
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			int dividerLeft = child.getLeft();
			int dividerRight = child.getRight();
			
			// The upper divider ends exactly at the child's top, so it lies in the space above the
			// child; the lower one starts at the child's bottom minus its bottom margin, which
			// with a zero margin fills the bottom offset reserved in getItemOffsets.
			int dividerTop = child.getTop() - divider.getIntrinsicHeight();
			int dividerBottom = dividerTop + divider.getIntrinsicHeight();
			divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
			divider.draw(c);
			
			dividerTop = child.getBottom() - params.bottomMargin ;
			dividerBottom = dividerTop + divider.getIntrinsicHeight();
			divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
			divider.draw(c);
		}
	}
}
