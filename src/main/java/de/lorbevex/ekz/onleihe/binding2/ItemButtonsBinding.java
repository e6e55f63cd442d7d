/*
 * Keeps one row of views (layout, icon, title, separator, subtitle and two buttons) in step with a
 * Placeholder and a ThemeViewModel. Setters and observable callbacks OR bits into mDirtyFlags and
 * request a rebind. executeBindings() then snapshots and clears the bits, reads only the values
 * whose masks match, and moves the observers in slots 0 to 5 (tint, theme, first button,
 * background, second button, item) to the current objects. Finally it writes the results to the
 * views. A hidden item, a missing button, empty text or a zero icon becomes visibility 8 (GONE).
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.content.res.ColorStateList;
import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.binding.ImageBindings;
import de.lorbevex.ekz.onleihe.binding.TextViewBindings;
import de.lorbevex.ekz.onleihe.binding.ViewLayoutBindings;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;

/**
 * Binds a Placeholder (visibility, icon, title, subtitle, two buttons) and ThemeViewModel colours
 * to a row. Bits 0x1 to 0x2000 track observed values and 0x4000 forces everything. Bits from
 * 0x8000 upward are set only on the local copy inside executeBindings().
 */
public class ItemButtonsBinding extends DualButtonBinding {
	
	/**
	 * There are no included layouts and no id-only views, so all seven views are found by binding
	 * tag.
	 */
	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	private static final SparseIntArray sViewsWithIds = null;
	// views
	private final android.widget.LinearLayout rootLayout;
	private final android.widget.ImageView iconView;
	private final android.widget.TextView titleView;
	private final android.view.View separatorView;
	private final android.widget.TextView subtitleView;
	// listeners
	private SecondClickListener mActionListenerOnClickSample;
	private FirstClickListener mActionListenerOnClickSample1;
	/**
	 * Starts as all ones. The constructor's invalidateAll() replaces it with 0x4000.
	 */
	private long mDirtyFlags = -1L;
	
	public ItemButtonsBinding(DataBindingComponent bindingComponent, View root) {
		// Seven view slots, which the casts below read as 0 row layout, 1 icon, 2 title, 3
		// separator, 4 subtitle, and 5 and 6 the two buttons.
		this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
	}
	
