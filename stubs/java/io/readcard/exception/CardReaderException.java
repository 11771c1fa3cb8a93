// Stand-in for the NFC chip reader library's exception (io.readcard), which no registry serves
// here. Written only from this project's callers.
package io.readcard.exception;

public class CardReaderException extends Exception {

    public CardReaderException(String message) {
        super(message);
    }

    public CardReaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
