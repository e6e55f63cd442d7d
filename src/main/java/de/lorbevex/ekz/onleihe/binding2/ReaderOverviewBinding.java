/*
 * Binds the reader overview layout to a ThemeViewModel, which supplies an observable text field
 * background and primary colour, and to a TeaReader, whose page count, current page, paging, epub,
 * busy and chapter properties drive texts, colours and visibilities. Setters and change callbacks
 * only OR bits into mDirtyFlags and request a rebind. executeBindings takes and clears them,
 * recomputes what those bits touch and writes it to the views. Each pass that reads the two theme
 * fields registers them again, so a replaced view model is followed. The included slider binding
 * is invalidated, checked and executed together with this one.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.adapters.Converters;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputEditText;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norveren.care_android_sdk.Care_Chapter;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.TextViewBindings;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

public class ReaderOverviewBinding extends EditorBaseBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        // Root view slot 0 hosts include_reader_overview_slider, whose binding is stored in slot 9
        // of the 12-slot array.
        sIncludes = new ViewDataBinding.IncludedLayouts(12);
        sIncludes.setIncludes(0, new String[]{"include_reader_overview_slider"},
                new int[]{9},
                new int[]{R.layout.include_reader_overview_slider});
        sViewsWithIds = new SparseIntArray();
        // llHeader and separator are found by id into slots 10 and 11, and are passed on as
        // bodyLayout and topDivider.
        sViewsWithIds.put(R.id.llHeader, 10);
        sViewsWithIds.put(R.id.separator, 11);
    }

    private final TextView chapterView;
    private final LinearLayout layoutHeader;
    /**
     * Bits 1, 2, 4, 8 and 16 are the theme model, background field, slider include, colour field
     * and reader; 32 to 1024 are the pagingAvailable, currentPage, pageCount, loading,
     * currentChapter and epub properties; 2048 means rebind everything. The constructor's
     * invalidateAll call replaces the -1 start value.
     */
    private long mDirtyFlags = -1L;
    private final ProgressBar progressBar;
    private final TextView pageTextView;
    private final LinearLayout tocContainer;

    public ReaderOverviewBinding(final DataBindingComponent bindingComponent, final View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12,
                sIncludes, sViewsWithIds));
    }

    private ReaderOverviewBinding(final DataBindingComponent bindingComponent,
                                  final View root, final Object[] bindings) {
        // Slot 0 is the container, 6 the title, 5 the input field, 10 the body layout, 9 the
        // slider include, 11 the top divider and 8 the bottom divider. The 5 observed local fields
        // match cases 0 to 4 in onFieldChange.
        super(bindingComponent, root, 5, (LinearLayout) bindings[0],
                (TextView) bindings[6], (TextInputEditText) bindings[5],
                (LinearLayout) bindings[10],
                (AbstractReaderSliderBinding) bindings[9], (View) bindings[11],
                (View) bindings[8]);
        // Clearing the tags removes the markers mapBindings used to find the views; only the root
        // is tagged afterwards.
        this.container.setTag(null);
        this.titleView.setTag(null);
        this.inputField.setTag(null);
        this.layoutHeader = (LinearLayout) bindings[1];
        this.layoutHeader.setTag(null);
        this.progressBar = (ProgressBar) bindings[2];
        this.progressBar.setTag(null);
        this.pageTextView = (TextView) bindings[3];
        this.pageTextView.setTag(null);
        this.tocContainer = (LinearLayout) bindings[4];
        this.tocContainer.setTag(null);
        this.chapterView = (TextView) bindings[7];
        this.chapterView.setTag(null);
        this.bottomDivider.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 2048 is part of every update mask in executeBindings, so this one bit redraws all
            // views.
            mDirtyFlags = 2048L;
        }
        this.overviewInclude.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Work is pending when this binding has any dirty bit or the slider include still has its
        // own.
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (this.overviewInclude.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        boolean variableSet = true;
        // BR.themeVM and BR.readerVM match the ids passed to notifyPropertyChanged in the two
        // setters. Any other id returns false.
        if (BR.themeVM == variableId) {
            setViewModel((ThemeViewModel) variable);
        } else if (BR.readerVM == variableId) {
            setReaderData((TeaReader) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(final ThemeViewModel viewModel) {
        // Local field 0 routes whole-object notifications to onChangeViewModel. Bit 1 then reads
        // and registers both theme fields again.
        updateRegistration(0, viewModel);
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 1L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setReaderData(final TeaReader readerData) {
        // Local field 4 routes the reader's property notifications to onChangeReaderData. Bit 16
        // lies in every reader mask, so all reader-driven views are recomputed.
        updateRegistration(4, readerData);
        this.readerData = readerData;
        synchronized (this) {
            mDirtyFlags |= 16L;
        }
        notifyPropertyChanged(BR.readerVM);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object,
                                    final int fieldId) {
        // Ids 0 and 4 come from the setters' registrations, 1 and 3 from the theme fields
        // registered in executeBindings, and 2 is the slider include.
        switch (localFieldId) {
            case 0:
                return onChangeViewModel((ThemeViewModel) object, fieldId);
            case 1:
                return onChangeCover((ObservableField<Drawable>) object, fieldId);
            case 2:
                return onChangeOverviewInclude((AbstractReaderSliderBinding) object, fieldId);
            case 3:
                return onChangeTextColor((ObservableInt) object, fieldId);
            case 4:
                return onChangeReaderData((TeaReader) object, fieldId);
        }
        return false;
    }

    private boolean onChangeViewModel(final ThemeViewModel ViewModel, final int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeCover(final ObservableField<Drawable> CoverField,
                                  final int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeOverviewInclude(final AbstractReaderSliderBinding OverviewIncludeField, final int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 4L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeTextColor(final ObservableInt TextColorField,
                                      final int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 8L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeReaderData(final TeaReader ItemData, final int fieldId) {
        // Each property gets its own bit, so a change redraws only the views that depend on it:
        // BR.pagingAvailable paging (32), BR.currentPage current page (64), BR.pageCount page count
        // (128), BR.loading and BR.currentChapter the chapter label (256, 512), and BR.epub epub
        // (1024).
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 16L;
            }
            return true;
        } else if (fieldId == BR.pagingAvailable) {
            synchronized (this) {
                mDirtyFlags |= 32L;
            }
            return true;
        } else if (fieldId == BR.currentPage) {
            synchronized (this) {
                mDirtyFlags |= 64L;
            }
            return true;
        } else if (fieldId == BR.pageCount) {
            synchronized (this) {
                mDirtyFlags |= 128L;
            }
            return true;
        } else if (fieldId == BR.loading) {
            synchronized (this) {
                mDirtyFlags |= 256L;
            }
            return true;
        } else if (fieldId == BR.currentChapter) {
            synchronized (this) {
                mDirtyFlags |= 512L;
            }
            return true;
        } else if (fieldId == BR.epub) {
            synchronized (this) {
                mDirtyFlags |= 1024L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ThemeViewModel viewModel = this.viewModel;
        TeaReader readerData = this.readerData;
        Drawable viewModelTextFieldBackgroundGet = null;
        int viewModelPrimaryColorGet = 0;
        String pageNumberTextView = null;
        int layoutHeaderVisibility = 0;
        int tocContainerOvWidShoVisibility = 0;
        int readerDataEpubVisibility = 0;
        String readerDataCurrentPageText = null;
        boolean readerDataBusy = false;
        Care_Chapter readerDataCurrentChapter = null;
        boolean readerDataCurrentChapterNull = false;
        int chapterTextColor = 0;

        if ((dirtyFlags & 0x80bL) != 0) {

            if ((dirtyFlags & 0x803L) != 0) {
                ObservableField<Drawable> coverField = null;
                if (viewModel != null) {
                    coverField = viewModel.textFieldBackground;
                }
                // Registered as local field 1, so a new drawable set on the field triggers
                // onChangeCover; a null view model leaves the background null.
                updateRegistration(1, coverField);

                if (coverField != null) {
                    viewModelTextFieldBackgroundGet = coverField.get();
                }
            }

            if ((dirtyFlags & 0x809L) != 0) {
                ObservableInt primaryColorField = null;
                if (viewModel != null) {
                    primaryColorField = viewModel.primaryColor;
                }
                // Registered as local field 3 for colour changes; a null view model yields colour
                // 0.
                updateRegistration(3, primaryColorField);

                if (primaryColorField != null) {
                    viewModelPrimaryColorGet = primaryColorField.get();
                }
            }
        }

        if ((dirtyFlags & 0xff0L) != 0) {

            if ((dirtyFlags & 0x890L) != 0) {
                // The title shows the page count through the tea_reader_pagenumber format string;
                // without a reader the count is 0.
                final int readerDataPageCount = readerData != null ? readerData.getPageCount() : 0;
                pageNumberTextView = String
                        .format(this.titleView.getResources().getString(
                                R.string.tea_reader_pagenumber),
                                Integer.valueOf(readerDataPageCount));
            }

            if ((dirtyFlags & 0xc10L) != 0) {
                final boolean readerDataEpub = readerData != null ? readerData.isEpub() : false;
                if (readerDataEpub) {
                    dirtyFlags |= 33554432L;
                } else {
                    dirtyFlags |= 16777216L;
                }

                // The chapter label and bottom divider are VISIBLE (0) for an epub and GONE (8)
                // otherwise, also when no reader is set.
                readerDataEpubVisibility = ((readerDataEpub) ? (0) : (8));
            }

            if ((dirtyFlags & 0x830L) != 0) {
                final boolean readerDataPaginated = readerData != null ? readerData.isPagingAvailable() : false;
                if (readerDataPaginated) {
                    dirtyFlags |= 32768L;
                    dirtyFlags |= 524288L;
                } else {
                    dirtyFlags |= 16384L;
                    dirtyFlags |= 262144L;
                }

                // With paging the header is hidden (8) and the table of contents container and
                // slider are shown (0); without paging, or without a reader, it is the reverse.
                layoutHeaderVisibility = ((readerDataPaginated) ? (8) : (0));
                tocContainerOvWidShoVisibility = ((readerDataPaginated) ? (0) : (8));
            }

            if ((dirtyFlags & 0x850L) != 0) {
                // The current page is shown as plain decimal text in the input field, or 0 without
                // a reader.
                readerDataCurrentPageText = Integer
                        .toString(readerData != null ? readerData.getCurrentPage() : 0);
            }

            if ((dirtyFlags & 0xb10L) != 0) {
                readerDataBusy = readerData != null ? readerData
                        .isBusy() : false;
                // Busy sets 0x20000 and 0x800000, idle sets 0x10000 and 0x400000. Only the idle
                // markers are tested below, so the chapter is read only when not busy.
                if (readerDataBusy) {
                    dirtyFlags |= 131072L;
                    dirtyFlags |= 8388608L;
                } else {
                    dirtyFlags |= 65536L;
                    dirtyFlags |= 4194304L;
                }
            }
        }

        if ((dirtyFlags & 0x410000L) != 0) {
            // A missing reader counts as having no chapter. A null chapter sets 0x200000 and a
            // known one sets 0x100000, which decides the name below.
            if (readerData != null) {
                readerDataCurrentChapter = readerData.getCurrentChapter();
            }
            readerDataCurrentChapterNull = readerDataCurrentChapter == null;
            if ((dirtyFlags & 0x400000L) != 0) {
                if (readerDataCurrentChapterNull) {
                    dirtyFlags |= 2097152L;
                } else {
                    dirtyFlags |= 1048576L;
                }
            }
        }

        if ((dirtyFlags & 0xb10L) != 0) {
            // the chapter label is greyed out while loading or when no chapter is known
            final boolean readerDataBusyOrNoChapter = readerDataBusy ? true : readerDataCurrentChapterNull;
            if (readerDataBusyOrNoChapter) {
                dirtyFlags |= 8192L;
            } else {
                dirtyFlags |= 4096L;
            }
            // Busy or no chapter gives lightGrey1; a known chapter gives middleGrey.
            chapterTextColor = readerDataBusyOrNoChapter
                    ? getColorFromResource(this.chapterView, R.color.textColor_lightGrey1)
                    : getColorFromResource(this.chapterView, R.color.textColor_middleGrey);
        }

        // Worked case, not busy with no chapter after a currentChapter change (bit 512): 0x400000
        // is set and 0x100000 is not, so the name starts null and becomes the tea_chapter_unknown
        // string. When busy, 0x400000 is never set, so the name is null.
        String readerDataCurrentChapterName = (dirtyFlags & 0x100000L) != 0 && readerDataCurrentChapter != null
                ? readerDataCurrentChapter.name : null;
        if ((dirtyFlags & 0x400000L) != 0) {
            if (readerDataCurrentChapterNull) {
                readerDataCurrentChapterName = this.chapterView.getResources().getString(R.string.tea_chapter_unknown);
            }
        } else {
            readerDataCurrentChapterName = null;
        }

        final long chapterDirtyFlags = dirtyFlags & 0xb10L;
        // A busy reader shows the tea_chapter_current_loading string instead of any name; when no
        // chapter-related bit is dirty the value is unused.
        final String chapterNameWithCurrentMark = chapterDirtyFlags != 0
                ? (readerDataBusy
                        ? this.chapterView.getResources().getString(R.string.tea_chapter_current_loading)
                        : readerDataCurrentChapterName)
                : null;

        if ((dirtyFlags & 0x890L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleView,
                    pageNumberTextView);
        }
        if ((dirtyFlags & 0x803L) != 0) {

            // The background may be null when no view model is set.
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.inputField, viewModelTextFieldBackgroundGet);
        }
        if ((dirtyFlags & 0x850L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.inputField, readerDataCurrentPageText);
        }
        if ((dirtyFlags & 0x809L) != 0) {

            this.inputField.setTextColor(viewModelPrimaryColorGet);

            this.pageTextView.setTextColor(viewModelPrimaryColorGet);

            // setIndeterminateTintList exists from API 21, so on older builds the progress bar
            // keeps its default tint.
            if (getBuildSdkInt() >= 21) {
                this.progressBar
                        .setIndeterminateTintList(Converters.convertColorToColorStateList(viewModelPrimaryColorGet));
            }
        }
        if ((dirtyFlags & 0x830L) != 0) {

            this.layoutHeader.setVisibility(layoutHeaderVisibility);
            this.tocContainer
                    .setVisibility(tocContainerOvWidShoVisibility);
            // The slider include's root follows the same visibility as the table of contents
            // container.
            this.overviewInclude.getRoot().setVisibility(tocContainerOvWidShoVisibility);
        }
        if (chapterDirtyFlags != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.chapterView, chapterNameWithCurrentMark);

            this.chapterView.setTextColor(chapterTextColor);
            // The ic_overview_toc drawable is passed with the same colour as the chapter text.
            TextViewBindings.setLeftDrawableTintRes(this.chapterView,
                    R.drawable.ic_overview_toc, chapterTextColor);
        }
        if ((dirtyFlags & 0xc10L) != 0) {

            this.chapterView.setVisibility(readerDataEpubVisibility);

            this.bottomDivider.setVisibility(readerDataEpubVisibility);
        }
        // The slider include runs its pending bindings after this pass.
        executeBindingsOn(this.overviewInclude);
    }
}
