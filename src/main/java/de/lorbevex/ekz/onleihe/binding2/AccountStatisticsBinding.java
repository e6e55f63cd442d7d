/*
 * Binds a statistics row to two observed models: a ThemeViewModel whose primaryColor tints the
 * progress bar, and a StatisticsItem whose title, count, limit, icon, text and summary fill the
 * text views, the icon and the progress bar. Setters and change callbacks only OR bits into
 * dirtyFlags under the object lock and request a rebind. executeBindings later takes and clears
 * those bits and refreshes just the views whose mask overlaps them. Listener slot 0 holds the
 * primaryColor ObservableInt, slot 1 the ThemeViewModel and slot 2 the StatisticsItem.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.ImageBindings;
import de.lorbevex.ekz.onleihe.binding.ProgressBarBindings;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.accounts.StatisticsItem;

public class AccountStatisticsBinding extends MyAccountStatisticsBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps the flProgressContainer id to index 6 of the bindings array, which the constructor
     * passes to the superclass as a FrameLayout; indices 0 to 5 hold the tagged views.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.flProgressContainer, 6);
    }

    /**
     * Bit layout: 0x1 primaryColor, 0x2 ThemeViewModel, 0x4 StatisticsItem, 0x8 title, 0x10 limit,
     * 0x20 count, 0x40 icon, 0x80 text, 0x100 summary, 0x200 full rebind. The constructor's
     * invalidateAll replaces the initial -1 with 0x200.
     */
    private long dirtyFlags = -1;
    // views
    private final LinearLayout statisticsLayout;
    private final TextView titleView;
    private final ProgressBar progressBar;
    private final ImageView iconView;
    private final TextView subtitleView;
    private final TextView valueView;

    public AccountStatisticsBinding(
            DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(
                bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    private AccountStatisticsBinding(DataBindingComponent bindingComponent,
            View root, Object[] bindings) {
        // The 3 is the number of listener slots used by updateRegistration and onFieldChange.
        super(bindingComponent, root, 3,
                (FrameLayout) bindings[6]);
        this.statisticsLayout = (LinearLayout) bindings[0];
        this.statisticsLayout.setTag(null);
        this.titleView = (TextView) bindings[1];
        this.titleView.setTag(null);
        this.progressBar = (ProgressBar) bindings[2];
        this.progressBar.setTag(null);
        this.iconView = (ImageView) bindings[3];
        this.iconView.setTag(null);
        this.subtitleView = (TextView) bindings[4];
        this.subtitleView.setTag(null);
        this.valueView = (TextView) bindings[5];
        this.valueView.setTag(null);
        setRootTag(root);
        // The full-rebind bit makes the first pass fill every view even before any model is set;
        // with both models null the texts become null, the icon 0 and the progress 0 of 0.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x200 is part of every mask tested in executeBindings, so this forces every view to
            // refresh; it replaces the pending bits rather than ORing into them.
            dirtyFlags = 0x200;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // BR.themeVM routes to setAccount and BR.viewModel to setStatistics; any other id is
        // ignored and reported as false.
        if (BR.themeVM == variableId) {
            setAccount((ThemeViewModel) variable);
        } else if (BR.viewModel == variableId) {
            setStatistics((StatisticsItem) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setAccount(ThemeViewModel account) {
        // Moving slot 1 to the new model lets its BR._all notifications set 0x2 through
        // onChangeAccount; its primaryColor is registered in slot 0 only during the next
        // executeBindings.
        updateRegistration(1, account);
        this.account = account;
        synchronized (this) {
            dirtyFlags |= 0x2;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setStatistics(StatisticsItem statistics) {
        // Slot 2 now listens to this StatisticsItem, so each of its title, limit, count, icon,
        // text and summary notifications marks its own bit in onChangeStatistics.
        updateRegistration(2, statistics);
        this.statistics = statistics;
        synchronized (this) {
            dirtyFlags |= 0x4;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeAccountPrimaryColor(
                        (ObservableInt) object, fieldId);
            case 1:
                return onChangeAccount((ThemeViewModel) object, fieldId);
            case 2:
                return onChangeStatistics((StatisticsItem) object, fieldId);
        }
        return false;
    }

    private boolean onChangeAccountPrimaryColor(ObservableInt AccountPrimaryColor, int fieldId) {
        // ObservableInt reports set() as BR._all, so only that id counts; any other field id is
        // ignored.
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x1;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeAccount(ThemeViewModel Account, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x2;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeStatistics(StatisticsItem Statistics, int fieldId) {
        // Each property id marks a narrow bit so only its views rebind: BR.count sets 0x20, which
        // matches only mask 0x234, so executeBindings rereads count and limit and re-animates the
        // progress bar while the text views stay untouched. BR._all sets 0x4, which every
        // statistics mask contains.
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x4;
            }
            return true;
        } else if (fieldId == BR.title) {
            synchronized (this) {
                dirtyFlags |= 0x8;
            }
            return true;
        } else if (fieldId == BR.limit) {
            synchronized (this) {
                dirtyFlags |= 0x10;
            }
            return true;
        } else if (fieldId == BR.count) {
            synchronized (this) {
                dirtyFlags |= 0x20;
            }
            return true;
        } else if (fieldId == BR.icon) {
            synchronized (this) {
                dirtyFlags |= 0x40;
            }
            return true;
        } else if (fieldId == BR.text) {
            synchronized (this) {
                dirtyFlags |= 0x80;
            }
            return true;
        } else if (fieldId == BR.summary) {
            synchronized (this) {
                dirtyFlags |= 0x100;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Copying and clearing the flags under the lock means a change arriving during this
            // pass sets fresh bits that this pass does not wipe.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ThemeViewModel account = this.account;
        int accountPrimaryColorGet = 0;
        int statisticsCount = 0;
        int statisticsLimit = 0;
        StatisticsItem statistics = this.statistics;
        CharSequence statisticsText = null;
        String statisticsTitle = null;
        int statisticsIcon = 0;
        String statisticsSummary = null;

        // 0x203 covers primaryColor, the ThemeViewModel and a full rebind; slot 0 is re-registered
        // onto the current primaryColor so its later set() calls mark 0x1. With no ThemeViewModel,
        // slot 0 gets null and the tint colour stays 0.
        if ((dirtyFlags & 0x203) != 0) {
            ObservableInt accountPrimaryColor = null;
            if (account != null) {
                // read account.primaryColor
                accountPrimaryColor = account.primaryColor;
            }
            updateRegistration(0, accountPrimaryColor);

            if (accountPrimaryColor != null) {
                // read account.primaryColor.get()
                accountPrimaryColorGet = accountPrimaryColor.get();
            }
        }
        // 0x3fc is the union of all statistics bits and the full-rebind bit; each inner mask adds
        // property bits to 0x204, e.g. 0x20c for title, 0x304 for summary. Count and limit share
        // 0x234 because animateProgress takes both.
        if ((dirtyFlags & 0x3fc) != 0) {


            if ((dirtyFlags & 0x234) != 0) {

                if (statistics != null) {
                    // read statistics.count
                    statisticsCount = statistics.getCount();
                    // read statistics.limit
                    statisticsLimit = statistics.getLimit();
                }
            }
            if ((dirtyFlags & 0x284) != 0) {

                if (statistics != null) {
                    // read statistics.text
                    statisticsText = statistics.getText();
                }
            }
            if ((dirtyFlags & 0x20c) != 0) {

                if (statistics != null) {
                    // read statistics.title
                    statisticsTitle = statistics.getTitle();
                }
            }
            if ((dirtyFlags & 0x244) != 0) {

                if (statistics != null) {
                    // read statistics.icon
                    statisticsIcon = statistics.getIcon();
                }
            }
            if ((dirtyFlags & 0x304) != 0) {

                if (statistics != null) {
                    // read statistics.summary
                    statisticsSummary = statistics.getSummary();
                }
            }
        }
        if ((dirtyFlags & 0x20c) != 0) {

            TextViewBindingAdapter.setText(this.titleView, statisticsTitle);
            // The content description is set only when getBuildSdkInt() reports 4 or higher; the
            // icon reuses the title as its description.
            if (getBuildSdkInt() >= 4) {
                this.iconView.setContentDescription(statisticsTitle);
            }
        }
        if ((dirtyFlags & 0x234) != 0) {

            ProgressBarBindings.animateProgress(this.progressBar, statisticsCount, statisticsLimit);
        }
        if ((dirtyFlags & 0x203) != 0) {

            // The tint is recomputed from the current primary colour and the
            // my_account_statistics_progress drawable whenever 0x1, 0x2 or 0x200 is set,
            // independent of the statistics bits.
            ProgressBarBindings.setProgressTint(this.progressBar, accountPrimaryColorGet, getDrawableFromResource(this.progressBar, R.drawable.my_account_statistics_progress));
        }
        if ((dirtyFlags & 0x244) != 0) {

            ImageBindings.setImageResourceId(this.iconView, statisticsIcon);
        }
        if ((dirtyFlags & 0x284) != 0) {

            TextViewBindingAdapter.setText(this.subtitleView, statisticsText);
        }
        if ((dirtyFlags & 0x304) != 0) {

            TextViewBindingAdapter.setText(this.valueView, statisticsSummary);
        }
    }
}
