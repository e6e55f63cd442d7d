/*
 * Base for info pages that show one HTML text. It keeps the page's info type, fixed at
 * construction, and the current HTML, which setHtml stores and announces through BR.html.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;
import android.os.Bundle;

import de.lorbevex.ekz.onleihe.BR;

abstract class InfoViewModel extends LoadingViewModel implements InfoPageViewModel {

    private final int infoType;
    private String html;

    public InfoViewModel(Context context, int infoType) {
        super(context);
        this.infoType = infoType;
    }

    @Override
    public int getInfoType() {
        return infoType;
    }

    protected void setHtml(String html) {
        this.html = html;
        // BR.html is raised on every call, even when the text has not changed.
        notifyPropertyChanged(BR.html);
    }

    @Override
    public String getInfoText() {
        return html;
    }

    @Override
    public void restoreState(Bundle state) {
        state.putString("html", html);
    }

    @Override
    public void saveState(Bundle state) {
        setHtml(state.getString("html"));
    }
}
