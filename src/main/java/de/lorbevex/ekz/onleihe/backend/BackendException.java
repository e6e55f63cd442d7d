/*
 * Wraps a backend ErrorResponse together with the HTTP status of the response that carried it, and
 * classifies the error. Fixed errorCode values mark login, account and access-denied errors.
 * getDisplayMessage builds user-facing text from the response's displayable message, or from
 * string resources when none is set.
 */
package de.lorbevex.ekz.onleihe.backend;

import okhttp3.Response;

import android.content.Context;
import android.text.TextUtils;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.response.ErrorResponse;

import java.util.Map;

public class BackendException extends Exception {

    /**
     * Dereferenced by every method except replaceVariables, so it must not be null.
     */
    public ErrorResponse errorResponse;

    public final int statusCode;

    public BackendException(ErrorResponse errorResponse, Response response) {
        this.errorResponse = errorResponse;
        // Only the status code is kept from the response, so the response object itself must be
        // non-null only during construction.
        this.statusCode = response.code();
    }

    @Override
    public String getMessage() {
        // Example: errorMessage x and errorCode 7 give "x (ErrorCode: 7)".
        return errorResponse.errorMessage + " (ErrorCode: "
                + errorResponse.errorCode + ")";
    }

    /**
     * Replaces every literal (not regex) occurrence of each key, in the map's iteration order; for
     * example, %n mapped to 3 turns "%n left" into "3 left". Null or empty inputs come back
     * unchanged.
     */
    private static String replaceVariables(String message, Map<String, String> variables) {
        if (message != null && variables != null && !message.isEmpty() && !variables.isEmpty()) {
            for (Map.Entry<String, String> entry : variables.entrySet()) {
                message = message.replace(entry.getKey(), entry.getValue());
            }
        }
        return message;
    }

    public CharSequence getDisplayMessage(Context ctx, Map<String, String> variables) {
        // When no displayable message is present, the generic server-error text with the error
        // code is used instead, and variables are not applied to that fallback.
        if (!TextUtils.isEmpty(errorResponse.displayableMessage))
            return replaceVariables(errorResponse.displayableMessage, variables);
        else
            return TextUtils.concat(
                    ctx.getText(R.string.error_server_error_message),
                    " (",
                    ctx.getText(R.string.error_code_label),
                    ": ",
                    String.valueOf(errorResponse.errorCode),
                    ")");
    }

    public final boolean isLoginError() {
        return errorResponse.errorCode == 101 || errorResponse.errorCode == 102;
    }

    public final boolean isAccountError() {
        return errorResponse.errorCode == 151 || errorResponse.errorCode == 152;
    }

    public final boolean isLoginOrAccountError() {
        return isLoginError() || isAccountError();
    }

    /**
     * True for HTTP status 401 or 403 whatever the error code, or for error code 320 or 321 at any
     * status.
     */
    public boolean isAccessDenied() {
        return statusCode == 401 || statusCode == 403
                || errorResponse.errorCode == 320
                || errorResponse.errorCode == 321;
    }
}
