/*
 * Draws dividers below RecyclerView items, using a second drawable for the last divided item.
 * Offsets reserve the normal divider height above each item but the first, while drawing walks the
 * attached children and picks the drawable by adapter position.
 */
package de.lorbevex.ekz.onleihe.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LastDividerDecoration extends RecyclerView.ItemDecoration {

	private final Drawable divider;
	private final Drawable lastDivider;

	public LastDividerDecoration(Drawable divider, Drawable lastDivider) {
		this.divider = divider;
		this.lastDivider = lastDivider;
	}
	
  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);
    // The item at adapter position 0 gets no top offset. Every other item reserves the divider height above
    // it.
    if (parent.getChildAdapterPosition(view) == 0) {
      return;
    }

    outRect.top = divider.getIntrinsicHeight();
  }

  @Override
  public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
    int dividerLeft = 0;
    int dividerRight = parent.getWidth();

    // Item count and view type come from the adapter, not from the attached children, so
    // lastPosition can name an item that is off screen, in which case no last divider is drawn.
    int itemCount = parent.getAdapter().getItemCount();
    // a trailing item of view type 2 gets no divider
    int offset = parent.getAdapter().getItemViewType(itemCount - 1) == 2 ? 2 : 1;
    // With 10 items and a last item of another type, lastPosition is 9: positions 0 to 8 get the
    // normal divider and 9 gets lastDivider. With a type-2 last item, lastPosition is 8 and
    // position 9 gets none.
    int lastPosition = itemCount-offset;

    for (int i = 0; i < parent.getChildCount(); i++) {
      View child = parent.getChildAt(i);

      RecyclerView.LayoutParams params =
          (RecyclerView.LayoutParams) child.getLayoutParams();

      int position = parent.getChildAdapterPosition(child);
      if (position < lastPosition) {
	      int dividerTop = child.getBottom() + params.bottomMargin;
	      int dividerBottom = dividerTop + divider.getIntrinsicHeight();
	
	      divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
	      divider.draw(c);
      } else if (position == lastPosition) {
	      // Unlike the normal divider, the last divider starts at the child's bottom without
	      // adding its bottom margin.
	      int dividerTop = child.getBottom() ;
	      int dividerBottom = dividerTop + lastDivider.getIntrinsicHeight();
	
	      lastDivider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
	      lastDivider.draw(c);
      }
    }
  }
}
