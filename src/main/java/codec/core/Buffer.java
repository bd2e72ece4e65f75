package codec.core;

/**
 * A buffer that a decoder takes input from or puts output in.
 */
public abstract class Buffer {
}
