// Stand-in for Radaee PDF's VPage (a page as laid out in the view), which no registry serves.
package com.radaee.view;

public class VPage {

    private final int mPageNo;

    public VPage(int pageNo) {
        mPageNo = pageNo;
    }

    public int GetPageNo() {
        return mPageNo;
    }
}
