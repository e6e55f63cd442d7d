/*
 * Stand-in for the document layer of the Adobe RMSDK native library (libRMSDKWrapper): it opens
 * the book file a fulfilment stored (EPUB: the text of its spine documents, its table of contents
 * and metadata; PDF: its page count), pages the text by the lines that fit the reader's surface,
 * font size and margins (a chapter starts a new page) and draws a page as plain text onto the
 * surface bitmap. No layout engine, no fonts of the book.
 */
package com.adobe.rmsdk.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

final class RMSDKBook {

    static final class TocEntry {
        final String title;
        final int offset;
        final List<TocEntry> children = new ArrayList<>();

        TocEntry(String title, int offset) {
            this.title = title;
            this.offset = offset;
        }
    }

    /** One drawn line of the current page: its text range and its box on the surface. */
    static final class Line {
        final int start, end;
        final float left, top, bottom;
        final float[] charX;

        Line(int start, int end, float left, float top, float bottom, float[] charX) {
            this.start = start;
            this.end = end;
            this.left = left;
            this.top = top;
            this.bottom = bottom;
            this.charX = charX;
        }

        float x(int offset) {
            return charX[Math.max(0, Math.min(offset - start, charX.length - 1))];
        }

        /** The offset of the character under x, or the line end. */
        int offsetAt(float x) {
            for (int i = 0; i + 1 < charX.length; i++) {
                if (x < charX[i + 1]) {
                    return start + i;
                }
            }
            return end;
        }
    }

    final File file;
    final boolean pdf;
    final Map<String, String> metadata = new HashMap<>();
    final StringBuilder text = new StringBuilder();
    final List<Integer> pageStarts = new ArrayList<>();
    /** Where each chapter starts; pages are laid out between them. */
    private final List<Integer> chapterStarts = new ArrayList<>();
    final TocEntry toc = new TocEntry("", 0);

    RMSDKBook(File file) throws IOException {
        this.file = file;
        this.pdf = file.getName().toLowerCase().endsWith(".pdf");
        if (pdf) {
            readPdf();
        } else {
            readEpub();
        }
        if (pageStarts.isEmpty()) {
            pageStarts.add(0);
        }
    }

    int pageCount() {
        return pageStarts.size();
    }

    int length() {
        return text.length();
    }

    int pageStart(int page) {
        return pageStarts.get(Math.max(0, Math.min(page, pageStarts.size() - 1)));
    }

    int pageEnd(int page) {
        return page + 1 < pageStarts.size() ? pageStarts.get(page + 1) : text.length();
    }

    int pageOf(int offset) {
        int page = 0;
        for (int i = 0; i < pageStarts.size(); i++) {
            if (pageStarts.get(i) <= offset) {
                page = i;
            }
        }
        return page;
    }

    /** Page index plus the fraction of the page before the offset. */
    double positionOf(int offset) {
        int page = pageOf(offset);
        int len = Math.max(1, pageEnd(page) - pageStart(page));
        return page + Math.min(0.999, (offset - pageStart(page)) / (double) len);
    }

    int offsetOf(double position) {
        int page = (int) Math.floor(Math.max(0, position));
        if (page >= pageCount()) {
            return pageStart(pageCount() - 1);
        }
        double fraction = position - page;
        return pageStart(page) + (int) (fraction * (pageEnd(page) - pageStart(page)));
    }

    String range(int from, int to) {
        from = clamp(from);
        to = clamp(to);
        return from <= to ? text.substring(from, to) : text.substring(to, from);
    }

    int clamp(int offset) {
        return Math.max(0, Math.min(offset, text.length()));
    }

    // ---- EPUB

