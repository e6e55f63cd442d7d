/*
 * Navigation element for a glossary, built from the href of its HTML content file.
 */
package org.readium.sdkforcare.android.components.navigation;

public class Glossary extends NavigationElement {

    public Glossary(String htmlContentFileHref) {
        super(htmlContentFileHref);
    }
}
