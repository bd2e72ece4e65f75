/*
 * Contract for delivering a cast state together with an untyped payload.
 */
package app.listener

import app.states.CastStates

interface Dispatcher {
    fun dispatch(states: CastStates, value: Any?)
}
