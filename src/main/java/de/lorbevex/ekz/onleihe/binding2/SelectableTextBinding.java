/*
 * Binds one TextView from four inputs. Label text sets the text, an emphasis flag adds end
 * padding, a selected flag switches the text color, and a theme model supplies the primary color
 * used when selected. Each setter ORs one bit under the lock and requests a rebind: 0x4 text, 0x8
 * emphasis, 0x2 model, 0x10 selection. Bit 0x1 comes from primaryColor changes and 0x20 from
 * invalidateAll. executeBindings snapshots the bits and reapplies only the padding, text or color
 * whose mask they meet.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public class SelectableTextBinding extends BaseTextBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    /**
     * Starts as -1 so the first pass treats every input as dirty; it is guarded by this object's
     * lock.
     */
    private long dirtyFlags = -1L;

    public SelectableTextBinding(DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 1, sIncludes, sViewsWithIds));
    }

    private SelectableTextBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // Two observable slots: 0 holds the primary color ObservableInt and 1 the theme model.
        super(bindingComponent, view, 0x2, (TextView) bindings[0]);
        this.textView.setTag(null);
        this.setRootTag(view);
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // 0x20 appears in every view mask (0x28, 0x24, 0x33), so it redraws padding, text and
            // color.
            dirtyFlags = 0x20L;
        }
        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // The label variable sets the text and dropDown sets the emphasis flag. Passing null for
        // dropDown or selected throws a NullPointerException when the Boolean is unboxed.
        if (BR.label == variableId) {
            setText((java.lang.String) variable);
        } else if (BR.dropDown == variableId) {
            setEmphasized((Boolean) variable);
        } else if (BR.themeVM == variableId) {
            setModel((ThemeViewModel) variable);
        } else if (BR.selected == variableId) {
            setSelected((Boolean) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setText(String text) {
        this.text = text;
        synchronized(this) {
            dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.label);
        super.requestRebind();
    }

    public void setEmphasized(boolean emphasized) {
        this.emphasized = emphasized;
        synchronized(this) {
            dirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.dropDown);
        super.requestRebind();
    }

    public void setModel(ThemeViewModel model) {
        // Observing the model in slot 1 makes a whole-object change set bit 0x2, which re-runs the
        // color step.
        this.updateRegistration(0x1, model);
        this.model = model;
        synchronized(this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        synchronized(this) {
            dirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.selected);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeModelCount((ObservableInt) object, fieldId);
            case 1 :
                return onChangeModel((ThemeViewModel) object, fieldId);
        }
        return false;
    }

    /**
     * Slot 0 is the primaryColor ObservableInt. BR._all means its value changed, and bit 0x1
     * then re-runs only the color blocks.
     */
    private boolean onChangeModelCount(ObservableInt ModelCount, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeModel(ThemeViewModel Model, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ObservableInt modelPrimaryColor = null;
        java.lang.String text = this.text;
        boolean emphasized = this.emphasized;
        ThemeViewModel model = this.model;
        boolean selected = this.selected;
        float textViewPaddingEndEmphasizedViewGetR = 0.0f;

        if ((dirtyFlags & 0x28L) != 0) {
            if ((dirtyFlags & 0x28L) != 0) {
                if (emphasized) {
                    dirtyFlags |= 0x80L;
                } else {
                    dirtyFlags |= 0x40L;
                }
            }

            // End padding is margin_blue in pixels when emphasized and 0 otherwise, so turning
            // emphasis off removes the padding again.
            if (emphasized) {

                textViewPaddingEndEmphasizedViewGetR = textView.getResources().getDimension(R.dimen.margin_blue);
            }
        }
        // 0x200 records a selected view, and only then is primaryColor read below.
        if ((dirtyFlags & 0x33L) != 0) {
            if (selected) {
                dirtyFlags |= 0x200L;
            } else {
                dirtyFlags |= 0x100L;
            }
        }
        int colorValue = 0;
        int selectedColorValueTextViewAndroidColorTextColor_lightGrey2_p6 = 0;
        if ((dirtyFlags & 0x200L) != 0) {
            if (model != null) {
                // read model.primaryColor
                modelPrimaryColor = model.primaryColor;
            }
            // Registers slot 0 on the model's current primary color so a change to it sets bit
            // 0x1. A null model or color leaves the value at 0.
            updateRegistration(0, modelPrimaryColor);
            if (modelPrimaryColor != null) {
                colorValue = modelPrimaryColor.get();
            }
        }
        // Example: a selected view with a primary color set renders in that color. An unselected
        // view uses textColor_lightGrey2, and a selected view with no model gets text color 0.
        if ((dirtyFlags & 0x33L) != 0) {
            // read selected ? colorValue : R.color.textColor_lightGrey2
            selectedColorValueTextViewAndroidColorTextColor_lightGrey2_p6 = ((selected)) ? colorValue : getColorFromResource(textView, R.color.textColor_lightGrey2);
        }

        if ((dirtyFlags & 0x28L) != 0) {

            android.databinding.adapters.ViewBindingAdapter.setPaddingEnd(this.textView, textViewPaddingEndEmphasizedViewGetR);
        }
        // The text is rewritten only for text changes or invalidate-all.
        if ((dirtyFlags & 0x24L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.textView, text);
        }
        if ((dirtyFlags & 0x33L) != 0) {

            this.textView.setTextColor(selectedColorValueTextViewAndroidColorTextColor_lightGrey2_p6);
        }
    }
}
