// Stand-in for the Readium LCP library's status-document handler interface, which no registry
// serves. The library calls it when a licence's status document must be checked before the book opens.
package org.readium.sdkforcare.lcp;

public interface StatusDocumentHandler {
    void process(License license);
}
