/*
 * Opens an EPUB through the Readium SDK, serves its resources from a local HTTP server that
 * injects reading-system and MathJax scripts into each HTML document, and hands a WebViewFragment
 * to the host for display. A second, offscreen WebViewCompute runs one queued job at a time:
 * counting each spine's pages, converting CFIs to page numbers and back, and locating every
 * table-of-contents entry to build an extended ToC with CFIs and pages. A job starts through
 * startJob, and its result arrives later in onComputePageChanged, which then calls startNextJob.
 * Pagination and the extended ToC are cached in SharedPreferences under keys built from the book's
 * title, ISBN and modification date. The first onPageChanged after opening either loads these
 * caches or queues their computation. Bookmarks, annotations and search results are mapped to
 * chapters through getCurrentChapter and sorted with compare_CFI.
 */
package com.norveren.care_android_sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONException;
import org.readium.sdkforcare.android.Container;
import org.readium.sdkforcare.android.EPub3;
import org.readium.sdkforcare.android.ManifestItem;
import org.readium.sdkforcare.android.SdkErrorHandler;
import org.readium.sdkforcare.android.SpineItem;
import org.readium.sdkforcare.android.components.navigation.NavigationElement;
import org.readium.sdkforcare.android.components.navigation.NavigationPoint;
import org.readium.sdkforcare.android.components.navigation.NavigationTable;

/**
 * Besides the Care_Book API, this class receives page, selection and touch callbacks from the
 * visible fragment and page callbacks from the compute view, and acts as the SDK error handler
 * while a book is opened. All job state lives in instance fields that these callbacks share.
 */
public class Care_EPUB extends Care_Book implements WebViewCompute.onWebViewComputeChange, WebViewFragment.OnWebViewFragmentChange, SdkErrorHandler {

    /**
     * Defines a one-shot global function that stores the given object as
     * navigator.epubReadingSystem, deletes itself, and removes both injected script elements by
     * the ids used in INJECT_HEAD_EPUB_RSO_1 and INJECT_HEAD_EPUB_RSO_2.
     */
    private static final String INJECT_EPUB_RSO_SCRIPT_1 = "window.readium_set_epubReadingSystem = function (obj) {\n" +
            "window.navigator.epubReadingSystem = obj;\n" +
            "window.readium_set_epubReadingSystem = undefined;\n" +
            "var el1 = document.getElementById(\"readium_epubReadingSystem_inject1\");\n" +
            "if (el1 && el1.parentNode) { el1.parentNode.removeChild(el1); }\n" +
            "var el2 = document.getElementById(\"readium_epubReadingSystem_inject2\");\n" +
            "if (el2 && el2.parentNode) { el2.parentNode.removeChild(el2); }\n" +
            "};";

    private static final String INJECT_HEAD_EPUB_RSO_1 = "<script id=\"readium_epubReadingSystem_inject1\" type=\"text/javascript\">\n" +
            "//<![CDATA[\n" +
            INJECT_EPUB_RSO_SCRIPT_1 + "\n" +
            "//]]>\n" +
            "</script>";

    /**
     * The %d is filled with mEpubRsoInjectCounter, so each pre-processed document requests its own
     * path; the third document gets "/3/readium_epubReadingSystem_inject.js".
     */
    private static final String INJECT_HEAD_EPUB_RSO_2 = "<script id=\"readium_epubReadingSystem_inject2\" type=\"text/javascript\" src=\"/%d/readium_epubReadingSystem_inject.js\"> </script>";

    /**
     * Appended to the injected head only when the document contains a math element.
     */
    private static final String INJECT_HEAD_MATHJAX = "<script type=\"text/javascript\" src=\"/readium_MathJax.js\"> </script>";

    private static String LOG_TAG = "Care_EPUB";

    /**
     * Static, so EPub3.initialize and the two database initialisations run once per process,
     * however many Care_EPUB instances are created.
     */
    private static boolean m_initialized = false;

    private Container m_container = null;
    private org.readium.sdkforcare.android.Package m_package;
    /**
     * Maps spine idref to its Care_Spine (pageStarting and numberOfPages). Filled by the
     * COMPUTE_NBPAGES job or loaded from preferences; page conversions and setCurrentPage read it.
     */
    private HashMap<String, Care_Spine> m_spines_pages;
    private Gson m_gson;
    private WebViewCompute m_compute;
    private String m_current_idref;
    private WebViewFragment m_webviewFragment = null;
    private EpubServer mServer = null;
    private boolean m_disableExternalLinks = false;
    /**
     * Set by the first onComputePageChanged call. Until then addNewJob only queues jobs.
     */
    private boolean m_compute_inited = false;
    /**
     * True while a job is in progress. addNewJob starts a job directly only when this is false,
     * and startNextJob clears it once the queue is empty.
     */
    private boolean m_compute_running = false;
    /**
     * Index of the next spine that the COMPUTE_NBPAGES job will open.
     */
    private int m_nbpages_current_spine = -1;
    /**
     * Running page total during pagination; it is also the starting page of the next spine that
     * gets measured.
     */
    private int m_compute_page = -1;
    private int m_webview_width = -1;
    private int m_webview_height = -1;
    private boolean m_valid_pages = false;
    private int m_current_page = -1;
    /**
     * Set when a book opens and checked in onPageChanged, which loads cached paging or queues a
     * COMPUTE_NBPAGES job.
     */
    private boolean m_must_compute_nbpages = false;
    private int m_total_pages = -1;
    /**
     * The last page reported by the visible reader, kept so that setCurrentPage can be replayed
     * once pagination becomes valid.
     */
    private int m_current_spine_nopage = -1;
    private int m_current_spine_totalPages = -1;
    private ArrayList<Care_Chapter> m_extended_toc;
    private boolean m_valid_extended_toc = false;
    private boolean m_must_compute_extended_toc = false;
    /**
     * Position within m_current_job.tocarray of the entry that the compute view is currently
     * locating.
     */
    private int m_extended_toc_index = -1;

    private Care_EPUB_Job m_current_job;
    /**
     * FIFO queue of jobs waiting for the compute view. Only one job runs at a time.
     */
    private ArrayList<Care_EPUB_Job> m_jobs_list;
    private Care_Book.Color m_color;
    private ArrayList<SearchResult> m_search_results;
    private Care_EPUB_Search m_epub_search;

    public static boolean quiet = true;

    /**
     * Incremented once per pre-processed HTML document, so the first document gets 1.
     */
    private int mEpubRsoInjectCounter = 0;

    /**
     * Runs on every resource the local server delivers. It rewrites only HTML and XHTML, adding
     * the reading-system scripts and, when needed, MathJax into the document head.
     */
    private final EpubServer.DataPreProcessor dataPreProcessor = new EpubServer.DataPreProcessor() {

        @Override
        public byte[] handle(byte[] bytes, String mimeType, String baseUrl, ManifestItem mi) {
            // A missing MIME type, or any type other than the two HTML types, yields null and the
            // document is not rewritten.
            if (mimeType == null) return null;
            if (!(mimeType.equals("text/html") || mimeType.equals("application/xhtml+xml"))) return null;

            if (!quiet)
                Log.d(LOG_TAG, "PRE-PROCESSED HTML: " + baseUrl);

            // The body is decoded as UTF-8 before the head is searched and injected.
            String htmlOriginal = new String(bytes, Charset.forName("UTF-8"));

            String injectHead = INJECT_HEAD_EPUB_RSO_1 + String.format(INJECT_HEAD_EPUB_RSO_2, ++mEpubRsoInjectCounter);
            // A plain substring test: both unprefixed math elements and math elements with the m:
            // prefix trigger MathJax.
            boolean containsMath = htmlOriginal.contains("<math") || htmlOriginal.contains("<m:math");
            if (containsMath) {
                injectHead = injectHead + INJECT_HEAD_MATHJAX;
            }

            String html = HTMLUtil.htmlByInjectingIntoHead(htmlOriginal, injectHead);
            return html.getBytes();
        }
    };


    /**
     * The superclass constructor takes the activity, the event listener and the file path. This
     * constructor creates the job queue and the Gson instance used for the preference caches.
     */
    public Care_EPUB(Activity activity, Care_Book.OnBookEvents l, String path) {
        super(activity, l, path);

        Log.d(LOG_TAG, "Care_EPUB constructor");

        m_jobs_list = new ArrayList<Care_EPUB_Job>();

        m_gson = new Gson();

        // One-time global set-up shared by all instances; see m_initialized.
        if (!m_initialized) {
            Log.d(LOG_TAG, "Initializing epub3/lcp");
            EPub3.initialize();

            BookmarkDatabase.initInstance(activity);
            AnnotationDatabase.initInstance(activity);

            m_initialized = true;
        }
    }

    /**
     * Needs m_package, so it is called from openFileSpecific only after the default package has
     * been found. A second call while a server exists only logs an error.
     */
    private void startServer() {
        Log.d(LOG_TAG, "Starting local web server");
        if (mServer != null) {
            Log.e(LOG_TAG, "Web server already started");
            return;
        }

        final int port = m_context.getResources().getInteger(R.integer.tea_epub_server_port);
        WebViewFragment.setLocalServer("http://127.0.0.1:" + port);
        mServer = new EpubServer("127.0.0.1", port, m_package, quiet, dataPreProcessor);
        mServer.startServer();
    }

    /**
     * Counterpart of startServer. Calling it with no server running only logs, so close can call
     * it unconditionally.
     */
    private void stopServer() {
        Log.d(LOG_TAG, "Stopping local web server");

        if (mServer == null) {
            Log.e(LOG_TAG, "Web server already stopped");
            return;
        }

        mServer.stop();
        mServer = null;
    }


    /**
     * Sets m_current_job and m_compute_running before dispatching. Each compute method only opens
     * a position, and the result arrives later in onComputePageChanged, which reads m_current_job
     * to know what to do with it.
     */
    private void startJob(final Care_EPUB_Job job) {

        m_current_job = job;

        m_compute_running = true;

        switch (job.type) {

            case COMPUTE_NBPAGES:
                this.computeNumberOfPages();
                break;

            case COMPUTE_CFI_TO_NOPAGE:
                this.computeCfiToPage(job);
                break;

            case COMPUTE_NOPAGE_TO_CFI:
                this.computePageToCfi(job);
                break;

            case COMPUTE_EXTENDED_TOC:
                this.computeExtendedToC(job);
                break;

            case COMPUTE_EXTENDED_TOC_FINAL:
                this.computeExtendedToCFinal();
                break;

            default:
                break;
        }
    }

