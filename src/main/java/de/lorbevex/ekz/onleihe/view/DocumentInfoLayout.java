/*
 * Lays out a ViewGroup with the first child pinned to the top-right corner. The other children are
 * stacked down the left side: those whose top lies above the first child's bottom are narrowed to
 * the space left of it, and those below span the full width. onMeasure and onLayout share this
 * beside/below rule, and both add the divider height after every stacked child except the last
 * index. onDraw paints the dividers into those gaps. The static bindItems fills children from
 * index 1 onward with section bindings. bindDocumentInfo renders one section as a styled title
 * followed by comma-separated names, with clickable spans on names that have links.
 */
package de.lorbevex.ekz.onleihe.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.binding2.DocumentDetailsInfoSectionBinding;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel.LinkItem;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel.SectionItem;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

import java.util.List;

public class DocumentInfoLayout extends ViewGroup {

    /**
     * Receives the clicked view along with the section and link behind the tapped name.
     */
    public interface OnInfoItemClickListener {
        void onInfoItemClick(View view, SectionItem sectionItem, LinkItem linkItem);
    }

    private Drawable dividerDrawable;
    /**
     * The divider drawable's intrinsic height, or 0 without a divider. It is also the gap that
     * measure and layout reserve between stacked children.
     */
    private int dividerHeight;
    /**
     * Inset applied to the divider's left end, measured from the left padding, and to its right
     * end.
     */
    private int dividerPadding;

    public DocumentInfoLayout(Context context) {
        this(context, null);
    }

