package jp.obnotia.vamp.player;

/**
 * Errors of the video player. Sent as an Intent extra, so it is Serializable as every enum is.
 */
public enum VAMPPlayerError {
    UNSPECIFIED,
    SERVER_ERROR,
    CACHE_SERVICE_ERROR,
}
