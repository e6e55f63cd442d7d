/*
 * Opens a PDF book, either a plain file or a zip archive carrying an LCP license and an encryption
 * manifest, and shows it through a PDFViewFrag. It converts between the viewer's zero-based page
 * indexes and the one-based pages of Care_Position. openFileSpecific picks the path to take: a zip
 * is read for its license, which is checked with the LCP service and may be handed to the CARE
 * authentication step, then decrypted to a sibling file whose path is kept in m_decrypted_path; a
 * file that cannot be handled as a zip is shown directly. The viewer then calls back through
 * OnPDFViewFragChange. The first page change builds the chapter list from the PDF outline, which
 * getChapterFromPage walks to tag positions, bookmarks, annotations and search hits with a
 * chapter. Bookmarks are stored by RadaeePDFManager under the original path, and search hits
 * collect in m_search_results between searchBook and the final callback.
 */
package com.norveren.care_android_sdk;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.reader.PDFViewFrag;
import com.radaee.reader.tempAnnot;
import com.radaee.util.RadaeePDFManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.readium.sdkforcare.android.EPub3;
import org.readium.sdkforcare.lcp.License;

/**
 * Represents a PDF book.
 */
public class Care_PDF extends Care_Book implements PDFViewFrag.OnPDFViewFragChange {

    private final String LOG_TAG = "Care_PDF";
    /**
     * Shared by every instance; while true, the debug logging guarded by it is skipped.
     */
    static public boolean quiet = true;

    /**
     * Static, so one flag covers every instance in the process; it is set after the first Init
     * whatever that call returned.
     */
    private static boolean m_initialized = false;                    ///< makes sure Global_init is only called once

    private PDFViewFrag m_pdfviewFragment = null;           ///< actual PDF viewer
    private String m_password = null;                       ///< book password (optional)
    private String m_original_path = null;                  ///< keeps track of original path in case the PDF book is protected
    private String m_decrypted_path = null;                 ///< keeps track of decrypted path in case the PDF book is protected
    private boolean m_book_opened = false;                  ///< keeps track of the book state
    /**
     * -1 until the first onPageChanged; until then currentPosition asks the viewer directly.
     */
    private int m_current_page = -1;                        ///< keeps the last notified page number
    private ArrayList<Care_Chapter> m_chapters = null;         ///< Chapters in the book (TOC)
    /**
     * Created by searchBook, appended to by each partial onSearchResult, and set back to null
     * after the ended callback has delivered it.
     */
    private ArrayList<SearchResult> m_search_results;


    //Public Interface

    public Care_PDF(Activity activity, OnBookEvents listener, String path) {

        // Global.Init runs only on the first construction, but the static Global view, find-colour
        // and debug settings below are reassigned on every construction.
        super(activity, listener, path);
        if (!m_initialized) {
            boolean ret = Global.Init(m_activity);
            if (quiet==false) Log.d(LOG_TAG,"Global.Init() returned " + ret);
            m_initialized = true;
        }
        Global.def_view = 3;
        Global.findPrimaryColor = 0x40FFFF00;
        Global.debug_mode = false;

    }

