/*
 * Reads three custom attributes at construction and applies them as tabs are added. With a layout
 * resource set, each added tab gets that layout as its custom view, and the tab's text and icon
 * are moved into a text view inside it and tinted with the tab text colours. A non-zero end margin
 * is then set on the view that holds the custom view. Custom views are detached before the tabs
 * are removed, and the bottom system window inset is dropped.
 */
package de.lorbevex.ekz.onleihe.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;

/**
 * Tab layout that can use a custom view for each tab, showing the tab icon
 * as start drawable of the tab text, and can add an end margin to each tab.
 */
public class OnleiheTabLayout extends TabLayout {


  /**
   * Resolved once from styled attributes; a zero appearance id or margin turns that feature off.
   */
  private final int tabTextViewId;
  private final int tabTextAppearanceId;
  private final int tabMarginEnd;

  public OnleiheTabLayout(Context context) {
    this(context, null);
  }

  public OnleiheTabLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public OnleiheTabLayout(Context context, AttributeSet
    attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    TypedArray a = context.obtainStyledAttributes(attrs,
      R.styleable.OnleiheTabLayout);
    try {
      // This id is inflated as the tab's custom view layout in addTab.
      tabTextAppearanceId = a.getResourceId(R.styleable.OnleiheTabLayout_tabLabelTextAppearance, 0);
      tabMarginEnd = a.getDimensionPixelSize(R.styleable.OnleiheTabLayout_tabLabelMarginEnd, 0);
      tabTextViewId = a.getResourceId(R.styleable.OnleiheTabLayout_tabLabelTextViewId,
        R.id.tvTab);
    } finally {
      a.recycle();
    }

    // Sample tabs for the layout editor preview.
    if (isInEditMode()) {
      TabLayout.Tab tab1 = newTab();
      tab1.setText("Tab1");
      tab1.setIcon(R.drawable.ic_bell);
      addTab(tab1);

      TabLayout.Tab tab2 = newTab();
      tab2.setText("Tab2");
      tab2.setIcon(R.drawable.ic_mark);
      addTab(tab2);
    }

  }

  @Override
  public void addTab(TabLayout.Tab tab, int position, boolean setSelected) {
    if (tabTextAppearanceId != 0) {
      // Text and icon are read first so they can be copied into the custom layout's text view.
      CharSequence tabText = tab.getText();
      Drawable tabIcon = tab.getIcon();
      tab.setCustomView(tabTextAppearanceId);
      View customView = tab.getCustomView();
      if (customView != null) {
        View view = customView.findViewById(tabTextViewId);
        if (view instanceof TextView) {
          TextView textView = (TextView) view;
          textView.setTextColor(getTabTextColors());
          textView.setText(tabText);
          if (tabIcon != null) {
            // Wrapping and mutating gives this tab its own drawable state, so tinting does not
            // recolour other users of the same drawable.
            tabIcon = DrawableCompat
              .wrap(tabIcon)
              .mutate();
            DrawableCompat.setTintList(tabIcon, getTabTextColors());
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds
              (tabIcon, null, null, null);
          }
        }
      }
    }

    super.addTab(tab, position, setSelected);

    // Runs after super.addTab, which places the custom view into its tab container.
    if (tabMarginEnd != 0) {
      View customView = tab.getCustomView();
      if (customView != null) {
        View tabView = (View)customView.getParent();
        ViewGroup.LayoutParams layoutParams = tabView.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
          ((ViewGroup.MarginLayoutParams) layoutParams)
            .setMarginEnd(tabMarginEnd);
          tabView.setLayoutParams(layoutParams);
        }
      }
    }
  }

  @Override
  public void removeAllTabs() {
    // Each custom view is detached from its parent and cleared from its tab before the tabs
    // themselves are removed.
    int tabCount = getTabCount();
    for (int i = 0; i < tabCount; i++) {
      removeTabCustomView(i);
    }
    super.removeAllTabs();
  }

  private void removeTabCustomView(int index) {
    TabLayout.Tab tab = getTabAt(index);
    if (tab != null) {
      View customView = tab.getCustomView();
      if (customView != null) {
        View tabView = customView;
        if (tabView.getParent() instanceof ViewGroup) {
          ViewGroup parent = (ViewGroup) tabView.getParent();
          parent.removeView(tabView);
        }
      }
      tab.setCustomView(null);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    boolean result = super.fitSystemWindows(insets);
    // Keeps the top and side padding set by the superclass and zeroes the bottom padding.
    setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), 0);
    return result;
  }

  @TargetApi(20)
  @Override
  public WindowInsets onApplyWindowInsets(WindowInsets insets) {
    // Returns the insets with the bottom system inset set to zero, keeping the other three sides.
    WindowInsets result = super.onApplyWindowInsets(insets);
    result = result.replaceSystemWindowInsets(result.getSystemWindowInsetLeft(),
      result.getSystemWindowInsetTop(), result.getSystemWindowInsetRight(), 0);
    return result;
  }
}
