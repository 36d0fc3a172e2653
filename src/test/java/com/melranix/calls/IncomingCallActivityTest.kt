/*
 * Tests the incoming-call screen as the person at the phone meets it. Each test reports a call
 * through the module, opens the activity with that call's JSON in the "incomingCall" extra, then
 * reads or taps its views. The tests check that the screen shows over the lock screen and closes
 * only on the CALL_ENDED broadcast for its own call. The screen must close at once for bad JSON or
 * a call other than the stored one. Answer must queue an answer, mark the call answered and bring
 * the app's main activity forward, and Decline must end the call and post its end capability.
 */
package com.melranix.calls

import android.content.Intent
import calls.example.CallsServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Jobs 14 to 16: the person at the incoming screen. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallActivityTest {
    private val host = Host()
    private val call = Host.call(capability = "cap-1")
    private val id = call["serverCallId"] as String

    /**
     * setup drives the activity through create, start and resume, so texts and tap see the drawn
     * views; a null action is an ordinary open.
     */
    private fun open(shown: Map<String, Any?> = call, action: String? = null) = Robolectric.buildActivity(
        BayitIncomingCallActivity::class.java,
        Intent(host.context, BayitIncomingCallActivity::class.java).setAction(action)
            .putExtra("incomingCall", JSONObject(shown).toString())
    ).setup().get()

    @Test
    fun showsTheActiveCallOverTheLockScreenUntilItEnds() {
        host.module.call("reportIncomingCall", call)
        val screen = open()
        assertTrue(shadowOf(screen).showWhenLocked)
        assertTrue("Incoming recorded audio call" in screen.texts())
        // The broadcast goes to this package only and names another call, so the screen must stay
        // open; idling the main looper delivers it before the check.
        host.context.sendBroadcast(Intent("com.melranix.calls.CALL_ENDED").setPackage(host.context.packageName).putExtra("callId", "other"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(screen.isFinishing)
        host.module.call("endCall", id)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun closesForBadJsonOrAnotherCall() {
        host.module.call("reportIncomingCall", call)
        // A call other than the stored one is refused: the screen is already finishing when setup
        // returns.
        assertTrue(open(Host.call()).isFinishing)
        val bad = Intent(host.context, BayitIncomingCallActivity::class.java).putExtra("incomingCall", "{")
        assertTrue(Robolectric.buildActivity(BayitIncomingCallActivity::class.java, bad).setup().get().isFinishing)
    }

    @Test
    fun answerQueuesAnswersAndBringsTheAppForward() {
        host.module.call("reportIncomingCall", call)
        host.runServices()
        open().tap("Answer")
        val queued = (host.module.call("getPendingActions").value as List<*>).single() as Map<*, *>
        assertEquals(listOf("answer", id, "circle-1"), listOf(queued["action"], queued["callId"], queued["circleId"]))
        // The onCallAction event carries the same map that getPendingActions returns.
        assertEquals("onCallAction" to queued, host.events.first())
        assertEquals(listOf(mapOf("callId" to id, "answered" to true)), host.module.call("getActiveCalls").value)
        host.runServices()
        // The audio session exists only after this second runServices hands the answered call to
        // the service.
        assertTrue(BayitCallService.sessionFor(id) != null)
        assertEquals("com.melranix.app.MainActivity", shadowOf(host.context).nextStartedActivity.component!!.className)
        // An ANSWER intent answers the same way without drawing the prompt.
        val next = Host.call()
        // The first call is ended before the next is reported, because a report is ignored while
        // another call is stored.
        host.module.call("endCall", id)
        host.module.call("reportIncomingCall", next)
        val answered = open(next, "ANSWER")
        assertTrue(answered.isFinishing)
        assertFalse("Answer" in answered.texts())
        // Answering through the ANSWER intent still marks the stored call answered.
        assertTrue(CallStore.active(host.context)!!.getBoolean("answered"))
    }

    @Test
    fun declineEndsTheCallAndPostsItsEndCapability() {
        CallsServer().use { server ->
            host.module.call("reportIncomingCall", call)
            host.runServices()
            open().tap("Decline")
            assertEquals("cap-1", server.ended.poll(10, TimeUnit.SECONDS))
            assertEquals(listOf("end"), (host.module.call("getPendingActions").value as List<*>).map { (it as Map<*, *>)["action"] })
            assertEquals("onCallAction", host.events.single().first)
            assertEquals(emptyList<Any>(), host.module.call("getActiveCalls").value)
            host.runServices()
            // After runServices processes the stop, Host holds no call service.
            assertNull(host.service)
            // Without an end capability nothing is sent, and completed still runs.
            val plain = Host.call()
            host.module.call("reportIncomingCall", plain)
            // completed is counted down from the callback, and the test waits up to ten seconds
            // for it.
            val completed = CountDownLatch(1)
            CallStore.action(host.context, "end", JSONObject(plain)) { completed.countDown() }
            assertTrue(completed.await(10, TimeUnit.SECONDS))
            // The server's queue stays empty: only the declined call had an end capability to
            // post.
            assertTrue(server.ended.isEmpty())
        }
    }
}
