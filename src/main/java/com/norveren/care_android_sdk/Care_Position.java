package com.norveren.care_android_sdk;

/**
 * Represents a position inside a book
 *
 * Every position has:
 * - Type: Is the position defined as a CFI position, a Page position, or a EPUB_URL (chapter / section)?
 * - CFI: if the position is defined as CFI
 * - Page: is the position defined as page?
 * - URL: if the position is defined as and URL / chapter / section (used exclusively in EPUB)
 * Position can also have an optional Chapter (TOC) object associated.
 * - Chapter: If a chapter is known for this position.
 */
public class Care_Position {

    public enum TYPE {
        CFI,
        PAGE,
        EPUB_URL
    }

    TYPE 	m_type;
    int  	m_page;
    Care_CFI 	m_cfi;
    String 	m_url;
    String 	m_href;
    /**
     * Optional; null when no chapter is known for this position.
     */
    Care_Chapter m_chapter;


    /**
     * Care_PDF treats this number as 1-based.
     */
    public Care_Position(int page_number) {
        m_type = TYPE.PAGE;
        m_page = page_number;
    }

    /**
     * CFI positions carry page -1 until setPage is called. URL positions keep Java's default page
     * of 0.
     */
    public Care_Position(Care_CFI cfi) {
        m_type = TYPE.CFI;
        m_cfi = cfi;
        m_page = -1;

    }

    public Care_Position(String url, String href) {
        m_type = TYPE.EPUB_URL;
        m_url = url;
        m_href = href;
    }


    public TYPE getType() { return m_type; }
    public int getPage() { return m_page; }
    public Care_CFI getCFI() { return m_cfi; }
    public String getUrl() { return m_url; }
    public String getHref() { return m_href; }

    public void setPage(int page_number) {
        m_page = page_number;
    }
    public void setCFI(Care_CFI cfi) {
        m_cfi = cfi;
    }

    public Care_Chapter getChapter() {
        return m_chapter;
    }
    public void setChapter(Care_Chapter chapter) { m_chapter = chapter; }
};
