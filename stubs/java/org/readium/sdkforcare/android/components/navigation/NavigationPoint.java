// Stand-in for the Readium SDK's navigation point (a table-of-contents entry with its target),
// which no registry serves.
package org.readium.sdkforcare.android.components.navigation;

public class NavigationPoint extends NavigationElement {

    private final String mContent;

    public NavigationPoint(String title, String content) {
        super(title);
        mContent = content;
    }

    /** The target, relative to the table of contents' own file, e.g. "ch1.xhtml#sec2". */
    public String getContent() {
        return mContent;
    }
}
