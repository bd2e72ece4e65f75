/*
 * An accessibility service that keeps its connection flag and current instance in companion
 * fields. Both are set when the service connects, the instance is set again on every event, and
 * both are cleared on destroy. A GestureDispatcher is bound to the service at construction.
 */
package com.syvovio.mmp.castsource.streamers.services

import android.accessibilityservice.AccessibilityService
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import app.media.GestureDispatcher
import app.util.tag

class BaseAccessibilityService : AccessibilityService() {

    /**
     * Bound during construction, before onServiceConnected has run.
     */
    private var serviceHelper: GestureDispatcher = GestureDispatcher().apply {
        setService(this@BaseAccessibilityService)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Re-setting on each event restores the reference after onDestroy had cleared it, if
        // events still arrive.
        instance = this
    }

    override fun onInterrupt() {
        Log.d(tag, "onInterrupt")
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        Log.i(tag, "onServiceConnected.")
        connected = true
        instance = this
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(tag, "onDestroy")
        connected = false
        instance = null
    }

    companion object {

        private var connected = false

        private var instance: AccessibilityService? = null
    }
}
