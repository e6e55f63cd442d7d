// Stand-in for Radaee PDF's PDFViewController (the viewer's own toolbar and controls), which no
// registry serves. The app shows its own controls, so this one shows none.
package com.radaee.reader;

import android.widget.RelativeLayout;

public class PDFViewController {

    private final RelativeLayout mParent;
    private final PDFLayoutView mView;

    public PDFViewController(RelativeLayout parent, PDFLayoutView view) {
        mParent = parent;
        mView = view;
    }

    /** The state of a file being saved: 0 when none is. */
    public static int getFileState() {
        return 0;
    }

    public void onConfigChanged() {
    }

    public void onDestroy() {
    }

    public void onPageModified(int pageno) {
    }

    public void OnPageChanged(int pageno) {
    }

    public void OnSelectEnd() {
    }

    public void OnBlankTapped() {
    }
}
