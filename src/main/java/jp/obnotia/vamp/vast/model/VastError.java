/*
 * Carries a failure category, a message and a numeric code. The code shows which loading or
 * tracking path failed and how, for example 0 for a parse failure of the first document.
 */
package jp.obnotia.vamp.vast.model;

public final class VastError {
    private ErrorType type;
    private String message;
    private int code;

    public VastError(ErrorType type, String message, int code) {
        this.type = type;
        this.message = message;
        this.code = code;
    }

    public final ErrorType getType() {
        return type;
    }

    public final String getMessage() {
        return message;
    }

    public final int getCode() {
        return code;
    }

    public enum ErrorType {
        NETWORK_ERROR,
        XML_PARSE_ERROR,
    }
}
