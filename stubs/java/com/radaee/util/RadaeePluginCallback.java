// Stand-in for Radaee PDF's plugin callback hub (events for a hosting plugin), which no registry
// serves. No plugin is hosted here, so the events go nowhere.
package com.radaee.util;

import com.radaee.pdf.Page;

public class RadaeePluginCallback {

    private static final RadaeePluginCallback INSTANCE = new RadaeePluginCallback();

    public static RadaeePluginCallback getInstance() {
        return INSTANCE;
    }

    public void willShowReader() {
    }

    public void didShowReader() {
    }

    public void willCloseReader() {
    }

    public void didCloseReader() {
    }

    public void didChangePage(int page) {
    }

    public void onAnnotTapped(Page.Annotation annot) {
    }

    public void onBlankTapped(int page) {
    }

    public void onDoubleTapped(int page, float x, float y) {
    }

    public void onLongPressed(int page, float x, float y) {
    }
}
