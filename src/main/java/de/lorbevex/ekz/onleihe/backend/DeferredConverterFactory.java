package de.lorbevex.ekz.onleihe.backend;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;

import de.lorbevex.ekz.onleihe.util.TaskRunner;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.jdeferred.Promise;

/**
 * Handles return types whose raw type is Promise. Any other type gets null, and calls are run through
 * TaskRunner.submit.
 */
public final class DeferredConverterFactory extends CallAdapter.Factory {

    @Override
    public CallAdapter<?, ?> get(final Type type, Annotation[] annotations, Retrofit retrofit) {
        if (getRawType(type) != Promise.class) {
            return null;
        }
        // The first type argument is the body type, e.g. Promise<SearchResponse, Throwable, Void> gives
        // SearchResponse. A raw Promise without arguments fails this cast.
        final Type responseType = getParameterUpperBound(0, (ParameterizedType) type);
        return new CallAdapter<Object, Promise<?, ?, ?>>() {
            @Override
            public Type responseType() {
                return responseType;
            }

            @Override
            public Promise<?, ?, ?> adapt(Call<Object> call) {
                return TaskRunner.submit(call);
            }
        };
    }
}
