/*
 * Builds the annotation panel. It loads the book's annotations through AppUtils.runAsync, wraps
 * each in an AnnotationItem and flattens them into mItems: ungrouped items first, then a header
 * and the items for each chapter. Adding, removing and clearing annotations change the book first
 * and then fetch the whole list again, so every change rebuilds mItems from scratch. An edit mode
 * makes items selectable, and each item's property callback keeps the selected count current. A
 * placeholder is shown when nothing is listed and nothing is loading.
 */
package de.lorbevex.ekz.onleihe.reader.items;

import android.content.Context;

import com.norveren.care_android_sdk.Care_Annotation;
import com.norveren.care_android_sdk.Care_Book;
import com.norveren.care_android_sdk.Care_Chapter;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.placeholder.BasePlaceholder;
import de.lorbevex.ekz.onleihe.util.AppUtils;
import de.lorbevex.ekz.onleihe.viewmodel.LoadingViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ReservationEmailState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AnnotationList extends LoadingViewModel implements ReservationEmailState {

    private final TeaReader reader;
    /**
     * Mixed rows in display order: AnnotationItem and AnnotationChapterHeader objects, replaced on
     * every buildItems.
     */
    private final ArrayList<Object> mItems = new ArrayList<>();
    /**
     * Keeps chapters in the order of their first annotation, which fixes the order of the header
     * groups.
     */
    private final Map<Care_Chapter, List<AnnotationItem>> chapterMap = new LinkedHashMap<>();
    /**
     * Turned false when any item is created, and true when the fetched list is null or empty or
     * when the resolved-page count catches up. Changes are announced as BR.pageLoadingFinished.
     */
    private boolean empty;
    private boolean editMode;
    /**
     * Moved up or down by onItemChanged, and forced to 0 on delete and when edit mode is left.
     */
    private int selectedCount;
    /**
     * Pages resolved since the last buildItems, which resets it.
     */
    private int loadedCount;


    AnnotationList(Context context, TeaReader reader) {
        super(context);
        this.reader = reader;
    }

    @Override
    public void start() {
        super.start();
        Care_Book book = reader.getBook();
        // Without a book, loading is never set and the placeholder appears at once.
        if(book != null) {
            setLoading(true);
            AppUtils.runAsync(book::getAnnotations, this::onAnnotationsLoaded);
        }
        updatePlaceholder();
    }

    private void onAnnotationsLoaded(List<Care_Annotation> annotations) {
        buildItems(annotations);
        notifyPropertyChanged(BR.itemCount);
        setLoading(false);
        updatePlaceholder();
    }

    @Override
    protected void setLoading(boolean loading) {
        // Every loading change re-evaluates the placeholder. It can't stay up while work is
        // running, and it appears as soon as an empty load finishes.
        super.setLoading(loading);
        updatePlaceholder();
    }

    public TeaReader getController() {
        return reader;
    }


    public ArrayList<Object> getItems() {
        return mItems;
    }


    private void setEmpty(boolean empty) {
        if(this.empty != empty) {
            this.empty = empty;
            notifyPropertyChanged(BR.pageLoadingFinished);
        }
    }

    public int getItemCount() {
        return mItems.size();
    }

    public void addAnnotation(String text) {
        Care_Book book = reader.getBook();
        if(book != null) {
            setLoading(true);
            // The annotation is added first, then the whole list is fetched again so the new entry
            // lands in its chapter group.
            book.addAnnotation(text);
            AppUtils.runAsync(book::getAnnotations, this::onAnnotationAdded);
        }
    }

    private void onAnnotationAdded(List<Care_Annotation> annotations) {
        buildItems(annotations);
        notifyPropertyChanged(BR.itemCount);
        updatePlaceholder();
        setLoading(false);
    }

    public void removeAnnotations(List<Care_Annotation> annotations) {
        if(annotations != null && !annotations.isEmpty()) {
            final Care_Book book = reader.getBook();
            if(book != null) {
                setLoading(true);
                // Each annotation is removed from the book in turn, followed by a single reload.
                for(Care_Annotation annotation : annotations) {
                    book.removeAnnotation(annotation);
                }
                AppUtils.runAsync(book::getAnnotations, this::onAnnotationsRemoved);
            }
        }
    }

    private void onAnnotationsRemoved(List<Care_Annotation> annotations) {
        buildItems(annotations);
        updatePlaceholder();
        setLoading(false);
    }

    public void removeAllAnnotations() {
        final Care_Book book = reader.getBook();
        if(book != null) {
            // Fetches the current annotations and passes them all to removeAnnotations. An empty
            // or null result removes nothing, and loading is not set during the fetch itself.
            AppUtils.runAsync(book::getAnnotations, this::removeAnnotations);
        }
    }

    @Override
    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    private void setEditFlag(boolean edit) {
        if(edit != editMode) {
            editMode = edit;
            notifyPropertyChanged(BR.editMode);
        }
    }

    @Override
    public String getEditMenuTitle() {
        return mContext.getString(R.string.tea_notes_menu_edit);
    }

    @Override
    public String getDeleteNotice() {
        return mContext.getString(R.string.tea_notes_edit_delete_notice);
    }

    @Override
    public boolean enterEditMode() {
        // Only annotation rows become selectable; headers are skipped. Items built later while
        // editMode is on get the same treatment in createAnnotationItem.
        setEditFlag(true);
        for(Object object : mItems) {
            if(object instanceof AnnotationItem) {
                ((AnnotationItem) object).setSelectable(true);
            }
        }
        return true;
    }

    @Override
    public void deleteSelected() {
        if(reader.getBook() != null) {
            final List<Care_Annotation> toDelete = new ArrayList<>();
            for(Object object : mItems) {
                if(object instanceof AnnotationItem) {
                    AnnotationItem annotationItem = (AnnotationItem) object;
                    if(annotationItem.isSelected()) {
                        toDelete.add(annotationItem.getAnnotation());
                    }
                }
            }
            // The count is cleared before the removal, which reloads the list. With nothing
            // selected, removeAnnotations returns without touching the book.
            setSelectedCount(0);
            removeAnnotations(toDelete);
        }
    }

    @Override
    public void setEditable(boolean edit) {
        // Passing true does nothing here; edit mode is entered through enterEditMode. Each item is
        // deselected before it stops being selectable, because setSelected ignores unselectable
        // items.
        if(!edit) {
            for(Object object : mItems) {
                if(object instanceof AnnotationItem) {
                    AnnotationItem chapter = (AnnotationItem) object;
                    chapter.setSelected(false);
                    chapter.setSelectable(false);
                }
            }
            setSelectedCount(0);
            setEditFlag(false);
        }
    }

    @Override
    public int getSelectedCount() {
        return selectedCount;
    }

    @Override
    public void setSelectedCount(int selectedCount) {
        if(this.selectedCount != selectedCount) {
            this.selectedCount = selectedCount;
            notifyPropertyChanged(BR.selectedCount);
        }
    }

    private void updatePlaceholder() {
        // The placeholder replaces the state only when mItems is empty and isBusy from the base
        // class reports no pending work. In every other case the state is reset.
        if(mItems.isEmpty() && !isBusy()) {
            CharSequence title = mContext.getText(R.string.tea_notes_placeholder_title);
            CharSequence subtitle = mContext.getText(R.string.tea_notes_placeholder_subtitle);
            setState(new BasePlaceholder(R.drawable.ic_reader_placeholder_notes, title, subtitle, null, null));
        } else {
            resetState();
        }
    }


    private void buildItems(List<Care_Annotation> annotations) {
        mItems.clear();
        chapterMap.clear();
        loadedCount = 0;
        // A null or empty list leaves mItems empty, marks the list empty and announces the new
        // count.
        if(annotations == null || annotations.size() == 0) {
            setEmpty(true);
            notifyPropertyChanged(BR.itemCount);
            return;
        }
        List<AnnotationItem> unassigned = new ArrayList<>();
        for(Care_Annotation annotation : annotations) {
            AnnotationItem item = createAnnotationItem(annotation);
            // Annotations without a position or chapter go to the top, ungrouped. For example,
            // take A in chapter 1, B without a chapter, C in chapter 2 and D in chapter 1. They
            // become B, header 1, A, D, header 2, C.
            if(annotation.getPosition() != null
               && annotation.getPosition().getChapter() != null) {
                if(!chapterMap.containsKey(annotation.getPosition().getChapter())) {
                    List<AnnotationItem> annotationItems = new ArrayList<>();
                    annotationItems.add(item);
                    chapterMap.put(annotation.getPosition().getChapter(), annotationItems);
                } else {
                    chapterMap.get(annotation.getPosition().getChapter()).add(item);
                }
            } else {
                unassigned.add(item);
            }
        }
        mItems.addAll(unassigned);
        for(Care_Chapter chapter : chapterMap.keySet()) {
            mItems.add(new AnnotationChapterHeader(mContext, chapter));
            mItems.addAll(chapterMap.get(chapter));
        }
        notifyPropertyChanged(BR.itemCount);
    }

    private AnnotationItem createAnnotationItem(Care_Annotation annotation) {
        // Marks the list non-empty and matches selectability to the current edit mode. It then
        // subscribes onItemChanged for BR.selected and starts the page lookup, all before the item
        // is put into mItems.
        setEmpty(false);
        AnnotationItem item = new AnnotationItem(mContext, reader, annotation);
        if(editMode) {
            item.setSelectable(true);
        }
        item.addOnPropertyChangedCallback(
                new WeakPropertyChangedCallback<>(this, BR.selected, AnnotationList::onItemChanged));
        item.start();
        return item;
    }

    // BR.selected: selection of an item changed, BR.page: page number of an item resolved
    private static void onItemChanged(AnnotationList collection, android.databinding.Observable observable, int propertyId) {
        AnnotationItem item = (AnnotationItem) observable;
        if(propertyId == BR.selected) {
            // Selecting adds one and deselecting subtracts one. With 2 selected, selecting a third
            // gives 3.
            collection.setSelectedCount(collection.getSelectedCount() + (item.isSelected() ? 1 : -1));
        } else if(propertyId == BR.page
                  && item.getPageNumber() != null) {
            collection.loadedCount++;
            // The resolved count is compared with mItems.size(), which counts header rows as well
            // as annotation rows.
            if(collection.loadedCount >= collection.mItems.size()) {
                collection.setEmpty(true);
            }
        }
    }

}
