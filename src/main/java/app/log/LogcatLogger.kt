/*
 * Logger implementation that maps each level to the matching android.util.Log call (v, d, i, e,
 * w), passing the throwable through so its stack trace is appended when it is non-null.
 */
package app.log

import android.util.Log

internal class LogcatLogger : Logger {
    override fun verbose(tag: String, message: String, throwable: Throwable?) {
        Log.v(tag, message, throwable)
    }

    override fun debug(tag: String, message: String, throwable: Throwable?) {
        Log.d(tag, message, throwable)
    }

    override fun info(tag: String, message: String, throwable: Throwable?) {
        Log.i(tag, message, throwable)
    }

    override fun error(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }

    override fun warn(tag: String, message: String, throwable: Throwable?) {
        Log.w(tag, message, throwable)
    }
}
