/*
 * Searches a book for a keyword one spine item at a time, driving a single WebViewCompute through
 * a FIFO job queue. searchBook queues one spine job per spine item plus a closing book job; a
 * spine job opens its item, and the next onComputePageChanged runs the search, sending non-empty
 * hits to the caller as Done(false, hits) and into m_results. The book job hands the accumulated
 * list over with Done(true, list). Overlapping searches keep separate lists, and cancel drops
 * queued work, reporting through its own callback.
 */
package com.norveren.care_android_sdk;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.readium.sdkforcare.android.SpineItem;

public class Care_EPUB_Search implements WebViewCompute.onWebViewComputeChange {

    /**
     * Stays false until the compute view reports its first page change; until then every added job
     * waits in m_jobs_list.
     */
    private boolean m_compute_inited = false;
    private boolean m_compute_running = false;
    private String LOG_TAG = "Care_EPUB_Search";
    private Activity m_activity;
    private org.readium.sdkforcare.android.Package m_package;

    private ArrayList<Care_EPUB_Job> m_jobs_list;
    private WebViewCompute m_compute_search;
    private Care_EPUB_Job m_current_job;
    private boolean m_canceled;
    private Search_Callback m_cancel_callback;
    /**
     * Results gathered for the search whose jobs are running; null between searches.
     */
    private ArrayList<SearchResult> m_results;
    /**
     * Lists for later searches, in the order searchBook was called; each is promoted to m_results
     * when the search before it ends.
     */
    private ArrayList<ArrayList<SearchResult>> m_results_queue;

    public Care_EPUB_Search(Activity activity, org.readium.sdkforcare.android.Package pack, int viewWidth, int viewHeight)
    {
        m_activity = activity;
        m_package = pack;
        m_compute_inited = false;
        m_compute_running = false;
        m_canceled = false;
        m_jobs_list = new ArrayList<>();
        m_results_queue = new ArrayList<>();
        m_compute_search = new WebViewCompute(activity, pack, viewWidth,viewHeight, this);
    }

    /**
     * m_compute_running stays true until startNextJob finds the queue empty.
     */
    private void startJob(final Care_EPUB_Job job) {
        m_current_job = job;
        m_compute_running = true;

        switch (m_current_job.type) {
            case COMPUTE_SEARCH_SPINE:
                computeSearchSpine(job);
                break;

            case COMPUTE_SEARCH_BOOK:
                computeSearchBook(job);
                break;
        }
    }

    private void addNewJob(Care_EPUB_Job job) {
        // Runs the job at once only if the view is ready and idle; otherwise it is appended, so
        // jobs keep call order.
        if (m_compute_inited && !m_compute_running) {
            Log.d(LOG_TAG, "addNewJob: start it immediatly");
            startJob(job);
        } else {
            Log.d(LOG_TAG, "addNewJob: add it to the queue");
            m_jobs_list.add(job);
        }
    }

    private void startNextJob() {
        // Cancellation is checked only between jobs, so a running spine search finishes first;
        // then the cancel callback gets Done(true, null) and jobs queued after the cancel run.
        if (m_canceled == true) {
            m_canceled = false;
            // cancel cleared the queue, so any list here belongs to a search started after the
            // cancel and becomes current.
            m_results = m_results_queue.isEmpty() ? null : m_results_queue.remove(0);
            if (m_cancel_callback != null) {
                m_cancel_callback.Done(true, null);
            }
        }
        // Clearing the running flag lets the next addNewJob start its job directly instead of
        // queuing it.
        if (m_jobs_list.size() == 0){
            m_compute_running = false;
            return;
        }
        Care_EPUB_Job job = m_jobs_list.get(0);
        m_jobs_list.remove(0);

        startJob(job);
    }

