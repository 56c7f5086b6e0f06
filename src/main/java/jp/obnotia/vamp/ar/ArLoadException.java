/*
 * Checked exception thrown when AR content lacks data an ArObject needs.
 */
package jp.obnotia.vamp.ar;

public final class ArLoadException extends Exception {
    public ArLoadException() {
    }

    public ArLoadException(String message) {
        super(message);
    }

}
