/*
 * Shows the bookmarks of the current reader's content record in a ListView and observes that
 * record. A BOOKMARKS_CHANGED event marks the list dirty, and a RECORD_CLOSED event detaches and
 * empties it. refreshBookmarks first syncs with the activity's current reader and rebuilds the
 * adapter only when the dirty flag is set and a record exists. Tapping a row leaves any open
 * action mode, switches to the reader view and navigates to the entry after a short delay. A long
 * press opens an action mode whose delete item removes the entry and rebuilds the list on a later
 * UI pass.
 */
package de.lorbevex.ekz.onleihe.reader.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.interfaces.utils.JNIReaderBridge;
import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity;
import de.lorbevex.ekz.onleihe.reader.ResourceIds;
import de.lorbevex.ekz.onleihe.reader.ResourceIds.IdRes;
import de.lorbevex.ekz.onleihe.reader.ResourceIds.MenuRes;
import de.lorbevex.ekz.onleihe.reader.loan.ContentRecord;
import de.lorbevex.ekz.onleihe.reader.reader.BookmarkItem;
import de.lorbevex.ekz.onleihe.reader.reader.ReaderBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import static de.lorbevex.ekz.onleihe.reader.ResourceIds.IdRes.rmsdk__bookmarksListView;
import static de.lorbevex.ekz.onleihe.reader.ResourceIds.IdRes.rmsdk__lblContextText;
import static de.lorbevex.ekz.onleihe.reader.ResourceIds.IdRes.rmsdk__lblHeaderText;
import static de.lorbevex.ekz.onleihe.reader.ResourceIds.IdRes.rmsdk__lblNoteText;
import static de.lorbevex.ekz.onleihe.reader.ResourceIds.IdRes.rmsdk__textViewPageNum;
import static de.lorbevex.ekz.onleihe.reader.ResourceIds.LayoutRes.rmsdk__fragment_bookmarks;
import static de.lorbevex.ekz.onleihe.reader.ResourceIds.LayoutRes.rmsdk__layout_bookmark_list_cell;
import static de.lorbevex.ekz.onleihe.reader.ResourceIds.StringResources.STRING_BOOKMARKS;
import static de.lorbevex.ekz.onleihe.reader.ResourceIds.StringResources.STRING_HIGHLIGHTS;

/**
 * Subclasses choose which entries appear by overriding filterBookmarks. The header and title
 * follow the runtime type.
 */
public class BookmarksFragment extends BaseReaderFragment implements Observer {

    private ListView listView;
    private BookmarkAdapter adapter;
    private List<BookmarkItem> bookmarks;
    /**
     * Starts true so the first refresh builds the list. It is set again on a record change, on
     * BOOKMARKS_CHANGED and after a delete.
     */
    private boolean bookmarksDirty = true;
    /**
     * Tracked by onHiddenChanged. update() refreshes at once only when this is true, and otherwise
     * the dirty flag waits until the list is shown.
     */
    private boolean listVisible = false;
    /**
     * Used for toolbar actions and annotation repaints. deleteBookmark dereferences host.get() for
     * annotations, so setHost must have been called by then.
     */
    private WeakReference<ReaderViewFragment> host;
    /**
     * Empty references rather than null fields let updateReader and detachRecord call get() before
     * any reader or record exists.
     */
    private WeakReference<ReaderBase> readerRef = new WeakReference<>(null);
    private WeakReference<ContentRecord> recordRef = new WeakReference<>(null);
    private ActionMode actionMode;
    /**
     * Holds the single long-pressed row. Each long press clears it and adds only the new row.
     */
    private List<View> selectedViews;

    public BookmarksFragment() {
        drawerAdapter = new DrawerAdapter(this);
    }