    private void addNewJob(final Care_EPUB_Job job) {

        // A job starts at once only if the compute view is ready and idle; otherwise it waits in
        // m_jobs_list until startNextJob or the first onComputePageChanged takes it.
        if (m_compute_inited && !m_compute_running) {
            if (!quiet)
                Log.d(LOG_TAG, "addNewJob: start it immediatly");
            startJob(job);
        } else {
            if (!quiet)
                Log.d(LOG_TAG, "addNewJob: add it to the queue");
            m_jobs_list.add(job);
        }
    }

    /**
     * Called at the end of every job. With an empty queue it clears m_compute_running, so the next
     * addNewJob starts its job directly instead of leaving it queued.
     */
    private void startNextJob() {
        if (m_jobs_list.size() == 0) {
            m_compute_running = false;
            return;
        }

        // Jobs are taken from the head of the list, so they run in the order they were added.
        final Care_EPUB_Job job = m_jobs_list.get(0);
        m_jobs_list.remove(0);

        startJob(job);
    }

    /**
     * Each call opens one spine in the compute view. The onComputePageChanged callback for it
     * records the spine and calls back here, until every spine has been measured. For three spines
     * of 4, 6 and 2 pages, the starting pages are 0, 4 and 10, and the total is 12.
     */
    private void computeNumberOfPagesNextSpine() {
        List<SpineItem> spine_items = m_package.getSpineItems();
        // Done: the running page total becomes the book's page count.
        if (m_nbpages_current_spine >= spine_items.size()) {
            // no more spine items : we're done
            m_total_pages = m_compute_page;
            m_valid_pages = true;

            if (!quiet)
                Log.d(LOG_TAG, "computeNumberOfPagesNextSpine: total book pages is " + m_total_pages);

            // Replays the last page reported by the reader, which onPageChanged could not number
            // while pagination was invalid.
            if (m_current_idref != null &&
                    m_current_spine_nopage >= 0 &&
                    m_current_spine_totalPages >= 0)
                setCurrentPage(m_current_idref, m_current_spine_nopage, m_current_spine_totalPages);

            if (m_listener != null) {
                m_listener.onPaginationEvent(PaginationEvent.PAGINATION_PROCESS_ENDED);
                m_listener.onPaginationEvent(PaginationEvent.PAGINATION_OK);
            }


            // Paging is saved before the next job starts, so a later open with the same key can
            // skip this computation.
            saveSpinesPaging();

            startNextJob();

            return;
        }

        SpineItem item = spine_items.get(m_nbpages_current_spine);

        // Advanced before the open, so the callback's call back into this method moves to the
        // following spine.
        m_nbpages_current_spine++;

        // An empty content CFI opens the spine at its start; totalPagesOfSpine and the document
        // size reported back drive the page count.
        m_compute.openPosition(item.getIdRef(), "");
    }

    /**
     * Starts the COMPUTE_NBPAGES job from scratch. It discards any previous paging and clears
     * m_must_compute_nbpages so onPageChanged does not queue the job again.
     */
    private void computeNumberOfPages() {
        if (!quiet)
            Log.d(LOG_TAG, "computeNumberOfPages()");

        m_valid_pages = false;
        m_must_compute_nbpages = false;
        m_spines_pages = new HashMap<String, Care_Spine>();
        m_compute_page = 0;

        m_nbpages_current_spine = 0;
        computeNumberOfPagesNextSpine();
    }

    /**
     * Opens the CFI's spine at its content CFI in the compute view; the page number is derived in
     * onComputePageChanged. Without a job or CFI the job ends at once and no callback is made.
     */
    private void computeCfiToPage(Care_EPUB_Job job) {
        if (job == null || job.cfi == null) {
            Log.e(LOG_TAG, "computeCfiToPage: no CFI found");
            startNextJob();
            return;
        }

        m_compute.openPosition(job.cfi.getIdref(), job.cfi.getContentCFI());
    }

    /**
     * Converts a zero-based book page into a spine and an in-spine page, opens it in the compute
     * view, and lets onComputePageChanged read back the CFI. It needs m_spines_pages, which is
     * filled only by pagination.
     */
    private void computePageToCfi(Care_EPUB_Job job) {
        if (job == null)
            return;

        // sort spines by starting page
        SortedSet<Map.Entry<String, Care_Spine>> spines = new TreeSet<Map.Entry<String, Care_Spine>>(
                new Comparator<Map.Entry<String, Care_Spine>>() {
                    @Override
                    public int compare(Map.Entry<String, Care_Spine> spine1, Map.Entry<String, Care_Spine> spine2) {
                        if (spine1.getValue().pageStarting < spine2.getValue().pageStarting)
                            return -1;
                        if (spine1.getValue().pageStarting > spine2.getValue().pageStarting)
                            return 1;
                        return 0;
                    }
                }
        );
        // The entries are ordered by pageStarting through the comparator above.
        spines.addAll(m_spines_pages.entrySet());

        Care_Spine foundSpine = null;

        // Keeps the last spine that starts at or before the requested page. With starts 0, 4 and
        // 10, page 5 selects the spine starting at 4, and page 12 selects the one starting at 10.
        for (Map.Entry<String, Care_Spine> spineEntry : spines) {
            Care_Spine spine = spineEntry.getValue();
            if (!quiet)
                Log.d(LOG_TAG, "computePageToCfi: compare nopage " + job.nopage + " with spine " + spine.name + " starting at page " + spine.pageStarting);
            if (spine.pageStarting > job.nopage)
                // stop at the first spine starting after the requested page
                break;
            foundSpine = spine;
        }

        // Occurs for a negative page or an empty paging map; the caller receives a null CFI.
        if (foundSpine == null) {
            Log.e(LOG_TAG, "computePageToCfi: unable to find spine");
            if (job.page2cfi_result != null)
                job.page2cfi_result.Done(null);

            startNextJob();
            return;
        }

        // in static pagination, the spine is loaded first and the page is recomputed from the ratio
        // once its real number of pages is known
        if (!m_automatic_pagination) {

            // In static pagination, page counts are estimates from document size, so the page is
            // stored as a fraction of the spine and turned into a real page once the spine reports
            // its true page count. Page 5 in a spine that starts at 4 with 4 estimated pages gives
            // a ratio of 0.25.
            job.must_recompute_nopage = true;

            // A spine with zero estimated pages gives a ratio of 0, which is its first page, and
            // avoids dividing by zero.
            if (foundSpine.numberOfPages > 0)
                job.page_ratio = ((float) (job.nopage - foundSpine.pageStarting)) / foundSpine.numberOfPages;
            else
                job.page_ratio = 0.0f;

            if (!quiet)
                Log.d(LOG_TAG, "computePageToCfi: page_ratio=" + job.page_ratio +
                        " (nopage=" + job.nopage +
                        " spine.pageStarting=" + foundSpine.pageStarting +
                        " spine.nbpages=" + foundSpine.numberOfPages);

            // Opens the spine's start. The must_recompute_nopage branch in onComputePageChanged
            // then jumps to the real page.
            m_compute.openPosition(foundSpine.name, "");
            return;
        }

        // In automatic pagination, the page offset within the spine can be opened directly; page 5
        // in a spine starting at 4 opens in-spine page 1.
        m_compute.openPostionCFIPage(foundSpine.name, job.nopage - foundSpine.pageStarting);
    }

    /**
     * Handles one list of sibling chapters. It opens each entry's URL in turn, and
     * onComputePageChanged records the CFI and page that the compute view lands on. Child lists
     * run as their own jobs. An empty or missing list ends the job at once.
     */
    private void computeExtendedToC(Care_EPUB_Job job) {

        if (job == null || job.tocarray == null || job.tocarray.size() <= 0) {
            startNextJob();
            return;
        }

        // Clearing m_valid_extended_toc makes getCurrentChapter return null while entries are
        // being located.
        m_must_compute_extended_toc = false;
        m_valid_extended_toc = false;
        m_extended_toc_index = 0;
        Care_Chapter chapter = job.tocarray.get(0);

        m_compute.openPositionURL(chapter.position.getUrl(), chapter.position.getHref());
    }

    /**
     * Moves to the next entry of the current job's list, or ends the job after the last entry.
     */
    private void computeExtendedToCNext() {
        m_extended_toc_index++;

        if (m_extended_toc_index < m_current_job.tocarray.size()) {
            Care_Chapter chapter = m_current_job.tocarray.get(m_extended_toc_index);

            m_compute.openPositionURL(chapter.position.getUrl(), chapter.position.getHref());
            return;
        }

        startNextJob();
    }

    /**
     * Runs as the job after every COMPUTE_EXTENDED_TOC job, because buildExtendedToC queues it
     * last. At that point every entry has been located, so the ToC is marked valid and saved. The
     * loop only logs each chapter's CFI.
     */
    private void computeExtendedToCFinal() {
        m_valid_extended_toc = true;

        for (int i = 0; i < m_extended_toc.size(); i++) {
            Care_Chapter chapter = m_extended_toc.get(i);
            String cfi = "NULL";
            if (chapter.position.getCFI() != null)
                cfi = chapter.position.getCFI().getIdref() + " " + chapter.position.getCFI().getContentCFI();
            if (!quiet)
                Log.d(LOG_TAG, "computeExtendedTocFinal chapter " + i + " name=" + chapter.name + " CFI=" + cfi);
        }

        // Saved before the next job starts, so the next open can load it in onPageChanged instead
        // of recomputing it.
        saveExtendedToc();

        startNextJob();
    }

    /**
     * Tells the listener that pagination is starting and queues a COMPUTE_NBPAGES job. The
     * PROCESS_ENDED and OK events follow from computeNumberOfPagesNextSpine.
     */
    private void countPages() {
        if (!quiet)
            Log.d(LOG_TAG, "countPages()");

        // update listener
        if (m_listener != null)
            m_listener.onPaginationEvent(Care_Book.PaginationEvent.PAGINATION_PROCESS_STARTING);


        Care_EPUB_Job job = new Care_EPUB_Job();
        job.type = Care_EPUB_Job.job_type.COMPUTE_NBPAGES;

        addNewJob(job);
    }