    /**
     * Resolves m_path to a readable PDF, builds the viewer fragment and reports through
     * onOpenResult. If m_decrypted_path is already set from an earlier call, the zip and license
     * step is skipped. For an LCP zip, the PDF entry is decrypted into m_path + ".pdf" and this
     * call returns without building a fragment, so a following call, now with m_decrypted_path
     * set, creates it. A ZipException or any other exception in the zip step makes m_path itself
     * be opened as a plain PDF.
     */
    @Override
    public void openFileSpecific() {
		
        // only one book can be open at a time, close the previous one first
        if (m_book_opened) {
            // Closing first deletes any decrypted copy left by the previous book before these
            // fields are reused.
            Log.d(LOG_TAG,"openFilePDF: One book already opened, close it before opening new");
            close();
            m_book_opened = false;
            m_pdfviewFragment=null;
        }

		
        // Kept separately because bookmarks are stored against the original path, not against the
        // decrypted copy that gets deleted.
        m_original_path = m_path;
        ZipFile zipfile = null;

        if (m_decrypted_path==null || m_decrypted_path.length()==0) {

            //check if the PDF file is DRMed, i.e. zipped together with an LCP license
            try {
                // Throws ZipException for a plain PDF, which the catch below turns into the
                // unprotected path; the lines after this one run only for a zip.
                zipfile = new ZipFile(m_path);
                if (quiet==false) Log.d(LOG_TAG,"PDF file " + m_path + " is protected");
                // Both the license and encryption.xml must be present; if either is missing,
                // ERROR_OPENING_FILE is reported and opening stops without a fragment.
                ZipEntry licenseEntry = zipfile.getEntry("META-INF/license.lcpl");
                if (licenseEntry == null) {
                    Log.e(LOG_TAG, "META-INF/license.lcpl file not found in zip " + m_path);
                    if (m_listener!=null) m_listener.onOpenResult(OpenResult.ERROR_OPENING_FILE, "META-INF/license.lcpl file not found in zip file");
                    return;
                }
				
                ZipEntry encryptionEntry = zipfile.getEntry("META-INF/encryption.xml");
                if (encryptionEntry == null) {
                    Log.e(LOG_TAG, "META-INF/encryption.xml file not found in zip " + m_path);
                    if (m_listener!=null) m_listener.onOpenResult(OpenResult.ERROR_OPENING_FILE, "META-INF/encryption.xml file not found in zip file");
                    return;
                }
                InputStream input = zipfile.getInputStream(licenseEntry);
                String licenseString = IOUtils.toString(input, "UTF-8");
                if (quiet==false) Log.d(LOG_TAG, "license: " + licenseString);
                ZipEntry pdfEntry=null;

                //find the PDF file inside the archive
                for (Enumeration<? extends ZipEntry> entries = zipfile.entries(); entries.hasMoreElements(); ) {
                    ZipEntry tmpZipEntry = entries.nextElement();

                    // Only the first entry in archive order whose name ends in ".pdf" is used.
                    // Example: with entries META-INF/license.lcpl, book.pdf and extra.pdf,
                    // book.pdf is picked and extra.pdf is ignored.
                    if (tmpZipEntry.getName().endsWith(".pdf") == false) {
                        continue;
                    }
                    if (quiet==false) Log.d(LOG_TAG, "Found PDF: " + tmpZipEntry.getName());
                    pdfEntry = tmpZipEntry;
                    break;
                }
                if (pdfEntry==null) {
                    Log.e(LOG_TAG, "missing PDF in archive");
                    if (m_listener!=null) m_listener.onOpenResult(Care_Book.OpenResult.ERROR_OPENING_FILE,"missing PDF in archive");
                    return;
                }

                InputStream pdfInputStream = zipfile.getInputStream(pdfEntry);
                // A temp file in the cache directory holds the still-encrypted PDF that
                // decryptFile reads below.
                File tmpFile = File.createTempFile("enc", "pdf", m_context.getCacheDir());
                FileUtils.copyInputStreamToFile(pdfInputStream, tmpFile);

                // m_current_result is reset to OK before openLicense and checked after it, with
                // this object set as the SDK error handler only for the duration of the call. Any
                // value other than OK found afterwards is reported together with m_current_reason.
                m_current_result = OpenResult.OK;
                EPub3.setSdkErrorHandler(this);
                License license = m_lcpservice.openLicense(licenseString);
                EPub3.setSdkErrorHandler(null);
                if (m_current_result != OpenResult.OK) {
                    m_listener.onOpenResult(m_current_result, m_current_reason);
                    return;
                }

                if (quiet==false) Log.d(LOG_TAG, "pdflicense: " + license);
                if (license == null) {
                    m_listener.onOpenResult(OpenResult.ERROR_OPENING_FILE,  "Error opening license");
                    return;
                }
                m_license = license; //read properties associated to drm license
				
				
				//license file could be decrypted or still need to do CARE Authentication
				if (m_license.isDecrypted() == false) { //we still need to do the CARE Authentication call
					if (quiet==false) Log.d(LOG_TAG,"PDF file not yet decrypted, start CARE Authentication process");
					// Processing stops here for this call: nothing is decrypted, no fragment is
					// built and no open result is reported.
					launchCareAuthenticationProcessing();
					return; //no more processing till the CARE auth process finished

				} else {
					if (quiet==false) Log.d(LOG_TAG, "PDF file is decrypted");
				}
				
				//continue with the processing
				launchStatusDocumentProcessing();
				
                // decrypt book
                File outputFile = new File ( m_original_path + ".pdf"); // output of decryption
                if (quiet==false) Log.d(LOG_TAG,"Decrypted PDF file will be: " + outputFile.getAbsolutePath());
                // The decrypted copy sits next to the original as <path>.pdf and is reused when it
                // already exists, so decryptFile runs only when that file is absent. Example:
                // /books/a.lcpdf decrypts to /books/a.lcpdf.pdf.
                if (!outputFile.exists()) {
                    // we haven't decrypted file before, lets decrypt
                    m_lcpservice.decryptFile(licenseString, tmpFile.getAbsolutePath(), outputFile.getAbsolutePath());
                }
                // Setting this makes the next openFileSpecific call skip the zip block and go
                // straight to building the viewer; this call ends with no fragment and no
                // onOpenResult.
                m_decrypted_path = outputFile.getAbsolutePath();
                return;
            } catch (ZipException e) {
                // Not a zip, so the file itself is shown. m_decrypted_path becomes the same
                // reference as m_path, and close and onViewCreated use that to skip deleting it.
                Log.d(LOG_TAG,"openFilePDF: file " + m_path + " is not a zip file");
                //not a zip archive: a normal PDF file, proceed without decrypting
                m_decrypted_path = m_path;
            } catch (Exception ex) {
                // Any other failure in the zip and license step, including IO errors while copying
                // or decrypting, falls back to opening m_path directly.
                Log.d(LOG_TAG,"openFilePDF: Exception while trying to determine if file is in zip format: " + m_path);
                Log.d(LOG_TAG,"Exception: " + ex);
                Log.d(LOG_TAG,"openFilePDF: Try to open it as a normal PDF file");
                //proceed as with a normal PDF file, without decrypting
                m_decrypted_path = m_path;
            }
        }

        //At this point we have a decrypted PDF file in m_decrypted_path
        // display it on a PDFViewFrag

        try
        {
            // open the PDF book with the PDFViewFrag viewer
            Bundle bundle = new Bundle();
            // PDFViewFrag reads the file path and an optional start page from its arguments.
            bundle.putString("PDFPath",m_decrypted_path);  // path
            if (m_position!=null) bundle.putInt("GOTO_PAGE",m_position.getPage()); //POSITION
            m_pdfviewFragment = new PDFViewFrag();
            m_pdfviewFragment.setArguments(bundle);
            // Registering this object routes the viewer's page, search, annotation, touch and
            // view-created callbacks back to the methods below.
            m_pdfviewFragment.setOnPDFViewFragChange( this );

        }
        catch(Exception ex){
            close();
        }
        // Cleared so that the next onPageChanged rebuilds the chapters from this book's outline.
        m_chapters = null;
        m_book_opened = true;
        m_listener.onOpenResult(OpenResult.OK,"OK");

    }

