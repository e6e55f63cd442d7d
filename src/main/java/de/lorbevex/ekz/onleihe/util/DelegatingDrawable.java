/*
 * Wraps a Drawable and forwards almost every Drawable call to it, so the wrapper draws, sizes and
 * reports state exactly as the delegate does. The three color-filter setters are the exceptions
 * and do nothing, so a color filter never reaches the delegate, while tints still do. The nested
 * constant state wraps the delegate's constant state, so newDrawable produces a fresh wrapper
 * around a fresh delegate. mutate swaps in a new constant state after mutating the delegate, so
 * wrappers made from it copy the mutated delegate. equals and hashCode follow the delegate.
 */
package de.lorbevex.ekz.onleihe.util;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DelegatingDrawable extends Drawable {

    /**
     * Null when the delegate has no constant state; getConstantState then returns null too, and
     * mutate keeps it null.
     */
    private DelegatingConstantState constantState;
    /**
     * Guards mutate so the state swap runs only on the first call.
     */
    private boolean mutated;
    private Drawable delegate;

    public DelegatingDrawable(Drawable wrapped) {
        this.delegate = wrapped;
        Drawable.ConstantState wrappedState = wrapped.getConstantState();
        this.constantState = wrappedState != null ? new DelegatingConstantState(wrappedState) : null;
    }

    @Override
    public Drawable mutate() {
        if (!mutated && super.mutate() == this) {
            constantState = createConstantState();
            delegate.mutate();
            if (constantState != null) {
                constantState.delegateState = delegate.getConstantState();
            }
            mutated = true;
        }
        return this;
    }

    /**
     * Yields null when the wrapper had no state, so a wrapper without a constant state never gains
     * one through mutate.
     */
    private DelegatingConstantState createConstantState() {
        return constantState != null ? new DelegatingConstantState(delegate.getConstantState()) : null;
    }

    @Override
    public void draw(Canvas canvas) {
        delegate.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        delegate.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // color filters are ignored
    }

    @Override
    public int getOpacity() {
        return delegate.getOpacity();
    }

    @Override
    public void setColorFilter(int color, PorterDuff.Mode mode) {
        // color filters are ignored
    }

    @Override
    public void clearColorFilter() {
        // color filters are ignored
    }

    @Override
    public boolean getPadding(Rect padding) {
        return delegate.getPadding(padding);
    }

    @Override
    public void setBounds(Rect bounds) {
        delegate.setBounds(bounds);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        delegate.setBounds(left, top, right, bottom);
    }

    @Override
    public boolean setState(int[] stateSet) {
        return delegate.setState(stateSet);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        return delegate.setVisible(visible, restart);
    }

    @Override
    public int getChangingConfigurations() {
        return delegate.getChangingConfigurations();
    }

    @Override
    public int[] getState() {
        return delegate.getState();
    }

    /**
     * Returns the delegate's callback, not one set on the wrapper. invalidateSelf and scheduleSelf
     * below also go through the delegate, so they notify whatever view the delegate is attached
     * to.
     */
    @Override
    public Callback getCallback() {
        return delegate.getCallback();
    }

    @Override
    public int getAlpha() {
        return delegate.getAlpha();
    }

    @TargetApi(21)
    @Override
    public Rect getDirtyBounds() {
        return delegate.getDirtyBounds();
    }

    @Override
    public Drawable getCurrent() {
        return delegate.getCurrent();
    }

    @Override
    public int getIntrinsicWidth() {
        return delegate.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return delegate.getIntrinsicHeight();
    }

    @Override
    public int getMinimumWidth() {
        return delegate.getMinimumWidth();
    }

    @Override
    public int getMinimumHeight() {
        return delegate.getMinimumHeight();
    }

    @Override
    public Region getTransparentRegion() {
        return delegate.getTransparentRegion();
    }

    @Override
    public void getHotspotBounds(Rect outRect) {
        delegate.getHotspotBounds(outRect);
    }

    @Override
    public void setChangingConfigurations(int configs) {
        delegate.setChangingConfigurations(configs);
    }

    @Override
    public void setDither(boolean dither) {
        delegate.setDither(dither);
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        delegate.setFilterBitmap(filter);
    }

    @Override
    public boolean isStateful() {
        return delegate.isStateful();
    }

    @Override
    public void invalidateSelf() {
        delegate.invalidateSelf();
    }

    @Override
    public void scheduleSelf(Runnable what, long when) {
        delegate.scheduleSelf(what, when);
    }

    @Override
    public void unscheduleSelf(Runnable what) {
        delegate.unscheduleSelf(what);
    }

    @Override
    public Drawable.ConstantState getConstantState() {
        return constantState;
    }

    /**
     * A wrapper equals another wrapper whose delegate equals its own, and equals any object its
     * delegate considers equal, including the delegate itself.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof DelegatingDrawable) {
            return ((DelegatingDrawable) o).delegate.equals(delegate);
        } else if (o == this) {
            return true;
        } else {
            return delegate.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a wrapper hashes like its delegate.
        return delegate.hashCode();
    }

    @TargetApi(23)
    @Override
    public boolean isFilterBitmap() {
        return delegate.isFilterBitmap();
    }

    @TargetApi(23)
    @Override
    public int getLayoutDirection() {
        return delegate.getLayoutDirection();
    }

    @Override
    public boolean isAutoMirrored() {
        return delegate.isAutoMirrored();
    }

    @Override
    public void jumpToCurrentState() {
        delegate.jumpToCurrentState();
    }

    @Override
    public void setAutoMirrored(boolean mirrored) {
        delegate.setAutoMirrored(mirrored);
    }

    @TargetApi(23)
    @Override
    public boolean onLayoutDirectionChanged(int layoutDirection) {
        return delegate.onLayoutDirectionChanged(layoutDirection);
    }

    @TargetApi(21)
    @Override
    public void setTintList(ColorStateList tint) {
        delegate.setTintList(tint);
    }

    @TargetApi(21)
    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        delegate.setTintMode(tintMode);
    }

    @TargetApi(21)
    @Override
    public ColorFilter getColorFilter() {
        // Reports the delegate's filter; because the setters on this class are no-ops, calls on
        // the wrapper never change what this returns.
        return delegate.getColorFilter();
    }

    @TargetApi(21)
    @Override
    public boolean canApplyTheme() {
        return delegate.canApplyTheme();
    }

    @TargetApi(21)
    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws XmlPullParserException, IOException {
        delegate.inflate(r, parser, attrs, theme);
    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs) throws XmlPullParserException, IOException {
        delegate.inflate(r, parser, attrs);
    }

    @Override
    public void applyTheme(Resources.Theme t) {
        delegate.applyTheme(t);
    }

    @TargetApi(21)
    @Override
    public void setTint(int tintColor) {
        delegate.setTint(tintColor);
    }

    @TargetApi(21)
    @Override
    public void setHotspot(float x, float y) {
        delegate.setHotspot(x, y);
    }

    @TargetApi(21)
    @Override
    public void setHotspotBounds(int left, int top, int right, int bottom) {
        delegate.setHotspotBounds(left, top, right, bottom);
    }

    @TargetApi(21)
    @Override
    public void getOutline(Outline outline) {
        delegate.getOutline(outline);
    }

    /**
     * Lets the framework share and recreate wrapped drawables: each newDrawable call asks the
     * wrapped state for a new delegate and wraps it.
     */
    static final class DelegatingConstantState extends Drawable.ConstantState {

        /**
         * Not final, because mutate on the owning drawable repoints it at the delegate's new
         * state.
         */
        Drawable.ConstantState delegateState;

        DelegatingConstantState(Drawable.ConstantState delegateState) {
            this.delegateState = delegateState;
        }

        @Override
        public Drawable newDrawable() {
            return new DelegatingDrawable(delegateState.newDrawable());
        }

        @Override
        public int getChangingConfigurations() {
            return delegateState.getChangingConfigurations();
        }
    }
}
