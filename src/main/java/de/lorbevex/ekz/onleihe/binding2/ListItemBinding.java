/*
 * Declares the views of a list row (title, subtitle, action button, icon) and the variables a
 * subclass binds to them: a theme view model, an item view model and two click listeners. The
 * constructor only stores the views it is given; how the variables reach those views is left to
 * the subclass setters.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.audioplayer.AudioPlayerPresenter;

public abstract class ListItemBinding extends ViewDataBinding {
  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final ImageButton actionButton;

  @NonNull
  public final ImageView iconImage;

  @Nullable
  protected ThemeViewModel viewModel;

  @Nullable
  protected AudioPlayerPresenter itemViewModel;

  @Nullable
  protected OnClickListener primaryClickListener;

  @Nullable
  protected OnClickListener secondaryClickListener;

  /**
   * The views arrive already resolved from the inflated root and are stored once in final fields,
   * so they cannot be swapped after construction.
   */
  protected ListItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView titleText, TextView subtitleText, ImageButton actionButton, ImageView iconImage) {
    super(_bindingComponent, _root, _localFieldCount);
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.actionButton = actionButton;
    this.iconImage = iconImage;
  }

  /**
   * Implementations decide when the new value is shown; the field above only holds it.
   */
  public abstract void setItemViewModel(@Nullable AudioPlayerPresenter itemViewModel);

  public abstract void setPrimaryClickListener(@Nullable OnClickListener primaryClickListener);

  public abstract void setSecondaryClickListener(@Nullable OnClickListener secondaryClickListener);
}
