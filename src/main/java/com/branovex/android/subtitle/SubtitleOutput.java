/*
 * Interface with no methods, implemented by EmptySubtitleOutput.
 */
package com.branovex.android.subtitle;

public interface SubtitleOutput {

}
