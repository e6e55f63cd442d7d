/*
 * Loads the global and the library-local news and exposes each as an HTML document, plus a
 * placeholder for when it is missing. start issues a single getNews request guarded by the
 * subscriptions field: while it is non-null a request is in flight, so repeated start calls do
 * nothing until onNewsFinished or pause clears it. A loaded response stores its hashes under
 * "newsHash" and wraps each body into the asset documentHead.html. Errors other than service
 * errors become a retry placeholder. Saved HTML is put back through restoreState without a new
 * request.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.api.AccountService;
import de.lorbevex.ekz.onleihe.backend.response.NewsResponse;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.NewsHash;
import de.lorbevex.ekz.onleihe.util.AppUtils;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.util.async.Cancelable;
import de.lorbevex.ekz.onleihe.placeholder.BasePlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.ErrorPlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.NoLibraryPlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.NullPlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;

import org.jdeferred.DoneCallback;

public class NewsViewModel extends LoadingViewModel {

    /**
     * Reset to NullPlaceholder.EMPTY by resetState and replaced with a no-news placeholder when
     * the global HTML is null.
     */
    private Placeholder globalState = NullPlaceholder.EMPTY;
    private Placeholder localState = NullPlaceholder.EMPTY;
    private CurrentLibrary currentLibrary;
    private String globalNews;
    private String localNews;
    /**
     * Non-null exactly while a news request is pending; it doubles as the guard against starting a
     * second one.
     */
    private Cancelable subscriptions;
    private final PreferenceStore mStorageUtil;
    private final AccountService newsApi;
    private final String documentHead;

    public NewsViewModel(
            Context context,
            PreferenceStore storageUtil,
            AccountService newsApi) {
        super(context);
        this.mStorageUtil = storageUtil;
        this.newsApi = newsApi;
        // Read once from assets; buildHtml inserts each news body into this head.
        this.documentHead =
                AppUtils.readAssetAsString(mContext.getAssets(), "documentHead.html");
    }

    @Override
    protected void resetState() {
        super.resetState();
        setGlobalState(NullPlaceholder.EMPTY);
        setLocalState(NullPlaceholder.EMPTY);
    }

    public Placeholder getGlobalState() {
        return globalState;
    }

    private void setGlobalState(Placeholder globalState) {
        // The identity check skips the notification when the same placeholder object is set again,
        // for example EMPTY on repeated resets.
        if (this.globalState == globalState) {
            return;
        }
        this.globalState = globalState;
        notifyPropertyChanged(BR.globalNewsPlaceholder);
    }

    public Placeholder getLocalState() {
        return localState;
    }

    private void setLocalState(Placeholder localState) {
        if (this.localState == localState) {
            return;
        }
        this.localState = localState;
        notifyPropertyChanged(BR.localNewsPlaceholder);
    }

    @Override
    public void start() {
        super.start();
        // A request is already running, so nothing new is started and the current placeholders
        // stay.
        if (subscriptions != null) {
            return;
        }
        // Placeholders from an earlier load are cleared before the new request, because the news
        // setters never clear them.
        resetState();
        setLoading(true);
        subscriptions = CancelToken.createCancelable();
        // The library is read from storage on every start, so a library changed elsewhere is
        // picked up.
        this.currentLibrary =
                mStorageUtil.getObject("currentLibrary", CurrentLibrary.class);
        final String language = TaskRunner.getLanguageCode(mContext);
        TaskRunner.submitOn(
                this.newsApi.getNews(this.currentLibrary == null ? null : this.currentLibrary.cid,
                        language),
                subscriptions.getToken()).done((DoneCallback<NewsResponse>) r -> onNewsLoaded(r))
                .fail((org.jdeferred.FailCallback<Throwable>) t -> onNewsError(t))
                .always((t, r, error) -> onNewsFinished(t, r, error));
    }

    private void onNewsError(Throwable t) {
        // For service errors this handler sets no placeholder.
        if (ErrorHelper.isServiceError(t)) {
            return;
        }
        // Retry simply calls start, which works because onNewsFinished has cleared subscriptions
        // by the time it is clicked.
        setState(new ErrorPlaceholder(mContext, t, v -> onRetryClick(v)));
    }

    private void onRetryClick(View v) {
        start();
    }

    private void onNewsFinished(org.jdeferred.Promise.State task, NewsResponse newsResponse, Throwable throwable) {
        subscriptions = null;
        setLoading(false);
    }

    private void onNewsLoaded(NewsResponse r) {
        // The hashes are stored before either HTML is applied.
        NewsHash hash = new NewsHash();
        hash.hashGlobal = r.hashGlobal;
        hash.hashLocal = r.hashLocal;
        mStorageUtil.putJsonable("newsHash", hash);
        setGlobalNews(buildHtml(r.htmlGlobalBody));
        setLocalNews(buildHtml(r.htmlLocalBody));
    }

    private String buildHtml(String htmlBody) {
        // A null or empty body yields null, which the setters turn into a no-news placeholder;
        // otherwise the body goes through replaceAndAppend with the head and the marker
        // class="info_texts">.
        return !TextUtils.isEmpty(htmlBody)
                ? AppUtils.replaceAndAppend(documentHead, "class=\"info_texts\">", htmlBody, null)
                : null;
    }

    private void setGlobalNews(String html) {
        this.globalNews = html;
        // Non-null HTML leaves the state as it is; clearing happens only in resetState.
        if (globalNews == null) {
            setGlobalState(new BasePlaceholder(R.drawable.ic_placeholder_news,
                    mContext.getText(R.string.news_global_no_news),
                    null,
                    null,
                    null));
        }
        notifyPropertyChanged(BR.globalNewsHtml);
    }

    public String getGlobalNews() {
        return globalNews;
    }

    private void setLocalNews(String html) {
        this.localNews = html;
        // A missing library takes precedence: NoLibraryPlaceholder is set even when local HTML
        // exists.
        if (currentLibrary == null) {
            setLocalState(new NoLibraryPlaceholder(mContext));
        } else if (localNews == null) {
            setLocalState(new BasePlaceholder(0,
                    mContext.getText(R.string.news_local_no_news),
                    null,
                    null,
                    null));
        }
        notifyPropertyChanged(BR.localNewsHtml);
    }

    public String getLocalNews() {
        return localNews;
    }

    @Override
    public void pause() {
        super.pause();
        // Cancelling during pause also nulls subscriptions, so the next start loads again.
        cancel();
    }

    private void cancel() {
        if (subscriptions != null) {
            subscriptions.cancel();
            subscriptions = null;
        }
    }

    @Override
    public void saveState(Bundle state) {
        super.saveState(state);
        // The finished HTML is saved, not the raw bodies, so a restore needs no rebuild.
        state.putString("globalNews", globalNews);
        state.putString("localNews", localNews);
    }

    @Override
    public void restoreState(Bundle state) {
        super.restoreState(state);
        // The library is re-read first because setLocalNews chooses its placeholder by
        // currentLibrary.
        this.currentLibrary =
                mStorageUtil.getObject("currentLibrary", CurrentLibrary.class);
        setGlobalNews(state.getString("globalNews"));
        setLocalNews(state.getString("localNews"));
    }

    @Override
    public TrackingEvent createStartEvent() {
        return new TrackingEvent(TrackingEvent.EventType.SHOW_INFO,
                TrackingEvent.EventParameter.INFO_TYPE,
                TrackingEvent.InfoPage.NOTIFICATIONS.toString());
    }
}
