package com.norveren.care_android_sdk;

/**
 * Represents the Spine. For EPUB mainly.
 */
public class Care_Spine {
	/**
	 * Plain data holder; every field stays unset until a caller assigns it.
	 */
	public String	name;
	public Care_Position	position;
	public String title;
	public int 		numberOfPages;
	public int		pageStarting;
	
	public Care_Spine() {
	}

}