    /**
     * Deletes only the decrypted copy. When m_decrypted_path is null or is the same reference as
     * m_path, the original file is left alone, and other state such as m_book_opened and the
     * fragment is not reset here.
     */
    @Override
    public void close() {
        // if it was a DRMed PDF we created a decrypted file, let's remove it
        if (m_decrypted_path==null || m_decrypted_path==m_path) {
            //no decrypted file, so nothing to remove
            return;
        }
        File fileToRemove = new File(m_decrypted_path);
        if (fileToRemove.exists()) {
            fileToRemove.delete();
        }
    }

    @Override
    public Fragment getFragment() {
        return m_pdfviewFragment;
    }

    @Override
    public void deleteFragment() {
        // Only drops the reference; getTitle, getTOC, getPageCount and the others then return
        // their empty, null or -1 values.
        m_pdfviewFragment = null;
    }

    @Override
    public String getTitle() {
        return (m_pdfviewFragment!=null)?m_pdfviewFragment.getTitle():"";
    }

    @Override
    public String getSubtitle() {
        return (m_pdfviewFragment!=null)?m_pdfviewFragment.getSubtitle():"";
    }


    @Override
    public boolean getPaginationStatus() {
        return true;
    }

    @Override
    public String getSelectedText() {
        return null;
    }