    private void readEpub() throws IOException {
        // Entries are read straight from the ZIP and META-INF/encryption.xml is never consulted,
        // so a spine document under Adobe DRM, which the Adobe SDK decrypts, comes out here as its
        // encrypted bytes read as UTF-8 text.
        try (ZipFile zip = new ZipFile(file)) {
            Document container = xml(zip, "META-INF/container.xml");
            String opfPath = ((Element) container.getElementsByTagNameNS("*", "rootfile").item(0)).getAttribute("full-path");
            String base = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
            Document opf = xml(zip, opfPath);
            for (String key : new String[] {"title", "creator", "publisher", "language", "identifier"}) {
                NodeList nodes = opf.getElementsByTagNameNS("*", key);
                if (nodes.getLength() > 0) {
                    metadata.put("DC." + key, nodes.item(0).getTextContent().trim());
                }
            }
            Map<String, String> hrefs = new HashMap<>();
            String ncx = null, nav = null;
            NodeList items = opf.getElementsByTagNameNS("*", "item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                hrefs.put(item.getAttribute("id"), base + item.getAttribute("href"));
                if ("application/x-dtbncx+xml".equals(item.getAttribute("media-type"))) {
                    ncx = base + item.getAttribute("href");
                }
                if (item.getAttribute("properties").contains("nav")) {
                    nav = base + item.getAttribute("href");
                }
            }
            Map<String, Integer> docOffsets = new HashMap<>();
            NodeList spine = opf.getElementsByTagNameNS("*", "itemref");
            for (int i = 0; i < spine.getLength(); i++) {
                String href = hrefs.get(((Element) spine.item(i)).getAttribute("idref"));
                if (href == null || zip.getEntry(href) == null) {
                    continue;
                }
                String docText = htmlToText(read(zip, href));
                if (docText.trim().isEmpty()) {
                    continue;
                }
                docOffsets.put(href, text.length());
                chapterStarts.add(text.length());
                pageStarts.add(text.length());
                text.append(docText).append('\n');
            }
            if (ncx != null && zip.getEntry(ncx) != null) {
                Element navMap = (Element) xml(zip, ncx).getElementsByTagNameNS("*", "navMap").item(0);
                if (navMap != null) {
                    readNavPoints(navMap, toc, dir(ncx), docOffsets);
                }
            } else if (nav != null && zip.getEntry(nav) != null) {
                Matcher m = Pattern.compile("<a[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL).matcher(read(zip, nav));
                while (m.find()) {
                    addTocEntry(toc, htmlToText(m.group(2)).trim(), dir(nav) + m.group(1), docOffsets);
                }
            }
            if (toc.children.isEmpty()) {
                for (Map.Entry<String, Integer> doc : docOffsets.entrySet()) {
                    toc.children.add(new TocEntry(doc.getKey(), doc.getValue()));
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read EPUB " + file + ": " + e, e);
        }
        toc.children.sort((a, b) -> Integer.compare(a.offset, b.offset));
    }

    private void readNavPoints(Element parent, TocEntry into, String dir, Map<String, Integer> docOffsets) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "navPoint".equals(((Element) n).getLocalName() != null ? ((Element) n).getLocalName() : ((Element) n).getTagName())) {
                Element point = (Element) n;
                String label = point.getElementsByTagNameNS("*", "text").item(0).getTextContent().trim();
                String src = ((Element) point.getElementsByTagNameNS("*", "content").item(0)).getAttribute("src");
                TocEntry entry = addTocEntry(into, label, dir + src, docOffsets);
                readNavPoints(point, entry != null ? entry : into, dir, docOffsets);
            }
        }
    }

    private TocEntry addTocEntry(TocEntry into, String title, String href, Map<String, Integer> docOffsets) {
        String doc = href.contains("#") ? href.substring(0, href.indexOf('#')) : href;
        Integer offset = docOffsets.get(doc);
        if (offset == null) {
            return null;
        }
        TocEntry entry = new TocEntry(title, offset);
        into.children.add(entry);
        return entry;
    }

    /**
     * Pages the text as draw() breaks it into lines on a surface of that size; a chapter starts a
     * new page. A PDF keeps its pages.
     */
    void layout(int width, int height, float fontSize, float[] margins) {
        if (pdf || chapterStarts.isEmpty()) {
            return;
        }
        // Paging uses the platform default typeface at the given size with a fixed line height of
        // 1.4 times the font size, where the Adobe SDK lays out with the book's CSS, so page
        // counts and breaks differ from the SDK's for the same book and surface.
        Paint paint = paint(fontSize);
        float lineWidth = width - margins[0] - margins[2];
        int lines = 0;
        for (float y = margins[1]; y + fontSize * 1.4f <= height - margins[3]; y += fontSize * 1.4f) {
            lines++;
        }
        lines = Math.max(1, lines);
        pageStarts.clear();
        for (int c = 0; c < chapterStarts.size(); c++) {
            int end = c + 1 < chapterStarts.size() ? chapterStarts.get(c + 1) : text.length();
            for (int pos = chapterStarts.get(c), line = 0; pos < end; line++) {
                if (line % lines == 0) {
                    pageStarts.add(pos);
                }
                pos = nextLine(lineEnd(paint, pos, end, lineWidth), end);
            }
        }
    }

    private static Paint paint(float fontSize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(fontSize);
        return paint;
    }

    /** The end of the line that starts at pos: a newline, or the last blank that fits the width. */
    private int lineEnd(Paint paint, int pos, int end, float lineWidth) {
        int lineEnd = pos;
        int lastBreak = -1;
        float width = 0;
        while (lineEnd < end && text.charAt(lineEnd) != '\n') {
            width += paint.measureText(text, lineEnd, lineEnd + 1);
            if (width > lineWidth && lastBreak > pos) {
                return lastBreak;
            }
            if (text.charAt(lineEnd) == ' ') {
                lastBreak = lineEnd + 1;
            }
            lineEnd++;
        }
        return lineEnd;
    }

