/*
 * Runtime-visible marker, read by reflection next to SerializedName, naming keys a forward link
 * body may not set, or may set only when absent.
 */
package de.lorbevex.ekz.onleihe.backend.request;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface SkipEnrichment {
    boolean onlyIfPresent() default false;
}
