/*
 * Checks the streamer lifecycle observer against a live connection to a local cast receiver. It
 * also checks the accessibility service's manifest entry and its static connected flag. The first
 * test opens a receiver on a loopback port, lets the cast source connect to it, and then shows
 * that the observer's pause drops the connection. The receiver is closed in finally, even when an
 * assertion fails.
 */
package com.syvovio.mmp.castsource.streamers

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Range
import androidx.lifecycle.LifecycleOwner
import app.config.CaptureConfig
import app.service.ServiceInfo
import com.syvovio.mmp.castsource.CastSource
import com.syvovio.mmp.castsource.streamers.services.BaseAccessibilityService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import receiver.CastReceiver
import util.ConnectionProvider
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
class StreamersTest {

    @Test
    fun theObserverDisconnectsOnPauseAndReleasesOnDestroy() {
        val receiver = CastReceiver("127.0.0.1", 52030, "").start()
        try {
            val source = CastSource(RuntimeEnvironment.getApplication(), false,
                ServiceInfo(ServiceInfo.ServiceType.DIGITAL_TV, 1, "s", "p"), false, CaptureConfig(Range(1, 2)))
            // request suspends, so runBlocking waits until the source has finished connecting.
            runBlocking { source.request("127.0.0.1", 52030) }
            val connection = ConnectionProvider.getConnection(source)!!
            assertTrue(connection.isConnected())
            val observer = StreamerLifeCycleObserver(source)
            // Reading this owner's lifecycle throws, so the test also shows that the observer's
            // pause and destroy never ask for it.
            val owner = object : LifecycleOwner {
                override val lifecycle get() = throw UnsupportedOperationException()
            }
            observer.onPause(owner)
            assertFalse(connection.isConnected())
            observer.onDestroy(owner)
        } finally {
            receiver.close()
        }
    }

    @Test
    fun theAccessibilityServiceIsDeclaredForTheSystemAndKnowsWhetherItIsConnected() {
        val declared = RuntimeEnvironment.getApplication().packageManager.queryIntentServices(
            Intent(AccessibilityService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).single().serviceInfo
        assertEquals(BaseAccessibilityService::class.java.name, declared.name)
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, declared.permission)
        // A nonzero value means the meta-data entry points at a resource.
        assertTrue(declared.metaData.getInt(AccessibilityService.SERVICE_META_DATA) != 0)
        val controller = Robolectric.buildService(BaseAccessibilityService::class.java).create()
        val service = controller.get()
        // onServiceConnected is called by reflection, as the system would call it on binding.
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
        // connected is static, so it stays set across instances until destroy clears it.
        assertEquals(true, ReflectionHelpers.getStaticField<Boolean>(BaseAccessibilityService::class.java, "connected"))
        controller.destroy()
        assertEquals(false, ReflectionHelpers.getStaticField<Boolean>(BaseAccessibilityService::class.java, "connected"))
    }
}
