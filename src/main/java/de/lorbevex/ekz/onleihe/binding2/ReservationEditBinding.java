/*
 * Binds a reservation editing dialog to a ReservationViewModel and a ThemeViewModel, pushing model
 * values into views and sending user edits back to the model. Setters and observable change
 * callbacks only set bits in a shared dirty mask under a lock. executeBindings later takes and
 * clears that mask, recomputes only the expressions whose bits are set, and writes the results to
 * the views and to the two included layouts. Observers live in eleven slots managed by
 * updateRegistration, and onFieldChange maps each slot and property id back to its bit. Edits come
 * back through three inverse listeners, a spinner selection handler and click callbacks, and each
 * of these does nothing while no reservation view model is set.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.adapters.Converters;

import android.content.res.Resources;
import android.databinding.DataBindingComponent;
import android.databinding.InverseBindingListener;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.AbsSpinnerBindingAdapter;
import android.databinding.adapters.AdapterViewBindingAdapter;
import android.databinding.adapters.CompoundButtonBindingAdapter;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.SwitchBindings;
import de.lorbevex.ekz.onleihe.listeners.ItemSelectedListener;
import de.lorbevex.ekz.onleihe.listeners.ViewClickListener;
import de.lorbevex.ekz.onleihe.viewmodel.ReservationViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;

/**
 * Implements both callback handler interfaces, so the spinner and click wrappers created in the
 * constructor call back into this binding with their callback ids.
 */
@SuppressWarnings("unchecked")
public class ReservationEditBinding extends ReservationDialogBinding implements ViewClickListener.ClickHandler, ItemSelectedListener.ItemSelectedHandler {

    /**
     * Describes the included layouts: 17 bound views in total, two of which are included bindings
     * declared in the static block.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = new ViewDataBinding.IncludedLayouts(17);
    /**
     * Stays null, so every bound view is located through its layout tag rather than by id.
     */
    private static final SparseIntArray sViewsWithIds;

    /**
     * Inverse binding for the email field: on each text change the current text is written to the
     * view model's notification email, so the model holds what the user typed. It is attached only
     * during a full rebind.
     */
    private InverseBindingListener nameTextListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            String textInputText = TextViewBindingAdapter.getTextString(textInput);
            ReservationViewModel reservationViewModel = ReservationEditBinding.this.reservationViewModel;
            boolean reservationViewModelJavaLangObjectNull = (reservationViewModel) != (null);

