/*
 * Checked text view that routes compound drawables through a TintDelegate and tints the check mark
 * with the same colour list. From API 23 (M) the platform check-mark tint is used. Below it the
 * check mark is wrapped by TintDelegate.wrapDrawable and set again on each drawable state change.
 * The superSet methods give the delegate access to the original TextView setters.
 */
package de.lorbevex.ekz.onleihe.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import android.support.v7.widget.AppCompatCheckedTextView;

/**
 * Checked text view whose check mark and compound drawables can be tinted.
 */
public class OnleiheTintableCheckedTextView extends AppCompatCheckedTextView
  implements CompoundDrawableCompat {

  /**
   * Null while the superclass constructor runs, which may already call the overridden setters;
   * those fall back to plain behaviour then.
   */
  private TintDelegate tintHelper;

  public OnleiheTintableCheckedTextView(Context context, AttributeSet attrs,
                                        int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    tintHelper = new TintDelegate(this);
  }

  public OnleiheTintableCheckedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    tintHelper = new TintDelegate(this);
  }

  public OnleiheTintableCheckedTextView(Context context) {
    super(context);
    tintHelper = new TintDelegate(this);
  }

  @Override
  public void superSetCompoundDrawablesRelative(Drawable start, Drawable top,
                                                Drawable end, Drawable bottom) {
    super.setCompoundDrawablesRelative(start, top, end, bottom);
  }

  @Override
  public void superSetCompoundDrawables(Drawable left,
                                            Drawable top,
                                            Drawable right,
                                            Drawable bottom) {
    super.setCompoundDrawables(left, top, right, bottom);
  }

  public void setViewLibTintColorList(ColorStateList tint) {
    // One colour list serves the check mark and the compound drawables.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      setCheckMarkTintList(tint);
    }
    tintHelper.setTintColorList(tint);
  }

  @Override
  public void setCheckMarkDrawable(Drawable icon) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      super.setCheckMarkDrawable(icon);
    } else {
      // Below M the tint comes from wrapping the drawable with the delegate's colour list.
      super.setCheckMarkDrawable(tintHelper != null ? TintDelegate
        .wrapDrawable(tintHelper.getTintColorStateList(), icon) :
        icon);
    }
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    if (tintHelper != null) {
      tintHelper.drawableStateChanged();
    }
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
      // Setting the current check mark again passes it through the wrapping above, following the
      // new state.
      setCheckMarkDrawable(getCheckMarkDrawable());
    }
  }

  @Override
  public void setCompoundDrawablesRelative(Drawable start,
                                           Drawable top,
                                           Drawable end,
                                           Drawable bottom) {
    // The null check covers calls made during superclass construction.
    if (tintHelper != null) {
      tintHelper.setCompoundDrawablesRelative(start, top, end, bottom);
    } else {
      super.setCompoundDrawablesRelative(start, top, end, bottom);
    }
  }

  @Override
  public void setCompoundDrawables(Drawable left, Drawable top,
                                   Drawable right, Drawable bottom) {
    // The null check covers calls made during superclass construction.
    if (tintHelper != null) {
      tintHelper.setCompoundDrawables(left, top, right, bottom);
    } else {
      super.setCompoundDrawables(left, top, right, bottom);
    }
  }
}
