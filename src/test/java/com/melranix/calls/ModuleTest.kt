/*
 * Exercises the module's JavaScript-facing functions through Host, which creates the module with
 * the application as context, records each event it sends and runs the call service's starts and
 * stops. The tests cover the push token and its failure code, which reported calls are kept,
 * answering and the audio session through markConnected, and endCall for the right and the wrong
 * ID. They also cover the one-time hand-over of pending actions, the full-screen permission and
 * its settings screen, and the absence of events after destroy. Each function is called by name
 * and its Promise read back: value after a resolve, code after a reject.
 */
package com.melranix.calls

import android.app.INotificationManager
import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

/** Jobs 1 to 9: the module as the app's JavaScript calls it. */
@RunWith(RobolectricTestRunner::class)
class ModuleTest {
    private val host = Host()
    private val module = host.module
    private val call = Host.call(capability = "cap-1")
    private val id = call["serverCallId"] as String

    private fun active() = module.call("getActiveCalls").value

    @Test
    fun pushTokenResolvesOrRejects() {
        val token = module.call("getPushToken")
        // The token reaches the promise through a task listener on the main thread, so the main
        // looper is idled before value is read.
        shadowOf(Looper.getMainLooper()).idle()
        val value = token.value as Map<*, *>
        assertEquals(listOf("fcm", "android"), listOf(value["provider"], value["platform"]))
        assertTrue((value["token"] as String).isNotBlank())
        // reachable is shared by the whole process, so finally restores it for later tests.
        FirebaseMessaging.reachable = false
        try {
            val failed = module.call("getPushToken")
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("PUSH_TOKEN_FAILED", failed.code)
        } finally {
            FirebaseMessaging.reachable = true
        }
    }

    @Test
    fun reportStoresOneValidCallAndStartsTheService() {
        // An ID that isn't a UUID and a blank circleId are both refused, so no call is active
        // afterwards.
        module.call("reportIncomingCall", Host.call(id = "not-a-uuid"))
        module.call("reportIncomingCall", Host.call(circle = " "))
        assertEquals(emptyList<Any>(), active())
        module.call("reportIncomingCall", call)
        module.call("reportIncomingCall", Host.call())
        // With a call stored, a report with a new ID is ignored, and a repeat of the same ID keeps
        // the stored fields but takes the new endCapability. So hasVideo stays false and circleId
        // stays circle-1, while endCapability becomes cap-2. Only the first valid report starts
        // the service.
        module.call("reportIncomingCall", call + mapOf("hasVideo" to true, "metadata" to mapOf("circleId" to "c", "endCapability" to "cap-2")))
        assertEquals(listOf(mapOf("callId" to id, "answered" to false)), active())
        val stored = CallStore.active(host.context)!!
        assertFalse(stored.getBoolean("hasVideo"))
        assertEquals("{\"circleId\":\"circle-1\",\"endCapability\":\"cap-2\"}", stored.getJSONObject("metadata").toString())
        val started = shadowOf(host.context).allStartedServices.single()
        assertEquals(id, JSONObject(started.getStringExtra("incomingCall")!!).getString("serverCallId"))
    }

    @Test
    fun markConnectedAnswersOnceAndOpensTheAudioSession() {
        module.call("reportIncomingCall", call)
        host.runServices()
        // Before markConnected no session is open, and isMuted still answers false.
        assertEquals(false, module.call("isMuted", id).value)
        module.call("markConnected", id)
        host.runServices()
        assertEquals(listOf(mapOf("callId" to id, "answered" to true)), active())
        assertTrue(host.notification!!.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // onAudioActive is the only event, sent once when the session opens.
        assertEquals(listOf("onAudioActive" to mapOf("callId" to id)), host.events)
        module.call("setMuted", id, true)
        assertEquals(true, module.call("isMuted", id).value)
        module.call("markConnected", id)
        // A second markConnected for an answered call requests no further service start.
        assertNull(shadowOf(host.context).nextStartedService)
        module.call("endCall", id)
        host.runServices()
        // After endCall and the service's destroy, the session is closed, so the module and the
        // AudioManager both report the microphone unmuted.
        assertEquals(false, module.call("isMuted", id).value)
        assertFalse(host.context.getSystemService(AudioManager::class.java)!!.isMicrophoneMute)
    }

    @Test
    fun endCallClearsOnlyTheActiveCall() {
        module.call("reportIncomingCall", call)
        host.runServices()
        // An endCall naming a call other than the stored one changes nothing.
        module.call("endCall", Host.call()["serverCallId"])
        assertEquals(1, (active() as List<*>).size)
        module.call("endCall", id)
        // The notification is already gone right after endCall, before runServices processes the
        // stop.
        assertNull(shadowOf(host.context.getSystemService(NotificationManager::class.java)).getNotification(CallStore.NOTIFICATION_ID))
        host.runServices()
        assertEquals(emptyList<Any>(), active())
        assertNull(host.service)
        // endCall sends exactly one CALL_ENDED broadcast, carrying the ended ID, which the
        // incoming screen listens for.
        val ended = shadowOf(host.context).broadcastIntents.single()
        assertEquals(listOf("com.melranix.calls.CALL_ENDED", id), listOf(ended.action, ended.getStringExtra("callId")))
    }

    @Test
    fun pendingActionsAreHandedOverOnce() {
        module.call("reportIncomingCall", call)
        var completed = false
        // An action for a call that isn't stored queues nothing, yet completed is called
        // synchronously, since it is checked at once.
        CallStore.action(host.context, "answer", JSONObject(Host.call())) { completed = true }
        assertTrue(completed)
        // Two actions for the stored call are both queued with distinct event IDs, and each is
        // also sent as an onCallAction event.
        repeat(2) { CallStore.action(host.context, "answer", JSONObject(call)) }
        val pending = module.call("getPendingActions").value as List<*>
        assertEquals(listOf(id, id), pending.map { (it as Map<*, *>)["callId"] })
        assertNotEquals((pending[0] as Map<*, *>)["eventId"], (pending[1] as Map<*, *>)["eventId"])
        assertEquals(pending.map { "onCallAction" to it }, host.events)
        // getPendingActions empties the queue, so a second read returns nothing.
        assertEquals(emptyList<Any>(), module.call("getPendingActions").value)
    }

    @Test
    fun incomingScreenPermissionAndSettings() {
        // Robolectric's notification service denies full-screen intents; a proxy in front grants them.
        assertEquals(false, module.call("canShowIncomingScreen").value)
        // getService gives the notification manager's binder interface. sService is the cached
        // field that the proxy replaces, and finally puts the original back so later calls see the
        // denying service again.
        val system = ReflectionHelpers.callStaticMethod<INotificationManager>(NotificationManager::class.java, "getService")
        val granting = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(INotificationManager::class.java)) { _, method, args ->
            if (method.name == "canUseFullScreenIntent") true else method.invoke(system, *args.orEmpty())
        }
        ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService", granting)
        try {
            assertEquals(true, module.call("canShowIncomingScreen").value)
        } finally {
            ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService", system)
        }
        module.call("openIncomingScreenSettings")
        val opened = shadowOf(host.context).nextStartedActivity
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT package:com.melranix.calls", "${opened.action} ${opened.data}")
    }

    @Test
    fun noEventsAfterTheModuleIsDestroyed() {
        module.call("reportIncomingCall", call)
        module.destroy()
        // An action taken after destroy produces no event at the listener.
        CallStore.action(host.context, "answer", JSONObject(call))
        assertEquals(emptyList<Any>(), host.events)
    }
}
