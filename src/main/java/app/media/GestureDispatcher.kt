package app.media

import android.accessibilityservice.AccessibilityService

/** Holds the accessibility service that the receiver's gestures are to be performed through. */
class GestureDispatcher {
    var service: AccessibilityService? = null
        private set

    fun setService(service: AccessibilityService) {
        this.service = service
    }
}