    /**
     * Queues a CFI-to-page conversion. The callback receives the page, or -1 on failure, from
     * onComputePageChanged. A null CFI or callback is ignored, and no callback is made.
     */
    @Override
    public void convertCFIToPage(final Care_CFI cfi, final CFI2Page_Callback cfi2page_result) {
        if (cfi == null || cfi2page_result == null)
            return;

        Care_EPUB_Job job = new Care_EPUB_Job();
        job.type = Care_EPUB_Job.job_type.COMPUTE_CFI_TO_NOPAGE;
        job.cfi = cfi;
        job.cfi2page_result = cfi2page_result;

        addNewJob(job);
    }

    /**
     * Queues a page-to-CFI conversion for a one-based page. The callback receives the CFI, or null
     * on failure. Without a callback nothing is queued.
     */
    @Override
    public void convertPageToCfi(int nopage, final Page2CFI_Callback page2cfi_result) {
        if (page2cfi_result == null)
            return;

        Care_EPUB_Job job = new Care_EPUB_Job();
        job.type = Care_EPUB_Job.job_type.COMPUTE_NOPAGE_TO_CFI;
        job.nopage = nopage - 1;     // page p in CARE => page p-1 in Readium
        job.page2cfi_result = page2cfi_result;
        job.must_recompute_nopage = false;

        addNewJob(job);
    }

    /**
     * Builds the chapter tree from the package's navigation table, then queues one job per list of
     * siblings followed by the final job. The FIFO queue ensures that the final job runs after
     * every entry has been located.
     */
    private void buildExtendedToC() {
        m_must_compute_extended_toc = false;

        m_extended_toc = new ArrayList<Care_Chapter>();

        // A book without a navigation table yields an empty ToC, and its job ends immediately.
        NavigationTable toc = m_package.getTableOfContents();
        if (toc != null) {
            List<NavigationElement> points = toc.getChildren();
            addEntriesToChapters(m_extended_toc, toc.getChildren(), toc.getSourceHref());
        }

        addJobExtendedToC(m_extended_toc);
        addJobExtendedToCFinal();
    }

    /**
     * Queues a job for this list first and then recurses into each chapter's children, so the jobs
     * run in depth-first order. For a top level [A, B] where A has children [A1], the jobs are [A,
     * B], then [A1], then the final job.
     */
    private void addJobExtendedToC(ArrayList<Care_Chapter> chapters) {
        Care_EPUB_Job job = new Care_EPUB_Job();
        job.type = Care_EPUB_Job.job_type.COMPUTE_EXTENDED_TOC;
        job.tocarray = chapters;

        addNewJob(job);

        for (Care_Chapter chapter : chapters) {
            if (chapter.children != null)
                addJobExtendedToC(chapter.children);
        }
    }

    private void addJobExtendedToCFinal() {
        Care_EPUB_Job job = new Care_EPUB_Job();
        job.type = Care_EPUB_Job.job_type.COMPUTE_EXTENDED_TOC_FINAL;

        addNewJob(job);
    }

    /**
     * Automatic pagination depends on layout, so the key also includes font size, border size,
     * webview size and column count. Changing any of them gives a new key, and the stale paging is
     * not reused. The getters return -1 while no fragment exists.
     */
    private String getAutoSpinesPagingKey() {
        String key = "AUTO_SPINES_PAGING ";
        key += m_package.getFullTitle() + " ";
        key += m_package.getIsbn() + " ";
        key += m_package.getModificationDate() + " ";
        key += getFontSize() + " ";
        key += getBorderSize() + " ";
        key += m_webview_width + " ";
        key += m_webview_height + " ";
        key += getColumns() + " ";

        return key;
    }

    /**
     * Static pagination estimates pages from document size only, so its key depends on the book's
     * identity alone.
     */
    private String getStaticSpinesPagingKey() {
        String key = "STATIC_SPINES_PAGING ";
        key += m_package.getFullTitle() + " ";
        key += m_package.getIsbn() + " ";
        key += m_package.getModificationDate() + " ";

        return key;
    }

