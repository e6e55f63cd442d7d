/*
 * Declares an empty Acquisition type with no fields or methods.
 */
package org.readium.sdkforcare.lcp;

public class Acquisition {
}
