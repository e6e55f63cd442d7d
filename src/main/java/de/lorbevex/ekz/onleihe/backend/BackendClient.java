/*
 * Builds the single Retrofit setup used for every backend service. It combines an OkHttp client
 * with one-minute connect and read timeouts, the interceptors passed in by obtainInstance, a base
 * URL taken from resources, and two converter factories. obtainInstance creates the shared
 * instance on first use, or again whenever force is true, adding PrivacyAgreementInterceptor,
 * TokenAuthInterceptor and ErrorInterceptor in that order. getRetrofit and createService build a
 * fresh Retrofit from the stored builder on every call. The private JSON factory sends String
 * response bodies through StringOrJsonConverter, which falls back to the raw text when Gson cannot
 * parse them, and hands every other type and all request bodies to GsonConverterFactory.
 */
package de.lorbevex.ekz.onleihe.backend;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import android.content.Context;
import android.util.Log;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.auth.TokenAuthInterceptor;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

public class BackendClient {

    /**
     * Log tag, used only by StringOrJsonConverter when parsing fails.
     */
    private static final String TAG = "de.lorbevex.ekz.onleihe.backend.a";

    /**
     * The builder of the Retrofit instance that connects to the backend-services.
     */
    private Retrofit.Builder retrofit;

    /**
     * Interceptors are added in argument order, and OkHttp runs application interceptors in that
     * order, so the first one sees the request first and the response last.
     */
    private BackendClient(Context ctx,
                          Interceptor... additionalInterceptors) {
        Gson gson = Serialization.getGson();
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(1, TimeUnit.MINUTES);
        for (Interceptor interceptor : additionalInterceptors) {
            clientBuilder.addInterceptor(interceptor);
        }
        // Retrofit rejects a base URL that does not end in a slash, so one is appended; for
        // example, a resource value ending in /api becomes /api/.
        String webserviceUrl = ctx.getString(R.string.backend_url);
        if (!webserviceUrl.endsWith("/")) {
            webserviceUrl = webserviceUrl + "/";
        }
        // Retrofit uses the first factory that returns a converter for a type, so
        // ScalarsConverterFactory is asked before the JSON factory.
        retrofit = new Retrofit.Builder()
                .baseUrl(webserviceUrl)
                .client(clientBuilder.build())
                .addCallAdapterFactory(new DeferredConverterFactory())
                .addConverterFactory(
                        ScalarsConverterFactory.create())
                .addConverterFactory(JsonConverterFactory.create(gson));
    }

    /**
     * Get the singleton instance of the client, initialized with all interceptors.
     *
     * @param ctx A Context, to get resources from.
     * @return The singleton instance of the BackendClient
     */
    public static BackendClient getInstance(Context ctx) {
        return obtainInstance(ctx, false);
    }

    /**
     * The shared client, read by getInstance and getRetrofit and replaced whenever obtainInstance
     * is called with force set to true.
     */
    private static BackendClient instance;

    public static BackendClient obtainInstance(Context ctx, boolean force) {
        // force true discards the existing client; any service objects already created from it
        // keep the Retrofit they were built with.
        if (instance == null || force) {
            // Client credentials come from the string resources clientId and clientPass; the
            // preference store and activity provider are resolved from ctx at this point.
            TokenAuthInterceptor authInterceptor = new TokenAuthInterceptor(
                    ctx,
                    PreferenceStore.create(ctx),
                    OnleiheApplication.getActivityProvider(ctx),
                    ctx.getString(R.string.clientId), ctx.getString(R.string.clientPass));
            PrivacyAgreementInterceptor privacyInterceptor = new PrivacyAgreementInterceptor(ctx);
            ErrorInterceptor errorInterceptor = new ErrorInterceptor(ctx);
            instance = new BackendClient(ctx,
                    privacyInterceptor,
                    authInterceptor,
                    errorInterceptor);
        }
        return instance;
    }

    /**
     * Static convenience method to get an instance of a retrofit-service for a given
     * context.<br/><br/><p>Any service that will be created passes all interceptors, as they were
     * added in {@link BackendClient#obtainInstance(Context, boolean)}
     *
     * @param ctx   The context to create the service within.
     * @param clazz The class of the service-interface to create an implementation for.
     * @param <S>   The service-interface to create an implementation for.
     * @return a new instance of the given interface.
     */
    static <S> S createService(Context ctx, Class<S> clazz) {
        return getRetrofit(ctx).create(clazz);
    }

    public static Retrofit getRetrofit(Context ctx) {
        // build() creates a new Retrofit from the stored builder on each call, so createService
        // never reuses one; ServiceLocator caches the resulting services instead.
        return getInstance(ctx).retrofit.build();
    }

    /**
     * Wraps a GsonConverterFactory built on the shared Gson and diverts only the exact response
     * type String to StringOrJsonConverter.
     */
    private static class JsonConverterFactory extends Converter.Factory {
        @SuppressWarnings("FieldCanBeLocal")
        private final Gson gson;
        private final GsonConverterFactory delegate;

        public static JsonConverterFactory create(Gson gson) {
            return new JsonConverterFactory(gson);
        }

        private JsonConverterFactory(Gson gson) {
            this.gson = gson;
            delegate = GsonConverterFactory.create(gson);
        }

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(
                Type type, Annotation[] annotations, Retrofit retrofit) {
            // Only the exact type String takes this path; a type such as List<String> goes to the
            // delegate.
            if (type.equals(String.class))
                return new StringOrJsonConverter<>(gson, type);
            return delegate.responseBodyConverter(type, annotations, retrofit);
        }

        @Override
        public Converter<?, RequestBody> requestBodyConverter(
                Type type,
                Annotation[] parameterAnnotations,
                Annotation[] methodAnnotations,
                Retrofit retrofit) {
            return delegate.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit);
        }
    }

    /**
     * A raw Converter: convert receives only ResponseBody values, because JsonConverterFactory
     * returns it only from responseBodyConverter.
     */
    private static class StringOrJsonConverter<T> implements Converter {
        @SuppressWarnings("FieldCanBeLocal")
        private final Gson gson;
        private final Type type;

        StringOrJsonConverter(Gson gson, Type type) {
            this.gson = gson;
            this.type = type;
        }


        @Override
        public Object convert(final Object value) throws IOException {
            return parseBody((ResponseBody) value);
        }

        public T parseBody(ResponseBody body) throws IOException {
            // body.string() reads and consumes the whole body, so the text is kept in s for the
            // fallback to return.
            String s = body.string();
            try {
                // With type String, a JSON string literal is unwrapped: a body of "abc" in quotes
                // yields abc without the quotes.
                return gson.fromJson(s, type);
            } catch (JsonParseException ex) {
                // On a parse failure the unparsed body text is logged against the type and
                // returned through the unchecked cast.
                Log.e(TAG, "Could not parse json into type " + type.toString(), ex);
                //noinspection unchecked
                return (T) s;
            }
        }
    }
}
