// Stand-in for the Readium SDK's navigation element (a node of the table of contents), which no
// registry serves.
package org.readium.sdkforcare.android.components.navigation;

import java.util.ArrayList;
import java.util.List;

public class NavigationElement {

    private final String mTitle;
    private final List<NavigationElement> mChildren = new ArrayList<NavigationElement>();

    public NavigationElement(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public List<NavigationElement> getChildren() {
        return mChildren;
    }

    public void appendChild(NavigationElement child) {
        mChildren.add(child);
    }
}
