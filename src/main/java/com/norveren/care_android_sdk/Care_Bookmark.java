/*
 * Pairs a label with a position, both fixed at construction; the package-private constructor
 * limits creation to this package.
 */
package com.norveren.care_android_sdk;

public class Care_Bookmark {
    private String m_label;
    private Care_Position  m_position;

    Care_Bookmark(String label, Care_Position position) {
        m_label = label;
        m_position = position;
    }

    public String getLabel() {
        return m_label;
    }

    public Care_Position getPosition() {
        return m_position;
    }
}
