package de.lorbevex.ekz.onleihe.backend;

import c.m;

import de.lorbevex.ekz.onleihe.util.TaskRunner;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.a.n;

/**
 * Handles return types whose raw type is n. Any other type gets null, and calls are run through
 * TaskRunner.submit.
 */
public final class DeferredConverterFactory extends c.c_2.a_2 {

    @Override
    public c.c_2<?> b(final Type type, Annotation[] annotations, m retrofit) {
        if (getRawType(type) != n.class) {
            return null;
        }
        // The first type argument is the body type, e.g. n<SearchResponse, Throwable, Void> gives
        // SearchResponse. A raw n without arguments fails this cast.
        final Type responseType = a(0, (ParameterizedType) type);
        return new c.c_2<n<?, ?, ?>>() {
            @Override
            public Type Rr() {
                return responseType;
            }

            @Override
            public <R> n<R, Throwable, Void> b(c.b_2<R> call) {
                return TaskRunner.submit(call);
            }
        };
    }
}
