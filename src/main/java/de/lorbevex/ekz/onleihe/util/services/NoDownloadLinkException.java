/*
 * Rejection reason used when the download-link response holds no links.
 */
package de.lorbevex.ekz.onleihe.util.services;

public final class NoDownloadLinkException extends Exception {
}
