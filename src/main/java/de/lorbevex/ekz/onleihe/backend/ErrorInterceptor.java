package de.lorbevex.ekz.onleihe.backend;

import a.ab;
import a.ac;
import a.t;
import a.z;

import android.content.Context;

import c.m;

import de.lorbevex.ekz.onleihe.backend.response.ErrorResponse;

import java.io.IOException;
import java.lang.annotation.Annotation;

public class ErrorInterceptor implements t {
    private final Context mContext;
    private m retrofit;

    public ErrorInterceptor(Context context) {
        super();
        this.mContext = context;
    }

    /**
     * BackendException is checked and this method may only throw IOException, so it is wrapped and
     * stays reachable as the cause.
     */
    @Override
    public ab a(t.a_2 chain) throws IOException {
        try {
            z request = chain.aeq();
            ab response = chain.b(request);

            return this.parseError(response);
        } catch (BackendException e) {
            throw new IOException(e);
        }

    }

    // unsuccessful responses are turned into a BackendException carrying the parsed error body
    private ab parseError(ab response) throws BackendException {

        // Successful responses pass through untouched; the body is read only on failure.
        if (response.aeS()) {
            return response;
        }
        ac errorBody = response.aeU();

        ErrorResponse errorResponse;
        try {
            errorResponse = getRetrofit()
                    .b(ErrorResponse.class, new Annotation[0])
                    .convert(errorBody);
        } catch (Exception e) {
            errorResponse = new ErrorResponse();
            errorResponse.errorMessage = response.message();
        }
        throw new BackendException(errorResponse, response);

    }

    /**
     * Resolved lazily on the first error rather than in the constructor.
     */
    private m getRetrofit() {
        if (retrofit == null) {
            retrofit = BackendClient.getRetrofit(mContext);
        }
        return retrofit;
    }
}