    public void setHost(ReaderViewFragment fragment) {
        host = new WeakReference<>(fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // listView must be assigned before refreshBookmarks below, because that method sets its
        // adapter.
        View rootView = inflater.inflate(rmsdk__fragment_bookmarks, container, false);
        listView = (ListView)rootView.findViewById(rmsdk__bookmarksListView);

        // set the header text
        TextView lblHeaderText = (TextView)rootView.findViewById(rmsdk__lblHeaderText);

        // Checking the runtime type lets HighlightsFragment reuse this layout with its own
        // heading.
        if (this instanceof HighlightsFragment) {
            title = getString(STRING_HIGHLIGHTS);
            lblHeaderText.setText(STRING_HIGHLIGHTS);
        } else {
            title = getString(STRING_BOOKMARKS);
            lblHeaderText.setText(STRING_BOOKMARKS);
        }

        refreshBookmarks();

        return rootView;
    }

    /**
     * Returns without changes when nothing is dirty or no record exists, so a hidden or closed
     * state keeps the current adapter. Each rebuild creates a new adapter over a newly filtered
     * list.
     */
    protected void refreshBookmarks() {
        updateReader();
        ContentRecord record = recordRef.get();

        if (bookmarksDirty && record != null) {
            bookmarks = filterBookmarks(record.getBookmarks());

            // The application context, not the activity, backs the adapter's inflater.
            adapter = new BookmarkAdapter(getActivity().getApplicationContext(), bookmarks);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            bookmarksDirty = false;
        }
    }

    private void updateReader() {
        ReaderBase reader = ReaderMainActivity.getCurrentReader();

        // Identity comparison: a switch from reader A to reader B, or to null, re-points the
        // record and marks the list dirty. The same reader leaves everything unchanged.
        if (readerRef.get() != reader) {
            readerRef = new WeakReference<>(reader);
            setRecord(reader != null ? reader.getRecord() : null);
        }
    }

    @Override
    public void onItemSelected4(int position) {
        // Passes the toolbar position, this fragment, the host fragment and the activity to the
        // shared handler.
        ReaderMainActivity.handleToolbarAction(position, this, host.get(), (ReaderMainActivity)activity);
    }

    private void setRecord(ContentRecord record) {
        // Detaching first means the fragment observes at most one record at a time.
        detachRecord();

        recordRef = new WeakReference<>(record);

        if (record != null) {
            record.addObserver(this);
        }

        bookmarksDirty = true;
    }

    /**
     * This acts only while a record is still referenced. A second call after RECORD_CLOSED does
     * nothing.
     */
    private void detachRecord() {
        ContentRecord record = recordRef.get();

        if (record != null) {
            record.deleteObserver(this);
            recordRef = new WeakReference<>(null);
            // bookmarks is the adapter's backing list, so clearing it in place empties the visible
            // list at once.
            bookmarks.clear();
            adapter.notifyDataSetChanged();
            bookmarksDirty = true;
        }
    }

    /**
     * Returns a new list holding only entries where isBookmark() is true. An empty input gives an
     * empty list, and the source list is never modified.
     */
    protected List<BookmarkItem> filterBookmarks(List<BookmarkItem> bookmarkItemList) {
        List<BookmarkItem> filteredItems = new ArrayList<>();

        for (BookmarkItem bookmarkItem : bookmarkItemList) {
            if (bookmarkItem.isBookmark()) {
                filteredItems.add(bookmarkItem);
            }
        }

        return filteredItems;
    }

    // fragment life cycle
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            listVisible = true;
            // Showing the list picks up changes that update() flagged while it was hidden.
            refreshBookmarks();
        } else {
            if (actionMode != null) {
                // Hiding closes any open delete action mode, so it cannot act on rows that are not
                // shown.
                actionMode.finish();
            }
            actionMode = null;
            listVisible = false;
        }

