package codec.core;

/**
 * A buffer for holding decoder output.
 */
public abstract class OutputBuffer extends Buffer {

  /**
   * The timestamp of the output.
   */
  public long timeUs;

  /**
   * Buffer flags.
   */
  public int flags;

  /**
   * Clears the buffer; implemented by subclasses.
   */
  public abstract void clear();


  /**
   * Buffer数据处理完毕回调接口
   *
   * Listener to be called when an {@link OutputBuffer} is released.
   *
   * @param <S> The type of output buffer.
   */
  public interface ReleaseListener<S extends OutputBuffer> {
    /**
     * Called when an {@link OutputBuffer} is released.
     *
     * @param outputBuffer The output buffer being released.
     */
    void onReleased(S outputBuffer);
  }

}
