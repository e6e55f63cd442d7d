/*
 * Classifies throwables by walking their cause chains, and turns them into text for the user. The
 * private isCausedBy and findCause follow getCause recursively until a type matches or the chain
 * ends, and the public predicates and findBackendException are built on them. createErrorContent
 * checks its cases in a fixed order: a backend error first, then connection, parsing and specific
 * exception types, and finally a general message that includes the raw exception text.
 * localizeMessage maps coded messages to string resources named after the code.
 */
package de.lorbevex.ekz.onleihe.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonParseException;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.BackendException;
import de.lorbevex.ekz.onleihe.backend.BackendNetworkException;
import de.lorbevex.ekz.onleihe.backend.auth.AuthCanceledException;
import de.lorbevex.ekz.onleihe.exception.ErrorDetailException;
import de.lorbevex.ekz.onleihe.util.async.CancelledException;
import de.lorbevex.ekz.onleihe.util.services.LocalFulfillOperation;
import de.lorbevex.ekz.onleihe.util.services.NoDownloadLinkException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;

public class ErrorHelper {

    public interface ErrorMatcher {
        boolean matched(BackendException ex);
    }

    /**
     * A title and message pair for an error dialog; createErrorContent always fills in the title,
     * falling back to the general title when no case sets one.
     */
    public final static class ErrorContent {

        public final CharSequence title;
        public final CharSequence message;

        public ErrorContent(CharSequence title, CharSequence message) {
            this.title = title;
            this.message = message;
        }
    }

    private static boolean isCausedBy(Throwable t, Class<? extends Exception> cause) {
        // Matches t itself or any of its causes by subtype, and returns false once the chain runs
        // out. Example: an IOException wrapping a SocketTimeoutException matches
        // SocketTimeoutException.
        if (cause.isAssignableFrom(t.getClass())) {
            return true;
        } else {
            Throwable inner = t.getCause();
            return inner != null && isCausedBy(inner, cause);
        }
    }

    private static <T> T findCause(Throwable t, Class<T> cause) {
        // Returns the first, outermost throwable in the chain that is an instance of cause, or
        // null if there is none.
        if (cause.isAssignableFrom(t.getClass())) {
            return cause.cast(t);
        } else {
            Throwable inner = t.getCause();
            return inner != null ? findCause(inner, cause) : null;
        }
    }

    public static boolean isServiceError(Throwable e) {
        // A null argument yields false here and in the two predicates below.
        return e != null && isCausedBy(e, CancelledException.class);
    }

    public static boolean isAuthError(Throwable e) {
        return e != null && isCausedBy(e, AuthCanceledException.class);
    }

    public static boolean isBackendNetworkError(Throwable e) {
        return e != null && isCausedBy(e, BackendNetworkException.class);
    }

    public static boolean hasErrorCode(Throwable t, int errorCode) {
        if (t == null) {
            return false;
        } else {
            // Compares the error code of the outermost BackendException in the chain, and is false
            // when the chain has none.
            BackendException bae = findBackendException(t);
            return bae != null && bae.errorResponse.errorCode == errorCode;
        }
    }

    public static <T> T rethrowIfMatched(IOException e, ErrorMatcher matcher) throws IOException, BackendException {
        // Always throws: the BackendException if one is in the chain and the matcher accepts it,
        // otherwise the original IOException. The generic return type lets callers write the call
        // as a return value.
        BackendException backendException = findBackendException(e);
        if (backendException != null && matcher.matched(backendException)) {
            throw backendException;
        } else {
            throw e;
        }
    }

    public static BackendException findBackendException(Throwable t) {
        return findCause(t, BackendException.class);
    }

    public static boolean isConnectionError(Context context, Throwable t) {
        // Timeouts and unknown hosts count anywhere in the chain; any other IOException counts
        // only when t itself is one and AppUtils reports no network.
        if (isCausedBy(t, SocketTimeoutException.class)) {
            return true;
        } else if (isCausedBy(t, UnknownHostException.class)) {
            return true;
        } else if (t instanceof IOException) {
            if (!AppUtils.isNetworkAvailable(context)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the current error message
     *
     * @param context      the context
     * @param throwable    the occured exception
     * @param defaultValue the default value
     * @return the error message
     */
    @Deprecated
    public static String getErrorMessage(Context context, Throwable throwable, String defaultValue) {
        // A backend message takes priority over connection detection, and getDisplayMessage is
        // given no parameters.
        BackendException backendException = findBackendException(throwable);
        if (backendException != null) {
            return backendException.getDisplayMessage(context, null).toString();
        } else {
            if (isConnectionError(context, throwable)) {
                return context.getString(R.string.error_connection_message);
            } else {
                return defaultValue;
            }
        }
    }

    public static ErrorContent createErrorContent(Context context, Throwable throwable, Map<String, String> params) {
        CharSequence title = null;
        CharSequence message = null;
        // Order matters here: a backend error nested inside a connection failure shows the backend
        // message. Only the final branch appends the raw exception message in parentheses.
        BackendException backendException = findBackendException(throwable);
        if (backendException != null) {
            message = backendException.getDisplayMessage(context, params);
        } else if (isConnectionError(context, throwable)) {
            title = context.getText(R.string.error_connection_title);
            message = context.getText(R.string.error_connection_message);
        } else if (isParseError(throwable)) {
            message = context.getText(R.string.error_parsing_message);
        } else if (throwable instanceof LocalFulfillOperation.FulfillException) {
            message = localizeMessage(context, throwable.getMessage());
        } else if (throwable instanceof ErrorDetailException) {
            title = context.getText(R.string.error_wrong_library_selected_title);
            message = context.getText(R.string.error_wrong_library_selected_message);
        } else if (throwable instanceof NoDownloadLinkException) {
            message = context.getText(R.string.document_item_info_not_supported);
        } else {
            message = TextUtils.concat(context.getResources().getText(R.string.error_general_message), " (", throwable.getMessage(), ")");
        }
        if (title == null) {
            title = context.getText(R.string.error_general_title);
        }
        return new ErrorContent(title, message);
    }

    public static String localizeMessage(Context context, String msg) {
        // Only messages with a listed prefix and containing a space are looked up. The resource
        // name is the text before the first space, or, if no such resource exists, the text before
        // the first colon. Example: E_LIC_FOO: detail tries E_LIC_FOO: and then E_LIC_FOO. An
        // unknown name or an empty string resource returns msg unchanged.
        if (msg.startsWith("E_LIC_")
                || msg.startsWith("E_BAD_")
                || msg.startsWith("E_STREAM_")
                || msg.startsWith("E_ACT_")
                || msg.startsWith("E_ADEPT")
                || msg.startsWith("W_ADEPT_")) {
            int pos = msg.indexOf(" ");
            int res = 0;
            if (pos != -1) {
                res = context.getResources().getIdentifier(msg.substring(0, pos), "string", context.getPackageName());
                if (res == 0) {
                    int colon = msg.indexOf(":");
                    if (colon != -1) {
                        res = context.getResources().getIdentifier(msg.substring(0, colon), "string", context.getPackageName());
                    }
                }
            }
            if (res != 0) {
                String message_l10n = context.getString(res);
                if (!TextUtils.isEmpty(message_l10n)) {
                    return message_l10n;
                }
            }
        }
        return msg;
    }

    public static boolean isParseError(Throwable throwable) {
        // Any Gson JsonParseException anywhere in the chain counts.
        return isCausedBy(throwable, JsonParseException.class);
    }
}