            if(reservationViewModelJavaLangObjectNull) {
                reservationViewModel.setNotificationEmail(textInputText);
            }
        }
    };
    /**
     * Writes the primary switch's checked state straight into the automaticLending observable.
     * ObservableBoolean.set notifies only when the value differs, and that notification reaches
     * slot 6 and marks 0x40, which recomputes the switch text and color on the next pass.
     */
    private InverseBindingListener autoLendListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = ReservationEditBinding.this.primarySwitch.isChecked();
            ReservationViewModel reservationViewModel = ReservationEditBinding.this.reservationViewModel;
            boolean reservationViewModelJavaLangObjectNull = (reservationViewModel) != (null);
            ObservableBoolean reservationViewModelAutomaticLending = null;
            boolean reservationViewModelAutomaticLendingJavaLangObjectNull = false;

            if(reservationViewModelJavaLangObjectNull) {
                reservationViewModelAutomaticLending = reservationViewModel.automaticLending;

                reservationViewModelAutomaticLendingJavaLangObjectNull = (reservationViewModelAutomaticLending) != (null);
                if(reservationViewModelAutomaticLendingJavaLangObjectNull) {
                    reservationViewModelAutomaticLending.set(checked);
                }
            }
        }
    };
    /**
     * Sends the secondary switch's checked state to setPauseEnabled. Nothing happens while no view
     * model is set.
     */
    private InverseBindingListener secondSwitchListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean secondarySwitchJavaLangObjectBoolean = secondarySwitch.isChecked();
            ReservationViewModel reservationViewModel = ReservationEditBinding.this.reservationViewModel;
            boolean reservationViewModelJavaLangObjectNull = (reservationViewModel) != (null);

            if(reservationViewModelJavaLangObjectNull) {
                reservationViewModel.setPauseEnabled(secondarySwitchJavaLangObjectBoolean);
            }
        }
    };
    // bit set of bindings that still have to be executed
    private long mDirtyFlags = -1L;
    /**
     * Views that only this subclass holds, taken from the mapped bindings array in the
     * constructor. The remaining views are passed to the superclass constructor.
     */
    private final LinearLayout topLayout;
    private final LinearLayout sequenceContainer;
    private final LinearLayout secondaryLayout;
    private final FrameLayout placeholderContainer;
    private final ProgressBar progressBar;
    private final LinearLayout statusLayout;
    private final TextView labelText;
    private final LinearLayout extraLayout;
    private final LinearLayout spinnerLayout;
    /**
     * Callback wrappers built once in the constructor and kept for the binding's lifetime, so the
     * same listener instances are attached on every full rebind.
     */
    private final AdapterViewBindingAdapter.OnItemSelected itemSelectedListener;
    private final View.OnClickListener saveClickListener;
    private final View.OnClickListener cancelClickListener;
    private final View.OnClickListener resetClickListener;

    static {
        // The root view at index 0 includes layout_dialog_buttons, which becomes binding index 16.
        // The view at index 2 includes layout_placeholder at index 15. These indices must match
        // the casts in the private constructor.
        sIncludes.setIncludes(0,
                new String[]{"layout_dialog_buttons"},
                new int[]{16},
                new int[]{R.layout.layout_dialog_buttons});
        sIncludes.setIncludes(2,
                new String[]{"layout_placeholder"},
                new int[]{15},
                new int[]{R.layout.layout_placeholder});
        sViewsWithIds = null;
    }

    /**
     * Maps the 17 tagged views, including the two included bindings, into an array and hands that
     * array to the private constructor.
     */
    public ReservationEditBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    private ReservationEditBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 11 tells the base class how many observer slots to keep, which matches cases 0 to 10
        // in onFieldChange. The array indices used here must line up with the include indices from
        // the static block.
        super(bindingComponent, root, 11
            , (TextInputEditText) bindings[5]
            , (AbstractPlayerControlsBinding) bindings[16]
            , (DualButtonBinding) bindings[15]
            , (Spinner) bindings[10]
            , (SwitchCompat) bindings[14]
            , (SwitchCompat) bindings[8]
            , (Toolbar) bindings[1]
            , (TextView) bindings[12]
            );
        // Each setTag(null) clears the tag that the layout used to locate the view during mapping,
        // which leaves the view's tag free for other uses.
        this.textInput.setTag(null);
        this.topLayout = (LinearLayout) bindings[0];
        this.topLayout.setTag(null);
        this.sequenceContainer = (LinearLayout) bindings[11];
        this.sequenceContainer.setTag(null);
        this.secondaryLayout = (LinearLayout) bindings[13];
        this.secondaryLayout.setTag(null);
        this.placeholderContainer = (FrameLayout) bindings[2];
        this.placeholderContainer.setTag(null);
        this.progressBar = (ProgressBar) bindings[3];
        this.progressBar.setTag(null);
        this.statusLayout = (LinearLayout) bindings[4];
        this.statusLayout.setTag(null);
        this.labelText = (TextView) bindings[6];
        this.labelText.setTag(null);
        this.extraLayout = (LinearLayout) bindings[7];
        this.extraLayout.setTag(null);
        this.spinnerLayout = (LinearLayout) bindings[9];
        this.spinnerLayout.setTag(null);
        this.spinner.setTag(null);
        this.primarySwitch.setTag(null);
        this.secondarySwitch.setTag(null);
        this.toolbar.setTag(null);
        this.messageText.setTag(null);
        // Stores this binding on the root view, so the binding can later be looked up from that
        // view.
        setRootTag(root);
        // listeners
        this.itemSelectedListener = new ItemSelectedListener(this, 1);
        this.saveClickListener = new ViewClickListener(this, 2);
        this.cancelClickListener = new ViewClickListener(this, 3);
        this.resetClickListener = new ViewClickListener(this, 4);
        // Sets the full-rebind bit, so the first executeBindings pass computes every expression
        // and installs the listeners.
        invalidateAll();
    }

    /**
     * Replaces the mask with 0x800000 alone. Every compute mask and apply mask in executeBindings
     * contains that bit, so this single bit forces a complete rebind. The two included bindings
     * are invalidated as well, because executeBindings runs them at the end of the pass.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x800000L;
        }
        this.placeholderLayout.invalidateAll();
        this.sectionHeader.invalidateAll();
        requestRebind();
    }

    /**
     * Reports pending work when this binding has any dirty bit or when either included binding has
     * pending bindings. The lock is released before the included bindings are asked.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if(mDirtyFlags != 0) {
                return true;
            }
        }
        if(this.placeholderLayout.hasPendingBindings()) {
            return true;
        }
        if(this.sectionHeader.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    /**
     * Accepts only the two variables this layout declares. Any other id returns false, so the
     * caller can tell that the variable is not used here.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        if(BR.themeVM == variableId) {
            setBaseViewModel((ThemeViewModel)variable);
        } else if(BR.viewModel == variableId) {
            setReservationViewModel((ReservationViewModel)variable);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves the slot 1 observer from the old theme model to the new one, then marks 0x2. That bit
     * feeds the primary color, the text field background, both switch text colors and the included
     * layouts.
     */
    @Override
    public void setBaseViewModel(ThemeViewModel value) {
        updateRegistration(1, value);
        this.baseViewModel = value;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    /**
     * Registers the model in slot 9, so its property notifications arrive in onChangeEditorModel,
     * then marks 0x200. That bit is part of almost every view-model mask in executeBindings, so
     * replacing the model recomputes every view that depends on the model.
     */
    @Override
    public void setReservationViewModel(ReservationViewModel value) {
        updateRegistration(9, value);
        this.reservationViewModel = value;
        synchronized(this) {
            mDirtyFlags |= 0x200L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    /**
     * Called when an object in one of the observer slots notifies. The slot number selects the
     * handler, and the handler turns the property id into dirty bits. Returning true asks for a
     * rebind; an unknown slot or property id returns false.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch(localFieldId) {
            case 0: {
                return onChangeButtonsBinding((AbstractPlayerControlsBinding) object, fieldId);
            }
            case 1: {
                return onChangeModel((ThemeViewModel) object, fieldId);
            }
            case 2: {
                return onChangePlaceholder((DualButtonBinding) object, fieldId);
            }
            case 3: {
                return onChangeColorState((ObservableInt) object, fieldId);
            }
            case 4: {
                return onChangeTextField((ObservableField<String>) object, fieldId);
            }
            case 5: {
                return onChangeStatus((Placeholder) object, fieldId);
            }
            case 6: {
                return onChangeAutoLendFlag((ObservableBoolean) object, fieldId);
            }
            case 7: {
                return onChangeDrawable((ObservableField<Drawable>) object, fieldId);
            }
            case 8: {
                return onChangeVisibleFlag((ObservableBoolean) object, fieldId);
            }
            case 9: {
                return onChangeEditorModel((ReservationViewModel) object, fieldId);
            }
            case 10: {
                return onChangeDeleteFlag((ObservableBoolean) object, fieldId);
            }
        }
        return false;
    }
    /**
     * Marks 0x1 only for a whole-object change of the included binding in slot 0. Notifications
     * about specific properties are ignored.
     */
    private boolean onChangeButtonsBinding(AbstractPlayerControlsBinding ButtonsBinding, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * A whole-object change of the theme in slot 1 marks 0x2, the same bit that setBaseViewModel
     * sets.
     */
    private boolean onChangeModel(ThemeViewModel Model, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * A whole-object change of the included binding in slot 2 marks 0x4. Notifications about
     * specific properties are ignored.
     */
    private boolean onChangePlaceholder(DualButtonBinding Placeholder, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    /**
     * An ObservableInt reports each new value as BR._all, so every primary color change marks 0x8.
     * That bit recolors the text field, the switch thumbs and the progress bar.
     */
    private boolean onChangeColorState(ObservableInt ColorState, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    /**
     * A new value in the title field marks 0x10, and the next pass sets the toolbar title.
     */
    private boolean onChangeTextField(ObservableField<String> TextField, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    /**
     * A replaced state object sets 0x20. Property BR.visible of the state sets 0x800, which feeds
     * only the loaded and status computation.
     */
    private boolean onChangeStatus(Placeholder Status, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.visible) {
            synchronized(this) {
                    mDirtyFlags |= 0x800L;
            }
            return true;
        }
        return false;
    }
    /**
     * A new automaticLending value marks 0x40, which refreshes the primary switch's checked state,
     * its text and its text color.
     */
    private boolean onChangeAutoLendFlag(ObservableBoolean AutoLendFlag, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    /**
     * A new background drawable marks 0x80, and the next pass applies it to the email input.
     */
    private boolean onChangeDrawable(ObservableField<Drawable> Drawable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    /**
     * A new pauseVisible value marks 0x100, which drives the visibility of extraLayout.
     */
    private boolean onChangeVisibleFlag(ObservableBoolean VisibleFlag, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }
    /**
     * Field id 0 is the whole-object notification and marks every expression on the model (0x200).
     * Other ids mark only the expressions that read that property. Property BR.placeholder shares
     * bit 0x20 with the state slot, so it reruns the same placeholder and status logic.
     */
    private boolean onChangeEditorModel(ReservationViewModel EditorModel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        else if (fieldId == BR.loading) {
            synchronized(this) {
                    mDirtyFlags |= 0x1000L;
            }
            return true;
        }
        else if (fieldId == BR.placeholder) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.ready) {
            synchronized(this) {
                    mDirtyFlags |= 0x2000L;
            }
            return true;
        }
        else if (fieldId == BR.reservationEmail) {
            synchronized(this) {
                    mDirtyFlags |= 0x4000L;
            }
            return true;
        }
        else if (fieldId == BR.emailErrorInvisible) {
            synchronized(this) {
                    mDirtyFlags |= 0x8000L;
            }
            return true;
        }
        else if (fieldId == BR.reservationPause) {
            synchronized(this) {
                    mDirtyFlags |= 0x10000L;
            }
            return true;
        }
        else if (fieldId == BR.reservationPauseLabel) {
            synchronized(this) {
                    mDirtyFlags |= 0x20000L;
            }
            return true;
        }
        else if (fieldId == BR.reservationPauseDaysIndex) {
            synchronized(this) {
                    mDirtyFlags |= 0x40000L;
            }
            return true;
        }
        else if (fieldId == BR.pausePeriodLabels) {
            synchronized(this) {
                    mDirtyFlags |= 0x80000L;
            }
            return true;
        }
        else if (fieldId == BR.reservationPauseUntil) {
            synchronized(this) {
                    mDirtyFlags |= 0x100000L;
            }
            return true;
        }
        else if (fieldId == BR.newReservation) {
            synchronized(this) {
                    mDirtyFlags |= 0x200000L;
            }
            return true;
        }
        else if (fieldId == BR.emailValid) {
            synchronized(this) {
                    mDirtyFlags |= 0x400000L;
            }
            return true;
        }
        return false;
    }
    /**
     * Slot 10 holds automaticLendingVisible. Its change marks 0x400, which sets the visibility of
     * secondaryLayout.
     */
    private boolean onChangeDeleteFlag(ObservableBoolean DeleteFlag, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs during the binding's rebind pass. It copies the dirty mask and clears it under the
     * lock, so changes that arrive during the pass set fresh bits for the next pass. An expression
     * is computed only when its mask meets the dirty bits, and it is written to its view only
     * under the same mask, so the defaults assigned in unmatched branches never reach a view.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        ThemeViewModel baseViewModel = this.baseViewModel;
        ReservationViewModel reservationViewModel = this.reservationViewModel;
        Drawable textFieldBackground;
        ObservableInt primaryColor;
        int primaryColorValue;
        // Theme values are needed when the theme (0x2), the color (0x8) or the drawable (0x80)
        // changed, or on a full rebind. Reading a field again also registers it in its slot, so
        // the observable of a new theme is the one being watched.
        if((0x80008aL & dirtyFlags) != 0L) {
            if((dirtyFlags & 0x80000aL) != 0L) {
                if(baseViewModel != null) {
                    primaryColor = baseViewModel.primaryColor;
                } else {
                    primaryColor = null;
                }
                // Registering null in a slot removes the previous observer, so a removed theme
                // stops delivering color changes.
                updateRegistration(3, primaryColor);
                if(primaryColor != null) {
                    primaryColorValue = primaryColor.get();
                } else {
                    // Without a theme the color is 0, which as an ARGB int is fully transparent.
                    primaryColorValue = 0;
                }
            } else {
                primaryColor = null;
                primaryColorValue = 0;
            }
            if((dirtyFlags & 0x800082L) != 0L) {
                ObservableField<Drawable> textFieldBackgroundField;
                if(baseViewModel != null) {
                    textFieldBackgroundField = baseViewModel.textFieldBackground;
                } else {
                    textFieldBackgroundField = null;
                }
                updateRegistration(7, textFieldBackgroundField);
                if(textFieldBackgroundField != null) {
                    textFieldBackground = textFieldBackgroundField.get();
                } else {
                    textFieldBackground = null;
                }
            } else {
                textFieldBackground = null;
            }
        } else {
            primaryColor = null;
            primaryColorValue = 0;
            textFieldBackground = null;
        }
        boolean loaded;
        String deleteText;
        boolean canSave;
        String[] pauseDayLabels;
        String title;
        String notificationEmail;
        String pauseStateText;
        int sequenceContainerVisibility;
        int spinnerLayoutVisibility;
        String autoLendText;
        int pauseIndex;
        int extraLayoutVisibility;
        int secondaryLayoutVisibility;
        CharSequence pausedUntilText;
        boolean updating;
        int labelTextVisibility;
        int progressBarVisibility;
        boolean automaticLending;
        boolean pauseEnabled;
        Placeholder placeholder;
        // 0xffff7a is the union of every view-model mask below. When none of those bits is set,
        // the whole block is skipped and every value keeps its default.
        if((dirtyFlags & 0xffff7aL) != 0L) {
            long labelHiddenFlags = dirtyFlags & 0x808200L;
            if(labelHiddenFlags != 0L) {
                boolean labelHidden;
                if(reservationViewModel != null) {
                    labelHidden = reservationViewModel.isLabelHidden();
                } else {
                    labelHidden = false;
                }
                if(labelHiddenFlags != 0L) {
                    // Records the branch taken in a high bit of the local copy only: 0x8000000
                    // when hidden, 0x4000000 when shown. Some later steps test such branch bits to
                    // decide which conditional results they must compute.
                    dirtyFlags |= labelHidden ? 134217728L : 67108864L;
                }
                if(labelHidden) {
                    labelTextVisibility = View.GONE;
                } else {
                    labelTextVisibility = View.VISIBLE;
                }
            } else {
                labelTextVisibility = 0;
            }
            // The email text is read only when the model, its reservationEmail property or the
            // full-rebind bit is dirty. With no model the field receives null.
            if((dirtyFlags & 0x804200L) != 0L && reservationViewModel != null) {
                notificationEmail = reservationViewModel.getNotificationEmail();
            } else {
                notificationEmail = null;
            }
            // The loaded flag is isReady. It is recomputed when the model, its state, the state's
            // visibility, loading or ready changes. Its true branch bit 0x2000000000 later enables
            // the busy check.
            long loadedFlags = dirtyFlags & 0x803a20L;
            if(loadedFlags != 0L) {
                if(reservationViewModel != null) {
                    loaded = reservationViewModel.isReady();
                } else {
                    loaded = false;
                }
                if(loadedFlags != 0L) {
                    if(loaded) {
                        dirtyFlags |= 0x2000000000L;
                    } else {
                        dirtyFlags |= 0x1000000000L;
                    }
                }
            } else {
                loaded = false;
            }
            if((dirtyFlags & 0x800210L) != 0L) {
                ObservableField<String> titleField;
                if(reservationViewModel != null) {
                    titleField = reservationViewModel.title;
                } else {
                    titleField = null;
                }
                // Registers the title field in slot 4, so changes to the field itself reach
                // onChangeTextField.
                updateRegistration(4, titleField);
                if(titleField != null) {
                    title = titleField.get();
                } else {
                    title = null;
                }
            } else {
                title = null;
            }
            if((0x880200L & dirtyFlags) != 0L && reservationViewModel != null) {
                pauseDayLabels = reservationViewModel.getPauseDayLabels();
            } else {
                pauseDayLabels = null;
            }
            // Registers the state object in slot 5, so its visible property reaches
            // onChangeStatus. The same object is handed to the included placeholder layout.
            if((dirtyFlags & 0x800220L) != 0L) {
                if(reservationViewModel != null) {
                    placeholder = reservationViewModel.getState();
                } else {
                    placeholder = null;
                }
                updateRegistration(5, placeholder);
            } else {
                placeholder = null;
            }
            // In create mode the delete label is null. Otherwise the included button layout
            // receives the localized delete string.
            long createModeFlags = 0xa00200L & dirtyFlags;
            if(createModeFlags != 0L) {
                boolean createMode;
                if(reservationViewModel != null) {
                    createMode = reservationViewModel.isCreateMode();
                } else {
                    createMode = false;
                }
                if(createModeFlags != 0L) {
                    dirtyFlags |= createMode ? 2147483648L : 1073741824L;
                }
                if(!createMode) {
                    deleteText = getRoot().getResources().getString(R.string.delete);
                } else {
                    deleteText = null;
                }
            } else {
                deleteText = null;
            }
            // isBusy is checked again whenever the model or its loading property changes.
            long updatingFlags = dirtyFlags & 0x801200L;
            if(updatingFlags != 0L) {
                if(reservationViewModel != null) {
                    updating = reservationViewModel.isBusy();
                } else {
                    updating = false;
                }
                if(updatingFlags != 0L) {
                    dirtyFlags |= updating ? 536870912L : 268435456L;
                }
                // The progress bar is shown only while the model is busy.
                if(!updating) {
                    progressBarVisibility = View.GONE;
                } else {
                    progressBarVisibility = View.VISIBLE;
                }
            } else {
                updating = false;
                progressBarVisibility = 0;
            }
            if((dirtyFlags & 0x820200L) != 0L && reservationViewModel != null) {
                pauseStateText = reservationViewModel.getPauseStateText();
            } else {
                pauseStateText = null;
            }
            // This mask also contains the theme bits 0x2 and 0x8 because the switch text color
            // uses the primary color while lending is on. The checked state and the text need only
            // the model or the field, which is why they use the narrower mask 0x800240.
            long automaticLendingFlags = dirtyFlags & 0x80024aL;
            if(automaticLendingFlags != 0L) {
                ObservableBoolean automaticLendingField;
                if(reservationViewModel != null) {
                    automaticLendingField = reservationViewModel.automaticLending;
                } else {
                    automaticLendingField = null;
                }
                // Registers the automaticLending field in slot 6. A change coming from the switch
                // through autoLendListener therefore returns here as a dirty bit.
                updateRegistration(6, automaticLendingField);
                if(automaticLendingField != null) {
                    automaticLending = automaticLendingField.get();
                } else {
                    automaticLending = false;
                }
                if(automaticLendingFlags != 0L) {
                    dirtyFlags |= automaticLending ? 33554432L : 16777216L;
                }
                if((dirtyFlags & 0x800240L) != 0L) {
                    dirtyFlags |= automaticLending ? 35184372088832L : 17592186044416L;
                }
                if((dirtyFlags & 0x800240L) != 0L) {
                    Resources resources;
                    int autoLendTextId;
                    if(automaticLending) {
                        resources = this.primarySwitch.getResources();
                        autoLendTextId = R.string.reservation_state_auto_lend_on;
                    } else {
                        resources = this.primarySwitch.getResources();
                        autoLendTextId = R.string.reservation_state_auto_lend_off;
                    }
                    autoLendText = resources.getString(autoLendTextId);
                } else {
                    autoLendText = null;
                }
            } else {
                automaticLending = false;
                autoLendText = null;
            }
            // Without a view model the neutral button is disabled. Property BR.emailValid
            // (0x400000) or a new model rechecks it.
            canSave = (dirtyFlags & 0xc00200L) != 0L && reservationViewModel != null ? reservationViewModel.canSave() : false;
            // A days index of -1 hides the spinner row. Any other value, including the 0 used when
            // there is no model, shows the row and selects that position. For example, index 2
            // makes the row visible and selects the third entry.
            long pauseIndexFlags = dirtyFlags & 0x840200L;
            if(pauseIndexFlags != 0L) {
                if(reservationViewModel != null) {
                    pauseIndex = reservationViewModel.getReservationPauseDaysIndex();
                } else {
                    pauseIndex = 0;
                }
                boolean hasPauseIndex = pauseIndex != -1;
                if(pauseIndexFlags != 0L) {
                    dirtyFlags |= hasPauseIndex ? 2199023255552L : 1099511627776L;
                }
                if(!hasPauseIndex) {
                    spinnerLayoutVisibility = View.GONE;
                } else {
                    spinnerLayoutVisibility = View.VISIBLE;
                }
            } else {
                pauseIndex = 0;
                spinnerLayoutVisibility = 0;
            }
            // Registers pauseVisible in slot 8. True shows extraLayout; false or a missing field
            // hides it.
            long pauseVisibleFlags = dirtyFlags & 0x800300L;
            if(pauseVisibleFlags != 0L) {
                ObservableBoolean pauseVisibleField;
                if(reservationViewModel != null) {
                    pauseVisibleField = reservationViewModel.pauseVisible;
                } else {
                    pauseVisibleField = null;
                }
                updateRegistration(8, pauseVisibleField);
                boolean pauseVisible;
                if(pauseVisibleField != null) {
                    pauseVisible = pauseVisibleField.get();
                } else {
                    pauseVisible = false;
                }
                if(pauseVisibleFlags != 0L) {
                    dirtyFlags |= pauseVisible ? 8589934592L : 4294967296L;
                }
                if(!pauseVisible) {
                    extraLayoutVisibility = View.GONE;
                } else {
                    extraLayoutVisibility = View.VISIBLE;
                }
            } else {
                extraLayoutVisibility = 0;
            }
            // A non-null paused-until text shows the sequence container and fills messageText. A
            // null text hides the container.
            long pausedUntilFlags = dirtyFlags & 0x900200L;
            if(pausedUntilFlags != 0L) {
                if(reservationViewModel != null) {
                    pausedUntilText = reservationViewModel.getPausedUntilText();
                } else {
                    pausedUntilText = null;
                }
                boolean hasPausedUntilText = pausedUntilText != null;
                if(pausedUntilFlags != 0L) {
                    dirtyFlags |= hasPausedUntilText ? 562949953421312L : 281474976710656L;
                }
                if(hasPausedUntilText) {
                    sequenceContainerVisibility = View.VISIBLE;
                } else {
                    sequenceContainerVisibility = View.GONE;
                }
            } else {
                sequenceContainerVisibility = 0;
                pausedUntilText = null;
            }
            // Registers automaticLendingVisible in slot 10. True shows secondaryLayout; false or a
            // missing field hides it.
            long automaticLendingVisibleFlags = dirtyFlags & 0x800600L;
            if(automaticLendingVisibleFlags != 0L) {
                ObservableBoolean automaticLendingVisibleField;
                if(reservationViewModel != null) {
                    automaticLendingVisibleField = reservationViewModel.automaticLendingVisible;
                } else {
                    automaticLendingVisibleField = null;
                }
                updateRegistration(10, automaticLendingVisibleField);
                boolean automaticLendingVisible;
                if(automaticLendingVisibleField != null) {
                    automaticLendingVisible = automaticLendingVisibleField.get();
                } else {
                    automaticLendingVisible = false;
                }
                if(automaticLendingVisibleFlags != 0L) {
                    dirtyFlags |= automaticLendingVisible ? 140737488355328L : 70368744177664L;
                }
                if(!automaticLendingVisible) {
                    secondaryLayoutVisibility = View.GONE;
                } else {
                    secondaryLayoutVisibility = View.VISIBLE;
                }
            } else {
                secondaryLayoutVisibility = 0;
            }
            // pauseEnabled also depends on the theme bits, because the secondary switch text color
            // uses the primary color while pausing is on.
            long pauseEnabledFlags = dirtyFlags & 0x81020aL;
            if(pauseEnabledFlags != 0L) {
                if(reservationViewModel != null) {
                    pauseEnabled = reservationViewModel.isPauseEnabled();
                } else {
                    pauseEnabled = false;
                }
                if(pauseEnabledFlags != 0L) {
                    dirtyFlags |= pauseEnabled ? 34359738368L : 17179869184L;
                }
            } else {
                pauseEnabled = false;
            }
        } else {
            automaticLending = false;
            pauseEnabled = false;
            pausedUntilText = null;
            secondaryLayoutVisibility = 0;
            deleteText = null;
            progressBarVisibility = 0;
            notificationEmail = null;
            labelTextVisibility = 0;
            sequenceContainerVisibility = 0;
            canSave = false;
            updating = false;
            loaded = false;
            placeholder = null;
            extraLayoutVisibility = 0;
            spinnerLayoutVisibility = 0;
            pauseIndex = 0;
            pauseDayLabels = null;
            autoLendText = null;
            pauseStateText = null;
            title = null;
        }
        // Bits 0x2000000 and 0x800000000 are the true branches of automaticLending and
        // pauseEnabled. When either switch is on, its text color needs the primary color, so the
        // color is read and registered here even if no theme bit was dirty.
        if((dirtyFlags & 0x802000000L) != 0L) {
            if(baseViewModel != null) {
                primaryColor = baseViewModel.primaryColor;
            }
            updateRegistration(3, primaryColor);
            if(primaryColor != null) {
                primaryColorValue = primaryColor.get();
            }
        }
        boolean notUpdating;
        // 0x2000000000 is the loaded branch, so isBusy is only consulted for a loaded model.
        if((dirtyFlags & 0x2000000000L) != 0L) {
            if(reservationViewModel != null) {
                updating = reservationViewModel.isBusy();
            }
            if((dirtyFlags & 0x801200L) != 0L) {
                dirtyFlags |= updating ? 536870912L : 268435456L;
            }
            notUpdating = !updating;
        } else {
            notUpdating = false;
        }
        int primarySwitchTextColor;
        // With lending on, the switch text uses the theme's primary color; with lending off, it
        // uses the middle grey resource. For example, lending on with no theme gives color 0.
        if((dirtyFlags & 0x80024aL) != 0L) {
            if(automaticLending) {
                primarySwitchTextColor = primaryColorValue;
            } else {
                primarySwitchTextColor = getColorFromResource(this.primarySwitch, R.color.textColor_middleGrey);
            }
        } else {
            primarySwitchTextColor = 0;
        }
        int secondarySwitchTextColor;
        if((dirtyFlags & 0x81020aL) != 0L) {
            if(pauseEnabled) {
                secondarySwitchTextColor = primaryColorValue;
            } else {
                secondarySwitchTextColor = getColorFromResource(secondarySwitch, R.color.textColor_middleGrey);
            }
        } else {
            secondarySwitchTextColor = 0;
        }
        // Combines the loaded flag with not being busy: notUpdating stays true only when the model
        // is loaded and not busy. Its true branch bit 0x80000000000 gates the placeholder check
        // below.
        long statusFlags = dirtyFlags & 0x803a20L;
        if(statusFlags != 0L) {
            if(!loaded) {
                notUpdating = false;
            }
            if(statusFlags != 0L) {
                dirtyFlags |= notUpdating ? 8796093022208L : 4398046511104L;
            }
        } else {
            notUpdating = false;
        }
        boolean placeholderHidden;
        // The placeholder state is consulted only for a model that is loaded and not busy. A
        // missing state counts as hidden.
        if((dirtyFlags & 0x80000000000L) != 0L) {
            placeholder = reservationViewModel != null ? reservationViewModel.getState() : placeholder;
            updateRegistration(5, placeholder);
            if(placeholder != null ? !placeholder.isVisible() : true) {
                placeholderHidden = true;
            } else {
                placeholderHidden = false;
            }
        } else {
            placeholderHidden = false;
        }
        // The status layout is visible only when the model is loaded, not busy and shows no
        // visible placeholder. For example, a loaded, idle model with a null state gives VISIBLE,
        // while a loaded but busy model gives GONE.
        long statusLayoutFlags = dirtyFlags & 0x803a20L;
        int statusLayoutVisibility;
        if(statusLayoutFlags != 0L) {
            if(!notUpdating) {
                placeholderHidden = false;
            }
            if(statusLayoutFlags != 0L) {
                dirtyFlags |= placeholderHidden ? 549755813888L : 274877906944L;
            }
            statusLayoutVisibility = placeholderHidden ? View.VISIBLE : View.GONE;
        } else {
            statusLayoutVisibility = 0;
        }
        // From here on, results are written to the views, each under the same mask that was used
        // to compute it.
        if((dirtyFlags & 0x800082L) != 0L) {
            ViewBindingAdapter.setBackground(this.textInput, textFieldBackground);
        }
        if((dirtyFlags & 0x804200L) != 0L) {
            TextViewBindingAdapter.setText(this.textInput, notificationEmail);
        }
        if((dirtyFlags & 0x80000aL) != 0L) {
            this.textInput.setTextColor(primaryColorValue);
            SwitchBindings.setThumbTint(this.primarySwitch, primaryColorValue);
            SwitchBindings.setThumbTint(this.secondarySwitch, primaryColorValue);
            // The indeterminate tint list setter exists only from API 21, so older devices keep
            // the default progress color.
            if(getBuildSdkInt() >= 21) {
                this.progressBar.setIndeterminateTintList(Converters.convertColorToColorStateList(primaryColorValue));
            }
        }
        // Listeners and the fixed button texts are set only on a full rebind. The bit 0x800000
        // comes from invalidateAll alone; no property handler sets it.
        if((0x800000L & dirtyFlags) != 0L) {
            // Passing nameTextListener as the after-change hook sends every edit of the email
            // field into the model.
            TextViewBindingAdapter.setTextWatcher(this.textInput, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, nameTextListener);
            this.sectionHeader.setNextListener(saveClickListener);
            this.sectionHeader.setPlayPauseListener(cancelClickListener);
            this.sectionHeader.setArtist(getRoot().getResources().getString(R.string.cancel));
            this.sectionHeader.setPreviousListener(resetClickListener);
            this.sectionHeader.setTitle(getRoot().getResources().getString(R.string.save));
            AdapterViewBindingAdapter.setOnItemSelectedListener(this.spinner
                    , this.itemSelectedListener
                    , (AdapterViewBindingAdapter.OnNothingSelected)null
                    , (InverseBindingListener)null);
            SwitchCompat primarySwitch = this.primarySwitch;
            CompoundButton.OnCheckedChangeListener checkedChangeListener = (CompoundButton.OnCheckedChangeListener)null;
            CompoundButtonBindingAdapter.setListeners(primarySwitch, checkedChangeListener, autoLendListener);
            CompoundButtonBindingAdapter.setListeners(this.secondarySwitch, checkedChangeListener, secondSwitchListener);
        }
        // Applies the delete label computed from create mode to the included button layout.
        if((0xa00200L & dirtyFlags) != 0L) {
            this.sectionHeader.setAlbum(deleteText);
        }
        // Applies the canSave result to the included button layout whenever the model or
        // emailValid changes.
        if((0xc00200L & dirtyFlags) != 0L) {
            this.sectionHeader.setShuffle(canSave);
        }
        // Hands the theme to both included layouts so they can apply it in their own binding pass.
        if((0x800002L & dirtyFlags) != 0L) {
            this.sectionHeader.setTrack(baseViewModel);
            this.placeholderLayout.setViewModel(baseViewModel);
        }
        if((0x800220L & dirtyFlags) != 0L) {
            this.placeholderLayout.setItemModel(placeholder);
        }
        if((0x900200L & dirtyFlags) != 0L) {
            this.sequenceContainer.setVisibility(sequenceContainerVisibility);
            TextViewBindingAdapter.setText(this.messageText, pausedUntilText);
        }
        if((0x800600L & dirtyFlags) != 0L) {
            this.secondaryLayout.setVisibility(secondaryLayoutVisibility);
        }
        if((dirtyFlags & 0x801200L) != 0L) {
            this.progressBar.setVisibility(progressBarVisibility);
        }
        if((dirtyFlags & 0x803a20L) != 0L) {
            this.statusLayout.setVisibility(statusLayoutVisibility);
        }
        if((dirtyFlags & 0x808200L) != 0L) {
            this.labelText.setVisibility(labelTextVisibility);
        }
        if((0x800300L & dirtyFlags) != 0L) {
            this.extraLayout.setVisibility(extraLayoutVisibility);
        }
        // Visibility and selection are applied together because both come from the same days
        // index.
        if((0x840200L & dirtyFlags) != 0L) {
            this.spinnerLayout.setVisibility(spinnerLayoutVisibility);
            AdapterViewBindingAdapter.setSelectedItemPosition(this.spinner, pauseIndex);
        }
        // Replaces the spinner entries with the model's pause day labels. A null array comes from
        // a missing model.
        if((0x880200L & dirtyFlags) != 0L) {
            AbsSpinnerBindingAdapter.setEntries(this.spinner, pauseDayLabels);
        }
        if((dirtyFlags & 0x800240L) != 0L) {
            CompoundButtonBindingAdapter.setChecked(this.primarySwitch, automaticLending);
            TextViewBindingAdapter.setText(this.primarySwitch, autoLendText);
        }
        if((dirtyFlags & 0x80024aL) != 0L) {
            this.primarySwitch.setTextColor(primarySwitchTextColor);
        }
        if((0x810200L & dirtyFlags) != 0L) {
            CompoundButtonBindingAdapter.setChecked(this.secondarySwitch, pauseEnabled);
        }
        if((0x820200L & dirtyFlags) != 0L) {
            TextViewBindingAdapter.setText(this.secondarySwitch, pauseStateText);
        }
        if((dirtyFlags & 0x81020aL) != 0L) {
            this.secondarySwitch.setTextColor(secondarySwitchTextColor);
        }
        if((dirtyFlags & 0x800210L) != 0L) {
            this.toolbar.setTitle(title);
        }
        // The included bindings run their pending bindings after this binding has pushed its
        // values into them.
        executeBindingsOn(this.placeholderLayout);
        executeBindingsOn(this.sectionHeader);
    }

    /**
     * The selected spinner position goes straight to setReservationPauseDaysIndex. It is ignored when there is no
     * view model.
     */
    @Override
    public final void onItemSelected(int callbackId, AdapterView adapterView, View view, int index, long value) {
        ReservationViewModel reservationViewModel = this.reservationViewModel;
        boolean reservationViewModelJavaLangObjectNull = (reservationViewModel) != (null);

        if(reservationViewModelJavaLangObjectNull) {
            reservationViewModel.setReservationPauseDaysIndex(index);
        }
    }

    /**
     * Dispatches on the callback id given to each ViewClickListener in the constructor (2, 3 or
     * 4). Each case reads the current view model and does nothing when it is null. Any other id is
     * ignored.
     */
    @Override
    public final void onItemClick(int callbackId, View view) {
        ReservationViewModel reservationViewModel = null;
        boolean reservationViewModelJavaLangObjectNull = false;

        switch(callbackId) {
            case 2: {
                reservationViewModel = this.reservationViewModel;
                reservationViewModelJavaLangObjectNull = (reservationViewModel) != (null);

                if(reservationViewModelJavaLangObjectNull) {
                    reservationViewModel.setAutomaticLending(true);
                }
                break;
            }
            case 3: {
                reservationViewModel = this.reservationViewModel;
                reservationViewModelJavaLangObjectNull = (reservationViewModel) != (null);

                if(reservationViewModelJavaLangObjectNull) {
                    reservationViewModel.cancel();
                }
                break;
            }
            case 4: {
                reservationViewModel = this.reservationViewModel;
                reservationViewModelJavaLangObjectNull = (reservationViewModel) != (null);

                if(reservationViewModelJavaLangObjectNull) {
                    reservationViewModel.save();
                }
                break;
            }
        }
    }
}