    /**
     * Writes m_spines_pages as JSON into a preferences file named after the container, under the
     * key for the current pagination mode.
     */
    private void saveSpinesPaging() {
        if (!quiet)
            Log.d(LOG_TAG, "savesSpinesPaging()");

        String key = m_automatic_pagination ? (getAutoSpinesPagingKey()) : (getStaticSpinesPagingKey());

        // Each book gets its own preferences file, named after the container, with MODE_PRIVATE
        // access.
        SharedPreferences prefs = m_context.getSharedPreferences(m_container.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String value = m_gson.toJson(m_spines_pages);

        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Loads cached paging for the current key and returns true on success. When it succeeds, it
     * sets up the same state as a finished COMPUTE_NBPAGES job.
     */
    private boolean getSpinesPaging() {
        if (!quiet)
            Log.d(LOG_TAG, "getSpinesPaging()");

        String key = m_automatic_pagination ? (getAutoSpinesPagingKey()) : (getStaticSpinesPagingKey());

        SharedPreferences prefs = m_context.getSharedPreferences(m_container.getName(), Context.MODE_PRIVATE);
        String value = prefs.getString(key, "");

        // A missing key returns the empty default, which counts as no cache.
        if (value.length() > 0) {
            Log.d(LOG_TAG, "getSpinesPaging(): found in preferences");
            Type type = new TypeToken<HashMap<String, Care_Spine>>() {
            }.getType();
            // A value that cannot be parsed is deleted and false is returned, so the caller runs a
            // fresh pagination that overwrites it.
            try {
                m_spines_pages = m_gson.fromJson(value, type);
            } catch (Exception e) {
                Log.e(LOG_TAG, "getSpinesPaging(): Exception in from JSON - deleting preference");
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(key);
                editor.commit();
                return false;
            }

            // compute total nb pages
            int totalPages = 0;
            // The total is the sum of the spine page counts; for cached spines of 4, 6 and 2 pages
            // it is 12.
            for (Map.Entry<String, Care_Spine> pair : m_spines_pages.entrySet()) {
                Care_Spine spine = pair.getValue();
                totalPages += spine.numberOfPages;
            }

            // save information (similar as what is done in computeNumberOfPagesNextSpine)
            m_total_pages = totalPages;
            m_valid_pages = true;

            if (m_current_idref != null &&
                    m_current_spine_nopage >= 0 &&
                    m_current_spine_totalPages >= 0)
                setCurrentPage(m_current_idref, m_current_spine_nopage, m_current_spine_totalPages);

            return true;
        }

        Log.d(LOG_TAG, "getSpinesPaging(): not found in preferences");
        return false;
    }

    /**
     * Book-identity key for the cached extended ToC. Unlike the automatic paging key, it has no
     * layout values, so a layout change keeps the cached ToC.
     */
    private String getExtendedTocKey() {
        String key = "EXTENDED_TOC ";
        key += m_package.getFullTitle() + " ";
        key += m_package.getIsbn() + " ";
        key += m_package.getModificationDate() + " ";

        return key;

    }

    /**
     * Stores the whole chapter tree, including the CFIs, pages and spine indexes written by the
     * ToC jobs, as JSON.
     */
    private void saveExtendedToc() {
        Log.d(LOG_TAG, "saveExtendedToc()");

        String key = getExtendedTocKey();

        SharedPreferences prefs = m_context.getSharedPreferences(m_container.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String value = m_gson.toJson(m_extended_toc);
        if (!quiet)
            Log.d(LOG_TAG, "saveExtendedToc(): JSON=" + value);
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Loads the cached chapter tree for this book and marks it valid. An unparsable value is
     * removed and false is returned, so onPageChanged rebuilds the ToC.
     */
    private boolean getExtendedToc() {
        if (!quiet)
            Log.d(LOG_TAG, "getExtendedToc()");

        String key = getExtendedTocKey();

        SharedPreferences prefs = m_context.getSharedPreferences(m_container.getName(), Context.MODE_PRIVATE);
        String value = prefs.getString(key, "");

        if (value.length() > 0) {
            Log.d(LOG_TAG, "getExtendedToc(): found in preferences");
            if (!quiet)
                Log.d(LOG_TAG, "getExtendedToc(): JSON=" + value);
            Type type = new TypeToken<ArrayList<Care_Chapter>>() {
            }.getType();
            try {
                m_extended_toc = m_gson.fromJson(value, type);
            } catch (Exception e) {
                Log.e(LOG_TAG, "getExtendedToc(): Exception in JSON - deleting pref");
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(key);
                editor.commit();
                return false;
            }
            m_valid_extended_toc = true;
            if (!quiet)
                Log.d(LOG_TAG, "getExtendedToc(): got " + m_extended_toc.size() + " entries");
            return true;
        }

        Log.d(LOG_TAG, "getExtendedToc(): not found in preferences");
        return false;
    }

    /**
     * Opens the file at m_path. When a container is obtained, it loads the default package, starts
     * the local server, reports OK to the listener and flags pagination and the ToC for
     * computation on the first page change. If the container cannot be obtained, an error recorded
     * during the open is reported to the listener.
     */
    @Override
    public void openFileSpecific() {
        Log.d(LOG_TAG, this + " openFileEPUB path=" + m_path);

        // Only one book per instance: a book that is already open is closed first.
        if (m_bookOpened) {
            Log.d(LOG_TAG, this + " Book already opened, close it before opening new");
            close();
            m_bookOpened = false;
        }

        // Reset before the open, so a value other than OK afterwards comes from this open attempt.
        m_current_result = Care_Book.OpenResult.OK;

        // This instance is the SDK error handler only while openBook runs.
        EPub3.setSdkErrorHandler(this);
        m_container = EPub3.openBook(m_path);
        EPub3.setSdkErrorHandler(null);

        m_color = Care_Book.Color.WHITE;

        if (m_container != null) {
            Log.d(LOG_TAG, this + " openFileEPUB, got container");
            // getFragment passes the same native pointer to the fragment as "container_id", so the
            // container is registered under that pointer here.
            ContainerHolder.getInstance().put(m_container.getNativePtr(), m_container);

            m_package = m_container.getDefaultPackage();
            if (m_package == null) {
                Log.e(LOG_TAG, this + " openFileEPUB: no default package");
                m_listener.onOpenResult(Care_Book.OpenResult.ERROR_OPENING_FILE, "No default package in EPUB");
                return;
            }

            // Started only once a package exists, because the server serves that package's
            // resources.
            startServer();

            m_bookOpened = true;

            if (m_listener != null) {
                Log.d(LOG_TAG, this + " openFileEPUB: calling onOpenResult OK");
                m_listener.onOpenResult(Care_Book.OpenResult.OK, "OK");
            }

            // These flags are consumed by the first onPageChanged, which is the earliest point
            // where the reader has a layout and a size.
            m_must_compute_extended_toc = true;
            m_must_compute_nbpages = true;
        } else {
            // A null container with an OK result logs only and sends no event.
            if (m_current_result != Care_Book.OpenResult.OK) {
                Log.e(LOG_TAG, this + " Error opening file");
                // An expired licence is told apart from other failures only by this marker in the
                // reason text.
                if (m_current_reason.contains("[ErrorOpeningLicenseExpired]")) {
                    if (m_listener != null)
                        m_listener.onOpenResult(Care_Book.OpenResult.EXPIRED_LICENSE_ERROR, m_current_reason);
                } else {
                    if (m_listener != null)
                        m_listener.onOpenResult(Care_Book.OpenResult.ERROR_OPENING_FILE, m_current_reason);
                }
            } else {
                Log.d(LOG_TAG, this + " Will check later for " + m_path);
            }
        }
    }

    /**
     * Releases the server, the container and the fragment, and marks the book as closed. Each step
     * checks for null, so a second call is harmless.
     */
    @Override
    public void close() {
        stopServer();

        if (m_container != null) {
            m_container.close();
            m_container = null;
        }

        if (m_webviewFragment != null) {
            m_webviewFragment.close();
            m_webviewFragment = null;
        }

        m_bookOpened = false;
    }


    /**
     * Creates the reader fragment for the open book. Its arguments carry the container pointer and
     * the page request to open first. Returns null when no book is open or the page request cannot
     * be converted to JSON.
     */
    @Override
    public Fragment getFragment() {
        if (!m_bookOpened) {
            Log.e(LOG_TAG, this + " getFragment() but book not opened");
            return null;
        }

        try {
            Bundle bundle = new Bundle();
            bundle.putLong("container_id", m_container.getNativePtr());
            // Opens at m_position's CFI when the superclass holds one; otherwise the page request
            // has an empty idref.
            if (m_position != null) {
                Care_CFI cfi = m_position.getCFI();
                bundle.putString("openPageRequestData", OpenPageRequest.fromIdrefAndCfi(cfi.getIdref(), cfi.getContentCFI()).toJSON().toString());
            } else
                bundle.putString("openPageRequestData", OpenPageRequest.fromIdref("").toJSON().toString());

            m_webviewFragment = new WebViewFragment();
            m_webviewFragment.setArguments(bundle);
            m_webviewFragment.setOnWebViewFragmentChange(this);
            // Applies the external-link setting that disableExternalLinks may have stored before
            // this fragment existed.
            m_webviewFragment.disableExternalLinks(m_disableExternalLinks);

            return m_webviewFragment;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSON Exception : " + e);
        }

        return null;
    }

    @Override
    public void deleteFragment() {
        if (m_webviewFragment != null)
            m_webviewFragment = null;
    }

    /**
     * Each theme passes two hex colours to the fragment. BLACK and WHITE swap the same black and
     * white pair, while SEPIA keeps black first and uses a tinted second colour. Observers are
     * then notified through data binding.
     */
    public void setColors(Care_Book.Color color) {
        if (!m_bookOpened)
            return;

        switch (color) {
            case BLACK:
                m_webviewFragment.setColors("#FFFFFF", "#000000");
                break;
            case WHITE:
                m_webviewFragment.setColors("#000000", "#FFFFFF");
                break;
            case SEPIA:
                m_webviewFragment.setColors("#000000", "#DECEC3");
                break;
        }

        m_color = color;
        notifyPropertyChanged(BR.colors);
    }

    public Care_Book.Color getColors() {
        return m_color;
    }

    @Override
    public boolean isCapableFontSize() {
        return true;
    }

    /**
     * Font size, border size and columns are all held by the fragment. Each setter does nothing
     * without an open book or a fragment, and each getter returns -1 in those cases.
     */
    public void setFontSize(int size) {
        if (!quiet)
            Log.d(LOG_TAG, "setFontSize(): size=" + size);

        if (!m_bookOpened)
            return;

        if (m_webviewFragment != null) {
            m_webviewFragment.setFontSize(size);
            notifyPropertyChanged(BR.fontSize);
        }
    }

    /**
     * Also used in the automatic paging key, so its -1 fallback is part of that key when no
     * fragment exists.
     */
    public int getFontSize() {
        if (!m_bookOpened)
            return -1;

        if (m_webviewFragment != null)
            return m_webviewFragment.getFontSize();

        return -1;
    }

    @Override
    public boolean isCapableBorderSize() {
        return true;
    }

    public void setBorderSize(int size) {
        if (!m_bookOpened)
            return;

        if (m_webviewFragment != null) {
            // The border size is applied as the fragment's column gap.
            m_webviewFragment.setColumnGap(size);
            notifyPropertyChanged(BR.borderSize);
        }
    }

    public int getBorderSize() {
        if (!m_bookOpened)
            return -1;

        if (m_webviewFragment != null)
            return m_webviewFragment.getColumnGap();

        return -1;
    }

    @Override
    public boolean isCapableColumns() {
        return true;
    }

    public void setColumns(int columns) {
        if (!m_bookOpened)
            return;

        if (m_webviewFragment != null) {
            m_webviewFragment.setColumns(columns);
            notifyPropertyChanged(BR.columns);
        }
    }

    public int getColumns() {
        if (!m_bookOpened)
            return -1;

        if (m_webviewFragment != null)
            return m_webviewFragment.getColumns();

        return -1;
    }


    /**
     * The title and subtitle are read from the container's default package on each call, and an
     * empty string is returned whenever a book, container or package is missing.
     */
    public String getTitle() {
        if (!m_bookOpened)
            return "";

        if (m_container == null)
            return "";

        org.readium.sdkforcare.android.Package pack = m_container.getDefaultPackage();
        if (pack == null)
            return "";

        return pack.getTitle();
    }

    public String getSubtitle() {
        if (!m_bookOpened)
            return "";

        if (m_container == null)
            return "";

        org.readium.sdkforcare.android.Package pack = m_container.getDefaultPackage();
        if (pack == null)
            return "";

        return pack.getSubtitle();
    }

    /**
     * Recursively copies navigation elements into chapters, keeping nesting. Only NavigationPoint
     * elements get a position built from their content and the table's source href; other elements
     * keep whatever position Care_Chapter starts with.
     */
    private void addEntriesToChapters(ArrayList<Care_Chapter> chapters, List<NavigationElement> points, String srchref) {
        if (points == null)
            return;

        for (NavigationElement navelem : points) {
            Care_Chapter chapter = new Care_Chapter();
            chapter.name = navelem.getTitle();
            if (navelem instanceof NavigationPoint) {
                NavigationPoint point = (NavigationPoint) navelem;
                chapter.position = new Care_Position(point.getContent(), srchref);
            }
            // An element without a children list gets null children, which the ToC jobs and
            // compareCFIWithChaptersArray treat as a leaf.
            List<NavigationElement> children = navelem.getChildren();
            if (children != null) {
                chapter.children = new ArrayList<Care_Chapter>();
                addEntriesToChapters(chapter.children, children, srchref);
            } else {
                chapter.children = null;
            }

            chapters.add(chapter);
        }
    }

    /**
     * Returns the extended ToC, which is the same list the jobs write into, once it is valid.
     * Until then it returns a fresh tree built from the navigation table, without CFIs or pages.
     */
    @Override
    public List<Care_Chapter> getTOC() {
        if (m_valid_extended_toc && m_extended_toc != null) {
            return m_extended_toc;
        }

        ArrayList<Care_Chapter> list = new ArrayList<Care_Chapter>();

        if (!m_bookOpened)
            return list;

        if (m_package == null)
            return list;


        NavigationTable toc = m_package.getTableOfContents();
        if (toc != null) {
            List<NavigationElement> points = toc.getChildren();
            addEntriesToChapters(list, toc.getChildren(), toc.getSourceHref());
        }

        return list;
    }


    public boolean getPaginationStatus() {
        return m_valid_pages;
    }

    /**
     * -1 until pagination has been computed or loaded from cache.
     */
    public int getPageCount() {
        if (!m_valid_pages)
            return -1;

        return m_total_pages;
    }

    /**
     * Navigates the reader to a CFI, a URL and href, or a one-based page number. Without an open
     * book, a fragment or a position, it does nothing.
     */
    public void goToPosition(Care_Position position) {
        if (!m_bookOpened)
            return;

        if (m_webviewFragment == null || position == null)
            return;

        switch (position.getType()) {
            case CFI:
                Care_CFI cfi = position.getCFI();
                if (cfi != null)
                    m_webviewFragment.openPosition(cfi.getIdref(), cfi.getContentCFI());
                break;

            case EPUB_URL:
                if (!quiet)
                    Log.d(LOG_TAG, "Care_EPUB:goToPosition EPUB_URL url=" + position.getUrl() + " href=" + position.getHref());
                m_webviewFragment.openPositionURL(position.getUrl(), position.getHref());
                break;

            case PAGE:
                if (!quiet)
                    Log.d(LOG_TAG, "Care_EPUB:goToPosition NOPAGE nopage=" + position.getPage());
                // Page navigation is asynchronous: it waits in the job queue behind any pagination
                // or ToC jobs, and the jump happens when the conversion finishes.
                convertPageToCfi(position.getPage(), new Page2CFI_Callback() {
                    @Override
                    public void Done(Care_CFI cfi) {
                        if (cfi == null)
                            Log.e(LOG_TAG, "Care_EPUB:goToPosition page2CFI callback - no CFI");
                        else
                            m_webviewFragment.openPosition(cfi.getIdref(), cfi.getContentCFI());
                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * Builds the reader's current position with its page number and chapter. With no book open it
     * returns a position with empty strings; it returns null when no fragment exists or the
     * fragment cannot report a position.
     */
    public Care_Position currentPosition() {
        if (!m_bookOpened)
            return new Care_Position(new Care_CFI("", ""));

        String[] idref_cfi = new String[2];

        if (m_webviewFragment != null) {
            if (!m_webviewFragment.getCurrentPosition(idref_cfi))
                return null;

            Care_Position pos = new Care_Position(new Care_CFI(idref_cfi[0], idref_cfi[1]));
            // m_current_page stays -1 until pagination is valid and a page change has been
            // numbered.
            pos.setPage(m_current_page);
            pos.setChapter(getCurrentChapter(idref_cfi[0], idref_cfi[1]));

            return pos;
        }

        return null;
    }

    /**
     * Stores a bookmark in the fragment at the position's CFI and returns it with its chapter
     * filled in. A position without a CFI, or a missing book or fragment, yields null.
     */
    public Care_Bookmark addBookmark(String title, Care_Position position) {
        if (!m_bookOpened)
            return null;

        if (m_webviewFragment == null || position == null)
            return null;

        Care_CFI cfi = position.getCFI();
        if (cfi != null) {
            m_webviewFragment.addBookmark(title, cfi.getIdref(), cfi.getContentCFI());

            Care_Position bookmarkPos = new Care_Position(new Care_CFI(cfi.getIdref(), cfi.getContentCFI()));
            bookmarkPos.setChapter(getCurrentChapter(cfi.getIdref(), cfi.getContentCFI()));


            return new Care_Bookmark(title, bookmarkPos);
        }

        return null;
    }

    /**
     * The bookmark is identified in the fragment by its idref and content CFI, and the fragment's
     * result is returned.
     */
    public boolean removeBookmark(Care_Bookmark bookmark) {
        if (!m_bookOpened)
            return false;

        if (m_webviewFragment == null || bookmark == null)
            return false;

        Care_CFI cfi = bookmark.getPosition().getCFI();
        if (cfi != null)
            return m_webviewFragment.removeBookmark(cfi.getIdref(), cfi.getContentCFI());

        return false;
    }

    /**
     * Converts the fragment's bookmarks, attaches their chapters and returns them in reading order
     * through compare_CFI. Any missing piece yields an empty list.
     */
    public List<Care_Bookmark> getBookmarks() {
        if (!m_bookOpened)
            return new ArrayList<Care_Bookmark>();

        if (m_webviewFragment == null)
            return new ArrayList<Care_Bookmark>();


        List<Bookmark> readiumBookmarks = m_webviewFragment.getBookmarks();
        if (readiumBookmarks == null)
            return new ArrayList<Care_Bookmark>();

        ArrayList<Care_Bookmark> careBookmarks = new ArrayList<Care_Bookmark>();

        for (Bookmark bookmark : readiumBookmarks) {
            Care_Position bookmarkPos = new Care_Position(new Care_CFI(bookmark.getIdref(), bookmark.getContentCfi()));
            bookmarkPos.setChapter(getCurrentChapter(bookmark.getIdref(), bookmark.getContentCfi()));

            careBookmarks.add(new Care_Bookmark(bookmark.getTitle(), bookmarkPos));
        }

        Collections.sort(careBookmarks, new Comparator<Care_Bookmark>() {
            @Override
            public int compare(Care_Bookmark b1, Care_Bookmark b2) {

                return compare_CFI(b1.getPosition().getCFI(), b2.getPosition().getCFI());
            }
        });

        return careBookmarks;
    }


    /**
     * Returns the leading number of one CFI step, or 0 when the step does not start with a digit.
     * "6[id]" and "6:12" give 6, while an empty step gives 0.
     */
    private int getStepValue(String step) {
        String[] numStr = step.split("[^0-9]+");
        if (numStr.length >= 1 && numStr[0].length() > 0)
            return Integer.parseInt(numStr[0]);

        return 0;
    }

    /**
     * Collects the bookmarks in one spine whose content CFIs lie between first_cfi and last_cfi,
     * comparing step by step. CFIs are split on "/", so "/4/2" gives an empty first step, which
     * counts as 0 on both sides. The result is sorted in reading order.
     */
    private List<Care_Bookmark> getBookmarksBetweenCFIs(String idref, String first_cfi, String last_cfi, boolean include_if_equal) {
        ArrayList<Care_Bookmark> careBookmarks = new ArrayList<Care_Bookmark>();

        String[] first_cfis;
        if (first_cfi == null)
            first_cfis = new String[0];
        else
            first_cfis = first_cfi.split("/");

        String[] last_cfis;
        if (last_cfi == null)
            last_cfis = new String[0];
        else
            last_cfis = last_cfi.split("/");

        List<Bookmark> bookmarks = m_webviewFragment.getBookmarks();
        if (bookmarks == null)
            return careBookmarks;

        for (Bookmark bookmark : bookmarks) {
            if (!quiet)
                Log.d(LOG_TAG, "getBookmarksBetweenCFIs(): comparing idrefs " + bookmark.getIdref() + " with " + idref);
            // Bookmarks in other spines are skipped.
            if (bookmark.getIdref().equals(idref)) {
                if (!quiet)
                    Log.d(LOG_TAG, "getBookmarksBetweenCFIs(): got bookmark for current idref - " + bookmark.getContentCfi());

                boolean order_ok = true;
                String[] bookmark_cfis;
                if (bookmark.getContentCfi() == null)
                    bookmark_cfis = new String[0];
                else
                    bookmark_cfis = bookmark.getContentCfi().split("/");

                // Lower bound: a bookmark step below the first CFI's step rejects it, and a higher
                // step accepts it. A bookmark with fewer steps than first_cfi, and equal so far,
                // is rejected. With first "/4/2/6", bookmark "/4/8" passes at its third step,
                // since 8 is greater than 2.
                for (int x = 0; x < first_cfis.length; x++) {
                    if (bookmark_cfis.length <= x) {
                        order_ok = false;
                        break;
                    }

                    int val_1 = getStepValue(bookmark_cfis[x]);
                    int val_2 = getStepValue(first_cfis[x]);

                    if (!quiet)
                        Log.d(LOG_TAG, "getBookmarksBetweenCFIs(): (first) will compare " + val_1 + " with " + val_2);

                    if (val_1 < val_2) {
                        order_ok = false;
                        break;
                    }
                    if (val_1 > val_2)
                        break;
                }

                // Upper bound: the bookmark's steps are walked while they equal last_cfi's. A
                // greater step, or last_cfi running out of steps first, rejects it; a smaller step
                // accepts it. With last "/4/10", bookmark "/4/8" is accepted.
                int last_step = 0;
                if (order_ok) {
                    for (; last_step < bookmark_cfis.length; last_step++) {
                        if (last_cfis.length <= last_step) {
                            order_ok = false;
                            break;
                        }

                        int val_1 = getStepValue(bookmark_cfis[last_step]);
                        int val_2 = getStepValue(last_cfis[last_step]);

                        if (!quiet)
                            Log.d(LOG_TAG, "getBookmarksBetweenCFIs(): (last) will compare " + val_1 + " with " + val_2);

                        if (val_1 > val_2) {
                            order_ok = false;
                            break;
                        }
                        if (val_1 == val_2)
                            continue;
                        break;
                    }
                }

                // all steps are equal: compare the char offsets of the last step
                if (order_ok && (last_step == bookmark_cfis.length) && (last_step == last_cfis.length)) {
                    // Steps are equal to the end, so the ":" character offsets decide. "/4/2:10"
                    // is kept against "/4/2:20", while a bookmark with an offset is dropped
                    // against a last CFI that has none.
                    String[] bookmark_steps = bookmark_cfis[last_step - 1].split(":");
                    String[] last_steps = last_cfis[last_step - 1].split(":");
                    if (bookmark_steps.length > last_steps.length)
                        order_ok = false;
                    else if ((bookmark_steps.length == last_steps.length) && (bookmark_steps.length > 1)) {
                        if (Integer.parseInt(bookmark_steps[1]) > Integer.parseInt(last_steps[1]))
                            order_ok = false;
                    }
                }

                if (!order_ok)
                    continue;

                // adding bookmark at last !
                if (!quiet)
                    Log.d(LOG_TAG, "getBookmarksBetweenCFIs(): found bookmark");
                Care_Position bookmarkPos = new Care_Position(new Care_CFI(bookmark.getIdref(), bookmark.getContentCfi()));
                bookmarkPos.setChapter(getCurrentChapter(bookmark.getIdref(), bookmark.getContentCfi()));

                careBookmarks.add(new Care_Bookmark(bookmark.getTitle(), bookmarkPos));
            }
        }

        if (!quiet)
            Log.d(LOG_TAG, "getBookmarksBetweenCFIs(): array size is " + careBookmarks.size());
        Collections.sort(careBookmarks, new Comparator<Care_Bookmark>() {
            @Override
            public int compare(Care_Bookmark b1, Care_Bookmark b2) {

                return compare_CFI(b1.getPosition().getCFI(), b2.getPosition().getCFI());
            }

        });

        return careBookmarks;
    }

    /**
     * Returns the bookmarks between the first and last CFIs visible in the reader. The four values
     * are the first idref and CFI, then the last idref and CFI.
     */
    public List<Care_Bookmark> getBookmarksForCurrentPage() {
        ArrayList<Care_Bookmark> careBookmarks = new ArrayList<Care_Bookmark>();

        String[] cfis = new String[4];
        if (!m_webviewFragment.getVisibleCFIs(cfis))
            return careBookmarks;

        if (!quiet)
            Log.d(LOG_TAG, "getBookmarksForCurrentPage(): first CFI is " + cfis[0] + " " + cfis[1] + " last CFI is " + cfis[2] + " " + cfis[3]);
        String first_idref = cfis[0], first_cfi = cfis[1];
        String last_idref = cfis[2], last_cfi = cfis[3];
        // A view that spans two spines returns no bookmarks, because the range test works within a
        // single spine.
        if (!first_idref.equals(last_idref)) {
            Log.d(LOG_TAG, "getBookmarksForCurrentPage(): first and last idref are different");
            return careBookmarks;
        }

        return this.getBookmarksBetweenCFIs(first_idref, first_cfi, last_cfi, true);
    }

    /**
     * Returns the bookmarks from a top-level chapter's CFI up to the next top-level chapter in the
     * same spine. It is empty until the extended ToC is valid or when the chapter has no CFI.
     */
    public List<Care_Bookmark> getBookmarksForChapter(Care_Chapter chapter) {
        ArrayList<Care_Bookmark> careBookmarks = new ArrayList<Care_Bookmark>();

        if (!m_valid_extended_toc) {
            // chapters not computed
            return careBookmarks;
        }

        if (chapter == null || chapter.position == null || chapter.position.getCFI() == null)
            return careBookmarks;

        // find the next chapter
        int state = 0;
        // Default upper bound when no later chapter shares the spine. It splits into an empty step
        // and Integer.MAX_VALUE, so every bookmark after the chapter start passes the upper test.
        String last_cfi = "/" + Integer.toString(Integer.MAX_VALUE);
        // Only the top level of m_extended_toc is scanned, and entries without a CFI are skipped.
        for (Care_Chapter next_chapter : m_extended_toc) {
            if (next_chapter.position == null || next_chapter.position.getCFI() == null)
                continue;

            // Matching uses both the idref and the content CFI; later chapters are considered only
            // once state becomes 1.
            if (state == 0) {
                // find current chapter
                if (next_chapter.position.getCFI().getIdref().equals(chapter.position.getCFI().getIdref()) &&
                        next_chapter.position.getCFI().getContentCFI().equals(chapter.position.getCFI().getContentCFI()))
                    state = 1;
                continue;
            }

            // state == 1, we're searching for the next chapter
            if (next_chapter.position.getCFI().getIdref().equals(chapter.position.getCFI().getIdref())) {
                last_cfi = next_chapter.position.getCFI().getContentCFI();
                break;
            }
        }

        return this.getBookmarksBetweenCFIs(chapter.position.getCFI().getIdref(), chapter.position.getCFI().getContentCFI(), last_cfi, false);
    }

    /**
     * The fragment creates the annotation; this method adds its chapter and wraps it. It returns
     * null when no book is open, there is no fragment, or the fragment returns none.
     */
    public Care_Annotation addAnnotation(String message) {
        if (!m_bookOpened)
            return null;

        if (m_webviewFragment == null)
            return null;

        Annotation annotation = m_webviewFragment.addAnnotation(message);
        if (annotation == null)
            return null;

        Care_Position annotationPos = new Care_Position(new Care_CFI(annotation.getIdref(), annotation.getContentCfi()));
        annotationPos.setChapter(getCurrentChapter(annotation.getIdref(), annotation.getContentCfi()));

        return new Care_Annotation(annotation.getID(), annotationPos, annotation.getText(), annotation.getTitle());
    }

    @Override
    public void cancelAnnotation() {

    }

    /**
     * Linear search over the spine. Returns -1 for an unknown idref, and the idref must not be
     * null.
     */
    private int idrefToSpineIndex(String idref) {
        List<SpineItem> spine_items = m_package.getSpineItems();

        for (int x = 0; x < spine_items.size(); x++) {
            if (idref.equals(spine_items.get(x).getIdRef()))
                return x;
        }
        return -1;
    }

    /**
     * Orders two CFIs by spine position, then by the leading numbers of their content-CFI steps,
     * and then puts the shorter CFI first. A null idref counts as equal, and an unknown idref has
     * index -1, so it sorts before every known spine.
     */
    private int compare_CFI(Care_CFI cfi_1, Care_CFI cfi_2) {
        if (cfi_1.getIdref() == null || cfi_2.getIdref() == null)
            return 0;

        int chap_index_cfi1 = idrefToSpineIndex(cfi_1.getIdref());
        int chap_index_cfi2 = idrefToSpineIndex(cfi_2.getIdref());

        if (chap_index_cfi1 < chap_index_cfi2)
            return -1;
        else if (chap_index_cfi1 > chap_index_cfi2)
            return 1;

        // Splitting on "/" or ":" turns a character offset into one more step, so "/4/2:5" sorts
        // before "/4/2:12".
        String[] pos_cfi1;
        if (cfi_1.getContentCFI() == null)
            pos_cfi1 = new String[0];
        else
            pos_cfi1 = cfi_1.getContentCFI().split("/|:");

        String[] pos_cfi2;
        if (cfi_2.getContentCFI() == null)
            pos_cfi2 = new String[0];
        else
            pos_cfi2 = cfi_2.getContentCFI().split("/|:");

        for (int x = 0; x < Math.min(pos_cfi1.length, pos_cfi2.length); x++) {
            String[] numStr;
            int val_cfi1;
            int val_cfi2;

            // only the leading number of each step is compared
            numStr = pos_cfi1[x].split("[^0-9]+");
            if (numStr.length >= 1 && numStr[0].length() > 0)
                val_cfi1 = Integer.parseInt(numStr[0]);
            else
                val_cfi1 = 0;

            numStr = pos_cfi2[x].split("[^0-9]+");
            if (numStr.length >= 1 && numStr[0].length() > 0)
                val_cfi2 = Integer.parseInt(numStr[0]);
            else
                val_cfi2 = 0;

            if (val_cfi1 < val_cfi2)
                return -1;
            else if (val_cfi1 > val_cfi2)
                return 1;
        }

        // When every common step is equal, the less specific CFI comes first: "/4/2" sorts before
        // "/4/2/1".
        if (pos_cfi1.length < pos_cfi2.length)
            return -1;
        else if (pos_cfi1.length > pos_cfi2.length)
            return 1;

        return 0;
    }

    /**
     * Converts the fragment's annotations, attaches their chapters and sorts them in reading
     * order, like getBookmarks.
     */
    public List<Care_Annotation> getAnnotations() {
        if (!m_bookOpened)
            return new ArrayList<Care_Annotation>();

        if (m_webviewFragment == null)
            return new ArrayList<Care_Annotation>();


        List<Annotation> readiumAnnotations = m_webviewFragment.getAnnotations();
        if (readiumAnnotations == null)
            return new ArrayList<Care_Annotation>();

        ArrayList<Care_Annotation> careAnnotations = new ArrayList<Care_Annotation>();

        for (Annotation annotation : readiumAnnotations) {
            Care_Position annotationPos = new Care_Position(new Care_CFI(annotation.getIdref(), annotation.getContentCfi()));
            annotationPos.setChapter(getCurrentChapter(annotation.getIdref(), annotation.getContentCfi()));

            careAnnotations.add(new Care_Annotation(annotation.getID(), annotationPos, annotation.getText(), annotation.getTitle()));
        }

        Collections.sort(careAnnotations, new Comparator<Care_Annotation>() {
            @Override
            public int compare(Care_Annotation b1, Care_Annotation b2) {

                return compare_CFI(b1.getPosition().getCFI(), b2.getPosition().getCFI());
            }
        });

        return careAnnotations;
    }

    /**
     * Removes the annotation in the fragment by its ID.
     */
    public boolean removeAnnotation(Care_Annotation annotation) {
        if (!m_bookOpened)
            return false;

        if (m_webviewFragment != null)
            return m_webviewFragment.removeAnnotation(annotation.getID());
        else
            return false;
    }

    public String getSelectedText() {
        if (m_webviewFragment == null)
            return null;

        return m_webviewFragment.getSelectedText();
    }

    /**
     * Converts the clicked annotation to a Care_Annotation with its chapter and forwards it to the
     * listener.
     */
    @Override
    public void onAnnotationClicked(Annotation annotation) {
        if (m_listener != null) {
            Care_Position annotationPos = new Care_Position(new Care_CFI(annotation.getIdref(), annotation.getContentCfi()));
            annotationPos.setChapter(getCurrentChapter(annotation.getIdref(), annotation.getContentCfi()));

            Care_Annotation annot = new Care_Annotation(annotation.getID(), annotationPos, annotation.getText(), annotation.getTitle());
            m_listener.onAnnotationClicked(annot);
        }
    }

    @Override
    public void onTextSelection(String text) {
        if (!quiet)
            Log.d(LOG_TAG, "onTextSelection: text=" + text);

        if (m_listener != null)
            m_listener.onTextSelection(text);
    }

    /**
     * The listener's return value tells whether the touch was consumed; without a listener it is
     * not.
     */
    @Override
    public boolean onWebViewTouch(View v, MotionEvent event) {
        if (m_listener != null)
            return m_listener.onTouch(v, event);
        else
            return false;
    }

    @Override
    public void onViewCreated(View view) {
        if (!quiet)
            Log.d(LOG_TAG, "onViewCreated()");

        if (m_listener != null)
            m_listener.onViewCreated(view);
    }

    /**
     * Called once the reader is ready. It creates the offscreen compute view on the UI thread, at
     * the size last stored by onWebviewSizeChanged and with this object as listener. That view's
     * first onComputePageChanged marks it ready and starts any queued jobs.
     */
    @Override
    public void onReaderInitialized() {
        final Care_EPUB listener = this;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_compute = new WebViewCompute(m_activity, m_package, m_webview_width, m_webview_height, listener);
            }
        });
    }

    public void openPageLeft() {
        if (m_webviewFragment != null)
            m_webviewFragment.openPageLeft();
    }

    public void openPageRight() {
        if (m_webviewFragment != null)
            m_webviewFragment.openPageRight();
    }

    /**
     * Starts a new search that reports results in batches. Each batch has its chapters filled in,
     * is added to m_search_results, is highlighted in the reader and is forwarded as partial data.
     * When the search ends, the listener receives every result gathered.
     */
    public void searchBook(String text) {
        if (!quiet)
            Log.d(LOG_TAG, "searchBook(): " + text);

        // Results from an earlier search are discarded, so the ENDED event carries only this
        // search's results.
        m_search_results = new ArrayList<SearchResult>();
        m_epub_search = new Care_EPUB_Search(m_activity, m_package, m_webview_width, m_webview_height);

        if (m_listener != null)
            m_listener.onSearchStatus(SearchEvent.SEARCH_PROCESS_STARTING, null);

        m_epub_search.searchBook(text, new Search_Callback() {
            @Override
            public void Done(boolean endSearch, List<SearchResult> searchResults) {

                if (!quiet)
                    Log.d(LOG_TAG, "searchBook callback() with nb result=" + searchResults.size());

                if (endSearch) {
                    if (m_listener != null)
                        m_listener.onSearchStatus(SearchEvent.SEARCH_PROCESS_ENDED, m_search_results);
                    m_epub_search = null;
                    return;
                }

                // An empty batch is ignored, so it neither reaches the listener nor triggers
                // highlights.
                if (searchResults.size() == 0)
                    return;

                ArrayList<String> content_cfis = new ArrayList<String>();
                for (SearchResult res : searchResults) {
                    Care_Chapter chapter = getCurrentChapter(res.position.getCFI().getIdref(),
                            res.position.getCFI().getContentCFI());
                    res.position.setChapter(chapter);

                    content_cfis.add(res.position.getCFI().getContentCFI());
                }

                m_search_results.addAll(searchResults);

                // The batch's content CFIs are all highlighted under the first result's idref.
                String idref = searchResults.get(0).position.getCFI().getIdref();
                m_webviewFragment.addSearchResults(idref, content_cfis);

                if (m_listener != null)
                    m_listener.onSearchStatus(SearchEvent.SEARCH_PROCESS_PARTIAL_DATA, searchResults);
            }
        });
    }

    /**
     * Cancels a running search, which reports CANCELED to the listener through its callback, and
     * removes the highlights from the reader.
     */
    public void cancelSearch() {
        if (m_epub_search != null) {
            m_epub_search.cancel(new Search_Callback() {
                @Override
                public void Done(boolean endSearch, List<SearchResult> searchResults) {
                    if (m_listener != null)
                        m_listener.onSearchStatus(SearchEvent.SEARCH_PROCESS_CANCELED, null);
                }
            });
        }

        if (m_webviewFragment != null)
            m_webviewFragment.removeSearchResults();
    }

    public void endSearch() {
        if (m_webviewFragment != null)
            m_webviewFragment.removeSearchResults();
    }

    /**
     * Stored so that a fragment created later by getFragment gets the same setting.
     */
    public void disableExternalLinks(boolean disable) {
        m_disableExternalLinks = disable;

        if (m_webviewFragment != null)
            m_webviewFragment.disableExternalLinks(disable);
    }

    public BookType getBookType() {
        return BookType.EPUB;
    }

    /**
     * Converts the reader's in-spine page into a book page and stores it in m_current_page; an
     * unknown idref leaves it unchanged. In automatic mode, a spine starting at 4 gives page 6 for
     * in-spine page 2. In static mode, page 3 of 6 in a spine starting at 4 with 4 estimated pages
     * gives 4 + 4 * 0.5 + 1 = 7.
     */
    private void setCurrentPage(String idref, int spine_nopage, int spine_TotalPages) {
        if (idref == null)
            return;

        Care_Spine spine = m_spines_pages.get(idref);
        if (spine == null)
            return;

        if (m_automatic_pagination)
            m_current_page = spine.pageStarting + spine_nopage;
        else {
            if (spine_TotalPages > 0) {
                float ratio = (float) spine_nopage / spine_TotalPages;
                if (!quiet)
                    Log.d(LOG_TAG, "setCurrentPage: pages ratio=" + ratio);
                m_current_page = (int) (spine.pageStarting + spine.numberOfPages * ratio + 1);
            } else
                m_current_page = spine.pageStarting + 1;
        }
        if (!quiet)
            Log.d(LOG_TAG, "Care_EPUB: current page number set to " + m_current_page);
    }

    /**
     * Called by the reader on every page turn. It numbers the page when pagination is valid,
     * stores the raw position for later replay, notifies the listener, and on the first call after
     * opening loads or queues pagination and the extended ToC.
     */
    public void onPageChanged(String idref, int nopage, int totalPagesOfSpine) {
        if (!quiet)
            Log.d(LOG_TAG, "Care_EPUB:onPageChanged idref=" + idref + " nopage=" + nopage + " totalPagesOfSpine=" + totalPagesOfSpine);

        if (m_valid_pages) {
            setCurrentPage(idref, nopage, totalPagesOfSpine);

        }

        // Stored whether or not pagination is valid, so computeNumberOfPagesNextSpine and
        // getSpinesPaging can number this page later.
        m_current_idref = idref;
        m_current_spine_nopage = nopage;
        m_current_spine_totalPages = totalPagesOfSpine;

        // updating listener
        Care_Position pos = currentPosition();
        String content_cfi = "";
        if (pos != null && pos.getCFI() != null)
            content_cfi = pos.getCFI().getContentCFI();
        if (m_listener != null)
            m_listener.onPageChanged(pos, getCurrentChapter(idref, content_cfi));

        if (!quiet)
            Log.d(LOG_TAG, "Care_EPUB:onPageChanged idref=" + idref + " contentcfi=" + content_cfi);

        // do we have to compute the total number of pages of the book ?
        if (m_must_compute_nbpages) {
            if (getSpinesPaging()) {
                Log.d(LOG_TAG, "Spines paging information read from preferences");
                m_must_compute_nbpages = false;
                if (m_listener != null)
                    m_listener.onPaginationEvent(Care_Book.PaginationEvent.PAGINATION_OK);

            } else {
                // No cache for the current key: pagination is queued from the UI thread.
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countPages();
                    }
                });
            }
        }

        // Like pagination, the ToC is loaded from cache when possible and otherwise built and
        // queued from the UI thread.
        if (this.m_must_compute_extended_toc) {
            if (getExtendedToc()) {
                Log.d(LOG_TAG, "Extended ToC read from preferences");
                m_must_compute_extended_toc = false;
                // nothing else to do
            } else {
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        buildExtendedToC();
                    }
                });

            }
        }

    }

