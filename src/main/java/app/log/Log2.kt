/*
 * Singleton Logger that forwards each level's call, with its tag, message and optional throwable,
 * unchanged to a delegate, which starts as a LogcatLogger writing to Android's log.
 */
package app.log

object Log2 : Logger {

    /**
     * Read on every call, so whatever Logger it holds receives all messages logged through Log2.
     */
    private var delegate: Logger = LogcatLogger()

    override fun verbose(tag: String, message: String, throwable: Throwable?) {
        delegate.verbose(tag, message, throwable)
    }

    override fun debug(tag: String, message: String, throwable: Throwable?) {
        delegate.debug(tag, message, throwable)
    }

    override fun info(tag: String, message: String, throwable: Throwable?) {
        delegate.info(tag, message, throwable)
    }

    override fun error(tag: String, message: String, throwable: Throwable?) {
        delegate.error(tag, message, throwable)
    }

    override fun warn(tag: String, message: String, throwable: Throwable?) {
        delegate.warn(tag, message, throwable)
    }
}
