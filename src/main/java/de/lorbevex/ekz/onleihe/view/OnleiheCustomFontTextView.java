/*
 * A custom-font text view that passes its compound drawables and drawable-state changes to a
 * TintDelegate and gives that delegate the superSet methods as a way back to TextView's own
 * setters. Each constructor creates the delegate after super returns, and until then the setters
 * and drawableStateChanged fall back to TextView's behaviour. setViewLibTintColorList passes a
 * color list to the same delegate.
 */
package de.lorbevex.ekz.onleihe.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import de.datagroup.android.view.CustomFontTextView;

public class OnleiheCustomFontTextView extends CustomFontTextView implements CompoundDrawableCompat {

  /**
   * Assigned only in the constructors, after super has returned.
   */
  private TintDelegate tintDelegate;

  public OnleiheCustomFontTextView(Context context) {
    super(context);
    // Any drawable calls made while TextView was being constructed have already taken the fallback
    // paths below.
    tintDelegate = new TintDelegate(this);
  }

  public OnleiheCustomFontTextView(Context context,
                                   AttributeSet attrs) {
    super(context,
          attrs);
    tintDelegate = new TintDelegate(this);
  }

  public OnleiheCustomFontTextView(Context context,
                                   AttributeSet attrs,
                                   int defStyleAttr) {
    super(context,
          attrs,
          defStyleAttr);
    tintDelegate = new TintDelegate(this);
  }

  /**
   * Reaches TextView's implementation directly, skipping the delegate routing in
   * setCompoundDrawablesRelative below. superSetCompoundDrawables does the same for the plain variant.
   */
  @Override
  public void superSetCompoundDrawablesRelative(Drawable start,
                                                Drawable top,
                                                Drawable end,
                                                Drawable bottom) {
    super.setCompoundDrawablesRelative(start,
                                       top,
                                       end,
                                       bottom);
  }

  @Override
  public void superSetCompoundDrawables(Drawable start,
                                        Drawable top,
                                        Drawable end,
                                        Drawable bottom) {
    super.setCompoundDrawables(start,
                               top,
                               end,
                               bottom);
  }

  /**
   * Public, so it runs only on a constructed view and needs no null check.
   */
  public void setViewLibTintColorList(ColorStateList colorStateList) {
    tintDelegate.setTintColorList(colorStateList);
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    // The delegate is told after super has handled the state change; the null check covers calls
    // made before the constructor assigns it.
    if (tintDelegate != null) {
      tintDelegate.drawableStateChanged();
    }
  }

  // The delegate is still null while the super constructor runs.
  @Override
  public void setCompoundDrawablesRelative(Drawable start,
                                           Drawable top,
                                           Drawable end,
                                           Drawable bottom) {
    if (tintDelegate != null) {
      tintDelegate.setCompoundDrawablesRelative(start, top, end, bottom);
    } else {
      super.setCompoundDrawablesRelative(start, top, end, bottom);
    }
  }

  @Override
  public void setCompoundDrawables(Drawable start,
                                   Drawable top,
                                   Drawable end,
                                   Drawable bottom) {
    // Routes the same way as the relative setter, with superSetCompoundDrawables as the delegate's
    // way back to TextView.
    if (tintDelegate != null) {
      tintDelegate.setCompoundDrawables(start,
                                        top,
                                        end,
                                        bottom);
    } else {
      super.setCompoundDrawables(start,
                                 top,
                                 end,
                                 bottom);
    }
  }
}