    private void computeSearchSpine(final Care_EPUB_Job job) {
        Log.d(LOG_TAG, "computeSearchSpine()");

        if (job==null || job.cfi==null || job.keyword==null) {
            startNextJob();
            return;
        }

        // Only opens the spine item; the search itself runs when the view next reports a page
        // change.
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_compute_search.openPosition(job.cfi.getIdref(), job.cfi.getContentCFI());
            }
        });
    }


    private void computeSearchSpineNext() {
        Log.d(LOG_TAG, "computeSearchSpineNext()");
        // The callback's first argument is ignored; startNextJob runs whether or not anything was
        // found, so an item with no hits simply advances the queue.
        m_compute_search.search(m_current_job.keyword, new Search_Callback() {
            @Override
            public void Done(boolean useless_cfi, List<SearchResult> results) {
                Log.d(LOG_TAG, "computeSearchSpineNext(): in search callback");
                if (results.size() > 0 && m_current_job.search_result != null) {
                    m_current_job.search_result.Done(false, results);

                    for (int i=0; i < results.size(); ++i) {
                        m_results.add(results.get(i));
                    }
                }
                startNextJob();
            }
        });
    }

    private void computeSearchBook(Care_EPUB_Job job) {
        Log.d(LOG_TAG, "computeSearchBook()");

        for (SearchResult r : m_results) {
            Log.d(LOG_TAG, "Keyword found at "+r.position.getCFI().getIdref()+" "+r.position.getCFI().getContentCFI());
        }

        if (job.search_result != null) {
            // Passes the m_results list itself; reassigning the field below leaves the caller
            // holding this search's list.
            job.search_result.Done(true, m_results);
        }

        m_results = m_results_queue.isEmpty() ? null : m_results_queue.remove(0);
        startNextJob();
    }

    private void searchSpine(String IdRef, String Keyword, Search_Callback callback) {
        Log.d(LOG_TAG, "searchSpine()");
        Care_EPUB_Job job = new Care_EPUB_Job();
        job.type = Care_EPUB_Job.job_type.COMPUTE_SEARCH_SPINE;
        job.cfi = new Care_CFI(IdRef, "");
        job.keyword = Keyword;
        job.search_result = callback;
        addNewJob(job);
    }

    public void searchBook(String Keyword, Search_Callback callback) {
        Log.d(LOG_TAG, "searchSpine(): keyword="+Keyword);

        // Each search gets its own list; it becomes m_results once earlier searches have ended.
        m_results_queue.add(new ArrayList<SearchResult>());
        // Example: two back-to-back calls; the first list becomes current, the second waits until
        // the first book job reaches computeSearchBook.
        if (m_results == null) {
            m_results = m_results_queue.remove(0);
        }

        List<SpineItem> spineItems = m_package.getSpineItems();

        // Spine jobs go in before the book job, so with three spine items the queue gains four
        // jobs and the book job runs last.
        for (SpineItem item : spineItems) {
            searchSpine(item.getIdRef(), Keyword, callback);
        }

        Care_EPUB_Job job = new Care_EPUB_Job();
        job.type = Care_EPUB_Job.job_type.COMPUTE_SEARCH_BOOK;
        job.keyword = Keyword;
        job.search_result = callback;
        addNewJob(job);
    }

    public void cancel(Search_Callback callback) {
        // Drops queued jobs now; startNextJob reports it when the current job completes.
        m_canceled = true;
        m_cancel_callback = callback;
        m_jobs_list.clear();
        m_results_queue.clear();
        // When idle, no job end will come, so the cancel is reported now.
        if (!m_compute_running) {
            startNextJob();
        }
    }



    /* Implements WebViewCompute.onWebViewComputeChange */
    @Override
    public void onComputePageChanged(String idref, int nopage, int totalPagesOfSpine, int bookPages) {
        Log.d(LOG_TAG,"Care_EPUB:onComputePageChanged idref="+idref+" nopage="+nopage+" totalPagesOfSpine="+totalPagesOfSpine);
        // The first page change only signals that the view is ready; returning keeps it from being
        // treated as a spine job's page.
        if (!m_compute_inited) {
            Log.d(LOG_TAG,"Care_EPUB:onComputePageChanged set m_compute_inited to true, jobs count = "+m_jobs_list.size());
            m_compute_inited = true;
            if (m_jobs_list.size() > 0) {
                startNextJob();
            }
            return;
        }

        if (!m_compute_running) {
            return;
        }

        if (m_current_job == null) {
            Log.e(LOG_TAG, "onComputePageChanged: no current job");
            return;
        }


        // Only spine jobs wait on a page change; a book job completes within its own call.
        switch (m_current_job.type) {
            case COMPUTE_SEARCH_SPINE:
                computeSearchSpineNext();
                break;
            default:
                break;
        }
    }

    @Override
    public void onComputeInitialized() {

    }
}
