/*
 * Stand-in for com.android.internal.util.Predicate, a hidden platform interface that current Android no
 * longer has. ACRA 4.9.2 (org.acra.util.IOUtils, used by ACRA.init) is compiled against it.
 */
package com.android.internal.util;

public interface Predicate<T> {

    boolean apply(T t);
}
