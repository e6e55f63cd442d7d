package de.lorbevex.ekz.onleihe.backend;

import a.aa;
import a.ac;
import a.t;
import a.w;

import android.content.Context;
import android.util.Log;

import c.m;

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

/**
 * Holds one configured builder for the backend. Every service is created from it.
 */
public class BackendClient {

    private static final String TAG = "de.lorbevex.ekz.onleihe.backend.a";

    /**
     * The builder of the Retrofit instance that connects to the backend-services.
     */
    private m.a_2 retrofit;

    /**
     * Interceptors are added in the order given. obtainInstance passes privacy, then auth, then
     * error.
     */
    private BackendClient(Context ctx,
                          t... additionalInterceptors) {
        Gson gson = Serialization.getGson();
        w.a_2 clientBuilder = new w.a_2()
                .c(1, TimeUnit.MINUTES)
                .d(1, TimeUnit.MINUTES);
        for (t interceptor : additionalInterceptors) {
            clientBuilder.a(interceptor);
        }
        // The trailing slash makes relative paths resolve under the base URL instead of replacing
        // its last path segment.
        String webserviceUrl = ctx.getString(R.string.backend_url);
        if (!webserviceUrl.endsWith("/")) {
            webserviceUrl = webserviceUrl + "/";
        }
        // Converter factories are added in this order, with DeferredConverterFactory first and
        // JsonConverterFactory last.
        retrofit = new m.a_2()
                .gD(webserviceUrl)
                .a(clientBuilder.aeH())
                .a(new DeferredConverterFactory())
                .a(
                        c.a.b.c_2.aih())
                .a(JsonConverterFactory.create(gson));
    }

    /**
     * Get the singleton instance of the client, initialized with all interceptors.
     *
     * @param ctx A Context, to get resources from.
     * @return The singleton instance of the BackendClient
     */
    public static BackendClient getInstance(Context ctx) {
        // This never forces a rebuild, so an existing instance is always reused.
        return obtainInstance(ctx, false);
    }

    private static BackendClient instance;

    /**
     * The client is rebuilt when none exists or when force is true. Services created earlier and
     * cached by ServiceLocator keep the old client.
     */
    public static BackendClient obtainInstance(Context ctx, boolean force) {
        if (instance == null || force) {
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
        return getRetrofit(ctx).x(clazz);
    }

    public static m getRetrofit(Context ctx) {
        return getInstance(ctx).retrofit.aid();
    }

    /**
     * Responses declared as String get StringOrJsonConverter. All other response types, and all
     * request bodies, go to the delegate.
     */
    private static class JsonConverterFactory extends c.e.a_2 {
        @SuppressWarnings("FieldCanBeLocal")
        private final Gson gson;
        private final c.a.a.a_2 delegate;

        public static JsonConverterFactory create(Gson gson) {
            return new JsonConverterFactory(gson);
        }

        private JsonConverterFactory(Gson gson) {
            this.gson = gson;
            delegate = c.a.a.a_2.b(gson);
        }

        @Override
        public c.e<ac, ?> a(
                Type type, Annotation[] annotations, m retrofit) {
            // Only exactly String.class matches, so other text-like types use the delegate.
            if (type.equals(String.class))
                return new StringOrJsonConverter<>(gson, type);
            return delegate.a(type, annotations, retrofit);
        }

        @Override
        public c.e<?, aa> a(
                Type type,
                Annotation[] parameterAnnotations,
                Annotation[] methodAnnotations,
                m retrofit) {
            return delegate.a(type, parameterAnnotations, methodAnnotations, retrofit);
        }
    }

    private static class StringOrJsonConverter<T> implements c.e {
        @SuppressWarnings("FieldCanBeLocal")
        private final Gson gson;
        private final Type type;

        StringOrJsonConverter(Gson gson, Type type) {
            this.gson = gson;
            this.type = type;
        }


        @Override
        public Object convert(final Object value) throws IOException {
            return parseBody((ac) value);
        }

        /**
         * The body is first read as a JSON value of the target type. For example, the body "abc"
         * in quotes yields abc. If parsing fails, the raw text is returned unchanged.
         */
        public T parseBody(ac body) throws IOException {
            String s = body.afd();
            try {
                return gson.fromJson(s, type);
            } catch (JsonParseException ex) {
                // The failure is logged and not rethrown, so callers always get a String.
                Log.e(TAG, "Could not parse json into type " + type.toString(), ex);
                //noinspection unchecked
                return (T) s;
            }
        }
    }
}
