/*
 * Lays out one row of up to seven children, each tied to a slot: two items packed from the left, a
 * rightmost item and a right item (or its alternate) packed from the right, and a left item (or
 * its alternate) that gets the width left between them. Each child picks its slot through the
 * bottomBarSlot attribute, which is read into SlotLayoutParams, and onViewAdded binds the child to
 * a field. onMeasure runs first and uses the available width to decide which view of each pair is
 * VISIBLE or INVISIBLE. onLayout then places only what that pass left visible, centring each child
 * vertically in the content height.
 */
package de.lorbevex.ekz.onleihe.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;

public class DocumentItemBottomBar extends ViewGroup {

  private View rightView;
  private View leftView;
  private View firstLeftView;
  private View secondLeftView;
  private View altRightView;
  private View altLeftView;
  private View rightmostView;

  public DocumentItemBottomBar(Context context) {
    super(context);
  }

  public DocumentItemBottomBar(Context context,
                               AttributeSet attrs) {
    super(context, attrs);
  }

  public DocumentItemBottomBar(Context context,
                               AttributeSet attrs,
                               int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public DocumentItemBottomBar(Context context,
                               AttributeSet attrs,
                               int defStyleAttr,
                               int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public void onViewAdded(View child) {
    super.onViewAdded(child);
    // The cast holds because checkLayoutParams accepts only SlotLayoutParams, so addView converts
    // other params through generateLayoutParams before this runs.
    final SlotLayoutParams lp = (SlotLayoutParams) child.getLayoutParams();
    // A later child with the same slot replaces the earlier one in its field, and the earlier
    // child is then no longer measured or laid out.
    switch (lp.slotIndex) {
      case 0:
        firstLeftView = child;
        break;
      case 1:
        secondLeftView = child;
        break;
      case 2:
        rightView = child;
        break;
      case 3:
        leftView = child;
        break;
      case 4:
        altRightView = child;
        break;
      case 5:
        altLeftView = child;
        break;
      case 6:
        rightmostView = child;
        break;
      // Slot -1 (attribute absent) or any number above 6 leaves the child unbound: it stays in the
      // group, but this class never measures or positions it.
      default:
        break;
    }
  }

  /**
   * Places a child after x-position left with its left margin, centred vertically, and returns the
   * x just past its right margin so calls can chain. Example: left 16, margins 4 and 4, width 40
   * place the child from 20 to 60 and return 64.
   */
  private int layoutChildHorizontally(View child,
                                      int height,
                                      int left) {
    final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
    int childHeight = child.getMeasuredHeight();
    // With a content height of 48 and a child height of 20, the child starts 14 px below the top
    // padding; a taller child gets a negative offset and overflows equally at both edges.
    int childTop = getPaddingTop() + (height - childHeight) / 2;
    int childLeft = left + lp.leftMargin;
    int childRight = childLeft + child.getMeasuredWidth();
    child.layout(childLeft,
                 childTop,
                 childRight,
                 childTop + childHeight);
    return childRight + lp.rightMargin;
  }

  @Override
  protected void onLayout(boolean changed,
                          int l,
                          int t,
                          int r,
                          int b) {
    int height = b - t - getPaddingTop() - getPaddingBottom();

    int left = getPaddingLeft();
    // The two left slots test != GONE, so an INVISIBLE one still keeps its room and pushes the
    // next child to the right.
    if (null != firstLeftView && firstLeftView.getVisibility() != GONE) {
      left = layoutChildHorizontally(firstLeftView, height, left);
    }
    if (null != secondLeftView && secondLeftView.getVisibility() != GONE) {
      left = layoutChildHorizontally(secondLeftView, height, left);
    }
    // right moves leftward as right-side children are placed; the left view then fills the gap
    // between left and right.
    int right = r - l - getPaddingRight();

    // Right-side children must be VISIBLE, because onMeasure marks the unused view of each pair
    // INVISIBLE and that view must take no room here.
    if (null != rightmostView && rightmostView.getVisibility() == VISIBLE) {
      final MarginLayoutParams lp = (MarginLayoutParams) rightmostView.getLayoutParams();

      int childHeight = rightmostView.getMeasuredHeight();
      int childTop = getPaddingTop() + (height - childHeight) / 2;
      int childRight = right - lp.rightMargin;
      int childLeft = childRight - rightmostView.getMeasuredWidth();

      rightmostView.layout(childLeft, childTop, childRight, childTop + childHeight);

      right = childLeft - lp.leftMargin;
    }

    // The alternate right view is placed only when rightView is not VISIBLE, which onMeasure
    // arranges.
    if (null != rightView && rightView.getVisibility() == VISIBLE) {
      final MarginLayoutParams lp = (MarginLayoutParams) rightView.getLayoutParams();

      int childHeight = rightView.getMeasuredHeight();
      int childTop = getPaddingTop() + (height - childHeight) / 2;
      int childRight = right - lp.rightMargin;
      int childLeft = childRight - rightView.getMeasuredWidth();

      rightView.layout(childLeft, childTop, childRight, childTop + childHeight);

      right = childLeft - lp.leftMargin;
    } else if (null != altRightView && altRightView.getVisibility() == VISIBLE) {
      final MarginLayoutParams lp = (MarginLayoutParams) altRightView.getLayoutParams();
      int childHeight = altRightView.getMeasuredHeight();
      int childTop = getPaddingTop() + (height - childHeight) / 2;
      int childRight = right - lp.rightMargin;
      int childLeft = childRight - altRightView.getMeasuredWidth();

      altRightView.layout(childLeft, childTop, childRight, childTop + childHeight);

      right = childLeft - lp.leftMargin;
    }

    if (null != leftView && leftView.getVisibility() == VISIBLE) {
      final MarginLayoutParams lp = (MarginLayoutParams) leftView.getLayoutParams();
      // avail is the gap between the two stacks minus this child's margins, and the child is cut
      // to it. Example: left 100, right 260 and margins 8 and 8 give avail 144, so a 200 px child
      // is laid out 144 wide.
      final int avail = right - left - lp.leftMargin - lp.rightMargin;

      int childWidth = leftView.getMeasuredWidth();
      int childHeight = leftView.getMeasuredHeight();

      int childTop = getPaddingTop() + (height - childHeight) / 2;
      int childBottom = childTop + childHeight;

      int childLeft = left + lp.leftMargin;
      int childRight = childLeft + (childWidth > avail ? avail : childWidth);

      leftView.layout(childLeft, childTop, childRight, childBottom);
    } else if (null != altLeftView && altLeftView.getVisibility() == VISIBLE) {
      final MarginLayoutParams lp = (MarginLayoutParams) altLeftView.getLayoutParams();
      final int avail = right - left - lp.leftMargin - lp.rightMargin;

      int childWidth = altLeftView.getMeasuredWidth();
      int childHeight = altLeftView.getMeasuredHeight();

      int childTop = getPaddingTop() + (height - childHeight) / 2;
      int childBottom = childTop + childHeight;

      int childRight = right - lp.rightMargin;
      int childLeft = childRight - (childWidth > avail ? avail : childWidth);

      altLeftView.layout(childLeft, childTop, childRight, childBottom);

    }
  }

  /**
   * A GONE view stays GONE, so every branch that tests != GONE keeps skipping it.
   */
  private void setVisibilityUnlessGone(View view,
                                       int visibility) {
    if (null != view && view.getVisibility() != GONE) view.setVisibility(visibility);
  }

  /**
   * Measures in a fixed order (first left, second left, rightmost, right or alternate right, left
   * or alternate left), each against the width the earlier ones took, so later slots get less
   * room. The pair checks use != GONE rather than == VISIBLE, so a view set INVISIBLE in an
   * earlier pass is reconsidered and can become VISIBLE again.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec,
                           int heightMeasureSpec) {
    int width = 0;
    int height = 0;
    // occupiedWidth starts with the horizontal padding, and vPadding carries the vertical padding,
    // because the measureChildWithMargins override below does not add this view's padding itself.
    int occupiedWidth = getPaddingLeft() + getPaddingRight();
    int vPadding = getPaddingTop() + getPaddingBottom();

    if (null != firstLeftView && firstLeftView.getVisibility() != GONE) {
      measureChildWithMargins(firstLeftView,
                              widthMeasureSpec,
                              occupiedWidth,
                              heightMeasureSpec,
                              vPadding);
      final MarginLayoutParams lp = (MarginLayoutParams) firstLeftView.getLayoutParams();
      final int childWidth = firstLeftView.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
      occupiedWidth += childWidth;
      height = Math.max(firstLeftView.getMeasuredHeight(),
                        height);
      width += childWidth;

    }
    if (null != secondLeftView && secondLeftView.getVisibility() != GONE) {
      measureChildWithMargins(secondLeftView,
                              widthMeasureSpec,
                              occupiedWidth,
                              heightMeasureSpec,
                              vPadding);
      final MarginLayoutParams lp = (MarginLayoutParams) secondLeftView.getLayoutParams();
      final int childWidth = secondLeftView.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
      occupiedWidth += childWidth;
      width += childWidth;
      height = Math.max(secondLeftView.getMeasuredHeight(),
                        height);
    }

    if (null != rightmostView && rightmostView.getVisibility() != GONE) {
      // Leaves a shown right view the room of its longest word.
      final int rightViewRoom = null != rightView && rightView.getVisibility() != GONE
          ? longestWordWidth(rightView) : 0;
      measureChildWithMargins(rightmostView,
                              widthMeasureSpec,
                              occupiedWidth + rightViewRoom,
                              heightMeasureSpec,
                              vPadding);
      final MarginLayoutParams lp = (MarginLayoutParams) rightmostView.getLayoutParams();
      final int childWidth = rightmostView.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
      occupiedWidth += childWidth;
      width += childWidth;
      height = Math.max(rightmostView.getMeasuredHeight(),
                        height);
      // While a rightmost view is shown, the alternate right view stays unused; the alternate
      // branch below also requires rightmost to be absent or GONE.
      setVisibilityUnlessGone(altRightView, INVISIBLE);

    }

    if (null != rightView && rightView.getVisibility() != GONE) {

      setVisibilityUnlessGone(rightView, VISIBLE);
      setVisibilityUnlessGone(altRightView, INVISIBLE);

      // Measured against the width the slots before it left, so that it fits beside them.
      measureChildWithMargins(rightView,
                              widthMeasureSpec,
                              occupiedWidth,
                              heightMeasureSpec,
                              vPadding);
      final MarginLayoutParams lp = (MarginLayoutParams) rightView.getLayoutParams();
      final int childWidth = rightView.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
      // The right view's width is clamped to what the parent spec has left. Example: spec size
      // 300, occupiedWidth 220 and childWidth 120 give avail 80, so both totals grow by 80.
      final int avail = MeasureSpec.getSize(widthMeasureSpec) - occupiedWidth;
      occupiedWidth += (childWidth > avail ? avail : childWidth);
      width += (childWidth > avail ? avail : childWidth);
      height = Math.max(rightView.getMeasuredHeight(),
                        height);

    } else if (null != altRightView && altRightView.getVisibility() != GONE) {

      if (null == rightmostView || rightmostView.getVisibility() == GONE) {

        setVisibilityUnlessGone(rightView, INVISIBLE);
        setVisibilityUnlessGone(altRightView, VISIBLE);

        // Measured against the full spec width with nothing used, then kept only if its whole
        // width, margins included, fits in what the earlier slots left; otherwise it is made
        // INVISIBLE and adds nothing.
        measureChildWithMargins(altRightView,
                                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),
                                                            MeasureSpec.AT_MOST),
                                0,
                                heightMeasureSpec,
                                vPadding);
        final MarginLayoutParams lp = (MarginLayoutParams) altRightView.getLayoutParams();
        final int childWidth = altRightView.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
        if (childWidth > MeasureSpec.getSize(widthMeasureSpec) - occupiedWidth) {
          altRightView.setVisibility(INVISIBLE);
        } else {
          altRightView.setVisibility(VISIBLE);
          occupiedWidth += childWidth;
          width += childWidth;
          height = Math.max(altRightView.getMeasuredHeight(),
                            height);
        }

      }
    }

    // The left view comes last, so occupiedWidth is not updated. It is measured against the full
    // width, and the total adds only the part that fits; onLayout cuts it to the same gap.
    if (null != leftView && leftView.getVisibility() != GONE) {
      setVisibilityUnlessGone(leftView, VISIBLE);
      setVisibilityUnlessGone(altLeftView, INVISIBLE);

      measureChildWithMargins(leftView,
                              MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),
                                                          MeasureSpec.AT_MOST),
                              0,
                              heightMeasureSpec,
                              vPadding);
      final MarginLayoutParams lp = (MarginLayoutParams) leftView.getLayoutParams();
      final int childWidth = leftView.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
      width += (childWidth > MeasureSpec.getSize(widthMeasureSpec) - occupiedWidth ?
          MeasureSpec.getSize(widthMeasureSpec) - occupiedWidth : childWidth);
      height = Math.max(leftView.getMeasuredHeight(),
                        height);

    } else if (null != altLeftView && altLeftView.getVisibility() != GONE) {
      // The alternate left view is shown whole or not at all, like the alternate right view: it
      // becomes INVISIBLE when it does not fit.
      setVisibilityUnlessGone(leftView, INVISIBLE);
      setVisibilityUnlessGone(altLeftView, VISIBLE);
      measureChildWithMargins(altLeftView,
                              MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),
                                                          MeasureSpec.AT_MOST),
                              0,
                              heightMeasureSpec,
                              vPadding);
      final MarginLayoutParams lp = (MarginLayoutParams) altLeftView.getLayoutParams();
      final int childWidth = altLeftView.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
      if (childWidth > MeasureSpec.getSize(widthMeasureSpec) - occupiedWidth) {
        altLeftView.setVisibility(INVISIBLE);
      } else {
        altLeftView.setVisibility(VISIBLE);
        width += childWidth;
        height = Math.max(altLeftView.getMeasuredHeight(),
                          height);
      }
    }

    // resolveSize takes the spec size for EXACTLY, the smaller of the spec size and the content
    // size for AT_MOST, and the content size for UNSPECIFIED.
    setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                         resolveSize(height, heightMeasureSpec));

  }

  /**
   * The width a text view needs to show its longest word whole, with its padding and icon. Other
   * views need none.
   */
  private static int longestWordWidth(View view) {
    if (!(view instanceof TextView)) {
      return 0;
    }
    final TextView textView = (TextView) view;
    CharSequence text = textView.getText();
    // Measures the text as displayed, so a transformation such as all-caps is applied first.
    if (null != textView.getTransformationMethod()) {
      text = textView.getTransformationMethod().getTransformation(text, textView);
    }
    float longest = 0;
    // Splits on single spaces only, and empty text yields one empty word of width 0, which leaves
    // just the padding. Example: words of 40.3 and 72.6 px with 8 px padding on each side give
    // ceil(72.6) + 16 = 89.
    for (String word : text.toString().split(" ")) {
      longest = Math.max(longest, textView.getPaint().measureText(word));
    }
    return (int) Math.ceil(longest) + textView.getTotalPaddingLeft() + textView.getTotalPaddingRight();
  }

  /**
   * Unlike ViewGroup's version, this adds only widthUsed or heightUsed plus the child's margins,
   * not this view's padding. Callers include the padding in widthUsed, and calls that pass 0
   * measure against the full spec size minus margins.
   */
  @Override
  protected void measureChildWithMargins(View child,
                                         int parentWidthMeasureSpec,
                                         int widthUsed,
                                         int parentHeightMeasureSpec,
                                         int heightUsed) {
    final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

    final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                                                          widthUsed + lp.leftMargin + lp.rightMargin,
                                                          lp.width);
    final int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec,
                                                           heightUsed + lp.topMargin + lp.bottomMargin,
                                                           lp.height);

    child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
  }

