/*
 * Drives a bar of three buttons and a progress bar from nine settable values and from two
 * observable fields of a ThemeViewModel. Each setter stores its value, sets its own bit in
 * mDirtyFlags and requests a rebind. Changes inside a registered observable reach onFieldChange,
 * which sets bits the same way. executeBindings takes and clears the bits under the lock and
 * derives visibility, enabled state and colors only for the bits that are set. It then writes only
 * to the views whose inputs changed.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.adapters.Converters;

import android.content.res.ColorStateList;
import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.graphics.Color;
import android.support.v4.widget.Space;
import android.support.v7.widget.ButtonBarLayout;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

/**
 * Uses three observable slots: 0 is the track, 1 its primaryColor and 2 its tabColorStates. The
 * updateRegistration calls and onFieldChange must keep to the same numbers.
 */
public class ButtonBarBinding extends AbstractPlayerControlsBinding {

    /**
     * Bits 0x1, 0x2 and 0x4 mark the track and its two fields, 0x8 the repeat flag, 0x10 to 0x400
     * the listeners, texts and shuffle flag, and 0x800 a full rebind. Higher bits are set only on
     * the local copy in executeBindings, to record which branch a derived value took. The initial
     * all-ones value is replaced by 0x800 when the constructor calls invalidateAll.
     */
    private long mDirtyFlags = -1L;
    // container objects
    private final ProgressBar progressBar;
    private final ButtonBarLayout buttonBar;
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Only the spacer is looked up by id, into slot 5 of the six-slot array. The other views are
     * found through their tags, which the constructor clears afterwards.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.spacer, 5);
    }

    public ButtonBarBinding(DataBindingComponent bindingComponent,
                            View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6,
                sIncludes, sViewsWithIds));
    }

    private ButtonBarBinding(DataBindingComponent bindingComponent, View root,
                             Object[] bindings) {
        // Slots 1, 2 and 4 become the previous, play/pause and next buttons, and slot 5 the
        // spacer. Slot 0, the ButtonBarLayout, and slot 3, the progress bar, are kept in private
        // fields.
        super(bindingComponent, root, 3,
                (Button) bindings[1],
                (Button) bindings[2],
                (Button) bindings[4],
                (Space) bindings[5]);
        this.previousButton.setTag(null);
        this.playPauseButton.setTag(null);
        this.nextButton.setTag(null);
        this.buttonBar = (ButtonBarLayout) bindings[0];
        this.buttonBar.setTag(null);
        this.progressBar = (ProgressBar) bindings[3];
        this.progressBar.setTag(null);
        setRootTag(root);
        // Sets bit 0x800 so the first executeBindings writes every view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces any pending bits instead of adding to them. 0x800 alone is enough, because
            // every mask tested in executeBindings includes it.
            mDirtyFlags = 0x800L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Returns true while any input bit still awaits executeBindings, which resets the field to
        // zero.
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Each case forwards to a typed setter. An id not listed returns false, and a value of the
        // wrong type fails the cast with ClassCastException.
        switch (variableId) {
            case BR.loading:
                setRepeat((Boolean) variable);
                return true;
            case BR.themeVM:
                setTrack((ThemeViewModel) variable);
                return true;
            case BR.negativeListener:
                setPlayPauseListener((View.OnClickListener) variable);
                return true;
            case BR.positiveListener:
                setPreviousListener((View.OnClickListener) variable);
                return true;
            case BR.neutralTitle:
                setAlbum((CharSequence) variable);
                return true;
            case BR.neutralListener:
                setNextListener((View.OnClickListener) variable);
                return true;
            case BR.negativeTitle:
                setArtist((CharSequence) variable);
                return true;
            case BR.positiveEnabled:
                setShuffle((Boolean) variable);
                return true;
            case BR.positiveTitle:
                setTitle((CharSequence) variable);
                return true;
        }
        return false;
    }

    @Override
    public void setRepeat(Boolean repeatEnabled) {
        // Every setter keeps the same order: store the value, set its bit under the lock, notify
        // listeners of the property, then request a rebind. The value reaches the views only when
        // executeBindings runs.
        this.repeatEnabled = repeatEnabled;
        synchronized (this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.loading);
        super.requestRebind();
    }

    @Override
    public void setTrack(ThemeViewModel track) {
        // Registering slot 0 before storing the track moves the listener from any previous track
        // to this one. A whole-object change of the new track then sets bit 0x1.
        updateRegistration(0, track);
        this.track = track;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setPlayPauseListener(View.OnClickListener playPauseListener) {
        this.playPauseListener = playPauseListener;
        synchronized (this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.negativeListener);
        super.requestRebind();
    }

    @Override
    public void setPreviousListener(View.OnClickListener previousListener) {
        this.previousListener = previousListener;
        synchronized (this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(BR.positiveListener);
        super.requestRebind();
    }

    @Override
    public void setAlbum(CharSequence albumText) {
        this.albumText = albumText;
        synchronized (this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(BR.neutralTitle);
        super.requestRebind();
    }

    @Override
    public void setNextListener(View.OnClickListener nextListener) {
        this.nextListener = nextListener;
        synchronized (this) {
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(BR.neutralListener);
        super.requestRebind();
    }

    @Override
    public void setArtist(CharSequence artistText) {
        this.artistText = artistText;
        synchronized (this) {
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(BR.negativeTitle);
        super.requestRebind();
    }

    @Override
    public void setShuffle(Boolean shuffleEnabled) {
        this.shuffleEnabled = shuffleEnabled;
        synchronized (this) {
            mDirtyFlags |= 0x200L;
        }
        notifyPropertyChanged(BR.positiveEnabled);
        super.requestRebind();
    }

    @Override
    public void setTitle(CharSequence titleText) {
        this.titleText = titleText;
        synchronized (this) {
            mDirtyFlags |= 0x400L;
        }
        notifyPropertyChanged(BR.positiveTitle);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object,
                                    int fieldId) {
        // localFieldId is the slot number passed to updateRegistration. A true result tells the
        // framework a rebind is needed.
        switch (localFieldId) {
            case 0:
                return onViewModelChanged((ThemeViewModel) object, fieldId);
            case 1:
                return onTintChanged((ObservableInt) object, fieldId);
            case 2:
                return onColorChanged((ObservableField<ColorStateList>) object, fieldId);
        }
        return false;
    }

    private boolean onViewModelChanged(ThemeViewModel viewModel, int fieldId) {
        // Only BR._all, a change of the whole object, marks the bit. Notifications for single
        // properties return false and cause no rebind.
        switch (fieldId) {
            case BR._all:
                synchronized (this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
        }
        return false;
    }

    /**
     * ObservableInt reports a new value with BR._all, so each primary color change sets 0x2 and
     * leads to a new tint.
     */
    private boolean onTintChanged(ObservableInt tint, int fieldId) {
        switch (fieldId) {
            case BR._all:
                synchronized (this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
        }
        return false;
    }

    /**
     * The same holds for the tab color field: a new list sets 0x4 and recolors the next button's
     * text.
     */
    private boolean onColorChanged(ObservableField<ColorStateList> colors, int fieldId) {
        switch (fieldId) {
            case BR._all:
                synchronized (this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Because the bits are copied and cleared under the lock, a setter called during this pass
        // sets fresh bits and schedules another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }

        // Each field is read once into a local, so the whole pass uses the same values.
        Boolean repeatEnabled = this.repeatEnabled;
        ThemeViewModel track = this.track;
        View.OnClickListener playPauseListener = this.playPauseListener;
        View.OnClickListener previousListener = this.previousListener;
        CharSequence albumText = this.albumText;
        View.OnClickListener nextListener = this.nextListener;
        CharSequence artistText = this.artistText;
        Boolean shuffleEnabled = this.shuffleEnabled;
        CharSequence titleText = this.titleText;

        boolean computedRepeatEnabledNull;
        // 0x808 means the repeat flag changed or a full rebind. Otherwise the null check stays
        // false here and may be redone further down.
        if ((dirtyFlags & 0x808L) != 0L) {
            computedRepeatEnabledNull = repeatEnabled == null;
            if ((dirtyFlags & 0x5100808L) != 0L) {
                if (computedRepeatEnabledNull) {
                    dirtyFlags |= 0x20000L;
                } else {
                    dirtyFlags |= 0x10000L;
                }
            }
        } else {
            computedRepeatEnabledNull = false;
        }

        int trackPrimaryColorGet;
        ColorStateList trackTabColorStatesGet;
        boolean trackTabColorStatesNull;
        // 0x807 covers the track, either of its fields, or a full rebind. The inner masks split it
        // into the primary color part (0x803) and the tab color part (0x805).
        if ((dirtyFlags & 0x807L) != 0L) {
            if ((dirtyFlags & 0x803L) != 0L) {
                ObservableInt trackPrimaryColor;
                if (track != null) {
                    trackPrimaryColor = track.primaryColor;
                } else {
                    trackPrimaryColor = null;
                }
                // Re-registering slot 1 on every pass keeps the listener on the current track's
                // primaryColor. With no track the slot gets null and the tint color falls back to
                // 0.
                updateRegistration(1, trackPrimaryColor);
                if (trackPrimaryColor != null) {
                    trackPrimaryColorGet = trackPrimaryColor.get();
                } else {
                    trackPrimaryColorGet = 0;
                }
            } else {
                trackPrimaryColorGet = 0;
            }
            long colorFlags = dirtyFlags & 0x805L;
            if (colorFlags != 0L) {
                ObservableField<ColorStateList> trackTabColorStates;
                if (track != null) {
                    trackTabColorStates = track.tabColorStates;
                } else {
                    trackTabColorStates = null;
                }
                // Slot 2 is re-registered the same way. A missing track, field or value each end
                // with trackTabColorStatesNull set to true.
                updateRegistration(2, trackTabColorStates);
                if (trackTabColorStates != null) {
                    trackTabColorStatesGet = trackTabColorStates.get();
                } else {
                    trackTabColorStatesGet = null;
                }
                trackTabColorStatesNull = trackTabColorStatesGet == null;
                if (colorFlags != 0L) {
                    dirtyFlags |= trackTabColorStatesNull ? 2147483648L : 1073741824L;
                }
            } else {
                trackTabColorStatesGet = null;
                trackTabColorStatesNull = false;
            }
        } else {
            trackTabColorStatesGet = null;
            trackTabColorStatesNull = false;
            trackPrimaryColorGet = 0;
        }

        // 0x848 joins the album text bit with the repeat bit, because the play/pause visibility
        // below depends on both.
        long albumFlags = dirtyFlags & 0x848L;
        boolean computedAlbumTextEmpty;
        if (albumFlags != 0L) {
            // TextUtils.isEmpty treats null and a zero-length text alike.
            computedAlbumTextEmpty = TextUtils.isEmpty(albumText);
            if (albumFlags != 0L) {
                dirtyFlags |= computedAlbumTextEmpty ? 2097152L : 1048576L;
            }
        } else {
            computedAlbumTextEmpty = false;
        }

        // 0x908 joins the artist text bit with the repeat bit for the previous button's
        // visibility.
        long artistFlags = dirtyFlags & 0x908L;
        boolean computedArtistTextEmpty;
        if (artistFlags != 0L) {
            computedArtistTextEmpty = TextUtils.isEmpty(artistText);
            if (artistFlags != 0L) {
                dirtyFlags |= computedArtistTextEmpty ? 134217728L : 67108864L;
            }
        } else {
            computedArtistTextEmpty = false;
        }

        long shuffleFlags = dirtyFlags & 0xa00L;
        boolean computedShuffleEnabledNull;
        if (shuffleFlags != 0L) {
            // Only the null check is done here; the unboxing waits for computedSkipNextEnabled.
            computedShuffleEnabledNull = shuffleEnabled == null;
            if (shuffleFlags != 0L) {
                dirtyFlags |= computedShuffleEnabledNull ? 536870912L : 268435456L;
            }
        } else {
            computedShuffleEnabledNull = false;
        }

        // 0xc08 joins the title text bit with the repeat bit for the next button's visibility.
        long titleFlags = dirtyFlags & 0xc08L;
        boolean computedTitleTextEmpty;
        if (titleFlags != 0L) {
            computedTitleTextEmpty = TextUtils.isEmpty(titleText);
            if (titleFlags != 0L) {
                dirtyFlags |= computedTitleTextEmpty ? 33554432L : 16777216L;
            }
        } else {
            computedTitleTextEmpty = false;
        }

        // 0x100000, 0x1000000 and 0x4000000 were just set for a non-empty album, title or artist
        // text. If only a text changed, the first repeat block was skipped, so the null check runs
        // here. Example: setAlbum("A") alone leaves dirty at 0x40. albumFlags matches, the text is
        // not empty, so 0x100000 is set. This block then reads repeatEnabled, so the play/pause
        // button can still be hidden while loading.
        if ((dirtyFlags & 0x5100000L) != 0L) {
            computedRepeatEnabledNull = repeatEnabled == null;
            if ((dirtyFlags & 0x5100808L) != 0L) {
                if (computedRepeatEnabledNull) {
                    dirtyFlags |= 0x20000L;
                } else {
                    dirtyFlags |= 0x10000L;
                }
            }
        }

        // a missing shuffleEnabled counts as true, a missing repeatEnabled as false
        boolean computedSkipNextEnabled = (dirtyFlags & 0xa00L) != 0L
                ? safeUnbox(computedShuffleEnabledNull ? Boolean.TRUE : shuffleEnabled) : false;
        // Under 0x805, null tab colors become a black list through Converters; any other list is
        // used as given for the next button's text color.
        ColorStateList computedAlbumBindTextColor = (dirtyFlags & 0x805L) != 0L
                ? trackTabColorStatesNull ? Converters.convertColorToColorStateList(Color.BLACK) : trackTabColorStatesGet : null;

        boolean repeatEnabledValue;
        int computedProgressbarVisible;
        // The repeat value is unboxed when the repeat flag changed, on a full rebind, or when any
        // of the three texts is non-empty. An empty text already hides its button whatever the
        // flag is.
        if ((dirtyFlags & 0x5100808L) != 0L) {
            repeatEnabledValue = safeUnbox(computedRepeatEnabledNull ? Boolean.FALSE : repeatEnabled);
            if ((dirtyFlags & 0x808L) != 0L) {
                dirtyFlags |= repeatEnabledValue ? 32768L : 16384L;
            }
            if ((dirtyFlags & 0x808L) != 0L) {
                // Only Boolean.TRUE shows the progress bar; false and null both give GONE.
                computedProgressbarVisible = repeatEnabledValue ? View.VISIBLE : View.GONE;
            } else {
                computedProgressbarVisible = 0;
            }
        } else {
            repeatEnabledValue = false;
            computedProgressbarVisible = 0;
        }

        // a button is hidden when its text is empty or while repeatEnabled is set
        long playPauseFlags = dirtyFlags & 0x848L;
        int playPauseVisibility;
        if (playPauseFlags != 0L) {
            boolean hidePlayPause;
            // Example: album "" gives GONE at once; album "A" with repeat true gives GONE; album
            // "A" with repeat false or null gives VISIBLE.
            if (computedAlbumTextEmpty) {
                hidePlayPause = true;
            } else {
                hidePlayPause = repeatEnabledValue;
            }
            if (playPauseFlags != 0L) {
                dirtyFlags |= hidePlayPause ? 8192L : 4096L;
            }
            playPauseVisibility = hidePlayPause ? View.GONE : View.VISIBLE;
        } else {
            playPauseVisibility = 0;
        }

        long nextFlags = dirtyFlags & 0xc08L;
        int nextVisibility;
        if (nextFlags != 0L) {
            boolean hideNext;
            // The next button follows the same rule with the title text: title "" is always GONE,
            // and title "B" follows the repeat value.
            if (computedTitleTextEmpty) {
                hideNext = true;
            } else {
                hideNext = repeatEnabledValue;
            }
            if (nextFlags != 0L) {
                dirtyFlags |= hideNext ? 8388608L : 4194304L;
            }
            nextVisibility = hideNext ? View.GONE : View.VISIBLE;
        } else {
            nextVisibility = 0;
        }

        long previousFlags = dirtyFlags & 0x908L;
        int previousVisibility;
        if (previousFlags != 0L) {
            if (computedArtistTextEmpty) {
                // From here on repeatEnabledValue means "hide the previous button" (empty artist
                // or repeat set), not the plain repeat flag. Code added below must not read it as
                // the flag.
                repeatEnabledValue = true;
            }
            if (previousFlags != 0L) {
                dirtyFlags |= repeatEnabledValue ? 524288L : 262144L;
            }
            previousVisibility = repeatEnabledValue ? View.GONE : View.VISIBLE;
        } else {
            previousVisibility = 0;
        }

        // batch finished

        if ((dirtyFlags & 0x810L) != 0L) {
            // Each view write is guarded by the mask of the inputs it depends on, so one setter
            // touches only its own views. 0x800 in every mask makes a full rebind write them all.
            this.previousButton.setOnClickListener(playPauseListener);
        }
        if ((0x900L & dirtyFlags) != 0L) {
            TextViewBindingAdapter.setText(this.previousButton, artistText);
        }
        if ((dirtyFlags & 0x908L) != 0L) {
            this.previousButton.setVisibility(previousVisibility);
        }
        if ((0x880L & dirtyFlags) != 0L) {
            this.playPauseButton.setOnClickListener(nextListener);
        }
        if ((0x840L & dirtyFlags) != 0L) {
            TextViewBindingAdapter.setText(this.playPauseButton, albumText);
        }
        if ((dirtyFlags & 0x848L) != 0L) {
            this.playPauseButton.setVisibility(playPauseVisibility);
        }
        if ((dirtyFlags & 0xa00L) != 0L) {
            // Under 0xa00, the enabled state is rewritten only when the shuffle flag changes or on
            // a full rebind.
            this.nextButton.setEnabled(computedSkipNextEnabled);
        }
        if ((0x820L & dirtyFlags) != 0L) {
            this.nextButton.setOnClickListener(previousListener);
        }
        if ((0xc00L & dirtyFlags) != 0L) {
            TextViewBindingAdapter.setText(this.nextButton, titleText);
        }
        if ((dirtyFlags & 0x805L) != 0L) {
            this.nextButton.setTextColor(computedAlbumBindTextColor);
        }
        if ((dirtyFlags & 0xc08L) != 0L) {
            this.nextButton.setVisibility(nextVisibility);
        }
        // setIndeterminateTintList exists only from API 21, so on older devices the tint is never
        // set and the bar keeps its default. 0x803 is the primary color, the track, or a full
        // rebind.
        if ((dirtyFlags & 0x803L) != 0L && getBuildSdkInt() >= 21) {
            this.progressBar.setIndeterminateTintList(Converters.convertColorToColorStateList(trackPrimaryColorGet));
        }
        if ((dirtyFlags & 0x808L) != 0L) {
            // Written under the same 0x808 mask that computedProgressbarVisible was derived under.
            // Outside it the local holds 0 but is never applied.
            this.progressBar.setVisibility(computedProgressbarVisible);
        }
    }
}
