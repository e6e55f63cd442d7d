/*
 * Turns the book SDK's event callbacks into either a rejected deferred promise or calls on a host
 * that supplies the book. onOpenResult gets the book from the host and maps each open status to an
 * error message or to null. It then passes that message to reportError, which closes the book and
 * rejects the promise at most once. A status that needs authentication starts an asynchronous
 * token fetch whose outcome comes back through continueAuthentication or failAuthentication.
 * Download progress goes to the host, and the other callbacks do nothing; the promise is only ever
 * rejected here, never resolved.
 */
package de.lorbevex.ekz.onleihe.util;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.norveren.care_android_sdk.Care_Annotation;
import com.norveren.care_android_sdk.Care_Book;
import com.norveren.care_android_sdk.Care_Chapter;
import com.norveren.care_android_sdk.Care_Position;
import com.norveren.care_android_sdk.SearchResult;

import de.lorbevex.ekz.onleihe.backend.api.DummyService;
import de.lorbevex.ekz.onleihe.backend.response.UserLoginResponse;
import de.lorbevex.ekz.onleihe.exception.OnleiheException;

import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.impl.DeferredObject;

public class BookEventHandler implements Care_Book.OnBookEvents {

    public static final String TAG = "de.lorbevex.ekz.onleihe.util.u";
    /**
     * Shared with the caller. It is rejected only while it is neither resolved nor rejected, so
     * later errors after the first rejection are just logged.
     */
    private final DeferredObject<?, Throwable, Float> promise;
    private final DummyService credentials;
    /**
     * Supplies the book on each callback and receives open and progress notifications; it is read
     * each time, so the book may be null when an event arrives.
     */
    private BookHost host;

    public interface BookHost {

        Care_Book getBook();

        void markOpened();

        void setDownloadProgress(float progress);
    }

    public BookEventHandler(DeferredObject<?, Throwable, Float> promise, DummyService credentials, BookHost host) {
        this.promise = promise;
        this.credentials = credentials;
        this.host = host;
    }

    @Override
    public void onOpenResult(Care_Book.OpenResult status, String reason) {

        Log.i(TAG, "Retrieved status " + status + " with reason:" + reason);
        Care_Book book = host.getBook();
        final String errorMessage;
        if (book != null) {
            switch (status) {
                case OK:
                    Log.d(TAG, "Book file open OK");
                    host.markOpened();
                    // The open here only checks that the book can be opened: once the host is
                    // marked opened, the book is closed again.
                    book.close();
                    errorMessage = null;
                    break;
                case ERROR_BAD_PASSWORD:
                    errorMessage = "BOOK file open ERROR BAD PASSWORD, reason: " + reason;
                    break;
                case ERROR_OPENING_FILE:
                    errorMessage = "BOOK file open ERROR OPENING FILE, reason: " + reason;
                    break;
                // The token is fetched asynchronously and the book stays open meanwhile; if
                // fetching fails, the second callback reports the error and closes the book. The
                // casts pick which then(...) overload receives each lambda.
                case DO_CARE_AUTHENTICATION:
                    TaskRunner.submit(credentials.dummy())
                            .then((DoneCallback<UserLoginResponse>) response -> {
                                continueAuthentication(book, response);
                            })
                            .fail((FailCallback<Throwable>) throwable -> {
                                failAuthentication(book, reason, throwable);
                            });
                    errorMessage = null;
                    break;
                case DOWNLOADING_BOOK_STARTING:
                    Log.d(TAG, "Book Download starting");
                    errorMessage = null;
                    break;
                case DOWNLOADING_BOOK_OK:
                    Log.d(TAG, "Book Downloaded");
                    errorMessage = null;
                    break;
                case DOWNLOADING_BOOK_ERROR:
                    errorMessage = "Error downloading book";
                    break;
                case EXPIRED_LICENSE_ERROR:
                    errorMessage = "Error expired license";
                    break;
                case INACTIVE_LICENSE_ERROR:
                    errorMessage = "Error inactive license";
                    break;
                default:
                    errorMessage = "BOOK file open UNKNOWN CODE";
                    break;
            }
        } else {
            errorMessage = "No care book found";
        }
        reportError(book, errorMessage);
    }

    private static void continueAuthentication(Care_Book book,
                                               UserLoginResponse response) {
        // Hands the fetched access token back to the SDK, which is expected to report the outcome
        // through another onOpenResult call.
        book.continueCareAuthenticationWithToken(response.accessToken);
    }

    private void failAuthentication(Care_Book book, String reason,
                                    Throwable throwable) {
        // Builds the message from the reason of the original open event, not from the fetch
        // failure.
        reportError(book, "BOOK file open CARE AUTHENTICATION: " + reason);
    }

    /**
     * Does nothing for a null message. The book is closed before the promise is touched, and the
     * exception is passed only when both promise.isRejected() and promise.isResolved() return false.
     */
    private void reportError(Care_Book book, String errorMessage) {
        if (errorMessage != null) {
            Log.e(TAG, errorMessage);
            if (book != null) {
                book.close();
            }
            if (!promise.isRejected() && !promise.isResolved()) {
                promise.reject(new OnleiheException(errorMessage));
            }
        }
    }

    @Override
    public void onPaginationEvent(Care_Book.PaginationEvent event) {
    }

    @Override
    public void onDownloadProgress(float progress) {
        Log.d(TAG, "Download progress: " + progress);
        // Passes the SDK's float unchanged; this class applies no scaling or range check.
        host.setDownloadProgress(progress);
    }

    @Override
    public void onTextSelection(String text) {
    }

    @Override
    public void onSearchStatus(Care_Book.SearchEvent event, List<SearchResult> results) {
    }

    @Override
    public void onAnnotationClicked(Care_Annotation annotation) {
    }

    @Override
    public void onPageChanged(Care_Position position, Care_Chapter chapter) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onViewCreated(View view) {
    }

}
