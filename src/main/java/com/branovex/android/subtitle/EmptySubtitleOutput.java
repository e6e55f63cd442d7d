/*
 * Implements SubtitleOutput with no members of its own.
 */
package com.branovex.android.subtitle;

public class EmptySubtitleOutput implements SubtitleOutput {

}
