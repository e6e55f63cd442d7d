/*
 * Binding adapters for OnleiheReaderFancySlider. They tint and pass on the marker drawables,
 * forward page count, last-read page, current page and bookmark list, and bridge SeekBar events to
 * three slider-typed listener interfaces plus an optional inverse-binding notifier.
 */
package de.lorbevex.ekz.onleihe.binding;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.SeekBar;

import de.lorbevex.ekz.onleihe.reader.items.BookmarkList;
import de.lorbevex.ekz.onleihe.view.OnleiheReaderFancySlider;

public class OnleiheReaderFancySliderBindings {

    public static void setLastReadPageDrawable(OnleiheReaderFancySlider slider,
                                               Drawable drawable,
                                               int drawabletint) {
        // SRC_IN keeps the drawable's shape and replaces its colour with the tint. The filter is
        // set on the passed drawable object itself. A null drawable is still forwarded, untinted.
        if (drawable != null) {
            drawable.setColorFilter(drawabletint, PorterDuff.Mode.SRC_IN);
        }
        slider.setLastReadPageDrawable(drawable);
    }

    public static void setBookmarkDrawable(OnleiheReaderFancySlider slider,
                                           Drawable drawable,
                                           int drawabletint) {
        // Same tinting as the last-read marker, applied to the single-bookmark drawable.
        if (drawable != null) {
            drawable.setColorFilter(drawabletint, PorterDuff.Mode.SRC_IN);
        }
        slider.setBookmarkDrawable(drawable);
    }

    public static void setBookmarkGroupDrawable(OnleiheReaderFancySlider slider,
                                                Drawable drawable,
                                                int drawabletint) {
        // Same tinting again, for the drawable used for bookmark groups.
        if (drawable != null) {
            drawable.setColorFilter(drawabletint, PorterDuff.Mode.SRC_IN);
        }
        slider.setBookmarkGroupDrawable(drawable);
    }

    public static void setBookmarkListViewModel(OnleiheReaderFancySlider slider,
                                                BookmarkList bookmarkListViewModel) {
        slider.setBookmarkListViewModel(bookmarkListViewModel);
    }

    public static void setPageCount(OnleiheReaderFancySlider slider, int pageCount) {
        slider.setPageCount(pageCount);
    }

    public static void setLastReadPage(OnleiheReaderFancySlider slider, int lastReadPage) {
        slider.setLastReadPage(lastReadPage);
    }

    public static void setCurrentPage(OnleiheReaderFancySlider slider, int currentPage) {
        // Writing only on a real change keeps a value that came from the slider itself from being
        // set straight back onto it.
        if (currentPage != slider.getCurrentPage()) {
            slider.setCurrentPage(currentPage);
        }
    }

    public static void setSeekBarListener(
            OnleiheReaderFancySlider view,
            final SliderStartTrackingListener startTracking,
            final SliderStopTrackingListener stopTracking,
            final SliderProgressListener progressChanged,
            final android.databinding.InverseBindingListener changeListener) {
        // With every callback absent, the SeekBar listener is removed entirely rather than
        // replaced by a listener that does nothing.
        if (startTracking == null &&
                stopTracking == null &&
                progressChanged == null &&
                changeListener == null) {
            view.setOnSeekBarChangeListener(null);
        } else {
            view.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (progressChanged != null) {
                                // Progress is shifted up by one before it reaches the listener, so
                                // SeekBar progress 0 arrives as 1 and progress 9 as 10.
                                progressChanged.onProgressChanged2((OnleiheReaderFancySlider) seekBar, progress + 1, fromUser);
                            }
                            if (changeListener != null) {
                                // The notifier fires on every progress change, whether it came
                                // from the user or from code.
                                changeListener.onChange();
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            if (startTracking != null) {
                                // The cast holds because this listener is only registered on an
                                // OnleiheReaderFancySlider.
                                startTracking.onStartTrackingTouch2((OnleiheReaderFancySlider) seekBar);
                            }
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            if (stopTracking != null) {
                                // Only the stop-tracking listener hears this event; the notifier
                                // is not called here.
                                stopTracking.onStopTrackingTouch2((OnleiheReaderFancySlider) seekBar);
                            }
                        }
                    });
        }
    }

    /**
     * Called with the slider when the user starts dragging.
     */
    public interface SliderStartTrackingListener {
        void onStartTrackingTouch2(OnleiheReaderFancySlider onleiheReaderFancySlider);
    }

    /**
     * Called with the slider when the user stops dragging.
     */
    public interface SliderStopTrackingListener {
        void onStopTrackingTouch2(OnleiheReaderFancySlider onleiheReaderFancySlider);
    }

    /**
     * Receives the slider, the progress already raised by one, and whether the change came from
     * the user.
     */
    public interface SliderProgressListener {
        void onProgressChanged2(OnleiheReaderFancySlider onleiheReaderFancySlider, int progress, boolean fromUser);
    }
}
