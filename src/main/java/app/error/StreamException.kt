package app.error

/** A stream that broke, with the cast error code it maps to. */
class StreamException(val code: Int, message: String) : Exception(message)
