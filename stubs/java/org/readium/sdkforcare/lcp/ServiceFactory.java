// Stand-in for the Readium LCP library's service factory, which no registry serves.
package org.readium.sdkforcare.lcp;

public class ServiceFactory {

    public static Service build(String rootCertificate, StorageProvider storageProvider, NetProvider netProvider,
                                CredentialHandler credentialHandler, StatusDocumentHandler statusDocumentHandler) {
        return new Service(storageProvider, netProvider, credentialHandler, statusDocumentHandler);
    }
}
