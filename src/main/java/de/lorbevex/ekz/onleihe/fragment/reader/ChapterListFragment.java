/*
 * Shows the reader's chapter list. onCreate takes a ChapterList from the TeaReader singleton's
 * getNotesController, and onBind sets it as the layout's view model and adds a divider decoration
 * to the recycler view. Nothing is bound when no reader exists, and the fragment has no click
 * handling or action mode of its own.
 */
package de.lorbevex.ekz.onleihe.fragment.reader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding2.ListHeaderBindingBase;
import de.lorbevex.ekz.onleihe.fragment.ServiceBindingFragment;
import de.lorbevex.ekz.onleihe.reader.items.ChapterList;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;
import de.lorbevex.ekz.onleihe.view.LastDividerDecoration;

public class ChapterListFragment
        extends ServiceBindingFragment<ListHeaderBindingBase> {

    /**
     * Stays null when no reader instance existed at onCreate, and onBind then leaves the layout
     * unbound.
     */
    private ChapterList chapters;

    public static ChapterListFragment newInstance(final Context context) {
        return (ChapterListFragment) instantiate(context,
                ChapterListFragment.class.getName());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TeaReader readerModel = TeaReader.getInstance();
        if (readerModel != null) {
            this.chapters = readerModel.getNotesController();
        }
    }

    @Override
    protected void onBind(final ListHeaderBindingBase binding,
                          final Bundle icicle) {
        super.onBind(binding, icicle);
        if (this.chapters != null) {
            binding.setViewModel(this.chapters);
            // Pushes the view model into the views immediately instead of on the next frame.
            binding.executePendingBindings();
            final Drawable d = ContextCompat.getDrawable(getContext(),
                    R.drawable.result_list_divider);
            final Drawable shade = ContextCompat.getDrawable(getContext(),
                    R.drawable.shade_list);
            final LastDividerDecoration decoration =
                    new LastDividerDecoration(d, shade);
            binding.recyclerView.addItemDecoration(decoration);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tea_reader_chapter_list;
    }
}
