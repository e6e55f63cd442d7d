/*
 * Fixed pair of a spine item idref and a content CFI string; Care_EPUB_Search opens positions from
 * these two values.
 */
package com.norveren.care_android_sdk;

public class Care_CFI {
    private String  m_idref;
    private String  m_contentcfi;

    public Care_CFI(String idref, String contentcfi) {
        m_idref = idref;
        m_contentcfi = contentcfi;
    }

    public String getIdref() {
        return m_idref;
    }

    public String getContentCFI() {
        return m_contentcfi;
    }
}
