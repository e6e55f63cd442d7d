/*
 * Runs a local backend on the shared port and checks how the app turns failed backend calls into
 * text for the user. The first test sends a login with a wrong password, expects the refusal as an
 * IOException that carries a BackendException with code 151, and follows the error through
 * ErrorHelper and UiUtils until it appears as a notification. The second test builds a
 * BackendException from a hand-made 404 response and checks that the display message falls back to
 * generic text plus the code.
 */
package de.lorbevex.ekz.onleihe.backend;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import backend.BackendServer;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.request.UserLoginRequest;
import de.lorbevex.ekz.onleihe.backend.response.ErrorResponse;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.UiUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import static de.lorbevex.ekz.onleihe.backend.BackendTestSupport.PORT;
import static de.lorbevex.ekz.onleihe.backend.BackendTestSupport.inBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ErrorInterceptorTest {

    /**
     * Static, so the single server started before the class serves both tests and is stopped after
     * them.
     */
    private static BackendServer server;

    @BeforeClass
    public static void startBackend() {
        server = BackendServer.start(PORT);
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    /** Job: the backend's message for a failed call is what the user is shown. */
    @Test
    public void backendErrorReachesTheUserAsItsMessage() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        UserLoginRequest login = new UserLoginRequest();
        login.cid = "fluss";
        login.lid = "fluss-1";
        login.userId = "3001";
        login.userPass = "wrong";
        try {
            // inBackground rethrows the call's exception on the test thread, so the refused login
            // lands in the catch below and fail is reached only if the login went through.
            inBackground(() -> ServiceLocator.getInstance(ctx).getUserService().login(login).execute());
            fail("the login should have been refused");
        } catch (IOException e) {
            BackendException backendError = ErrorHelper.findBackendException(e);
            assertEquals(151, backendError.errorResponse.errorCode);
            ErrorHelper.ErrorContent content = ErrorHelper.createErrorContent(ctx, e, null);
            // The notification is read back below under general_error_notification_id.
            UiUtils.showErrorMessage(ctx, content.title, content.message);
        }
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(R.id.general_error_notification_id);
        assertEquals("Die Benutzernummer oder das Passwort ist falsch.",
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void errorWithoutDisplayableTextShowsItsCode() {
        Context ctx = RuntimeEnvironment.getApplication();
        ErrorResponse response = new ErrorResponse();
        response.errorCode = 404;
        // This message never reaches the expected text: the result is the generic server-error
        // string followed by the label and the code, for example "<server error> (<label>: 404)".
        response.errorMessage = "no such call";
        // OkHttp's Response.Builder requires a request, protocol, code and message before build
        // succeeds, so this is the minimum raw response.
        okhttp3.Response raw = new okhttp3.Response.Builder()
                .request(new okhttp3.Request.Builder().url("http://127.0.0.1:" + PORT + "/").build())
                .protocol(okhttp3.Protocol.HTTP_1_1).code(404).message("Not Found").build();
        CharSequence message = new BackendException(response, raw).getDisplayMessage(ctx, null);
        assertEquals(ctx.getText(R.string.error_server_error_message) + " ("
                + ctx.getText(R.string.error_code_label) + ": 404)", message.toString());
    }
}
