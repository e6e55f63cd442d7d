/*
 * Feeds the reader's ViewPager from five fragments that the constructor creates once. getCount and
 * getItem expose all five when TeaReader.isEpub() is true and three otherwise. attach creates the
 * adapter, sets it on the pager and registers a BR.epub callback on the TeaReader; that callback
 * posts notifyDataSetChanged to the main looper, so the page count is read again after the
 * property changes. saveState returns null, so the pager keeps no adapter state.
 */
package de.lorbevex.ekz.onleihe.adapter.reader;

import android.content.Context;
import android.databinding.Observable;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.fragment.reader.BookmarkListFragment;
import de.lorbevex.ekz.onleihe.fragment.reader.ChapterListFragment;
import de.lorbevex.ekz.onleihe.fragment.reader.NoteListFragment;
import de.lorbevex.ekz.onleihe.fragment.reader.OverviewFragment;
import de.lorbevex.ekz.onleihe.fragment.reader.SettingsFragment;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

public class ReaderPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Created once, and getItem returns these same objects on every call, so a given position
     * under a given isEpub value always maps to the same fragment.
     */
    private OverviewFragment overviewFragment;
    private ChapterListFragment infoFragment;
    private BookmarkListFragment pageFragment;
    private NoteListFragment tocFragment;
    private SettingsFragment settingsFragment;
    /**
     * Read on every getCount and getItem call; isEpub decides both the page count and the mapping
     * from position to fragment.
     */
    private TeaReader settings;

    public static void attach(ViewPager pager, FragmentManager fm,
                              TeaReader settings) {
        ReaderPagerAdapter adapter = new ReaderPagerAdapter(pager.getContext(),
                fm, settings);
        pager.setAdapter(adapter);
        // BR.epub: data-binding id of the property that changes the page set
        settings.addOnPropertyChangedCallback(
                new WeakPropertyChangedCallback<>(adapter,
                        BR.epub,
                        (target, sender, propertyId) ->
                                onPropertyChanged(target, sender, propertyId)));
    }

    private static void onPropertyChanged(
            final ReaderPagerAdapter adapter, Observable sender, int propertyId) {
        // The post makes the pager refresh on the UI thread after property BR.epub changes.
        new Handler(Looper.getMainLooper()).post(
                adapter::notifyDataSetChanged);
    }

    private ReaderPagerAdapter(final Context context, final FragmentManager fm,
                               final TeaReader settings) {
        super(fm);
        this.settings = settings;
        this.overviewFragment = OverviewFragment.newInstance(context);
        this.infoFragment = ChapterListFragment.newInstance(context);
        this.pageFragment = BookmarkListFragment.newInstance(context);
        this.tocFragment = NoteListFragment.newInstance(context);
        this.settingsFragment= SettingsFragment.newInstance(context);
    }

    @Override
    public int getCount() {
        // Five pages for EPUB (overview, ChapterListFragment, BookmarkListFragment,
        // NoteListFragment, settings); otherwise three (overview, bookmarks, notes).
        return this.settings.isEpub() ? 5 : 3;
    }

    @Override
    public Fragment getItem(int position) {
        if (this.settings.isEpub()) {
            // Positions 0 to 3 are checked explicitly, and any other position, 4 and above
            // included, returns settingsFragment.
            return position == 0 ? overviewFragment :
                    position == 1 ? infoFragment :
                            position == 2 ? pageFragment :
                                    position == 3 ? tocFragment :
                                            settingsFragment;
        } else {
            // Without EPUB, the chapter list and the settings page are skipped: position 1 is
            // pageFragment (BookmarkListFragment), and every position from 2 up is tocFragment
            // (NoteListFragment).
            return position == 0 ? overviewFragment :
                    position == 1 ? pageFragment :
                            tocFragment;
        }
    }

    @Override
    public Parcelable saveState() {
        // Returning null means ViewPager saves no adapter state, so no saved fragment states are
        // carried over through this adapter.
        return null;
    }

}
