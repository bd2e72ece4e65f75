package app.stream

/** A part of the stream that starts, stops and is released; T is what it is configured with. */
interface StreamController<T> {
    fun startStream()

    fun stopStream()

    fun release()
}
