/*
 * Drives the reader's page overview. It binds the TeaReader singleton and the theme view model
 * into the layout and registers itself for the page slider's bookmark, touch-tracking and progress
 * events. It also handles page numbers typed into an input field. Slider touches toggle the
 * reader's scrubbing flag, and each progress change updates the slider page. A typed page number
 * or a single bookmark jumps the reader to that position, while several bookmarks open a settings
 * tab in the hosting TeaReaderActivity. Binding is skipped when no reader or context exists.
 */
package de.lorbevex.ekz.onleihe.fragment.reader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.norveren.care_android_sdk.Care_Position;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.activity.TeaReaderActivity;
import de.lorbevex.ekz.onleihe.binding.OnleiheReaderFancySliderBindings;
import de.lorbevex.ekz.onleihe.binding2.ReaderOverviewBinding;
import de.lorbevex.ekz.onleihe.fragment.ServiceBindingFragment;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;
import de.lorbevex.ekz.onleihe.view.OnleiheReaderFancySlider;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

import java.util.List;

public class OverviewFragment extends
        ServiceBindingFragment<ReaderOverviewBinding>
        implements OnleiheReaderFancySliderBindings.SliderProgressListener,
        OnleiheReaderFancySliderBindings.SliderStartTrackingListener,
        OnleiheReaderFancySliderBindings.SliderStopTrackingListener,
        OnleiheReaderFancySlider.BookmarkClickedListener {

    /**
     * Reader singleton captured in onCreate; it may be null, which onBind and onEditorAction
     * check.
     */
    private TeaReader readerModel;

    public static OverviewFragment newInstance(final Context context) {
        return (OverviewFragment) instantiate(context,
                OverviewFragment.class.getName());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.readerModel = TeaReader.getInstance();
    }

    @Override
    protected void onBind(final ReaderOverviewBinding binding,
                          final Bundle savedInstanceState) {
        super.onBind(binding, savedInstanceState);
        final Context context = getContext();
        if (this.readerModel != null && context != null) {
            final ThemeViewModel document =
                    ThemeViewModel.getInstance(context);
            binding.setReaderData(this.readerModel);
            binding.setViewModel(document);
            binding.overviewInclude.setPageInfo(this.readerModel);
            binding.overviewInclude.setItem(document);
            binding.overviewInclude.setBookmarkClickedListener(this);
            // The casts choose which implemented listener interface each setter receives: touch
            // start for page selection, touch stop for page change, and progress for reading
            // progress.
            binding.overviewInclude.setPageSelectedListener(
                    (OnleiheReaderFancySliderBindings.SliderStartTrackingListener) this);
            binding.overviewInclude.setPageChangeListener(
                    (OnleiheReaderFancySliderBindings.SliderStopTrackingListener) this);
            binding.overviewInclude.setReadingProgressListener(
                    (OnleiheReaderFancySliderBindings.SliderProgressListener) this);
            binding.executePendingBindings();
            // Registered after the bindings are flushed; onEditorAction reacts to the keyboard's
            // done action.
            binding.inputField
                    .setOnEditorActionListener(this::onEditorAction);
        }
    }

    private boolean onEditorAction(final TextView textView, // NOSONAR
                                   final int id, // NOSONAR
                                   final KeyEvent keyEvent) {
        // Only IME_ACTION_DONE is handled; other actions, or a missing reader, do nothing.
        if (this.readerModel != null && id == EditorInfo.IME_ACTION_DONE) {
            try {
                int page = Integer
                        .valueOf(textView.getText().toString());
                // Clamps the typed page into 1..page count, so 0 becomes 1 and 500 becomes 320 in
                // a 320-page book. Text that is not an integer, such as "abc", throws
                // NumberFormatException and is ignored.
                if (page < 1) {
                    page = 1;
                } else if (page > this.readerModel.getPageCount()) {
                    page = this.readerModel.getPageCount();
                }
                this.readerModel.goToPosition(new Care_Position(page));
            } catch (final NumberFormatException ex) {// NOSONAR
                // ignore
            }
        }
        // Returning false leaves the action unconsumed, so the framework's default handling still
        // runs.
        return false;
    }

    @Override
    public void onBookmarkClicked(final List<Integer> bookmarkPositions) {
        // A single bookmark at the tapped spot jumps straight to its position, several open a
        // settings tab instead, and an empty list does nothing.
        if (bookmarkPositions.size() == 1) {
            this.readerModel.goToPosition(new Care_Position(
                    bookmarkPositions.get(0)));
        } else if (bookmarkPositions.size() > 1) {
            final FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof TeaReaderActivity) {
                // Tab index 2 when isEpub() is true and 1 otherwise; the reader model records the
                // index before the activity selects that tab.
                final int index =
                        this.readerModel.isEpub() ? 2 : 1;
                this.readerModel.setCurrentSettingsTab(index);
                ((TeaReaderActivity) activity)
                        .selectTab(index, true);
            }
        }
    }

    @Override
    public void onStartTrackingTouch2(final OnleiheReaderFancySlider slider) {// NOSONAR
        // Scrubbing is true only between the start and the end of a touch on the slider.
        this.readerModel.setScrubbing(true);
    }

    @Override
    public void onStopTrackingTouch2(final OnleiheReaderFancySlider slider) {// NOSONAR
        this.readerModel.setScrubbing(false);
    }

    @Override
    public void onProgressChanged2(final OnleiheReaderFancySlider slider, // NOSONAR
                                  final int progress, // NOSONAR
                                  final boolean fromUser) { // NOSONAR
        // Every progress value becomes the slider's current page, whether the user moved it or
        // not.
        this.readerModel.setSliderCurrentPage(progress);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tea_reader_overview;
    }
}
