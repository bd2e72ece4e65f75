package codec.core;

/**
 * 核心解码器
 *
 * @param <I> The type of input buffers to dequeue.
 * @param <O> The type of output buffers from which to dequeue decoded data.
 * @param <E> The type of exception that can be thrown on decode operations.
 */
public interface Decoder<I, O, E extends DecoderException> {

  /**
   * 获取空闲输入缓冲
   */
  I dequeueInputBuffer() throws E;

  /**
   * 提交输入缓冲
   */
  void queueInputBuffer(I inputBuffer) throws E;

  /**
   * 获取输出缓冲
   */
  O dequeueOutputBuffer() throws E;

  /**
   * 清除状态，使得继续接收输入
   */
  void flush();

  /**
   * 释放资源
   */
  void release();
}
