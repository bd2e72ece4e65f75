/*
 * Receives an operation's outcome: success, or an error or failure with cause text.
 */
package app.listener

interface ResultCallback {
    fun onSuccess()

    fun onError(cause: String)

    fun onFailure(cause: String)
}
