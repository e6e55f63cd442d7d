/*
 * Abstract data-binding base that keeps a title, a subtitle, a ThemeViewModel, enabled and visible
 * flags and a click listener as protected fields for its subclasses. Only the two flags have
 * concrete getters. Every setter is abstract, so each subclass decides how a new value is stored
 * and rebound.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;

import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class AbstractContentBinding extends ViewDataBinding {
	
	protected CharSequence subtitle;
	protected ThemeViewModel state;
	protected boolean enabled;
	protected CharSequence title;
	protected boolean visible;
	protected View.OnClickListener clickListener;
	
	protected AbstractContentBinding(Object bindingComponent, View root, int localFieldCount) {
		super(bindingComponent, root, localFieldCount);
	}
	
	public boolean isVisible() {
		return visible;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public abstract void setSubtitle(CharSequence Subtitle);
	
	public abstract void setState(ThemeViewModel State);
	
	public abstract void setEnabled(boolean Enabled);
	
	public abstract void setOnClickListener(View.OnClickListener ClickListener);
	
	public abstract void setTitle(CharSequence Title);
	
	public abstract void setVisible(boolean Visible);
	
}
