package jp.obnotia.vamp;

/**
 * Why a load or a show failed. The listeners receive one of these with the placement id.
 */
public enum VAMPError {
    NOT_SUPPORTED_OS_VERSION,
    INVALID_PARAMETER,
    SETTING_ERROR,
    NEED_CONNECTION,
    SERVER_ERROR,
    NO_ADNETWORK,
    NO_ADSTOCK,
    ADNETWORK_ERROR,
    NOT_LOADED_AD,
    FREQUENCY_CAPPED,
    MEDIATION_TIMEOUT,
    UNKNOWN,
}
