package app.states

/**
 * What a cast source reports to its dispatcher, each with its value: the stream's state (2 when
 * it is to stop), a CastSourceError, the receiver's interaction bytes, or a screen orientation.
 */
enum class CastStates {
    STREAM_STATE_NOTIFICATION,
    ERROR_NOTIFICATION,
    INTERACTION_EVENT_NOTIFICATION,
    SCREEN_ORIENTATION_NOTIFICATION
}
