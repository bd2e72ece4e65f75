/*
 * Repeats an action in the scope: first after one delay, then every delay. Each run is launched as
 * a child and not awaited, so slow runs overlap; stop cancels the loop and its children.
 */
package app.talrobex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class Scheduler(
    private val delayMillis: Long,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
    private val action: suspend CoroutineScope.() -> Unit,
) {
    private var job: Job? = null

    fun start() {
        job = scope.launch {
            delay(delayMillis)
            while (true) {
                launch {
                    action.invoke(this)
                }
                delay(delayMillis)
            }
        }
    }

    fun stop() {
        job?.cancel()
    }
}