    public DocumentInfoLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DocumentInfoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read through the theme and recycled in finally, even if parsing throws.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DocumentInfoLayout);
        try {
            setDividerDrawable(a.getDrawable(R.styleable.DocumentInfoLayout_infoDivider));
            dividerPadding = a.getDimensionPixelSize(R.styleable.DocumentInfoLayout_infoDividerPadding, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Only a non-null divider enables drawing, so onDraw runs only while a divider exists.
     * requestLayout is needed because the divider height changes the spacing.
     */
    public void setDividerDrawable(Drawable divider) {
        if (divider == dividerDrawable) {
            return;
        }
        dividerDrawable = divider;
        if (divider != null) {
            dividerHeight = divider.getIntrinsicHeight();
        } else {
            dividerHeight = 0;
        }
        setWillNotDraw(divider == null);
        requestLayout();
    }

    /**
     * Returns the drawable that will be used as a divider.
     *
     * @return A Drawable that will be used as a divider.
     *
     * @see #setDividerDrawable(android.graphics.drawable.Drawable)
     */
    public Drawable getDividerDrawable() {
        return dividerDrawable;
    }

    /**
     * Dividers go under children 1 to count-2, i.e. between stacked children and never after the
     * last. With 4 children, dividers follow children 1 and 2.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int count = getChildCount();
        if (count <= 1) {
            return;
        }
        final View firstChild = getChildAt(0);
        // The first child's bottom and left edges, including margins, separate the beside-it case
        // from the below-it case in drawDivider.
        final int topBound =
                firstChild.getBottom() + ((MarginLayoutParams) firstChild.getLayoutParams()).bottomMargin;
        final int leftBound = firstChild.getLeft() - ((MarginLayoutParams) firstChild.getLayoutParams()).leftMargin;

        for (int i = 1; i < count - 1; i++) {
            final View child = getChildAt(i);
            if (child != null && child.getVisibility() != View.GONE) {
                MarginLayoutParams layoutParams = (MarginLayoutParams) child.getLayoutParams();
                // The divider starts at the child's bottom margin edge, matching where onLayout
                // leaves the gap.
                int top = child.getBottom() + layoutParams.bottomMargin;

                drawDivider(canvas, top, leftBound, topBound);
            }
        }
    }

    /**
     * Example with width 400, padding 16 and dividerPadding 8: below the first child, left is 384
     * and right is 376, giving bounds 24 to 376. Beside a first child whose leftBound is 250, the
     * bounds run 24 to 242.
     */
    private void drawDivider(Canvas canvas, int top, int leftBound, int topBound) {
        int left;
        int right;
        // beside the first child the divider ends at its left edge, below it at the right padding
        if (top < topBound) {
            left = leftBound;
        } else {
            left = getWidth() - getPaddingRight();
        }
        right = left - dividerPadding;

        dividerDrawable.setBounds(getPaddingLeft() + dividerPadding, top, right, top + dividerHeight);
        dividerDrawable.draw(canvas);
    }

    /**
     * The first child is measured against the full width minus padding. Children beside it are
     * also charged the first child's width. The height is the larger of the stacked heights plus
     * dividers and the first child's height plus padding.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int childCount = getChildCount();
        if (childCount == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Horizontal padding plus the first child's margin-box width, i.e. the width taken away
        // from children beside it.
        int bottomWidth = getPaddingLeft() + getPaddingRight();
        int topWidth = 0;
        int topHeight = getPaddingTop() + getPaddingBottom();

        int widthSize = 0;
        final int fullWidthSize = getPaddingLeft() + getPaddingRight();
        int heightSize = 0;
        // heightSize starts at the vertical padding and grows with each stacked child. It is
        // passed as heightUsed, so each later child is measured against less remaining height.
        heightSize = getPaddingTop() + getPaddingBottom();

        // bottom edge of the first child
        int heightTop = getPaddingTop();
        // The running top of the next stacked child. It grows by the same amounts as contentTop in
        // onLayout, so both methods agree on which children sit beside the first.
        int childTop = getPaddingTop();

        final View firstChild = getChildAt(0);
        if (firstChild.getVisibility() != GONE) {
            measureChildWithMargins(firstChild, widthMeasureSpec, fullWidthSize, heightMeasureSpec, heightSize);
            final MarginLayoutParams layoutParams = (MarginLayoutParams) firstChild.getLayoutParams();
            int childHeight = firstChild.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
            final int childWidth = firstChild.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;

            bottomWidth += childWidth;

            topWidth = Math.max(topWidth, childWidth + getPaddingLeft() + getPaddingRight());
            topHeight += childHeight;
            heightTop = getPaddingTop() + childHeight;
        }

        for (int i = 1; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int usedWidth = getPaddingRight();
                // Example: with 16px padding and a first child 100px wide including margins,
                // bottomWidth is 132 and usedWidth becomes 116. A 200px child beside it then needs
                // 200 + 16 + 116 = 332.
                if (childTop < heightTop) {
                    measureChildWithMargins(child, widthMeasureSpec, bottomWidth, heightMeasureSpec, heightSize);
                    usedWidth += bottomWidth - fullWidthSize;
                } else {
                    measureChildWithMargins(child, widthMeasureSpec, fullWidthSize, heightMeasureSpec, heightSize);
                }
                final MarginLayoutParams layoutParams = (MarginLayoutParams) child.getLayoutParams();
                int childBottomHeight = child.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
                int childTopWidth = child.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;

                // Account for divider.
                if (i + 1 < childCount) {
                    childBottomHeight += dividerHeight;
                }

                heightSize += childBottomHeight;
                widthSize = Math.max(widthSize, childTopWidth + getPaddingLeft() + usedWidth);
                childTop += childBottomHeight;
            }
        }

        // The result is never smaller than the first child plus padding, and resolveSize then fits
        // it to the parent's spec.
        widthSize = Math.max(widthSize, topWidth);
        heightSize = Math.max(heightSize, topHeight);

        setMeasuredDimension(resolveSize(widthSize, widthMeasureSpec), resolveSize(heightSize, heightMeasureSpec));
    }

    /**
     * Places the first child right-aligned at the top, then walks contentTop down through the
     * others.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        if (childCount == 0) {
            // Nothing to do.
            return;
        }

        int contentTop = getPaddingTop();
        final int contentLeft = getPaddingLeft();
        final int contentRight = r - l - getPaddingRight();

        // The left edge of the first child's margin box. It stays at contentRight when the first
        // child is gone, and then topBottom equals contentTop, so every child takes the full
        // width.
        int bottomTop = contentRight;
        int topBottom = contentTop;

        final View firstChild = getChildAt(0);
        if (firstChild.getVisibility() != GONE) {
            final MarginLayoutParams layoutParams = (MarginLayoutParams) firstChild.getLayoutParams();
            final int firstChildLeft = contentRight - layoutParams.rightMargin - firstChild.getMeasuredWidth();
            final int firstChildRight = contentRight - layoutParams.rightMargin;

            int firstChildTop = contentTop + layoutParams.topMargin;
            int firstChildBottom = firstChildTop + firstChild.getMeasuredHeight();
            firstChild.layout(firstChildLeft, firstChildTop, firstChildRight, firstChildBottom);

            bottomTop = firstChildLeft - layoutParams.leftMargin;
            topBottom = firstChildBottom + layoutParams.bottomMargin;
        }

        for (int i = 1; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            final MarginLayoutParams layoutParams = (MarginLayoutParams) child.getLayoutParams();

            int spawnedWidth;

            // The same test as onMeasure: the child's running top, before its top margin, is
            // compared with the first child's bottom margin edge.
            if (contentTop < topBottom) {
                //beside the first child
                spawnedWidth = bottomTop;
            } else {
                //below the first child
                spawnedWidth = contentRight;
            }
            // spawnedWidth becomes the width available from the left padding, and it caps the
            // child's right edge. For example, with contentLeft 16 and bottomTop 250, a child
            // measured at 300 is laid out 234 wide.
            spawnedWidth -= contentLeft;

            int childTop = contentTop + layoutParams.topMargin;
            int childLeft = contentLeft + layoutParams.leftMargin;
            int childRight = childLeft + Math.min(spawnedWidth, child.getMeasuredWidth());
            int childBottom = childTop + child.getMeasuredHeight();

            child.layout(childLeft, childTop, childRight, childBottom);

            // The next top skips the bottom margin and the divider gap. onDraw paints the divider
            // at this bottom margin edge.
            contentTop = childBottom + layoutParams.bottomMargin;

            // Account for divider.
            if (i + 1 < childCount) {
                contentTop += dividerHeight;
            }
        }
    }

    /**
     * Unlike ViewGroup's version, padding is not added here, so callers fold padding into
     * widthUsed and heightUsed (fullWidthSize, bottomWidth, heightSize).
     */
    @Override protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
            int parentHeightMeasureSpec, int heightUsed) {
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

        final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                widthUsed + lp.leftMargin + lp.rightMargin, lp.width);
        final int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec,
                heightUsed + lp.topMargin + lp.bottomMargin, lp.height);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    /**
     * Every child must carry MarginLayoutParams because measure, layout and draw cast to it. Other
     * params are wrapped.
     */
    @Override protected LayoutParams generateLayoutParams(LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            return p;
        }
        return new MarginLayoutParams(p);
    }

    @Override public LayoutParams generateLayoutParams(AttributeSet attr) {
        return new MarginLayoutParams(getContext(), attr);
    }

    @Override protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params default to full width and content height.
        return new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT);
    }

    @Override protected boolean checkLayoutParams(LayoutParams p) {
        return super.checkLayoutParams(p) && p instanceof MarginLayoutParams;
    }

    /**
     * Item i is bound to child i+1, so child 0, the top-right view, is never touched. Existing
     * children are re-bound, and extra ones are inflated and attached, with the inflater created
     * only once. For example, 3 children and 5 items re-bind children 1 and 2 and inflate three
     * more. With 6 children and 2 items, children 5, 4 and 3 are removed. Null items count as 0,
     * which leaves only child 0.
     */
    public static void bindItems(
            final DocumentInfoLayout layout, final List<SectionItem> items,
            final OnInfoItemClickListener infoLayoutModel, final ThemeViewModel theme) {
        final int childViewCount = layout.getChildCount();
        final int itemCount = items != null ? items.size() : 0;
        LayoutInflater inflater = null;
        for (int i = 0; i < itemCount; i++) {
            final DocumentDetailsInfoSectionBinding binding;
            if (childViewCount > i + 1) {
                binding = (DocumentDetailsInfoSectionBinding) android.databinding.DataBindingUtil.bind(layout.getChildAt(i + 1));
            } else {
                if (inflater == null) {
                    inflater = LayoutInflater.from(layout.getContext());
                }
                binding = DocumentDetailsInfoSectionBinding.inflate(inflater, layout, true);
            }
            binding.setInfo(infoLayoutModel);
            binding.setDocument(theme);
            binding.setSection(items.get(i));
        }
        // remove surplus children from the end so the indices stay valid
        for (int i = childViewCount - 1; i >= 1 + itemCount; i--) {
            layout.removeViewAt(i);
        }
    }

    /**
     * Example: a title "T" with link names X (linked) and Y (unlinked) becomes "T\nX, Y", with the
     * title style over "T" and a click span over "X" only.
     */
    public static void bindDocumentInfo(
            TextView view,
            SectionItem item, OnInfoItemClickListener listener, int sectionTitleStyle) {
        if (item == null) {
            view.setText(null);
        } else {
            SpannableStringBuilder sb = new SpannableStringBuilder(item.title);
            TextAppearanceSpan span = new TextAppearanceSpan(view.getContext(),
                    sectionTitleStyle);
            // The span is exclusive at both ends, so the newline and names appended next do not
            // take on the title style.
            sb.setSpan(span, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append("\n");
            for (int i = 0, size = item.links.size(); i < size; i++) {
                final LinkItem link = item.links.get(i);
                if (i > 0) {
                    sb.append(", ");
                }
                if (link.hasLink()) {
                    // The start is taken before appending, so the span covers exactly the name and
                    // not the preceding ", ".
                    final int start = sb.length();
                    sb.append(link.name);
                    sb.setSpan(new InfoItemSpan(listener, item, link), start, sb.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    sb.append(link.name);
                }
            }
            view.setText(sb);
        }
    }

    /**
     * Carries the section and link of one name so a click can report them. A null listener makes
     * the click do nothing.
     */
    private final static class InfoItemSpan extends ClickableSpan {

        private final OnInfoItemClickListener infoLayoutModel;
        private final SectionItem sectionModel;
        private final LinkItem link;

        InfoItemSpan(OnInfoItemClickListener infoLayoutModel, SectionItem section, LinkItem link) {
            this.infoLayoutModel = infoLayoutModel;
            this.sectionModel = section;
            this.link = link;
        }

        @Override public void onClick(View view) {
            if (infoLayoutModel != null) {
                infoLayoutModel.onInfoItemClick(view, sectionModel, link);
            }
        }

        /**
         * Does not call super, so linked names get the link colour but no underline.
         */
        @Override public void updateDrawState(TextPaint tp) {
            tp.setColor(tp.linkColor);
            tp.setUnderlineText(false);
        }
    }
}