        // Reports the new visibility to the activity on both branches.
        ReaderMainActivity.setListVisible(listVisible);
    }

    class BookmarkAdapter extends ArrayAdapter<BookmarkItem> {

        /**
         * One listener instance serves the click and long click of every row.
         */
        private ItemClickListener clickListener = new ItemClickListener();

        // A view holder class
        class BookmarkViewHolder {

            private BookmarkItem bookmark;
            private TextView contextText;
            private TextView noteText;
            private TextView pageText;

            /**
             * Looks up the row's three text views once, so a recycled row can be rebound without
             * new lookups.
             */
            public BookmarkViewHolder(BookmarkItem bookmark, View rootView) {
                contextText = (TextView)rootView.findViewById(rmsdk__lblContextText);
                noteText = (TextView)rootView.findViewById(rmsdk__lblNoteText);
                pageText = (TextView)rootView.findViewById(rmsdk__textViewPageNum);
                this.bookmark = bookmark;
                refresh();
            }

            /**
             * A plain bookmark shows its date and an empty note. Other entries show the note text
             * with whitespace runs collapsed, for example "a\n\n  b " becomes "a b". The
             * annotation line is set only while a reader is available. The page label uses the
             * STRING_PAGE format with the page number.
             */
            private void refresh() {
                if (bookmark.isBookmark()) {
                    contextText.setText(bookmark.getDateText());
                    noteText.setText("");
                } else {
                    String contextString = bookmark.getNoteText().replaceAll("\\s+", " ").trim();
                    contextText.setText(contextString);
                    ReaderBase reader = readerRef.get();

                    if (reader != null) {
                        String annotationString = bookmark.getAnnotationText();
                        noteText.setText(reader.formatNoteText(annotationString));
                    }
                }

                pageText.setText(String.format(getString(ResourceIds.StringResources.STRING_PAGE), bookmark.getPageNumber()));
            }

            /**
             * Called for every getView so that a recycled row shows its new item.
             */
            public void bind(BookmarkItem bookmark) {
                this.bookmark = bookmark;
                refresh();
            }

            public BookmarkItem getBookmark() {
                return bookmark;
            }

        }

        // List click listener class
        class ItemClickListener implements View.OnClickListener, View.OnLongClickListener {

            /**
             * Returning true consumes the long press, so the row's onClick does not also fire.
             */
            @Override
            public boolean onLongClick(View view) {
                if (selectedViews == null) {
                    selectedViews = new ArrayList<>();
                } else {
                    selectedViews.clear();
                }

                selectedViews.add(view);

                // Posting starts the action mode on a later UI pass, after the long-click event
                // has finished.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        actionMode = listView.startActionMode(new ActionModeCallback());
                    }
                });

                return true;
            }

            @Override
            public void onClick(View view) {
                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }
                ReaderMainActivity activity = (ReaderMainActivity)getActivity();
                activity.showView(ReaderMainActivity.ViewMode.READER_VIEW);
                // The 5 ms delay lets the view switch to the reader happen before navigation runs.
                navigateToBookmark(view, 5);
            }
        }

        // context menu for deleting selected bookmarks
        class ActionModeCallback implements ActionMode.Callback {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(MenuRes.rmsdk__bookmarks_highlights_list, menu);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells ActionMode that the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean rv = true;
                int itemId = item.getItemId();

                // Only the delete item is handled. Any other item returns false so the framework
                // treats it as unhandled.
                if (itemId == IdRes.rmsdk__delete_from_list) {
                    View selItem = selectedViews.get(0);
                    selectedViews.clear();
                    deleteBookmark(selItem);
                    // actionMode is cleared before mode.finish(), and onDestroyActionMode clears
                    // it again. Both leave it null.
                    actionMode = null;
                    mode.finish();
                } else {
                    rv = false;
                }

                return rv;

            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs however the mode ends, including back or done, so actionMode never points
                // at a finished mode.
                actionMode = null;
            }
        }

        BookmarkAdapter(Context context, List<BookmarkItem> bookmarkListItems) {
            // Passes -1 as the layout resource because getView always inflates its own cell
            // layout.
            super(context, -1, bookmarkListItems);
        }

        private void navigateToBookmark(final View selectedItemView, long delayMillis) {
            // The tag and the reader are read when the Runnable runs, not when it is scheduled. A
            // missing reader skips navigation, and any exception is only logged.
            JNIReaderBridge.runOnUiThreadAfterDelay(new Runnable() {
                @Override
                public void run() {
                    try {
                        BookmarkViewHolder viewHolder = (BookmarkViewHolder)selectedItemView.getTag();
                        BookmarkItem bookmark = viewHolder.getBookmark();
                        ReaderBase reader = readerRef.get();

                        if (reader != null) {
                            reader.getReaderNavigation().navigateToLocation(bookmark.getStartLocation());
                        }
                    } catch (Exception e) {
                        Log.e("de.lorbevex.ekz.onleihe", "Exception in BookmarksViewFragment.navigateToBookmark()");
                        e.printStackTrace();
                    }
                }
            }, delayMillis);
        }

        private void deleteBookmark(final View listItem) {
            BookmarkViewHolder holder = (BookmarkViewHolder)listItem.getTag();
            BookmarkItem bookmarkListItem = holder.getBookmark();
            ReaderBase reader = readerRef.get();

            if (reader != null) {
                ContentRecord record = reader.getRecord();

                if (record != null) {
                    // Removal goes through the record of the reader that is current at this
                    // moment, which may trigger BOOKMARKS_CHANGED on the observed record.
                    record.removeBookmark(bookmarkListItem);

                    if (bookmarkListItem.isAnnotation()) {
                        // Annotations are drawn on the page, so the reader view must repaint once
                        // one is removed.
                        host.get().requestRepaint();
                    }
                }
            }

            // The rebuild is posted so it runs after the action mode finishes. Setting the dirty
            // flag forces it even if no change event arrived.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    bookmarksDirty = true;
                    refreshBookmarks();
                }
            });
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // inflate the view
            BookmarkItem listItem = getItem(position);
            View rootView = convertView;

            // A new row gets its holder, listeners and tag once. Recycled rows keep them and are
            // only rebound below.
            if (rootView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                rootView = inflater.inflate(rmsdk__layout_bookmark_list_cell, parent, false);
                BookmarkViewHolder viewHolder = new BookmarkViewHolder(listItem, rootView);
                rootView.setOnLongClickListener(clickListener);
                rootView.setOnClickListener(clickListener);
                rootView.setTag(viewHolder);
            }

            // recycled views must show the item at this position
            ((BookmarkViewHolder)rootView.getTag()).bind(bookmarks.get(position));

            return rootView;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only ContentRecord events are handled. Other observables and payloads are ignored.
        if (observable instanceof ContentRecord && data instanceof ContentRecord.RecordEvent) {
            ContentRecord.RecordEvent event = (ContentRecord.RecordEvent)data;

            if (event == ContentRecord.RecordEvent.BOOKMARKS_CHANGED) {
                bookmarksDirty = true;

                // While the list is hidden, the dirty flag alone defers the rebuild to the next
                // onHiddenChanged(false).
                if (listVisible) {
                    refreshBookmarks();
                }
            } else if (event == ContentRecord.RecordEvent.RECORD_CLOSED) {
                detachRecord();
            }
        }
    }

}
