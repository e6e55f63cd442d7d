/*
 * Drives page navigation of a native reader document through RMSDK_API calls on the reader's
 * native handle, and builds the book's navigation lists (table of contents, page list, landmarks
 * and others) from the native item tree. The navigating flag is set by beginNavigation and cleared
 * by endNavigation or any notify call. While it is set, the next, previous and first page commands
 * do nothing, but the navigateTo methods start a navigation regardless. Start and end locations,
 * page count and page position are pushed in through the setters and read back by the checks here.
 * Navigation lists are built on first request and cached per type.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKWrapperCallbackParam;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDK_API;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;
import de.lorbevex.ekz.onleihe.reader.utils.PathUtils;
import de.lorbevex.ekz.onleihe.reader.utils.Tree;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ReaderNavigation {
    /**
     * Weak ref to the reader this navigation belongs to
     */
    private WeakReference<ReaderBase> readerRef;

    /**
     * Cached navigation lists, one per type; each stays null until getNavigationList first builds
     * it.
     */
    private NavigationItemList toc = null;
    private NavigationItemList pageList = null;
    private NavigationItemList landmarks = null;
    private NavigationItemList lot = null;
    private NavigationItemList loi = null;
    private NavigationItemList lof = null;
    private ArrayList<NavigationListener> listeners = new ArrayList<NavigationListener>();
    /**
     * True from beginNavigation until a page notification or endNavigation arrives; while true,
     * the relative page commands are ignored.
     */
    private boolean navigating = false;
    /**
     * Current page direction of the reading.
     * Can only be RTL or LTR.
     */
    private Types.PAGE_DIRECTION pageDirection = Types.PAGE_DIRECTION.PPD_DEFAULT;

    /**
     * Set through setPageCount; isAtEnd uses it for readers that are not Readium-based.
     */
    private int mPageCount;

    /**
     * Set through setPagePosition; it stays -1 until a position arrives, and isAtBeginning reads
     * -1 as the beginning.
     */
    private double pagePosition = -1;

    /**
     * Initial locations built from a zero handle; the first setStartLocation or setEndLocation
     * releases them, and so does close.
     */
    private Location startLocation = new Location(0L);
    private Location endLocation = new Location(0L);

    /**
     * Page details handed to listeners: whether the layout is fixed, and the index of the page.
     */
    public static class PageInfo {
        public final boolean mIsFixedLayout;
        public final int pageIndex;

        public PageInfo(boolean isFixed, int pIndex) {
            mIsFixedLayout = isFixed;
            pageIndex = pIndex;
        }
    }

    /**
     * Callbacks for page events; willNavigate comes before each navigation begins, and the others
     * come from the notify methods and setPageCount.
     */
    public interface NavigationListener {

        void onPageChanged(PageInfo pInfo);
        void onPageStarted(PageInfo pInfo);
        void onPageFinished(PageInfo pInfo);
        void onPageCountChanged(int count);

        void willNavigate();
    }

    public ReaderNavigation(ReaderBase reader) {
        readerRef = new WeakReference<ReaderBase>(reader);
        // Any direction value other than the native RTL value, including the default, is treated
        // as left to right, so pageDirection ends up either RTL or LTR.
        if (RMSDK_API.reader_getPageProgressionDirection(readerRef.get().mNativeReaderHandle) ==
                Types.PAGE_DIRECTION.PPD_RTL.getNumVal())
            pageDirection = Types.PAGE_DIRECTION.PPD_RTL;
        else
            pageDirection = Types.PAGE_DIRECTION.PPD_LTR;
    }

    /**
     * Sets the pending flag first, then informs the reader and then every listener, so they can
     * prepare before the native call that follows in each caller.
     */
    private void beginNavigation() {
        navigating = true;
        readerRef.get().willNavigate();
        for (NavigationListener listener : listeners) {
            listener.willNavigate();
        }
    }

    /**
     * Releases both locked locations and drops the reader reference and the listeners.
     */
    public void close() {
        endLocation.forceRelease();
        startLocation.forceRelease();
        endLocation = null;
        startLocation = null;
        readerRef = null;
        listeners.clear();
        listeners = null;
    }

    public boolean isRightToLeft() {
        return pageDirection == Types.PAGE_DIRECTION.PPD_RTL;
    }

    public boolean goToNextPage() {
        boolean ret = false;
        if (!navigating) {
            beginNavigation();
            // Returns true only when PathUtils.isPositive accepts the native result; also returns
            // false when a navigation is already pending.
            ret = PathUtils.isPositive(RMSDK_API.reader_nextPage(readerRef.get().mNativeReaderHandle));
        }
        return ret;
    }

    public boolean goToPreviousPage() {
        boolean ret = false;
        if (!navigating) {
            beginNavigation();
            ret = PathUtils.isPositive(RMSDK_API.reader_prevPage(readerRef.get().mNativeReaderHandle));
        }
        return ret;
    }

    public void goToFirstPage() {
        if (!navigating) {
            beginNavigation();
            // The native result is checked but not returned to the caller.
            PathUtils.isPositive(RMSDK_API.reader_firstPage(readerRef.get().mNativeReaderHandle));
        }
    }

    public boolean isAtBeginning() {
        // Readium-based readers answer from the native side. Others compare the truncated page
        // position, so 0.7 becomes 0 and counts as the beginning, as does the initial -1.
        if (readerRef.get().isReadiumBased()) {
            return PathUtils.isPositive(RMSDK_API.reader_isAtBeginning(readerRef.get().mNativeReaderHandle));
        } else {
            return (int) getPagePosition() <= 0;
        }
    }

    public boolean isAtEnd() {
        if (readerRef.get().isReadiumBased()) {
            return PathUtils.isPositive(RMSDK_API.reader_isAtEnd(readerRef.get().mNativeReaderHandle));
        } else {
            // The native side is asked only near the end. With 100 pages and position 96.4, 100 -
            // 1 - 96 = 3 is below 5, so the native check runs. At position 90 the result is 9, and
            // false is returned without a native call.
            if ((mPageCount - 1 - (int) getPagePosition()) < 5) {
                return PathUtils.isPositive(RMSDK_API.reader_isAtEnd(readerRef.get().mNativeReaderHandle));
            } else {
                return false;
            }
        }
    }

    public void navigateToBookmark(String bookmark) {
        // Unlike the relative page commands, this does not check the pending flag.
        beginNavigation();
        RMSDK_API.reader_navigateToBookmark(readerRef.get().mNativeReaderHandle, bookmark);
    }

    public void navigateToLocation(Location location) {
        beginNavigation();
        RMSDK_API.reader_navigateToLocation(readerRef.get().mNativeReaderHandle, location.getHandle(), 0);
    }

    public void navigateToPagePosition(double pPosition) {
        beginNavigation();
        // The reader's current state is passed along as a number together with the position.
        RMSDK_API.reader_navigateToPagePosition(readerRef.get().mNativeReaderHandle,
                pPosition, readerRef.get().mState.getNumVal());
    }

    public double getPagePosition() {
        return pagePosition;
    }

    /**
     * Please note that this is a retained object so if it gets called several times you need to release it
     *
     * @param handle handle for the start location
     */
    public void setStartLocation(long handle) {
        //reset old
        if (startLocation != null)
            startLocation.forceRelease();
        //create a new
        Location startLocation = Location.CreateFromNativeHandle(handle);
        // The local variable shadows the field, so the field takes whatever forceLock returns; the
        // previous location was already released above.
        this.startLocation = startLocation.forceLock();
    }

    /**
     * @return start location of the page
     */
    public Location getStartLocation() {
        return startLocation;
    }

    public void setEndLocation(long handle) {
        if (endLocation != null)
            endLocation.forceRelease();

        Location endLocation = Location.CreateFromNativeHandle(handle);
        // Same pattern as setStartLocation: release the old location, wrap the new handle, and
        // keep the value forceLock returns.
        this.endLocation = endLocation.forceLock();
    }

    public Location getEndLocation() {
        return endLocation;
    }

    public int getPageCount() {
        return mPageCount;
    }

    public boolean hasNavigationItems(NavigationItem.NavigationItemType eNavType) {
        // The root handle is fetched only to test it for zero and is released at once; a root of 0
        // means the document has no list of this type.
        final long navItemRoot = getNavigationItemRoot(eNavType);
        boolean hasItems = navItemRoot != 0;
        releaseTocItem(navItemRoot);
        return hasItems;
    }

    public long getNavigationItemRoot(NavigationItem.NavigationItemType eNavType) {
        return RMSDK_API.reader_getNavigationItemRootByType(readerRef.get().mNativeReaderHandle,
                eNavType.getNumVal());
    }

    public int getSubItemCount(long handle) {
        return RMSDK_API.tocItem_getSubItemCount(handle);
    }

    public long getSubItem(int index, long handle) {
        return RMSDK_API.tocItem_getSubItem(handle, index);
    }

    public String getTitle(long handle) {
        RMSDKWrapperCallbackParam titleParam = new RMSDKWrapperCallbackParam();
        // The native call writes the title into titleParam rather than returning it.
        RMSDK_API.tocItem_getTitle(handle, titleParam);
        return titleParam.getStringVal();
    }

    public long getLocation(long handle) {
        return RMSDK_API.tocItem_getLocation(handle);
    }

    public void releaseTocItem(long handle) {
        // Handle 0 marks a missing item and is skipped.
        if (handle != 0)
            RMSDK_API.tocItem_release(handle);
    }

    public String getBookmark(long handle) {
        // Wraps the item's location and returns its bookmark, or null if the location is invalid;
        // the wrapper is released in both cases.
        Location loc = Location.CreateFromNativeHandle(getLocation(handle));
        String bookmark = null;
        if (loc.isValid())
            bookmark = loc.getBookmark();
        loc.release();
        return bookmark;
    }

    /**
     * Add navigation items of the given type to the navigationItemList
     *
     * @param eNavType type of the navigation items
     * @param nil list the items are added to
     */
    public void addNavigationItems(NavigationItem.NavigationItemType eNavType, NavigationItemList nil) {
        // Returns without adding anything when the native side has no root for this type.
        long handle = getNavigationItemRoot(eNavType);
        //no navigation available
        if (handle == 0)
            return;

        //get title of the root item
        String title = getTitle(handle);
        // Line breaks are stripped so the root title fits on one line.
        title = title.replace("\n", "");
        title = title.replace("\r", "");

        NavigationItem navItem = new NavigationItem();
        navItem.setTitle(title);
        navItem.setLocation(getBookmark(handle));
        // The root item becomes a child of the list. Its subitems are then attached to the node
        // from nil.getRoot(), which is passed as item, while node goes in as parent; addSubItems
        // also releases the root handle.
        Tree.Node<NavigationItem> node = nil.addChild(navItem);

        //root item is added before its subitems
        addSubItems(handle, eNavType, nil.getRoot(), node);
    }

    /**
     * Add subitems of a navigation item to the navigationList and releases the item
     *
     * @param current handle of the navigation item
     * @param e type of the navigation items
     * @param item node the subitems are added to
     * @param parent node passed along with the item
     */
    public void addSubItems(long current, NavigationItem.NavigationItemType e, Tree.Node<NavigationItem> item, Tree.Node<NavigationItem> parent) {

        //a null is possible here, if there is no item available in a branch
        if (current == 0)
            return;

        // The handle passed in is released at the end of this call, once its children have been
        // read; with a count of 0, only the release happens.
        int count = getSubItemCount(current);
        //leaf
        if (count != 0) {
            for (int i = 0; i < count; i++) {
                // Depth first: each child and all its descendants are added before the next
                // sibling is fetched. For a chapter with two sections, the chapter node is added,
                // then both sections under it, then the next chapter.
                final long subItem = getSubItem(i, current);
                String title = getTitle(subItem);
                // Only newline characters are removed from subitem titles here.
                title = title.replace("\n", "");
                NavigationItem navItem = new NavigationItem();
                navItem.setTitle(title);
                navItem.setLocation(getBookmark(subItem));

                Tree.Node<NavigationItem> parentRet = item.addChild(navItem);
                // The new node is both the target for the child's own subitems and the parent
                // passed along.
                addSubItems(subItem, e, parentRet, parentRet);

            }
        }
        releaseTocItem(current);
    }

    /**
     * Returns the navigation list of the given type, building it on first access.
     *
     * @param eNavType navigation type to pick
     * @return null if no type
     */
    public NavigationItemList getNavigationList(NavigationItem.NavigationItemType eNavType) {
        NavigationItemList nil = null;
        boolean createNew = false;
        // Each case creates the list only on first access and marks it for filling. Later calls
        // return the cached list, even an empty one for a book without that list. A type not
        // listed leaves nil null, so null is returned.
        switch (eNavType) {
            case LOF:
                if (lof == null) {
                    lof = new NavigationItemList();
                    createNew = true;
                }
                nil = lof;
                break;
            case LOI:
                if (loi == null) {
                    loi = new NavigationItemList();
                    createNew = true;
                }
                nil = loi;
                break;
            case LOT:
                if (lot == null) {
                    lot = new NavigationItemList();
                    createNew = true;
                }
                nil = lot;
                break;
            case LANDMARKS:
                if (landmarks == null) {
                    landmarks = new NavigationItemList();
                    createNew = true;
                }
                nil = landmarks;
                break;
            case PAGE_LIST:
                if (pageList == null) {
                    pageList = new NavigationItemList();
                    createNew = true;
                }
                nil = pageList;
                break;
            case TOC:
                if (toc == null) {
                    toc = new NavigationItemList();
                    createNew = true;
                }
                nil = toc;
                break;
        }

        // Filled only right after creation, so each list is read from the native tree at most once
        // per instance.
        if (createNew) {
            this.addNavigationItems(eNavType, nil);
        }
        return nil;
    }


    public void notifyPageChanged(PageInfo pInfo) {
        // Any page notification ends the pending navigation, which lets the next relative page
        // command through.
        navigating = false;
        for (NavigationListener listener : listeners) {
            listener.onPageChanged(pInfo);
        }
    }

    public void notifyPageFinished(PageInfo pInfo) {
        navigating = false;
        for (NavigationListener listener : listeners) {
            listener.onPageFinished(pInfo);
        }
    }

    public void notifyPageStarted(PageInfo pInfo) {
        navigating = false;
        for (NavigationListener listener : listeners) {
            listener.onPageStarted(pInfo);
        }
    }

    public void addListener(NavigationListener aObj) {
        listeners.add(aObj);
    }

    public void setPagePosition(double position) {
        this.pagePosition = position;
    }

    public void setPageCount(int pCount) {
        // Listeners are told on every call, even when the count is unchanged.
        this.mPageCount = pCount;
        for (NavigationListener listener : listeners) {
            listener.onPageCountChanged(pCount);
        }
    }

    public void endNavigation() {
        // Lets callers end a pending navigation when no page notification will come.
        navigating = false;
    }
}