    /**
     * Readiness of the compute view is tracked in onComputePageChanged instead.
     */
    @Override
    public void onComputeInitialized() {
    }

    /**
     * The size is used by the automatic paging key and by the compute and search views created
     * later.
     */
    public void onWebviewSizeChanged(int width, int height) {
        m_webview_width = width;
        m_webview_height = height;
    }

    /**
     * Receives every page change of the offscreen compute view and completes the step of the
     * running job. offset is the document size used for static page estimates.
     */
    public void onComputePageChanged(String idref, int nopage, int totalPagesOfSpine, int offset) {
        if (!quiet)
            Log.d(LOG_TAG, "Care_EPUB:onComputePageChanged idref=" + idref + " nopage=" + nopage + " totalPagesOfSpine=" + totalPagesOfSpine + " documentSize=" + offset);

        // The first callback only signals that the compute view is ready: queued jobs start, and
        // this page is not treated as a job result.
        if (!m_compute_inited) {
            if (!quiet)
                Log.d(LOG_TAG, "Care_EPUB:onComputePageChanged set m_compute_inited to true, jobs count = " + m_jobs_list.size());
            m_compute_inited = true;
            if (m_jobs_list.size() > 0)
                startNextJob();
            return;
        }

        // Page changes with no running job are ignored.
        if (!m_compute_running)
            return;

        if (m_current_job == null) {
            Log.e(LOG_TAG, "onComputePageChanged: no current job");
            return;
        }

        Care_Position pos;

        switch (m_current_job.type) {

            case COMPUTE_NBPAGES:
                if (!quiet)
                    Log.d(LOG_TAG, "Care_EPUB:onComputePageChanged COMPUTE_NBPAGES");
                // A null idref skips this spine, but pagination still moves on to the next one.
                if (idref != null) {
                    pos = new Care_Position(new Care_CFI(idref, ""));
                    pos.setPage(m_compute_page);
                    Care_Spine spine = new Care_Spine();
                    spine.name = idref;
                    spine.title = "";
                    spine.position = pos;
                    // Static pagination estimates one page per 1024 units of the reported offset,
                    // rounded up, so 2500 gives 3 pages.
                    if (m_automatic_pagination)
                        spine.numberOfPages = totalPagesOfSpine;
                    else
                        spine.numberOfPages = (int) Math.ceil(offset / 1024.0f);
                    spine.pageStarting = m_compute_page;
                    if (!quiet)
                        Log.d(LOG_TAG, "Care_EPUB:onComputePageChanged spine " + idref + " has page starting at " + spine.pageStarting + " and " + spine.numberOfPages + " pages for " + offset + " bytes");

                    // The spine starts at the current running total, and its pages are added to
                    // that total for the next spine.
                    m_spines_pages.put(idref, spine);

                    m_compute_page += spine.numberOfPages;
                }

                // The next spine is opened from the UI thread, not from inside this callback.
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        computeNumberOfPagesNextSpine();
                    }
                });
                break;

            case COMPUTE_CFI_TO_NOPAGE:

                // -1 reports a failed conversion. On success the page is the spine's page at the
                // webview page index.
                if (idref == null) {
                    if (m_current_job.cfi2page_result != null)
                        m_current_job.cfi2page_result.Done(-1);
                } else {
                    // In static mode, in-spine page 1 of 4 in a spine starting at 10 with 5
                    // estimated pages gives (int) (10 + 5 * 0.25 + 1) = 12.
                    Care_Spine spine = m_spines_pages.get(idref);
                    if (spine == null) {
                        Log.e(LOG_TAG, "Care_EPUB:onComputePageChange COMPUTE_CFI_TO_NOPAGE unable to find spine " + idref);
                        if (m_current_job.cfi2page_result != null)
                            m_current_job.cfi2page_result.Done(-1);
                    } else {
                        // The same page mapping as setCurrentPage, so a bookmark's or note's page
                        // matches the number shown when the reader is at it.
                        int page = m_automatic_pagination ? spine.pageStarting + nopage
                                : totalPagesOfSpine > 0 ? (int) (spine.pageStarting + spine.numberOfPages * ((float) nopage / totalPagesOfSpine) + 1)
                                : spine.pageStarting + 1;
                        if (m_current_job.cfi2page_result != null)
                            m_current_job.cfi2page_result.Done(page);
                    }
                }

                // The job ends after either outcome, so the queue keeps moving.
                startNextJob();
                break;

            // In static mode this job takes two steps: the first callback comes from opening the
            // spine start and jumps to the page scaled by the real page count, and the second
            // reads the CFI. In automatic mode only the second step is needed.
            case COMPUTE_NOPAGE_TO_CFI:
                if (idref == null) {
                    if (m_current_job.page2cfi_result != null)
                        m_current_job.page2cfi_result.Done(null);
                    startNextJob();
                } else if (m_current_job.must_recompute_nopage) {
                    // Cleared first, so the callback caused by the jump below takes the
                    // CFI-reading branch.
                    m_current_job.must_recompute_nopage = false;

                    // The ratio is scaled by the spine's real page count and truncated; a ratio of
                    // 0.25 with 8 pages opens in-spine page 2.
                    int nopage_dyn = (int) (m_current_job.page_ratio * totalPagesOfSpine);
                    if (!quiet)
                        Log.d(LOG_TAG, "Care_EPUB:onComputeChange COMPUTE_NOPAGE_TOCFI nopage_dyn=" + nopage_dyn);

                    m_compute.openPostionCFIPage(idref, nopage_dyn);
                } else {
                    // The CFI comes from the compute view's current position, not from the
                    // callback arguments.
                    String[] position = new String[2];
                    boolean ret = m_compute.getCurrentPosition(position);
                    if (!ret) {
                        Log.e(LOG_TAG, "Care_EPUB:onComputeChange COMPUTE_NOPAGE_TO_CFI unable to get current position");
                        if (m_current_job.page2cfi_result != null)
                            m_current_job.page2cfi_result.Done(null);
                    } else {
                        if (m_current_job.page2cfi_result != null)
                            m_current_job.page2cfi_result.Done(new Care_CFI(position[0], position[1]));
                    }

                    startNextJob();
                }
                break;

            // Records the CFI, spine index and page of the entry that the compute view opened,
            // then moves on from the UI thread. A null idref or an unreadable position leaves the
            // entry unchanged but still advances.
            case COMPUTE_EXTENDED_TOC:
                if (idref != null) {
                    // The entry at m_extended_toc_index in the running job's list is the one
                    // opened by computeExtendedToC or computeExtendedToCNext.
                    Care_Chapter chapter = m_current_job.tocarray.get(m_extended_toc_index);
                    String[] position = new String[2];
                    boolean ret = m_compute.getCurrentPosition(position);
                    if (!ret)
                        Log.e(LOG_TAG, "Care_EPUB:onComputeChange COMPUTE_EXTENDED_TOC error getting current CFI");
                    else {
                        chapter.position.setCFI(new Care_CFI(position[0], position[1]));
                        chapter.spine_index = idrefToSpineIndex(position[0]);

                        // A page is set only if paging already exists; a ToC job that runs before
                        // pagination leaves the entry's page unset.
                        if (m_spines_pages != null) {
                            Care_Spine spine = m_spines_pages.get(idref);
                            if (spine != null) {
                                int page = -1;

                                if (m_automatic_pagination)
                                    page = spine.pageStarting + nopage;
                                else {
                                    if (totalPagesOfSpine > 0) {
                                        float ratio = (float) nopage / totalPagesOfSpine;
                                        page = (int) (spine.pageStarting + spine.numberOfPages * ratio + 1);
                                    } else
                                        page = spine.pageStarting + 1;
                                }

                                if (!quiet)
                                    Log.d(LOG_TAG, "Care_EPUB:onComputeChange COMPUTE_EXTENDED_TOC pageStarting=" + spine.pageStarting + " calcpage=" + page);

                                chapter.position.setPage(page);
                            }
                        }
                        if (!quiet)
                            Log.d(LOG_TAG, "Care_EPUB:onComputeChange COMPUTE_EXTENDED_TOC chapter " + chapter.name + " is position " + position[0] + " " + position[1] + " page = " + chapter.position.getPage() + " index=" + chapter.spine_index);
                    }
                }

                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        computeExtendedToCNext();
                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * Finds the deepest chapter containing a position, at one level of the ToC tree. First it
     * limits the search to a range of siblings by spine index, then compares CFI steps within that
     * range, and recurses into children. Returns null when the position comes before every
     * candidate at this level.
     */
    private Care_Chapter compareCFIWithChaptersArray(String cfi_idref, int cfi_chap_index, String cfi_pos, List<Care_Chapter> chapters) {
        int chap_index_before = -1;
        int chap_index_equal = -1;
        int chap_index_after = -1;

        for (int x = 0; x < chapters.size(); x++) {
            Care_Chapter chapter = chapters.get(x);
            if (!quiet)
                Log.d(LOG_TAG, "copareCFIWithChaptersArray: compare current position with chapter " + chapter.name + " index=" + chapter.spine_index);

            // Keeps the first chapter with the greatest spine index below the position's spine.
            if (chapter.spine_index < cfi_chap_index && chapter.spine_index > (chap_index_before == -1 ? -1 : chapters.get(chap_index_before).spine_index))
                chap_index_before = x;

            // The first chapter in the position's own spine is kept.
            if (chapter.spine_index == cfi_chap_index)
                if (chap_index_equal == -1 || chapter.spine_index < chapters.get(chap_index_equal).spine_index)
                    chap_index_equal = x;

            // Keeps the first chapter with the smallest spine index above the position's spine;
            // the range ends there.
            if (chapter.spine_index > cfi_chap_index) {
                if (chap_index_after == -1 || chapter.spine_index < chapters.get(chap_index_after).spine_index)
                    chap_index_after = x;
            }
        }

        if (!quiet)
            Log.d(LOG_TAG, "compareCFIWithChaptersArray: chap_index_before=" + chap_index_before + " chap_index_equal=" + chap_index_equal + " chap_index_after=" + chap_index_after);

        // Neither an earlier nor a same-spine chapter exists, so the position lies before this
        // level's chapters.
        if (chap_index_before == -1 && chap_index_equal == -1)
            return null;

        // No later spine has a chapter, so the range runs to the end of the list.
        if (chap_index_after == -1)
            chap_index_after = chapters.size();

        int chap_index_first, chap_index_last;
        // The range starts at the first same-spine chapter or, failing that, at the nearest
        // earlier-spine chapter.
        if (chap_index_equal >= 0)
            chap_index_first = chap_index_equal;
        else
            chap_index_first = chap_index_before;
        chap_index_last = chap_index_after;

        if (!quiet)
            Log.d(LOG_TAG, "compareCFIWithChaptersArray: chap_index_first=" + chap_index_first + " chap_index_last=" + chap_index_last);
        // An empty range cannot be searched and yields null.
        if (chap_index_first >= chap_index_last) {
            Log.e(LOG_TAG, "compareCFIWithChaptersArray: BUG chap_index_first(" + chap_index_first + ")>chap_index_last(" + chap_index_last + ")");
            return null;
        }


        String[] cfi_segments;
        if (cfi_pos == null)
            cfi_segments = new String[0];
        else
            cfi_segments = cfi_pos.split("/");

        // Walks the range until a chapter starts after the position; the answer is then the
        // chapter before it, or one of its descendants.
        for (int x = chap_index_first; x < chap_index_last; x++) {
            boolean determined = false;

            Care_Chapter chapter = chapters.get(x);


            // Chapters from an earlier spine are not compared by CFI. If no later chapter decides,
            // the search reaches the last-chapter step below.
            if (cfi_chap_index > chapter.spine_index)
                continue;

            String[] chapter_cfi_segments;
            if (chapter.position.getCFI() == null || chapter.position.getCFI().getContentCFI() == null) {
                if (!quiet)
                    Log.d(LOG_TAG, "compareCFIWithChaptersArray: no ContentCFI for chapter " + chapter.name);
                chapter_cfi_segments = new String[0];
            } else
                chapter_cfi_segments = chapter.position.getCFI().getContentCFI().split("/");

            // The position's steps are compared with the chapter's. With chapters "/4/2" and
            // "/4/10" in the same spine, position "/4/6" passes the first chapter (6 > 2) and
            // stops at the second (6 < 10), so the first chapter is returned, or a matching child
            // of it.
            for (int y = 0; y < Math.min(cfi_segments.length, chapter_cfi_segments.length); y++) {
                String[] numStr;
                int val_1;
                int val_2;

                // only the leading number of each step is compared
                numStr = cfi_segments[y].split("[^0-9]+");
                if (numStr.length >= 1 && numStr[0].length() > 0)
                    val_1 = Integer.parseInt(numStr[0]);
                else
                    val_1 = 0;

                numStr = chapter_cfi_segments[y].split("[^0-9]+");
                if (numStr.length >= 1 && numStr[0].length() > 0)
                    val_2 = Integer.parseInt(numStr[0]);
                else
                    val_2 = 0;

                // The chapter starts after the position. When it is the first in the list nothing
                // precedes it, so null lets the caller use the parent chapter.
                if (val_1 < val_2) {
                    if (x == 0)
                        return null;

                    // found correct chapter array
                    determined = true;
                    Care_Chapter prev_chapter = chapters.get(x - 1);
                    if (prev_chapter.children != null) {
                        // we need to go deeper and if this results to a null value we return the parent chapter
                        Care_Chapter subchapt = compareCFIWithChaptersArray(cfi_idref, cfi_chap_index, cfi_pos, prev_chapter.children);
                        if (subchapt == null)
                            subchapt = prev_chapter;

                        return subchapt;
                    } else
                        return prev_chapter;

                } else if (val_1 > val_2) {
                    // The position is past this chapter's start, so the search continues with the
                    // next chapter.
                    determined = true;
                    break;
                }
            }

            // is the current chapter of the good array ?
            if (!determined) {
                // All common steps are equal. An equal length means the position is this chapter's
                // start; a longer chapter CFI means the chapter starts deeper and later, so the
                // previous chapter is used.
                if (chapter_cfi_segments.length == cfi_segments.length) {
                    // we take the corresponding chapter
                    return chapters.get(x);
                }
                if (chapter_cfi_segments.length > cfi_segments.length) {
                    if (x == 0)
                        return null;

                    // found correct chapter array
                    Care_Chapter prev_chapter = chapters.get(x - 1);
                    if (prev_chapter.children != null) {
                        // we need to go deeper and if this results to a null value we return the parent chapter
                        Care_Chapter subchapt = compareCFIWithChaptersArray(cfi_idref, cfi_chap_index, cfi_pos, prev_chapter.children);
                        if (subchapt == null)
                            subchapt = prev_chapter;

                        return subchapt;
                    } else
                        return prev_chapter;
                }
            }
        }

        // we're on the last chapter - still need to check the children
        int index = chap_index_last - 1;
        // No chapter in the range starts after the position, so it belongs to the last chapter of
        // the range or to one of its descendants.
        Care_Chapter last_chapter = chapters.get(index);
        if (last_chapter.children != null) {
            // we need to go deeper and if this results to a null value we return the parent chapter
            Care_Chapter subchapt = compareCFIWithChaptersArray(cfi_idref, cfi_chap_index, cfi_pos, last_chapter.children);
            if (subchapt == null)
                subchapt = last_chapter;

            return subchapt;
        } else
            return last_chapter;
    }

    /**
     * Returns the chapter containing a position. It is null until the extended ToC is valid, and
     * null when the idref is not in the spine.
     */
    private Care_Chapter getCurrentChapter(String idref, String cfi_position) {
        if (!m_valid_extended_toc) {
            // chapters not computed
            return null;
        }

        int chapter_index = this.idrefToSpineIndex(idref);
        if (!quiet)
            Log.d(LOG_TAG, "getCurrentChapter: current idref has index " + chapter_index);
        if (chapter_index < 0)
            return null;

        // The search starts at the top level of the extended ToC and goes down through children as
        // needed.
        return compareCFIWithChaptersArray(idref, chapter_index, cfi_position, m_extended_toc);
    }

}
