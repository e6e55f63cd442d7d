/*
 * Shared string keys for the book name, container id and open-page request data.
 */
package com.norveren.care_android_sdk;

public class Constants {
	public final static String BOOK_NAME = "bookname";
	public final static String CONTAINER_ID = "container_id";
	public final static String OPEN_PAGE_REQUEST_DATA = "openPageRequestData";
}
