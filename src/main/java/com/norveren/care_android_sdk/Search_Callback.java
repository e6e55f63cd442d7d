package com.norveren.care_android_sdk;

import java.util.List;

/**
 * This is a helper callback class to the search functions
 */
public abstract class Search_Callback
{
    /**
     * @param endSearch true once the whole book has been searched
     * @param searchResults the hits of this step
     */
    public abstract void Done(boolean endSearch, List<SearchResult> searchResults);
}
