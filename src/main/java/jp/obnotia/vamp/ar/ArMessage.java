/*
 * Pairs an ArMessageType with a text message, built either from a type directly or from an int
 * code that is looked up by a linear search over the enum.
 */
package jp.obnotia.vamp.ar;

public final class ArMessage {
    private ArMessageType type;
    private String message;

    public enum ArMessageType {
        NO_ERROR       (0),
        CLOSE          (1),
        OPEN_LINK      (2),
        NETWORK_ERROR        (3),
        INVALID_PARAMETER    (4),
        CACHE_SERVICE_ERROR  (5),
        PERMISSION_ERROR (6),
        UNKNOWN        (10);

        private final int code;

        ArMessageType(int code) {
            this.code = code;
        }

        public final int getInt() {
            return this.code;
        }
    }

    public ArMessage(int code, String message) {
        this.type = fromCode(code);
        this.message = message;
    }

    public ArMessage(ArMessageType type, String message) {
        this.type = type;
        this.message = message;
    }

    /**
     * Returns null for codes with no constant, such as 7, 9 or 11, so getType on such a message is
     * null; UNKNOWN comes back only for the code 10 itself.
     */
    private static ArMessageType fromCode(int code) {
        ArMessageType[]  values = ArMessageType.values();

        for (ArMessageType n : values) {
            if (n.getInt() == code) {
                return n;
            }
        }

        return null;
    }

    public final ArMessageType getType() {
        return this.type;
    }

    public final String getMessage() {
        return this.message;
    }

}
