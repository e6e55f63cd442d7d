/*
 * Mutable record for one queued computation; type picks the handler and only the fields it reads
 * need setting, e.g. Care_EPUB_Search's spine jobs use cfi, keyword and search_result.
 */
package com.norveren.care_android_sdk;

import java.util.List;

public class Care_EPUB_Job {
    enum job_type {COMPUTE_NBPAGES, COMPUTE_CFI_TO_NOPAGE, COMPUTE_NOPAGE_TO_CFI, COMPUTE_EXTENDED_TOC, COMPUTE_EXTENDED_TOC_FINAL, COMPUTE_SEARCH_SPINE, COMPUTE_SEARCH_BOOK};

    public job_type type;
    public CFI2Page_Callback cfi2page_result;
    public Page2CFI_Callback page2cfi_result;
    public List<Care_Chapter> tocarray;
    public boolean must_recompute_nopage;
    public Search_Callback search_result;
    public String keyword;

    //input values
    public int nopage;
    public float page_ratio;
    public Care_CFI cfi;
}