    @Override
    public boolean isCapableFontSize() {
        return false;
    }

    @Override
    public boolean isCapableBorderSize() {
        return false;
    }

    @Override
    public boolean isCapableColumns() {
        return false;
    }

    /**
     * -1 stands for an unsupported setting, matching the false capability flags above.
     */
    @Override
    public int getBorderSize() {
        return -1;
    }

    @Override
    public int getColumns() {
        return -1;
    }

    @Override
    public int getFontSize() {
        return -1;
    }

    /**
     * No-op: font size, columns and border size cannot be changed for a PDF.
     */
    @Override
    public void setFontSize(int size) {

    }

    @Override
    public void setColumns(int columns) {

    }

    @Override
    public void setBorderSize(int size) {

    }

    /**
     * Walks one outline level through GetNext, adding one chapter per entry and recursing into
     * GetChild, so the list mirrors the outline tree. Destinations are zero-based page indexes,
     * hence the +1: an entry with GetDest() 0 becomes page 1. Leaf entries get null children,
     * which is where getChapterFromPage stops descending.
     */
    private void addEntriesToChapters( ArrayList<Care_Chapter> ch_list, Document.Outline ol)
    {
        while (ol != null) {
            Care_Chapter c = new Care_Chapter();
            c.name = ol.GetTitle();
            c.position = new Care_Position(ol.GetDest()+1);
            c.position.setChapter(c);

            Document.Outline child = ol.GetChild();
            if (child!=null) {
                c.children = new ArrayList<Care_Chapter>();
                addEntriesToChapters(c.children,child);
            } else {
                c.children = null;
            }
            ch_list.add(c);
            ol = ol.GetNext();
        }
    }

    /**
     * Returns null while no viewer exists, and an empty list until the first onPageChanged has
     * built m_chapters.
     */
    @Override
    public List<Care_Chapter> getTOC() {
        // get outline from PDF
        if (m_pdfviewFragment==null) return null;
        if (m_chapters==null) return new ArrayList<Care_Chapter>();

        return m_chapters;
    }

    @Override
    public int getPageCount() {
        return (m_pdfviewFragment!=null)?m_pdfviewFragment.getNumberPages():-1;
    }

    @Override
    public void setColors(Color color) {
        if (m_pdfviewFragment != null) {
            // Only BLACK and WHITE change the inversion; any other value leaves it unchanged.
            switch (color) {
                case BLACK:
                    m_pdfviewFragment.setInverted(true);
                    break;
                case WHITE:
                    m_pdfviewFragment.setInverted(false);
                    break;
            }
        }
    }

    /**
     * Always WHITE, whatever setColors last applied.
     */
    @Override
    public Color getColors() {
        return Color.WHITE;
    }

    /**
     * Prefers the last page reported by onPageChanged. Only before any such report does it ask the
     * viewer, converting the zero-based index (4 becomes page 5), and it returns null when there
     * is no viewer in that case.
     */
    @Override
    public Care_Position currentPosition() {
        int page_no = m_current_page;
        if (page_no < 0) {
            if (m_pdfviewFragment == null) return null;
            page_no = m_pdfviewFragment.getCurrentPage() + 1;   // current index +1
        }
        Care_Position pos = new Care_Position(page_no);
        pos.setChapter(getChapterFromPage(page_no, m_chapters));
        return pos;
    }

