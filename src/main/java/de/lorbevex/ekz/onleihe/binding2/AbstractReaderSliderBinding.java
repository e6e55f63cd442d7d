/*
 * Abstract base for a slider layout binding. It keeps the slider view that the subclass
 * constructor passes in, plus protected fields for the theme, a TeaReader page source and four
 * slider listeners. Each abstract setter fills one field; ReaderSliderBinding stores the value,
 * marks it dirty and applies it to the slider in executeBindings.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;

import de.lorbevex.ekz.onleihe.binding.OnleiheReaderFancySliderBindings;
import de.lorbevex.ekz.onleihe.view.OnleiheReaderFancySlider;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

/**
 * DataBinding for the reader slider
 */
public abstract class AbstractReaderSliderBinding extends ViewDataBinding {
    public final OnleiheReaderFancySlider slider;
    // variables
    protected OnleiheReaderFancySlider.BookmarkClickedListener bookmarkClickListener;
    /**
     * Names and types differ here: pageChangeListener holds the stop-tracking listener,
     * pageSelectedListener the start-tracking one and readingProgressListener the progress one.
     */
    protected OnleiheReaderFancySliderBindings.SliderStopTrackingListener pageChangeListener;
    protected ThemeViewModel item;
    protected OnleiheReaderFancySliderBindings.SliderStartTrackingListener pageSelectedListener;
    protected OnleiheReaderFancySliderBindings.SliderProgressListener readingProgressListener;
    protected TeaReader pageInfo;

    /**
     * localFieldCount is the number of observable slots; ReaderSliderBinding passes 4.
     */
    protected AbstractReaderSliderBinding(Object bindingComponent, View root, int localFieldCount, OnleiheReaderFancySlider slider) {
        super(bindingComponent, root, localFieldCount);
        this.slider = slider;
    }

    public abstract void setReadingProgressListener(OnleiheReaderFancySliderBindings.SliderProgressListener readingProgressListener);

    public abstract void setPageSelectedListener(OnleiheReaderFancySliderBindings.SliderStartTrackingListener pageSelectedListener);

    public abstract void setPageChangeListener(OnleiheReaderFancySliderBindings.SliderStopTrackingListener pageChangeListener);

    public abstract void setItem(ThemeViewModel theme);

    public abstract void setPageInfo(TeaReader pageInfo);

    public abstract void setBookmarkClickedListener(OnleiheReaderFancySlider.BookmarkClickedListener bookmarkClickListener);
}
