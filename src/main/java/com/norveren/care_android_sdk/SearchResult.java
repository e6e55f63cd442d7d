package com.norveren.care_android_sdk;

/**
 * One hit of a book search: where it is, and the text just before and after it.
 */
public class SearchResult {
    public Care_Position position;
    public String before;
    public String after;
}