    @Override
    public void goToPosition(Care_Position position) {
        if (m_pdfviewFragment==null) return;
        if (position==null) return;

        m_pdfviewFragment.goToPage(position.getPage()-1); // the GoToPage function needs page-1
    }

    /**
     * Moves back one page unless already on page 1; goToPosition then converts the page to the
     * viewer's zero-based index.
     */
    @Override
    public void openPageLeft() {
        Care_Position pos = currentPosition();
        if (pos.getPage()>1) {
            pos.setPage(pos.getPage()-1);
            goToPosition(pos);
        }
    }

    /**
     * No upper bound is checked here; the next page number is handed to the viewer as is.
     */
    @Override
    public void openPageRight() {
        Care_Position pos = currentPosition();
        pos.setPage(pos.getPage()+1);
        goToPosition(pos);
    }

    /**
     * No-op: the callback is never invoked for a PDF.
     */
    @Override
    public void convertCFIToPage(Care_CFI cfi, CFI2Page_Callback cfi2page_callback) {

    }

    @Override
    public void convertPageToCfi(int page, Page2CFI_Callback page2cfi_callback) {

    }

    /**
     * Stores the bookmark under m_original_path so it stays tied to the book and not to the
     * decrypted copy. The returned bookmark carries the chapter resolved from m_chapters, which is
     * null before the chapters are built.
     */
    @Override
    public Care_Bookmark addBookmark(String name, Care_Position pos) {
        if (pos==null) return null;
        RadaeePDFManager rpm = new RadaeePDFManager();
        rpm.addToBookmarks(m_context,m_original_path,pos.getPage(),name);

        pos.setChapter(getChapterFromPage(pos.m_page,m_chapters));
        return new Care_Bookmark(name,pos);
    }

