/*
 * CareAuthenticationProcessing calls this with the license when it has no cached token.
 */
package org.readium.sdkforcare.lcp;

public interface CredentialHandler
{
    public void decrypt(License license);
}
