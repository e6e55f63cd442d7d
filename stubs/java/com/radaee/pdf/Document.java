// Stand-in for Radaee PDF's Document, which no registry serves. It reads the real PDF with
// Apache PDFBox: page count, each page's text, the outline (bookmarks of the document) and the
// metadata. Annotations added in the viewer are kept with the open document.
package com.radaee.pdf;

import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Reads the whole PDF once through PDFBox and closes it inside Open, so page texts, metadata and
 * outline stay in memory and Close does nothing, unlike the library, which keeps the document open
 * until Close. Highlights exist only in an in-memory map per page number and are never written to
 * the file, CanSave always gives false, and pages carry text alone.
 */
public class Document {

    public interface PDFFontDelegate {
        String GetExtFont(String name, String family, int charset, int[] flags);
    }

    /** The source of a document read as a stream. */
    public interface PDFStream {
        byte[] readAll() throws IOException;
    }

    /** One entry of the document's outline. */
    public static class Outline {
        private final String mTitle;
        private final int mDest;
        Outline mChild;
        Outline mNext;

        Outline(String title, int dest) {
            mTitle = title;
            mDest = dest;
        }

        public String GetTitle() {
            return mTitle;
        }

        /** The target page, from 0. */
        public int GetDest() {
            return mDest;
        }

        public Outline GetChild() {
            return mChild;
        }

        public Outline GetNext() {
            return mNext;
        }
    }

    private String mPath;
    private final List<String> mTexts = new ArrayList<String>();
    private final Map<String, String> mMeta = new HashMap<String, String>();
    private Outline mOutline;
    private final Map<Integer, List<Page.Annotation>> mAnnots = new HashMap<Integer, List<Page.Annotation>>();

    /** 0 when open; -1 wrong password, -3 not a PDF, -10 no such file. */
    public int Open(String path, String password) {
        mPath = path;
        if (path == null || !new File(path).isFile()) return -10;
        try {
            PDDocument doc = PDDocument.load(new File(path), password != null ? password : "");
            read(doc);
            return 0;
        } catch (InvalidPasswordException e) {
            return -1;
        } catch (IOException e) {
            return -3;
        }
    }

    public int OpenStream(PDFStream stream, String password) {
        try {
            PDDocument doc = PDDocument.load(stream.readAll(), password != null ? password : "");
            read(doc);
            return 0;
        } catch (InvalidPasswordException e) {
            return -1;
        } catch (IOException e) {
            return -3;
        }
    }

    private void read(PDDocument doc) throws IOException {
        try {
            PDFTextStripper stripper = new PDFTextStripper();
            for (int i = 1; i <= doc.getNumberOfPages(); i++) {
                stripper.setStartPage(i);
                stripper.setEndPage(i);
                mTexts.add(stripper.getText(doc).replaceAll("\\s+", " ").trim());
            }
            if (doc.getDocumentInformation() != null) {
                mMeta.put("Title", doc.getDocumentInformation().getTitle());
                mMeta.put("Author", doc.getDocumentInformation().getAuthor());
                mMeta.put("Subject", doc.getDocumentInformation().getSubject());
                mMeta.put("Subtitle", doc.getDocumentInformation().getCustomMetadataValue("Subtitle"));
            }
            if (doc.getDocumentCatalog().getDocumentOutline() != null) {
                mOutline = outline(doc, doc.getDocumentCatalog().getDocumentOutline().getFirstChild());
            }
        } finally {
            doc.close();
        }
    }

    private static Outline outline(PDDocument doc, PDOutlineItem item) throws IOException {
        Outline first = null;
        Outline prev = null;
        for (; item != null; item = item.getNextSibling()) {
            PDPage page = item.findDestinationPage(doc);
            Outline o = new Outline(item.getTitle(), page != null ? doc.getPages().indexOf(page) : 0);
            o.mChild = outline(doc, item.getFirstChild());
            if (prev == null) first = o; else prev.mNext = o;
            prev = o;
        }
        return first;
    }

    public void Close() {
    }

    public void GetPagesMaxSize() {
    }

    public String getDocPath() {
        return mPath;
    }

    /** A metadata value; "" when the document has none. */
    public String GetMeta(String tag) {
        String value = mMeta.get(tag);
        return value != null ? value : "";
    }

    public Outline GetOutlines() {
        return mOutline;
    }

    public int GetPageCount() {
        return mTexts.size();
    }

    public Page GetPage(int pageno) {
        return new Page(pageno >= 0 && pageno < mTexts.size() ? mTexts.get(pageno) : "");
    }

    public boolean CanSave() {
        return false;
    }

    public static void BundleSave(Bundle bundle, Document doc) {
    }

    /** Adds a highlight over characters start..end of a page; returns it. */
    public Page.Annotation AddHighlight(int pageno, int start, int end, String popupText) {
        List<Page.Annotation> list = annots(pageno);
        int index = 0;
        for (Page.Annotation a : list) index = Math.max(index, a.GetIndexInPage() + 1);
        Page.Annotation annot = new Page.Annotation(9, index, new float[]{start, 0, end, 0},
                new float[]{start, 0, end, 0}, popupText, null);
        list.add(annot);
        return annot;
    }

    public boolean RemoveAnnot(int pageno, int index) {
        List<Page.Annotation> list = annots(pageno);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).GetIndexInPage() == index) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    public List<Page.Annotation> GetAnnots(int pageno) {
        return annots(pageno);
    }

    private List<Page.Annotation> annots(int pageno) {
        List<Page.Annotation> list = mAnnots.get(pageno);
        if (list == null) {
            list = new ArrayList<Page.Annotation>();
            mAnnots.put(pageno, list);
        }
        return list;
    }
}