    /**
     * Rebuilds the list from RadaeePDFManager's JSON on every call: each object's Page and Label
     * become a Care_Bookmark tagged with its chapter. A null string or malformed JSON yields an
     * empty list; otherwise the result is sorted by ascending page.
     */
    @Override
    public List<Care_Bookmark> getBookmarks() {
        RadaeePDFManager rpm = new RadaeePDFManager();
        String jsonstr = rpm.getBookmarksAsJson(m_original_path);
        if (jsonstr==null) return new ArrayList<Care_Bookmark>();
        try {
            JSONArray arr = new JSONArray(jsonstr);
            ArrayList<Care_Bookmark> result = new ArrayList<Care_Bookmark>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject bm = arr.getJSONObject(i);
                Care_Position pos = new Care_Position(bm.getInt("Page"));
                pos.setChapter(getChapterFromPage(bm.getInt("Page"),m_chapters));
                Care_Bookmark cb = new Care_Bookmark(bm.getString("Label"),pos);
                result.add(cb);
            }
            // make sure that bookmarks are sorted by page
            Collections.sort(result, new Comparator<Care_Bookmark>() {
                @Override
                public int compare(Care_Bookmark lhs, Care_Bookmark rhs) {
                    if (lhs.getPosition().getPage()<rhs.getPosition().getPage()) return -1;
                    else if (lhs.getPosition().getPage()>rhs.getPosition().getPage()) return 1;
                    else return 0;
                }
            });
            return result;

        } catch (JSONException ex) {
            Log.e(LOG_TAG, "JSON Exception: " + ex);
        }
        return new ArrayList<Care_Bookmark>();
    }

    /**
     * Removal is keyed by page and original path only; the bookmark's label is not consulted.
     */
    @Override
    public boolean removeBookmark(Care_Bookmark bm) {
        RadaeePDFManager rpm = new RadaeePDFManager();
        return rpm.removeBookmark(bm.getPosition().getPage(),m_original_path);
    }

    /**
     * Filters getBookmarks down to the current page, and returns an empty list when no current
     * position is known.
     */
    @Override
    public List<Care_Bookmark> getBookmarksForCurrentPage() {
        ArrayList<Care_Bookmark> result = new ArrayList<Care_Bookmark>();
        Care_Position current_position = currentPosition();
        if (current_position==null) return result;

        List<Care_Bookmark> bookmarks = getBookmarks();
        for(Care_Bookmark bm : bookmarks) {
            if (!quiet) Log.d(LOG_TAG, "getBookmarksForCurrentPage(): compare bookmark page " + bm.getPosition().getPage() + " with current page " + current_position.getPage());

            if (bm.getPosition().getPage()==current_position.getPage()) {
                // bookmark in current page
                result.add(bm);
            }
        }

        Collections.sort(result, new Comparator<Care_Bookmark>() {
            @Override
            public int compare(Care_Bookmark lhs, Care_Bookmark rhs) {
                if (lhs.getPosition().getPage()<rhs.getPosition().getPage()) return -1;
                else if (lhs.getPosition().getPage()>rhs.getPosition().getPage()) return 1;
                else return 0;
            }
        });

        return result;
    }

    /// get bookmarks in a particular chapter
    /// returns the bookmarks from the chapter's first page up to the start
    /// of the next top-level chapter, sorted by page.
    @Override
    public List<Care_Bookmark> getBookmarksForChapter(Care_Chapter chapter) {
        ArrayList<Care_Bookmark> result = new ArrayList<Care_Bookmark>();
        if (chapter == null || chapter.position == null)
            return result;

        // find the page after the end of this chapter
        int page_after_chapter_end = Integer.MAX_VALUE;
        // The chapter ends where the first top-level chapter starting after it begins; if there is
        // none, MAX_VALUE keeps every bookmark up to the end of the book. Example: with top-level
        // starts 1, 10 and 25, a chapter at 10 collects pages 10 to 24.
        for(Care_Chapter ch : m_chapters) {
            if (ch.position.getPage() > chapter.position.getPage()) {
                page_after_chapter_end = ch.position.getPage();
                break;
            }
        }
        // check the bookmarks
        for(Care_Bookmark bm : getBookmarks()) {
            if (bm.getPosition().getPage() >= chapter.position.getPage() &&
                    bm.getPosition().getPage() < page_after_chapter_end) {
                result.add(bm);
            }
        }

        Collections.sort(result, new Comparator<Care_Bookmark>() {
            @Override
            public int compare(Care_Bookmark lhs, Care_Bookmark rhs) {
                if (lhs.getPosition().getPage() < rhs.getPosition().getPage())
                    return -1;
                else if (lhs.getPosition().getPage() > rhs.getPosition().getPage())
                    return 1;
                else
                    return 0;
            }
        });

        return result;
    }

    /**
     * Converts the viewer's zero-based page to a one-based position. The viewer's in-page id
     * becomes the annotation ID that removeAnnotation later passes back.
     */
    @Override
    public Care_Annotation addAnnotation(final String text) {
        if (m_pdfviewFragment==null) return null;
        tempAnnot ta = m_pdfviewFragment.addAnnotation(text);
        Care_Position at_pos = new Care_Position(ta.nopage + 1); //page starts at 1
        at_pos.setChapter(getChapterFromPage(ta.nopage + 1, m_chapters));  // get the chapter from the position. beware to provide the parameter in 1-index
        return new Care_Annotation(ta.idinpage,at_pos, ta.selectedText, ta.label);
    }

    @Override
    public void cancelAnnotation() {
        if (m_pdfviewFragment!=null) m_pdfviewFragment.cancelAnnotation();
    }

    @Override
    public List<Care_Annotation> getAnnotations() {
        ArrayList<Care_Annotation> result = new ArrayList<Care_Annotation>();
        if (m_pdfviewFragment==null) return result;
        // Returns an empty list when there is no viewer; otherwise each viewer annotation is
        // converted as in addAnnotation, with page index +1.
        List<tempAnnot> res = m_pdfviewFragment.listAnnotations();
        for (tempAnnot ta : res) {
            Care_Position at_pos = new Care_Position(ta.nopage + 1); //page starts at 1
            at_pos.setChapter(getChapterFromPage(ta.nopage + 1,m_chapters));  // get the chapter from the position. beware to provide the parameter in 1-index
            Care_Annotation anno = new Care_Annotation(ta.idinpage, at_pos, ta.selectedText, ta.label);
            result.add(anno);
        }

        return result;
    }

    @Override
    public boolean removeAnnotation(Care_Annotation anno) {

        if (quiet==false) Log.d("Care_PDF","removeAnnotation: page=" + anno.getPosition().getPage() + " id=" + anno.getID());
        if (m_pdfviewFragment==null) return false;
        return m_pdfviewFragment.removeAnnotation(anno.getPosition().getPage() - 1, anno.getID()); // the removeAnnotation needs the Page started at 0
    }

    /// search for a particular text in the document
    @Override
    public void searchBook(String text)
    {
        // With no viewer, an ENDED event with an empty list is sent at once, so the caller still
        // gets an end event.
        if (m_pdfviewFragment==null) {
            if (m_listener!=null) m_listener.onSearchStatus( SearchEvent.SEARCH_PROCESS_ENDED, new ArrayList<SearchResult>());
            return;
        }
        // Must be created before the search starts, because onSearchResult appends every hit to
        // it.
        m_search_results = new ArrayList<SearchResult>();
        if (m_listener!=null) m_listener.onSearchStatus( SearchEvent.SEARCH_PROCESS_STARTING, null);
        m_pdfviewFragment.searchBook(text);
    }

    /**
     * Each hit is sent as a one-element PARTIAL_DATA list and also appended to m_search_results;
     * the ENDED event then delivers the whole collected list and drops it. Example: hits at page
     * indexes 2 and 7 give two partial events for pages 3 and 8, then ENDED with both.
     */
    @Override
    public void onSearchResult(boolean search_ended, int page, String result_before, String result_after) {

        if (search_ended==false) {
            // search result found
            Care_Position at_pos = new Care_Position(page + 1); //page starts at 1
            at_pos.setChapter(getChapterFromPage(page+1, m_chapters));  // get the chapter from the position. beware to provide the parameter in 1-index
            ArrayList<SearchResult> search_results = new ArrayList<SearchResult>();
            SearchResult sr = new SearchResult();
            sr.position = at_pos;
            sr.before = result_before;
            sr.after = result_after;
            search_results.add(sr);
            m_search_results.add(sr);
            if (m_listener!=null) m_listener.onSearchStatus( SearchEvent.SEARCH_PROCESS_PARTIAL_DATA, search_results);
        } else {
            if (m_listener!=null) m_listener.onSearchStatus( SearchEvent.SEARCH_PROCESS_ENDED, m_search_results);
            m_search_results = null;
        }
    }

    @Override
    public void cancelSearch() {
        if (m_pdfviewFragment!=null) m_pdfviewFragment.cancelSearch();
    }

    /**
     * Behaves the same as cancelSearch: both stop the viewer's search.
     */
    @Override
    public void endSearch() {
        if (m_pdfviewFragment!=null) m_pdfviewFragment.cancelSearch();
    }

    @Override
    public BookType getBookType()  {
        return BookType.PDF;
    }

    @Override
    public void disableExternalLinks(boolean disable) {

    }

    //-----------------------------------------------
    // PDFViewFrag.OnPDFViewFragChange implementation
    //-----------------------------------------------

    @Override
    public void onNewAnnotation(final String text) {
        // Passes the viewer's selected text on to onTextSelection; nothing is stored here.
        if (quiet==false) Log.d(LOG_TAG, "onNewAnnotation, text:" + text);
        if (m_listener!=null) {
            m_listener.onTextSelection(text);  //delivers the selected text
        }
    }

    @Override
    public void onAnnotationTapped(tempAnnot annot) {
        // Builds a Care_Annotation the same way getAnnotations does, with page index +1; nothing
        // happens when there is no listener.
        if (m_listener!=null) {
            Care_Position at_pos = new Care_Position(annot.nopage+1); //page starts at 1
            at_pos.setChapter(getChapterFromPage(annot.nopage+1,m_chapters));  // get the chapter from the position. beware to provide the parameter in 1-index
            Care_Annotation anno = new Care_Annotation(annot.idinpage, at_pos, annot.selectedText, annot.label);

            m_listener.onAnnotationClicked(anno); // the annotation - with all attributes (selected text, page, label of annotation,...)  - that has been tapped
        }
    }

    /// Called when the user touches the view
    /// The touch event is forwarded to the listener, if any.
    @Override
    public boolean onViewTouch(View v, MotionEvent ev) {
        if(m_listener!=null) {
            return m_listener.onTouch(v,ev);
        }
        return false;

    }

    /**
     * Once the viewer's view exists, a decrypted copy is deleted from disk, meaning any
     * m_decrypted_path that is not the m_path reference itself. The listener then receives
     * PAGINATION_OK, followed by the view.
     */
    @Override
    public void onViewCreated(View view) {
        if (m_decrypted_path!=m_path) {
            Log.d(LOG_TAG, "Remove decrypted PDF file");
            File fileToRemove = new File(m_decrypted_path);
            fileToRemove.delete();
        }
        if (m_listener!=null) {
            m_listener.onPaginationEvent(Care_Book.PaginationEvent.PAGINATION_OK);
            m_listener.onViewCreated(view);
        }

    }

    /**
     * Reads the outline from the viewer's document, so it can only run once the fragment exists;
     * onPageChanged calls it lazily.
     */
    private void populateChapters() {
        m_chapters = new ArrayList<Care_Chapter>();

        Document.Outline ol = m_pdfviewFragment.getOutlines();
        addEntriesToChapters(m_chapters,ol);

    }

    /// get the chapter in which the page is located
    /// returns null if the page lies before the first chapter
    private Care_Chapter getChapterFromPage(int page_no, List<Care_Chapter> ch_list) {
        if (ch_list==null || ch_list.size()==0) return null;

        // Relies on chapters being in ascending page order. The first chapter that starts after
        // page_no ends the scan and the one before it is chosen; the search then descends into its
        // children and falls back to the parent when the page comes before the first child.
        // Example: with chapters at 1, 10 and 25, page 12 stops at index 2 and picks the chapter
        // at 10, while page 30 falls through to the last chapter.
        for(int i=0;i<ch_list.size();i++) {
            if (page_no < ch_list.get(i).position.getPage()) {
                if (i==0) return null; //page before first chapter
                // previous chapter it is
                Care_Chapter ch = ch_list.get(i - 1);
                if (ch.children != null) {
                    Care_Chapter subch = getChapterFromPage(page_no, ch.children);
                    if (subch == null) return ch;
                    else return subch;
                }
                return ch;
            }
        }
        // last chapter it is!
        Care_Chapter ch = ch_list.get(ch_list.size()-1);
        if (ch.children != null) {
            Care_Chapter subch = getChapterFromPage(page_no, ch.children);
            if (subch == null) return ch;
            else return subch;
        }
        return ch;
    }

    /**
     * Converts the viewer's zero-based index to a page number and records it for currentPosition.
     * The first call builds m_chapters, so chapter lookups elsewhere return null until a page
     * change has happened.
     */
    @Override
    public void onPageChanged(int page_index) {

        // get page no
        if (m_chapters==null) {
            populateChapters();
        }
        int page_no = page_index + 1;
        m_current_page = page_no;
        if (m_listener!=null) {
            Care_Position pos = new Care_Position(page_no);
            Care_Chapter ch = getChapterFromPage(page_no,m_chapters);
            pos.setChapter(ch);
            m_listener.onPageChanged(pos,ch);
        }
    }

}
