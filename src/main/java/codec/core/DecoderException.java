/*
 * A checked exception for decoder failures, with a message and optionally the underlying cause.
 */
package codec.core;

/**
 * A decoder failed.
 */
public class DecoderException extends Exception {
    public DecoderException(String message) {
        super(message);
    }

    public DecoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