    private int nextLine(int lineEnd, int end) {
        return lineEnd < end && text.charAt(lineEnd) == '\n' ? lineEnd + 1 : lineEnd;
    }

    static String htmlToText(String html) {
        String s = html.replaceAll("(?is)<head.*?</head>", "")
                .replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "")
                .replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("(?i)</(p|div|h[1-6]|li|tr|blockquote)>", "\n")
                .replaceAll("<[^>]+>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'");
        Matcher m = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int code = Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16);
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(code))));
        }
        m.appendTail(sb);
        return sb.toString().replace("&amp;", "&").replaceAll("[ \\t\\r\\x0B\\f]+", " ")
                .replaceAll(" ?\\n ?", "\n").replaceAll("\\n{3,}", "\n\n").trim();
    }

    private static String dir(String path) {
        return path.contains("/") ? path.substring(0, path.lastIndexOf('/') + 1) : "";
    }

    private static String read(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            throw new IOException("Missing " + name);
        }
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static Document xml(ZipFile zip, String name) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
            return factory.newDocumentBuilder().parse(in);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // ---- PDF: pages are counted, their text is not extracted

    private void readPdf() throws IOException {
        String content;
        try (InputStream in = new FileInputStream(file)) {
            content = new String(readAll(in), StandardCharsets.ISO_8859_1);
        }
        if (!content.startsWith("%PDF")) {
            throw new IOException("Not a PDF: " + file);
        }
        // Pages are counted by matching /Type /Page in the raw file, where a PDF engine walks the
        // page tree; page objects inside compressed object streams don't match, so such a file
        // counts 0 and gets one page from the loop below, and a page object rewritten by an
        // incremental update counts twice.
        Matcher m = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(content);
        int pages = 0;
        while (m.find()) {
            pages++;
        }
        // The title is the first literal-string /Title anywhere in the file, taken undecoded: it
        // may be an outline item's title rather than the Info dictionary's, a hex string is not
        // matched, escapes and UTF-16 text stay raw, and an escaped ')' ends it early, whereas a
        // PDF reader decodes the Info title.
        Matcher title = Pattern.compile("/Title\\s*\\(([^)]*)\\)").matcher(content);
        if (title.find()) {
            metadata.put("DC.title", title.group(1));
        }
        for (int i = 0; i < Math.max(1, pages); i++) {
            pageStarts.add(text.length());
            // Each PDF page is one space of text, so selection, search and offsets within a PDF
            // page find nothing here.
            text.append(' ');
        }
    }

    // ---- drawing

    /**
     * Draws the page's text in lines that fit the surface between the margins, as layout() paged
     * it. Highlights are drawn behind their characters.
     */
    List<Line> draw(Bitmap surface, int page, float fontSize, float[] margins, boolean showPageNumber,
                    List<int[]> highlights) {
        List<Line> lines = new ArrayList<>();
        Canvas canvas = new Canvas(surface);
        Paint paint = paint(fontSize);
        float left = margins[0], top = margins[1];
        float right = surface.getWidth() - margins[2], bottom = surface.getHeight() - margins[3];
        float lineHeight = fontSize * 1.4f;
        int start = pageStart(page), end = pageEnd(page);
        float y = top;
        int pos = start;
        while (pos < end && y + lineHeight <= bottom) {
            int lineEnd = lineEnd(paint, pos, end, right - left);
            float[] charX = new float[lineEnd - pos + 1];
            float x = left;
            for (int i = pos; i < lineEnd; i++) {
                charX[i - pos] = x;
                x += paint.measureText(text, i, i + 1);
            }
            charX[lineEnd - pos] = x;
            Line line = new Line(pos, lineEnd, left, y, y + lineHeight, charX);
            for (int[] h : highlights) {
                int from = Math.max(h[0], pos), to = Math.min(h[1], lineEnd);
                if (from < to) {
                    Paint hp = new Paint();
                    hp.setColor(h[2]);
                    canvas.drawRect(line.x(from), y, line.x(to), y + lineHeight, hp);
                }
            }
            canvas.drawText(text, pos, lineEnd, left, y + fontSize, paint);
            lines.add(line);
            y += lineHeight;
            pos = nextLine(lineEnd, end);
        }
        if (pdf) {
            // A PDF page shows only this label over its blank text, where the Adobe SDK renders
            // the page's own content; every page looks alike but for the page number.
            canvas.drawText("PDF " + file.getName(), left, top + fontSize, paint);
        }
        if (showPageNumber) {
            canvas.drawText((page + 1) + " / " + pageCount(), left, surface.getHeight() - fontSize / 2, paint);
        }
        return lines;
    }
}
