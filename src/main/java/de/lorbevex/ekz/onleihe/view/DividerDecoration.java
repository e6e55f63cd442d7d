package de.lorbevex.ekz.onleihe.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerDecoration extends RecyclerView.h{

	private final Drawable divider;

	public DividerDecoration(Drawable divider) {
		this.divider = divider;
	}
	
  @Override
  public void a(Rect outRect, View view, RecyclerView parent, RecyclerView.v state) {
    super.a(outRect, view, parent, state);
    // The item with bN 0 gets no top offset.
    if (parent.bN(view) == 0) {
      return;
    }

    outRect.top = divider.getIntrinsicHeight();
  }

  @Override
  public void b(Canvas c, RecyclerView parent, RecyclerView.v state) {
    int left = 0;
    int right = parent.getWidth();

    // Stops one short, so the last visible child gets no divider below it.
    for (int i = 0; i < parent.getChildCount() - 1; i++) {
      View child = parent.getChildAt(i);

      RecyclerView.j params =
          (RecyclerView.j) child.getLayoutParams();

      int top = child.getBottom() + params.bottomMargin;
      int bottom = top + divider.getIntrinsicHeight();

      divider.setBounds(left, top, right, bottom);
      divider.draw(c);
    }
  }
}
