/*
 * Draws a full-width divider drawable between RecyclerView items and reserves the divider's
 * intrinsic height as top offset for every item except the one at adapter position 0.
 */
package de.lorbevex.ekz.onleihe.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerDecoration extends RecyclerView.ItemDecoration {

	private final Drawable divider;

	public DividerDecoration(Drawable divider) {
		this.divider = divider;
	}
	
  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);
    // The item at adapter position 0 gets no top offset.
    if (parent.getChildAdapterPosition(view) == 0) {
      return;
    }

    outRect.top = divider.getIntrinsicHeight();
  }

  @Override
  public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
    int left = 0;
    int right = parent.getWidth();

    // Stopping at getChildCount() - 1 leaves the last attached child without a divider below it;
    // each divider starts at the child's bottom plus its bottom margin and spans the parent's
    // width.
    for (int i = 0; i < parent.getChildCount() - 1; i++) {
      View child = parent.getChildAt(i);

      RecyclerView.LayoutParams params =
          (RecyclerView.LayoutParams) child.getLayoutParams();

      int top = child.getBottom() + params.bottomMargin;
      int bottom = top + divider.getIntrinsicHeight();

      divider.setBounds(left, top, right, bottom);
      divider.draw(c);
    }
  }
}
