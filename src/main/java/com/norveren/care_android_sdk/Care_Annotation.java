package com.norveren.care_android_sdk;

/**
 * This class represents an annotation.
 */
public class Care_Annotation {
    private String mSelectedText;
    private String mText;
    private int mID;
    private Care_Position mPosition;

    /**
     * This constructor is only used internally, applications don't use it.
     */
    Care_Annotation(int ID, Care_Position pos, String Selectedtext, String text) {
        mID = ID;
        mPosition = pos;
        mSelectedText = Selectedtext;
        mText = text;
    }

    /**
     * This function returns the ID number of this annotation.
     *
     * @return the ID
     */
    public int getID() {
        return mID;
    }

    /**
     * This function returns position object of this annotation.
     *
     * @return position
     */
    public Care_Position getPosition() {
        return mPosition;
    }

    /**
     * This function returns the selected text of this annotation.
     *
     * @return The text
     */
    public String getSelectText() {
        return mSelectedText;
    }

    /**
     * This function returns the entered text of this annotation.
     *
     * @return The entered text
     */
    public String getText() {
        return mText;
    }
}