	private ItemButtonsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		// The 6 observed slots match cases 0 to 5 of onFieldChange. The two buttons are handed to
		// the parent, which exposes them as firstButton and secondButton.
		super(bindingComponent, root, 6, (de.datagroup.android.view.CustomFontButton) bindings[5], (de.datagroup.android.view.CustomFontButton) bindings[6]);
		this.rootLayout = (android.widget.LinearLayout) bindings[0];
		this.rootLayout.setTag(null);
		this.iconView = (android.widget.ImageView) bindings[1];
		this.iconView.setTag(null);
		this.titleView = (android.widget.TextView) bindings[2];
		this.titleView.setTag(null);
		this.separatorView = (android.view.View) bindings[3];
		this.separatorView.setTag(null);
		this.subtitleView = (android.widget.TextView) bindings[4];
		this.subtitleView.setTag(null);
		this.firstButton.setTag(null);
		this.secondButton.setTag(null);
		setRootTag(root);
		invalidateAll();
	}
	
	@Override
	public void invalidateAll() {
		synchronized (this) {
			// 0x4000 is in every mask executeBindings() tests against the incoming flags, so everything is
			// recomputed.
			this.mDirtyFlags = 0x4000L;
		}
		requestRebind();
	}
	
	@Override
	public boolean hasPendingBindings() {
		synchronized (this) {
			if (this.mDirtyFlags != 0) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean setVariable(int variableId, Object variable) {
		boolean variableSet = true;
		// variable ids of the generated BR class
		switch (variableId) {
		case BR.themeVM:
			this.setViewModel((ThemeViewModel) variable);
			break;
		case BR.viewModel:
			this.setItemModel((Placeholder) variable);
			break;
		default:
			variableSet = false;
			break;
		}
		return variableSet;
	}
	
	@Override
	public void setViewModel(ThemeViewModel ViewModel) {
		// Slot 1 now observes this theme model. Bit 0x2 is in masks 0x40a7, 0x400a and 0x4003, so
		// the first button's tinted icon, text colour and background are redone.
		updateRegistration(1, ViewModel);
		this.viewModel = ViewModel;
		synchronized (this) {
			this.mDirtyFlags |= 0x2L;
		}
		notifyPropertyChanged(BR.themeVM);
		super.requestRebind();
	}
	
	@Override
	public void setItemModel(Placeholder ItemModel) {
		// Slot 5 observes the item. 0x20 is in every item mask, so every item-driven view
		// refreshes.
		updateRegistration(5, ItemModel);
		this.itemModel = ItemModel;
		synchronized (this) {
			this.mDirtyFlags |= 0x20L;
		}
		notifyPropertyChanged(BR.viewModel);
		super.requestRebind();
	}
	
	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		// For BR._all, slot n sets bit 1 << n.
		switch (localFieldId) {
		case 0:
			return onChangeStateTint((ObservableField<ColorStateList>) object, fieldId);
		case 1:
			return onChangeState((ThemeViewModel) object, fieldId);
		case 2:
			return onChangeFirstAction((Placeholder.PlaceholderButton) object, fieldId);
		case 3:
			return onChangeStateBackground((ObservableField<StateListDrawable>) object, fieldId);
		case 4:
			return onChangeSecondAction((Placeholder.PlaceholderButton) object, fieldId);
		case 5:
			return onChangeItem((Placeholder) object, fieldId);
		}
		return false;
	}
	
	private boolean onChangeStateTint(ObservableField<ColorStateList> object, int fieldId) {
		switch (fieldId) {
		case BR._all:
			synchronized (this) {
				this.mDirtyFlags |= 0x1L;
			}
			return true;
		}
		return false;
	}
	
	private boolean onChangeState(ThemeViewModel object, int fieldId) {
		switch (fieldId) {
		case BR._all:
			synchronized (this) {
				this.mDirtyFlags |= 0x2L;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * A title or icon change on the first button sets a narrow bit (0x40 or 0x80) that touches
	 * only that text or drawable. A full change sets 0x4, which also rebinds the listener and
	 * visibility.
	 */
	private boolean onChangeFirstAction(Placeholder.PlaceholderButton object, int fieldId) {
		switch (fieldId) {
		case BR._all:
			synchronized (this) {
				this.mDirtyFlags |= 0x4L;
			}
			return true;
		// title
		case BR.title:
			synchronized (this) {
				this.mDirtyFlags |= 0x40L;
			}
			return true;
		// icon
		case BR.icon:
			synchronized (this) {
				this.mDirtyFlags |= 0x80L;
			}
			return true;
		}
		return false;
	}
	
	private boolean onChangeStateBackground(ObservableField<StateListDrawable> object, int fieldId) {
		switch (fieldId) {
		case BR._all:
			synchronized (this) {
				this.mDirtyFlags |= 0x8L;
			}
			return true;
		}
		return false;
	}
	
	private boolean onChangeSecondAction(Placeholder.PlaceholderButton object, int fieldId) {
		switch (fieldId) {
		case BR._all:
			synchronized (this) {
				this.mDirtyFlags |= 0x10L;
			}
			return true;
		// title
		case BR.title:
			synchronized (this) {
				this.mDirtyFlags |= 0x100L;
			}
			return true;
		// icon
		case BR.icon:
			synchronized (this) {
				this.mDirtyFlags |= 0x200L;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Swapping either button sets the same bit as a full change of that button (0x4 or 0x10), so
	 * the new button is re-read and re-registered in its slot.
	 */
	private boolean onChangeItem(Placeholder object, int fieldId) {
		switch (fieldId) {
		case BR._all:
			synchronized (this) {
				this.mDirtyFlags |= 0x20L;
			}
			return true;
		// visible
		case BR.visible:
			synchronized (this) {
				this.mDirtyFlags |= 0x400L;
			}
			return true;
		// icon
		case BR.icon:
			synchronized (this) {
				this.mDirtyFlags |= 0x800L;
			}
			return true;
		// title
		case BR.title:
			synchronized (this) {
				this.mDirtyFlags |= 0x1000L;
			}
			return true;
		// subtitle
		case BR.subtitle:
			synchronized (this) {
				this.mDirtyFlags |= 0x2000L;
			}
			return true;
		// primary button
		case BR.primaryButtonInfo:
			synchronized (this) {
				this.mDirtyFlags |= 0x4L;
			}
			return true;
		// secondary button
		case BR.secondaryButtonInfo:
			synchronized (this) {
				this.mDirtyFlags |= 0x10L;
			}
			return true;
		}
		return false;
	}
	
	@Override
	protected void executeBindings() {
		long dirtyFlags = 0;
		synchronized (this) {
			dirtyFlags = this.mDirtyFlags;
			this.mDirtyFlags = 0;
		}
		ThemeViewModel viewModel = this.viewModel;
		Placeholder itemModel = this.itemModel;
		ObservableField<ColorStateList> viewModelSecondaryColorStates = null;
		ColorStateList viewModelSecondaryColorStatesGet = null;
		ObservableField<StateListDrawable> viewModelPrimaryBackground = null;
		StateListDrawable viewModelPrimaryBackgroundGet = null;
		boolean itemIsVisible = false;
		int rootVisibility = 0;
		Placeholder.PlaceholderButton itemPrimaryButton = null;
		CharSequence firstActionTitle = null;
		FirstClickListener firstActionListener = null;
		int firstActionVisibility = 0;
		int firstActionIcon = 0;
		CharSequence itemTitle = null;
		boolean itemTitleIsEmpty = false;
		int titleVisibility = 0;
		int itemIcon = 0;
		int iconVisibility = 0;
		Placeholder.PlaceholderButton itemSecondaryButton = null;
		int secondActionIcon = 0;
		CharSequence secondActionTitle = null;
		SecondClickListener secondActionListener = null;
		int secondActionVisibility = 0;
		CharSequence itemSubtitle = null;
		boolean itemSubtitleIsEmpty = false;
		int subtitleVisibility = 0;
		int separatorVisibility = 0;
		
		// 0x40af gathers every bit that needs a theme value: tint, theme, first button,
		// background, item, first icon and full refresh.
		if ((dirtyFlags & 0x40afL) != 0) {
			
			
			// The tint is also re-read when the first button or its icon changes, because
			// setLeftDrawableTint below needs the icon and the tint together.
			if ((dirtyFlags & 0x40a7L) != 0) {
				
					// read viewModel.secondaryColorStates
					viewModelSecondaryColorStates = (viewModel != null) ? viewModel.secondaryColorStates : null;
					updateRegistration(0, viewModelSecondaryColorStates);
					
					if (viewModelSecondaryColorStates != null) {
						// read viewModel.secondaryColorStates.get()
						viewModelSecondaryColorStatesGet = viewModelSecondaryColorStates.get();
					}
				}
			if ((dirtyFlags & 0x400aL) != 0) {
				
					// read viewModel.primaryBackground
					viewModelPrimaryBackground = (viewModel != null) ? viewModel.primaryBackground : null;
					updateRegistration(3, viewModelPrimaryBackground);
					
					if (viewModelPrimaryBackground != null) {
						// read viewModel.primaryBackground.get()
						viewModelPrimaryBackgroundGet = viewModelPrimaryBackground.get();
					}
				}
		}
		// 0x7ff7 is every tracked bit except 0x8, which affects only the button background.
		if ((dirtyFlags & 0x7ff7L) != 0) {
			
			
			if ((dirtyFlags & 0x4420L) != 0) {
				
					// read itemModel.visible
					itemIsVisible = (itemModel != null) ? itemModel.isVisible() : false;
					if ((dirtyFlags & 0x4420L) != 0) {
						dirtyFlags |= (itemIsVisible) ? 0x40000L : 0x20000L;
					}
					// 8 and 0 are View.GONE and View.VISIBLE. A null item counts as not visible.
					rootVisibility = (!itemIsVisible) ? 8 : 0;
				}
			// The first button is fetched whenever its title, icon, listener or tinted drawable
			// must be redone, and its slot-2 observer moves to the new button.
			if ((dirtyFlags & 0x40e7L) != 0) {
				
					// read itemModel.primaryButton
					itemPrimaryButton = (itemModel != null) ? itemModel.getPrimaryButton() : null;
					updateRegistration(2, itemPrimaryButton);
					
					if ((dirtyFlags & 0x4064L) != 0 && itemPrimaryButton != null) {
						// read itemModel.primaryButton.title
						firstActionTitle = itemPrimaryButton.getTitle();
					}
					// 0x4024 is button, item and full refresh, because the listener and visibility
					// depend only on which button object is present.
					if ((dirtyFlags & 0x4024L) != 0) {
						
							if ((dirtyFlags & 0x4024L) != 0) {
								dirtyFlags |= (itemPrimaryButton != null) ? 0x4000000L : 0x2000000L;
							}
							if (itemPrimaryButton != null) {
								FirstClickListener firstClickListener = this.mActionListenerOnClickSample1;
								if (firstClickListener == null) {
									firstClickListener = new FirstClickListener();
									this.mActionListenerOnClickSample1 = firstClickListener;
								}
								// Because the cached listener is reused, the previous button no
								// longer receives clicks from this view.
								firstActionListener = firstClickListener.bind(itemPrimaryButton);
							}
							// A missing first button is hidden.
							firstActionVisibility = (itemPrimaryButton == null) ? 8 : 0;
						}
					if ((dirtyFlags & 0x40a7L) != 0 && itemPrimaryButton != null) {
						// read itemModel.primaryButton.icon
						firstActionIcon = itemPrimaryButton.getIcon();
					}
				}
			// The title is read both for the title view (0x5020) and for the separator (0x7020),
			// so a subtitle-only change (0x2000) also fetches it.
			if ((dirtyFlags & 0x7020L) != 0) {
				
					// read itemModel.title
					itemTitle = (itemModel != null) ? itemModel.getTitle() : null;
					// read android.text.TextUtils.isEmpty(itemModel.title)
					itemTitleIsEmpty = TextUtils.isEmpty(itemTitle);
					if ((dirtyFlags & 0x5020L) != 0) {
						dirtyFlags |= (itemTitleIsEmpty) ? 0x100000L : 0x80000L;
					}
					if ((dirtyFlags & 0x7020L) != 0) {
						dirtyFlags |= (itemTitleIsEmpty) ? 0x10000000L : 0x8000000L;
					}
					// titleVisibility stays 0 (visible) unless the title is null or empty.
					if ((dirtyFlags & 0x5020L) != 0 && itemTitleIsEmpty) {
						titleVisibility = 8;
					}
				}
			// An icon id of 0 means no icon. Example: itemIcon 0 gives iconVisibility 8, and any
			// other id gives 0.
			if ((dirtyFlags & 0x4820L) != 0) {
				
					// read itemModel.icon
					itemIcon = (itemModel != null) ? itemModel.getIcon() : 0;
					if ((dirtyFlags & 0x4820L) != 0) {
						dirtyFlags |= (itemIcon != 0) ? 0x40000000L : 0x20000000L;
					}
					iconVisibility = (itemIcon != 0) ? 0 : 8;
				}
			// 0x4330 is second button, item, its title, its icon and full refresh.
			if ((dirtyFlags & 0x4330L) != 0) {
				
					// read itemModel.secondaryButton
					itemSecondaryButton = (itemModel != null) ? itemModel.getSecondaryButton() : null;
					updateRegistration(4, itemSecondaryButton);
					
					if ((dirtyFlags & 0x4230L) != 0 && itemSecondaryButton != null) {
						// read itemModel.secondaryButton.icon
						secondActionIcon = itemSecondaryButton.getIcon();
					}
					if ((dirtyFlags & 0x4130L) != 0 && itemSecondaryButton != null) {
						// read itemModel.secondaryButton.title
						secondActionTitle = itemSecondaryButton.getTitle();
					}
					if ((dirtyFlags & 0x4030L) != 0) {
						
							if (itemSecondaryButton != null) {
								SecondClickListener secondClickListener = this.mActionListenerOnClickSample;
								if (secondClickListener == null) {
									secondClickListener = new SecondClickListener();
									this.mActionListenerOnClickSample = secondClickListener;
								}
								secondActionListener = secondClickListener.bind(itemSecondaryButton);
							}
							if ((dirtyFlags & 0x4030L) != 0) {
								dirtyFlags |= (itemSecondaryButton != null) ? 0x10000L : 0x8000L;
							}
							// A missing second button is hidden.
							secondActionVisibility = (itemSecondaryButton == null) ? 8 : 0;
						}
				}
			// 0x6020 is subtitle, item and full refresh.
			if ((dirtyFlags & 0x6020L) != 0) {
				
					// read itemModel.subtitle
					itemSubtitle = (itemModel != null) ? itemModel.getSubtitle() : null;
					// read android.text.TextUtils.isEmpty(itemModel.subtitle)
					itemSubtitleIsEmpty = TextUtils.isEmpty(itemSubtitle);
					if ((dirtyFlags & 0x6020L) != 0) {
						dirtyFlags |= (itemSubtitleIsEmpty) ? 0x400000L : 0x200000L;
					}
					subtitleVisibility = (itemSubtitleIsEmpty) ? 8 : 0;
				}
		}
		// the subtitle is also needed for the separator when the title is not empty
		if ((dirtyFlags & 0x8000000L) != 0) {
			
				// Bit 0x8000000 was set above when the title is non-empty, so the subtitle is
				// fetched for the separator even when only the title changed. Example: with flags
				// 0x1000 and title "A", 0x6020 missed but this branch still reads the subtitle.
				if (itemModel != null) {
					// read itemModel.subtitle
					itemSubtitle = itemModel.getSubtitle();
				}
				// read android.text.TextUtils.isEmpty(itemModel.subtitle)
				itemSubtitleIsEmpty = TextUtils.isEmpty(itemSubtitle);
				if ((dirtyFlags & 0x6020L) != 0) {
					dirtyFlags |= (itemSubtitleIsEmpty) ? 0x400000L : 0x200000L;
				}
			}
		if ((dirtyFlags & 0x7020L) != 0) {
			
			// An empty title forces the separator hidden. Overwriting itemSubtitleIsEmpty here
			// does not change the subtitle view, whose visibility was fixed above. Example: title
			// "A" with subtitle "B" gives 0, while title "A" with subtitle "", or title "", gives
			// 8.
			if (itemTitleIsEmpty) {
				itemSubtitleIsEmpty = true;
			}
			if ((dirtyFlags & 0x7020L) != 0) {
				dirtyFlags |= (itemSubtitleIsEmpty) ? 0x1000000L : 0x800000L;
			}
			// the separator is only shown when title and subtitle are both set
			separatorVisibility = (!itemSubtitleIsEmpty) ? 0 : 8;
		}
		if ((dirtyFlags & 0x4420L) != 0) {
			
			// Row visibility is applied through the project's ViewLayoutBindings helper rather
			// than setVisibility.
			ViewLayoutBindings.setVisibilityFaded(this.rootLayout, rootVisibility);
		}
		if ((dirtyFlags & 0x4820L) != 0) {
			
			this.iconView.setVisibility(iconVisibility);
			// Icon visibility and resource are applied together under the same mask.
			ImageBindings.setImageResourceId(this.iconView, itemIcon);
		}
		if ((dirtyFlags & 0x5020L) != 0) {
			
			TextViewBindingAdapter.setText(this.titleView, itemTitle);
			this.titleView.setVisibility(titleVisibility);
		}
		if ((dirtyFlags & 0x7020L) != 0) {
			
			this.separatorView.setVisibility(separatorVisibility);
		}
		if ((dirtyFlags & 0x6020L) != 0) {
			
			TextViewBindingAdapter.setText(this.subtitleView, itemSubtitle);
			this.subtitleView.setVisibility(subtitleVisibility);
		}
		if ((dirtyFlags & 0x400aL) != 0) {
			
			// The first button's background comes only from the theme.
			ViewBindingAdapter.setBackground(this.firstButton, viewModelPrimaryBackgroundGet);
		}
		if ((dirtyFlags & 0x4024L) != 0) {
			
			// A null listener clears the click handler when there is no first button.
			this.firstButton.setOnClickListener(firstActionListener);
			this.firstButton.setVisibility(firstActionVisibility);
		}
		if ((dirtyFlags & 0x4064L) != 0) {
			
			TextViewBindingAdapter.setText(this.firstButton, firstActionTitle);
		}
		// The text colour depends only on tint (0x1) and theme (0x2), plus full refresh.
		if ((dirtyFlags & 0x4003L) != 0) {
			
			this.firstButton.setTextColor(viewModelSecondaryColorStatesGet);
		}
		if ((dirtyFlags & 0x40a7L) != 0) {
			
			// Icon and tint are applied in one call, which is why 0x40a7 spans both the
			// button-icon bits and the theme bits.
			TextViewBindings.setLeftDrawableTint(this.firstButton, firstActionIcon, viewModelSecondaryColorStatesGet);
		}
		if ((dirtyFlags & 0x4030L) != 0) {
			
			this.secondButton.setOnClickListener(secondActionListener);
			this.secondButton.setVisibility(secondActionVisibility);
		}
		if ((dirtyFlags & 0x4130L) != 0) {
			
			TextViewBindingAdapter.setText(this.secondButton, secondActionTitle);
		}
		if ((dirtyFlags & 0x4230L) != 0) {
			
			// The second button's icon is set without a tint, unlike the first button's.
			TextViewBindings.setLeftDrawable(this.secondButton, secondActionIcon);
		}
	}
	/**
	 * Forwards clicks to the PlaceholderButton most recently passed to bind(). bind() returns null
	 * for a null button, so the view then gets no listener.
	 */
	public static class SecondClickListener implements android.view.View.OnClickListener {
		private Placeholder.PlaceholderButton value;
		@Override
		public void onClick(android.view.View arg0) {
			this.value.onClick(arg0);
		}
		public SecondClickListener bind(Placeholder.PlaceholderButton value) {
			this.value = value;
			return value == null ? null : this;
		}
	}
	/**
	 * Does the same as SecondClickListener, for the first button.
	 */
	public static class FirstClickListener implements android.view.View.OnClickListener {
		private Placeholder.PlaceholderButton value;
		@Override
		public void onClick(android.view.View arg0) {
			this.value.onClick(arg0);
		}
		public FirstClickListener bind(Placeholder.PlaceholderButton value) {
			this.value = value;
			return value == null ? null : this;
		}
	}
}
