package de.lorbevex.ekz.onleihe.viewmodel;

import android.databinding.Observable;

/**
 * Observable view state of an email field with an int status and an editable flag.
 */
public interface ReservationEmailState extends Observable {
    boolean isSearchable();

    String getEmailHint();

    String getEmailText();

    boolean hasError();

    void clearError();

    int getStatus();

    void setEditable(boolean b);

    boolean isEditable();

    void setStatus(int i);
}
