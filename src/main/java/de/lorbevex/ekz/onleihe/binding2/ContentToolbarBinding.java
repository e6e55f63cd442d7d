/*
 * Pushes a ThemeViewModel's primary and secondary colours, back icon and overflow icon onto a
 * toolbar and a bottom bar. Setting the model, or a change in one of its observed fields, ORs a
 * bit into mDirtyFlags and requests a rebind. Later, executeBindings() takes the bits, re-reads
 * only the values whose masks match, re-registers those fields and writes them to the views. The
 * bits are 0x1 overflow icon, 0x2 primary colour, 0x4 secondary colour, 0x8 toolbar item, 0x10
 * model, 0x20 back icon and 0x40 full refresh.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.Converters;
import android.databinding.adapters.ViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.ToolbarBindings;
import de.lorbevex.ekz.onleihe.view.BottomBarLayout;
import de.lorbevex.ekz.onleihe.audioplayer.AudioPlayerPresenter;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public class ContentToolbarBinding extends ActivityToolbarBinding {
	
	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	/**
	 * Views found only by id, not by binding tag. contentFrame goes into slot 2 of the bindings
	 * array.
	 */
	private static final SparseIntArray sViewsWithIds;
	static {
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.contentFrame, 2);
	}
	
	/**
	 * Pending-change bits, always read and written under synchronized(this). The constructor's
	 * invalidateAll() replaces this all-ones start value with 0x40.
	 */
	private long mDirtyFlags = -1L;
	// views
	private final BottomBarLayout bottomBar;
	
	public ContentToolbarBinding(DataBindingComponent bindingComponent, View root) {
		// mapBindings fills three slots, and the casts in the next constructor read them as 0
		// bottom bar, 1 toolbar and 2 contentFrame.
		this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
	}
	
	private ContentToolbarBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		// 6 is the number of observed slots, matching cases 0 to 5 in onFieldChange.
		super(bindingComponent, root, 6, (FrameLayout) bindings[2], (Toolbar) bindings[1]);
		this.bottomBar = (BottomBarLayout) bindings[0];
		this.bottomBar.setTag(null);
		this.toolbar.setTag(null);
		// Tags the root view with this binding.
		setRootTag(root);
		invalidateAll();
	}
	
	@Override
	public void invalidateAll() {
		synchronized (this) {
			// 0x40 is part of every mask tested in executeBindings(), so a full invalidation re-reads and
			// reapplies all four theme values.
			this.mDirtyFlags = 0x40L;
		}
		requestRebind();
	}
	
	@Override
	public boolean hasPendingBindings() {
		synchronized (this) {
			// Any nonzero bit means a rebind is still owed.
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
		case BR.audioVM:
			this.setNavigationListener((AudioPlayerPresenter) variable);
			break;
		case BR.themeVM:
			this.setDocument((ThemeViewModel) variable);
			break;
		default:
			variableSet = false;
			break;
		}
		return variableSet;
	}
	
	/**
	 * Only stores the presenter. Unlike setDocument, it registers no observer and sets no dirty
	 * bit, so no rebind follows.
	 */
	public void setNavigationListener(AudioPlayerPresenter NavigationListener) {
		this.toolbarItem = NavigationListener;
	}
	
	@Override
	public void setDocument(ThemeViewModel Document) {
		// Moves the slot-4 observer from the previous model to this one, so later model-level
		// changes reach onChangeDocument.
		updateRegistration(4, Document);
		this.document = Document;
		synchronized (this) {
			// 0x10 is in all four read masks (0x51, 0x52, 0x54, 0x70), so a new model re-reads
			// every theme value.
			this.mDirtyFlags |= 0x10L;
		}
		notifyPropertyChanged(BR.themeVM);
		super.requestRebind();
	}
	
	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		// For BR._all, slot n sets bit 1 << n (slot 4 sets 0x10). Any other fieldId is ignored
		// and returns false.
		switch (localFieldId) {
		case 0:
			return onChangeDocumentContextMenuIcon((ObservableField<Drawable>) object, fieldId);
		case 1:
			return onChangeDocumentPrimaryColor((ObservableInt) object, fieldId);
		case 2:
			return onChangeDocumentSecondaryColor((ObservableInt) object, fieldId);
		case 3:
			return onChangeToolbarItem((AudioPlayerPresenter) object, fieldId);
		case 4:
			return onChangeDocument((ThemeViewModel) object, fieldId);
		case 5:
			return onChangeDocumentBackIcon((ObservableField<Drawable>) object, fieldId);
		}
		return false;
	}
	
	private boolean onChangeDocumentContextMenuIcon(ObservableField<Drawable> object, int fieldId) {
		switch (fieldId) {
		case BR._all:
			synchronized (this) {
				this.mDirtyFlags |= 0x1L;
			}
			return true;
		}
		return false;
	}
	
	private boolean onChangeDocumentPrimaryColor(ObservableInt object, int fieldId) {
		switch (fieldId) {
		case BR._all:
			synchronized (this) {
				this.mDirtyFlags |= 0x2L;
			}
			return true;
		}
		return false;
	}
	
	private boolean onChangeDocumentSecondaryColor(ObservableInt object, int fieldId) {
		switch (fieldId) {
		case BR._all:
			synchronized (this) {
				this.mDirtyFlags |= 0x4L;
			}
			return true;
		}
		return false;
	}
	
	private boolean onChangeToolbarItem(AudioPlayerPresenter object, int fieldId) {
		switch (fieldId) {
		case BR._all:
			synchronized (this) {
				this.mDirtyFlags |= 0x8L;
			}
			return true;
		}
		return false;
	}
	
	private boolean onChangeDocument(ThemeViewModel object, int fieldId) {
		switch (fieldId) {
		case BR._all:
			synchronized (this) {
				this.mDirtyFlags |= 0x10L;
			}
			return true;
		}
		return false;
	}
	
	private boolean onChangeDocumentBackIcon(ObservableField<Drawable> object, int fieldId) {
		switch (fieldId) {
		case BR._all:
			synchronized (this) {
				this.mDirtyFlags |= 0x20L;
			}
			return true;
		}
		return false;
	}
	
	@Override
	protected void executeBindings() {
		// The bits are snapshotted and cleared under the lock, so a change arriving during this
		// pass sets fresh bits for the next pass instead of being lost.
		long dirtyFlags = 0;
		synchronized (this) {
			dirtyFlags = this.mDirtyFlags;
			this.mDirtyFlags = 0;
		}
		int documentPrimaryColorGet = 0;
		int documentSecondaryColorGet = 0;
		ObservableInt documentPrimaryColor = null;
		Drawable documentBackIconGet = null;
		Drawable documentContextMenuIconGet = null;
		ObservableField<Drawable> documentContextMenuIcon = null;
		ObservableInt documentSecondaryColor = null;
		ThemeViewModel document = this.document;
		ObservableField<Drawable> documentBackIcon = null;
		
		// 0x77 is the union of the four read masks below. Example: a backIcon change sets 0x20,
		// which only 0x70 matches, so only the navigation icon is re-read and reapplied.
		if ((dirtyFlags & 0x77L) != 0) {
			
			
			// 0x51 is overflow icon (0x1) | model (0x10) | full refresh (0x40).
			if ((dirtyFlags & 0x51L) != 0) {
				
					// read document.contextMenuIcon
					documentContextMenuIcon = (document != null) ? document.contextMenuIcon : null;
					// Re-registering on every read moves slot 0 to the current model's field, or
					// clears it when there is none.
					updateRegistration(0, documentContextMenuIcon);
					
					// A missing model or field leaves the icon null.
					if (documentContextMenuIcon != null) {
						// read document.contextMenuIcon.get()
						documentContextMenuIconGet = documentContextMenuIcon.get();
					}
				}
			// 0x52 covers primary colour, model and full refresh. Without a model the colour stays
			// 0.
			if ((dirtyFlags & 0x52L) != 0) {
				
					// read document.primaryColor
					documentPrimaryColor = (document != null) ? document.primaryColor : null;
					updateRegistration(1, documentPrimaryColor);
					
					if (documentPrimaryColor != null) {
						// read document.primaryColor.get()
						documentPrimaryColorGet = documentPrimaryColor.get();
					}
				}
			// 0x70 covers back icon, model and full refresh.
			if ((dirtyFlags & 0x70L) != 0) {
				
					// read document.backIcon
					documentBackIcon = (document != null) ? document.backIcon : null;
					updateRegistration(5, documentBackIcon);
					
					if (documentBackIcon != null) {
						// read document.backIcon.get()
						documentBackIconGet = documentBackIcon.get();
					}
				}
			// 0x54 covers secondary colour, model and full refresh.
			if ((dirtyFlags & 0x54L) != 0) {
				
					// read document.secondaryColor
					documentSecondaryColor = (document != null) ? document.secondaryColor : null;
					updateRegistration(2, documentSecondaryColor);
					
					if (documentSecondaryColor != null) {
						// read document.secondaryColor.get()
						documentSecondaryColorGet = documentSecondaryColor.get();
					}
				}
		}
		// batch finished
		if ((dirtyFlags & 0x52L) != 0) {
			
			// One primary colour feeds both the bottom bar's status-bar background and the
			// toolbar's background drawable.
			this.bottomBar.setStatusBarBackgroundColor(documentPrimaryColorGet);
			ViewBindingAdapter.setBackground(this.toolbar, Converters.convertColorToDrawable(documentPrimaryColorGet));
		}
		if ((dirtyFlags & 0x70L) != 0) {
			
			this.toolbar.setNavigationIcon(documentBackIconGet);
				this.toolbar.setNavigationIcon(documentBackIconGet);
		}
		if ((dirtyFlags & 0x54L) != 0) {
			
			// The title text uses the secondary colour, which is 0 when there is no model.
			this.toolbar.setTitleTextColor(documentSecondaryColorGet);
		}
		if ((dirtyFlags & 0x51L) != 0) {
			
			// The overflow icon goes through the project's ToolbarBindings helper.
			ToolbarBindings.setOverflowIcon(this.toolbar, documentContextMenuIconGet);
		}
	}
}