  /**
   * Converts foreign params to SlotLayoutParams so the cast in onViewAdded holds; neither copy
   * constructor sets slotIndex, so the result keeps the field default of -1.
   */
  @Override
  protected LayoutParams generateLayoutParams(LayoutParams p) {
    if (p instanceof SlotLayoutParams) {
      return new SlotLayoutParams((SlotLayoutParams) p);
    }
    return new SlotLayoutParams(p);
  }

  @Override
  public LayoutParams generateLayoutParams(AttributeSet attrs) {
    // Used for children inflated from XML, and the only path that reads the slot attribute.
    return new SlotLayoutParams(getContext(), attrs);
  }

  @Override
  protected LayoutParams generateDefaultLayoutParams() {
    // Default params carry slot -1, so a child added without params fills no slot.
    return new SlotLayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
  }

  @Override
  protected boolean checkLayoutParams(LayoutParams p) {
    return super.checkLayoutParams(p) && p instanceof SlotLayoutParams;
  }

  /**
   * onViewAdded maps the slot number to a field: 0 first left, 1 second left, 2 right, 3 left, 4
   * alternate right, 5 alternate left, 6 rightmost.
   */
  public static class SlotLayoutParams extends MarginLayoutParams {

    /**
     * -1 means the child has no slot.
     */
    public int slotIndex = -1;

    public SlotLayoutParams(int w,
                            int h) {
      super(w,
            h);
    }

    public SlotLayoutParams(Context context,
                            AttributeSet attrs) {
      super(context,
            attrs);
      TypedArray a = null;
      try {
        a = context.getResources().obtainAttributes(attrs,
                                                    R.styleable.DocumentItemBottomBar);
        // Index 0 of R.styleable.DocumentItemBottomBar, or -1 when the attribute is absent.
        // The finally block recycles the TypedArray even if reading throws.
        slotIndex = a.getInt(R.styleable.DocumentItemBottomBar_bottomBarSlot,
                             -1);
      } finally {
        if (null != a) {
          a.recycle();
        }
      }
    }

    public SlotLayoutParams(LayoutParams source) {
      super(source);
    }

    public SlotLayoutParams(SlotLayoutParams source) {
      super(source);
    }

  }

}
