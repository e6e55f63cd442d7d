/*
 * Binds the reader settings layout. onBind sets the TeaReader singleton and the context's
 * ThemeViewModel on the outer binding, then on each of its border, color and font size sections.
 * Nothing is bound without a reader or a context, and the remaining lifecycle overrides only
 * delegate to the superclass.
 */
package de.lorbevex.ekz.onleihe.fragment.reader;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding2.ReaderSettingsBaseBinding;
import de.lorbevex.ekz.onleihe.fragment.ServiceBindingFragment;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

/**
 * Reader settings screen. The border, color and font size sections are each bound to both
 * the app theme (ThemeViewModel) and the reader.
 */
public class SettingsFragment
        extends ServiceBindingFragment<ReaderSettingsBaseBinding> {

    /**
     * Reader singleton from onCreate; null when no reader exists, which makes onBind leave the
     * layout unbound.
     */
    private TeaReader readerModel;

    public static SettingsFragment newInstance(final Context context) {
        return (SettingsFragment) instantiate(context,
                SettingsFragment.class.getName());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.readerModel = TeaReader.getInstance();
    }

    @Override
    protected void onBind(final ReaderSettingsBaseBinding binding,
                          final Bundle savedInstanceState) {
        super.onBind(binding, savedInstanceState);
        final Context context = getContext();
        if (this.readerModel != null && context != null) {
            // The theme comes from the context, while the reader comes from its own
            // singleton.
            final ThemeViewModel document =
                    ThemeViewModel.getInstance(context);
            binding.setSettings(this.readerModel);
            binding.setDocument(document);
            // The section variables are set after this flush, so this call does not apply them.
            binding.executePendingBindings();
            // The sections use different variable names for the same two objects: the border
            // section takes the theme as item and the reader as page info, while the color and
            // font size sections take the theme as settings and the reader as details.
            binding.borderSection.setItem(document);
            binding.borderSection.setPageInfo(this.readerModel);
            binding.colorSection.setSettings(document);
            binding.colorSection.setDetails(this.readerModel);
            binding.fontSizeSection.setSettings(document);
            binding.fontSizeSection.setDetails(this.readerModel);
        }
    }

    @Override
    public void onViewCreated(final View view,
                              final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tea_reader_settings;
    }
}
