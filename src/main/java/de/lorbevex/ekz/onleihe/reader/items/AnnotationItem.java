/*
 * View model for one annotation row. Starting it resolves the annotation's page number
 * asynchronously and announces BR.page when done, with the loading flag covering the wait. A click
 * does one of two things. When the owning list has made the item selectable in edit mode, it
 * toggles selection. Otherwise it moves the reader to the annotation and closes the options panel.
 */
package de.lorbevex.ekz.onleihe.reader.items;

import android.content.Context;

import com.norveren.care_android_sdk.Care_Annotation;
import com.norveren.care_android_sdk.Care_Book;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.util.ReaderPositions;
import de.lorbevex.ekz.onleihe.viewmodel.LoadingViewModel;

public class AnnotationItem extends LoadingViewModel {

    private final Care_Annotation annotation;
    private final TeaReader reader;
    private int pageNumber;
    private boolean selected;
    private boolean selectable;

    AnnotationItem(Context context, TeaReader reader, Care_Annotation annotation) {
        super(context);
        this.reader = reader;
        this.annotation = annotation;
    }


    @Override
    public void start() {
        super.start();
        Care_Book book = reader.getBook();
        // Without an open book nothing is resolved, so the page stays 0 and loading is never
        // turned on.
        if(book != null) {
            setLoading(true);
            ReaderPositions.resolvePage(book, annotation.getPosition(), this::onPageResolved, true);
        }
    }

    private void onPageResolved(int pageNumber) {
        this.pageNumber = pageNumber;
        notifyPropertyChanged(BR.page);
        setLoading(false);
    }

    public Care_Annotation getAnnotation() {
        return this.annotation;
    }

    public String getSelectedText() {
        return annotation.getSelectText();
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    /**
     * setSelected does nothing on an unselectable item. Outside edit mode only the navigation
     * runs, and in edit mode only the selection toggles.
     */
    public void onClick() {
        setSelected(!selected);
        if(!selectable) {
            reader.goToPosition(annotation.getPosition());
            reader.setShowingOptions(false);
        }
    }

    public String getText() {
        return annotation.getText();
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        // Only a real change on a selectable item fires BR.selected. The owning list adds or
        // subtracts one per notification, so a repeated value must not notify.
        if(this.selectable && this.selected != selected) {
            this.selected = selected;
            notifyPropertyChanged(BR.selected);
        }
    }
}
