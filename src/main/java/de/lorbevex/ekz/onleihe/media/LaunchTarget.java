/*
 * Lists four launch destinations: news, audio player, media download and error.
 */
package de.lorbevex.ekz.onleihe.media;

public enum LaunchTarget {
    NEWS,
    AUDIO_PLAYER,
    MEDIA_DOWNLOAD,
    ERROR
}
