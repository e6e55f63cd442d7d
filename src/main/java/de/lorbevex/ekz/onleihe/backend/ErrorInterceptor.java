/*
 * OkHttp interceptor that passes successful responses through and turns every unsuccessful one
 * into a BackendException built from the error body, wrapped in an IOException because intercept
 * may only throw that. The body is parsed with the converter of a Retrofit instance fetched lazily
 * from BackendClient.
 */
package de.lorbevex.ekz.onleihe.backend;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;

import retrofit2.Retrofit;

import de.lorbevex.ekz.onleihe.backend.response.ErrorResponse;

import java.io.IOException;
import java.lang.annotation.Annotation;

public class ErrorInterceptor implements Interceptor {
    private final Context mContext;
    private Retrofit retrofit;

    public ErrorInterceptor(Context context) {
        super();
        this.mContext = context;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        try {
            Request request = chain.request();
            Response response = chain.proceed(request);

            return this.parseError(response);
        } catch (BackendException e) {
            // Keeping the BackendException as the cause lets callers that catch the IOException
            // recover the parsed error.
            throw new IOException(e);
        }

    }

    // unsuccessful responses are turned into a BackendException carrying the parsed error body
    private Response parseError(Response response) throws BackendException {

        if (response.isSuccessful()) {
            return response;
        }
        ResponseBody errorBody = response.body();

        ErrorResponse errorResponse;
        // Any conversion failure, such as an unreadable body, falls back to an ErrorResponse
        // holding only the HTTP status message.
        try {
            errorResponse = getRetrofit()
                    .<ErrorResponse>responseBodyConverter(ErrorResponse.class, new Annotation[0])
                    .convert(errorBody);
        } catch (Exception e) {
            errorResponse = new ErrorResponse();
            errorResponse.errorMessage = response.message();
        }
        throw new BackendException(errorResponse, response);

    }

    private Retrofit getRetrofit() {
        // Fetched on the first failed response and reused afterwards.
        if (retrofit == null) {
            retrofit = BackendClient.getRetrofit(mContext);
        }
        return retrofit;
    }
}
