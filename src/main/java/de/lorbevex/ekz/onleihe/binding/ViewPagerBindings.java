/*
 * Installs one ViewPager page-change listener that fans out to three optional callbacks and an
 * optional inverse-binding notifier. The listener is tracked in a view tag, so each rebinding
 * removes the previous listener before adding the new one.
 */
package de.lorbevex.ekz.onleihe.binding;

import android.support.v4.view.ViewPager;

import de.lorbevex.ekz.onleihe.R;

public class ViewPagerBindings {

    public static void setOnPageChangeListener(ViewPager view,
                                               final OnPageScrolledListener onPageScrolled,
                                               final OnPageStateChangedListener onStateChanged,
                                               final OnPageSelectedListener onPageSelected,
                                               final android.databinding.InverseBindingListener notify) {
        final ViewPager.OnPageChangeListener newListener;
        // With nothing to call, no listener is created. The old one is still removed below, and
        // nothing takes its place.
        if (onPageScrolled == null && onStateChanged == null && onPageSelected == null &&
                notify == null) {
            newListener = null;
        } else {
            newListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {
                    if (onPageScrolled != null) {
                        // Position, offset fraction and offset pixels are forwarded in that order,
                        // matching the interface's position, v and i parameters.
                        onPageScrolled.onPageScrolled(position, positionOffset, positionOffsetPixels);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    if (onStateChanged != null) {
                        onStateChanged.onPageScrollStateChanged(state);
                    }
                    if (notify != null) {
                        // The notifier fires only on scroll-state changes, not on page selection
                        // or on scrolling.
                        notify.onChange();
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    if (onPageSelected != null) {
                        onPageSelected.onPageSelected(position);
                    }
                }
            };
        }
        // trackListener stores the new listener under this id and returns the one stored before,
        // so repeated bindings replace rather than stack listeners.
        ViewPager.OnPageChangeListener oldListener = android.databinding.adapters.ListenerUtil.trackListener(view,
                newListener,
                R.id.onPageChangeListener);
        if (oldListener != null) {
            view.removeOnPageChangeListener(oldListener);
        }
        if (newListener != null) {
            view.addOnPageChangeListener(newListener);
        }
    }

    /**
     * Receives the page position, the offset fraction as v and the offset in pixels as i.
     */
    public interface OnPageScrolledListener {
        void onPageScrolled(int position,
                            float v,
                            int i);
    }

    /**
     * Receives the scroll state reported by the ViewPager.
     */
    public interface OnPageStateChangedListener {
        void onPageScrollStateChanged(int state);
    }

    /**
     * Receives the index of the newly selected page.
     */
    public interface OnPageSelectedListener {
        void onPageSelected(int position);
    }
}
