/*
 * A text view that, on each size change, caps its line count to the number of whole lines that fit
 * its height.
 */
package de.lorbevex.ekz.onleihe.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class MultilineEllipsizeTextView extends AppCompatTextView {

  public MultilineEllipsizeTextView(Context context) {
    super(context);
  }

  public MultilineEllipsizeTextView(Context context,
                                    AttributeSet attrs) {
    super(context,
          attrs);
  }

  public MultilineEllipsizeTextView(Context context,
                                    AttributeSet attrs,
                                    int defStyleAttr) {
    super(context,
          attrs,
          defStyleAttr);
  }

  @Override
  protected void onSizeChanged(int w,
                               int h,
                               int oldw,
                               int oldh) {
    super.onSizeChanged(w,
                        h,
                        oldw,
                        oldh);
    // Example: height 100 and line height 28 give 3 lines; a height below one line gives 0.
    setMaxLines(h / getLineHeight());
  }
}
