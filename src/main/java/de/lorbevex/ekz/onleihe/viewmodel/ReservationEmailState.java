package de.lorbevex.ekz.onleihe.viewmodel;

import android.databinding.Observable;

/**
 * Observable state of a list with an edit mode in which items are selected and deleted.
 */
public interface ReservationEmailState extends Observable {
    boolean isEditMode();

    String getEditMenuTitle();

    String getDeleteNotice();

    boolean enterEditMode();

    void deleteSelected();

    int getSelectedCount();

    void setEditable(boolean b);

    boolean isEditable();

    void setSelectedCount(int selectedCount);
}
