// Stand-in for the Readium SDK's Package (the EPUB's package document: metadata, manifest, spine,
// table of contents), which no registry serves. It reads the real OPF, NCX and navigation files.
package org.readium.sdkforcare.android;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.readium.sdkforcare.android.components.navigation.NavigationElement;
import org.readium.sdkforcare.android.components.navigation.NavigationPoint;
import org.readium.sdkforcare.android.components.navigation.NavigationTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Package {

    private final Container mContainer;
    private final String mBasePath;
    private final Map<String, ManifestItem> mManifest = new LinkedHashMap<String, ManifestItem>();
    private final List<SpineItem> mSpine = new ArrayList<SpineItem>();
    private String mTitle = "";
    private String mSubtitle = "";
    private String mIsbn = "";
    private String mModificationDate = "";
    private String mRenditionLayout;
    private NavigationTable mToc;
    private String mRootUrl;

    Package(Container container, String opfPath) throws Exception {
        mContainer = container;
        int slash = opfPath.lastIndexOf('/');
        mBasePath = slash >= 0 ? opfPath.substring(0, slash + 1) : "";
        Document opf = container.parseXml(opfPath);

        NodeList titles = opf.getElementsByTagNameNS("*", "title");
        for (int i = 0; i < titles.getLength(); i++) {
            String text = titles.item(i).getTextContent().trim();
            if (i == 0) mTitle = text; else if (i == 1) mSubtitle = text;
        }
        NodeList ids = opf.getElementsByTagNameNS("*", "identifier");
        if (ids.getLength() > 0) mIsbn = ids.item(0).getTextContent().trim();
        NodeList metas = opf.getElementsByTagNameNS("*", "meta");
        for (int i = 0; i < metas.getLength(); i++) {
            Element meta = (Element) metas.item(i);
            if ("dcterms:modified".equals(meta.getAttribute("property"))) mModificationDate = meta.getTextContent().trim();
            if ("rendition:layout".equals(meta.getAttribute("property"))) mRenditionLayout = meta.getTextContent().trim();
        }
        NodeList items = opf.getElementsByTagNameNS("*", "item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            mManifest.put(item.getAttribute("id"), new ManifestItem(item.getAttribute("id"), item.getAttribute("href"),
                    item.getAttribute("media-type"), item.getAttribute("properties")));
        }
        Element spine = (Element) opf.getElementsByTagNameNS("*", "spine").item(0);
        NodeList refs = spine.getElementsByTagNameNS("*", "itemref");
        for (int i = 0; i < refs.getLength(); i++) {
            Element ref = (Element) refs.item(i);
            ManifestItem mi = mManifest.get(ref.getAttribute("idref"));
            String layout = null;
            String props = ref.getAttribute("properties");
            if (props.contains("rendition:layout-pre-paginated")) layout = "pre-paginated";
            if (props.contains("rendition:layout-reflowable")) layout = "reflowable";
            mSpine.add(new SpineItem(ref.getAttribute("idref"), mi != null ? mi.getHref() : null, layout));
        }
        mToc = readNav();
        if (mToc == null) mToc = readNcx(spine.getAttribute("toc"));
    }

    private NavigationTable readNav() throws Exception {
        for (ManifestItem mi : mManifest.values()) {
            if (mi.getProperties() != null && mi.getProperties().contains("nav")) {
                Document nav = mContainer.parseXml(mBasePath + mi.getHref());
                NodeList navs = nav.getElementsByTagNameNS("*", "nav");
                for (int i = 0; i < navs.getLength(); i++) {
                    Element el = (Element) navs.item(i);
                    if ("toc".equals(el.getAttributeNS("http://www.idpf.org/2007/ops", "type")) || navs.getLength() == 1) {
                        NavigationTable table = new NavigationTable("toc", "", mi.getHref());
                        Element ol = firstChild(el, "ol");
                        if (ol != null) addNavEntries(table, ol);
                        return table;
                    }
                }
            }
        }
        return null;
    }

    private void addNavEntries(NavigationElement parent, Element ol) {
        for (Node n = ol.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !"li".equals(n.getLocalName())) continue;
            Element li = (Element) n;
            Element a = firstChild(li, "a");
            NavigationElement entry = a != null ? new NavigationPoint(a.getTextContent().trim(), a.getAttribute("href"))
                    : new NavigationElement(li.getTextContent().trim());
            Element sub = firstChild(li, "ol");
            if (sub != null) addNavEntries(entry, sub);
            parent.appendChild(entry);
        }
    }

    private NavigationTable readNcx(String tocId) throws Exception {
        ManifestItem mi = mManifest.get(tocId);
        if (mi == null) return null;
        Document ncx = mContainer.parseXml(mBasePath + mi.getHref());
        NavigationTable table = new NavigationTable("toc", "", mi.getHref());
        Element navMap = (Element) ncx.getElementsByTagNameNS("*", "navMap").item(0);
        if (navMap != null) addNcxEntries(table, navMap);
        return table;
    }

    private void addNcxEntries(NavigationElement parent, Element el) {
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !"navPoint".equals(n.getLocalName())) continue;
            Element np = (Element) n;
            Element label = firstChild(np, "navLabel");
            Element content = firstChild(np, "content");
            NavigationPoint point = new NavigationPoint(label != null ? label.getTextContent().trim() : "",
                    content != null ? content.getAttribute("src") : "");
            addNcxEntries(point, np);
            parent.appendChild(point);
        }
    }

    private static Element firstChild(Element el, String localName) {
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) return (Element) n;
        }
        return null;
    }

    public Container getContainer() {
        return mContainer;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getFullTitle() {
        return mSubtitle.length() > 0 ? mTitle + ": " + mSubtitle : mTitle;
    }

    public String getIsbn() {
        return mIsbn;
    }

    public String getModificationDate() {
        return mModificationDate;
    }

    String getRenditionLayout() {
        return mRenditionLayout;
    }

    /** The package document's folder inside the zip, e.g. "OEBPS/". */
    public String getBasePath() {
        return mBasePath.length() > 0 ? mBasePath : "/";
    }

    public void setRootUrls(String rootUrl, String rootUrlMO) {
        mRootUrl = rootUrl;
    }

    public String getRootUrl() {
        return mRootUrl;
    }

    public List<SpineItem> getSpineItems() {
        return mSpine;
    }

    public SpineItem getSpineItem(String idref) {
        for (SpineItem item : mSpine) {
            if (item.getIdRef().equals(idref)) return item;
        }
        return null;
    }

    public NavigationTable getTableOfContents() {
        return mToc;
    }

    /** The manifest item whose href (relative to the package document) is relativePath. */
    public ManifestItem getManifestItem(String relativePath) {
        for (ManifestItem mi : mManifest.values()) {
            if (mi.getHref().equals(relativePath)) return mi;
        }
        return null;
    }

    /** A resource's bytes, relativePath relative to the package document; null when missing. */
    public InputStream getInputStream(String relativePath) throws IOException {
        byte[] data = mContainer.readEntry(mBasePath + relativePath);
        return data != null ? new ByteArrayInputStream(data) : null;
    }
}
