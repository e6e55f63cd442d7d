/*
 * Declares the compound-drawable operations an implementing view exposes: relative and absolute
 * setters prefixed with "super", a relative setter using intrinsic bounds, a relative getter
 * returning an array, and a tint-list setter annotated for API 23.
 */
package de.lorbevex.ekz.onleihe.view;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;

public interface CompoundDrawableCompat {

	void superSetCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end, Drawable bottom);

	void superSetCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom);

	void setCompoundDrawablesRelativeWithIntrinsicBounds(Drawable start, Drawable top, Drawable end, Drawable bottom);

	Drawable[] getCompoundDrawablesRelative();

	@TargetApi(Build.VERSION_CODES.M)
	void setCompoundDrawableTintList(ColorStateList tint);
}
