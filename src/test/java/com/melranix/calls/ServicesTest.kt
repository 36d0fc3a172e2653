/*
 * Tests the FCM messaging service and the call service's notification. Pushes are routed by their
 * data keys: incomingCall stores a call, and callEnded naming the stored call clears it. Any other
 * push goes to Expo's handling, whose log is checked; malformed JSON under either key never
 * reaches that log. A new token becomes an onPushToken event, and the incoming-call notification
 * is checked field by field.
 */
package com.melranix.calls

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Jobs 10 to 12: FCM's pushes and tokens, and the incoming-call notification. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val host = Host()
    /**
     * The messaging service is built directly, since Host runs only the call service.
     */
    private val messaging = Robolectric.buildService(BayitMessagingService::class.java).create().get()
    private val call = Host.call()
    private val id = call["serverCallId"] as String

    @Test
    fun pushesAreRouted() {
        // Malformed JSON is dropped without reaching Expo's logging, as the empty-log check below
        // confirms.
        messaging.onMessageReceived(RemoteMessage(mapOf("incomingCall" to "{not json")))
        messaging.onMessageReceived(RemoteMessage(mapOf("incomingCall" to JSONObject(call).toString())))
        assertEquals(id, CallStore.active(host.context)!!.getString("serverCallId"))
        messaging.onMessageReceived(RemoteMessage(mapOf("callEnded" to "{}")))
        // Both callEnded pushes are consumed here, and after the one naming the stored call
        // nothing is active.
        messaging.onMessageReceived(RemoteMessage(mapOf("callEnded" to JSONObject().put("serverCallId", id).toString())))
        assertNull(CallStore.active(host.context))
        assertTrue(ShadowLog.getLogsForTag("ExpoNotifications").isEmpty())
        messaging.onMessageReceived(RemoteMessage(mapOf("title" to "hello")))
        assertEquals("message {title=hello}", ShadowLog.getLogsForTag("ExpoNotifications").single().msg)
    }

    @Test
    fun newTokenReachesJavaScript() {
        messaging.onNewToken("token-1")
        assertEquals(listOf("onPushToken" to mapOf("token" to "token-1", "provider" to "fcm", "platform" to "android")), host.events)
    }

    @Test
    fun incomingCallNotificationOpensTheScreen() {
        // hasVideo true selects the video wording of the notification text.
        host.module.call("reportIncomingCall", call + ("hasVideo" to true))
        host.runServices()
        val shown = host.notification!!
        // The service runs in the foreground under the shared notification ID, on the
        // high-importance call channel.
        assertEquals(CallStore.NOTIFICATION_ID, shadowOf(host.service!!.get()).lastForegroundNotificationId)
        assertEquals(CallStore.CHANNEL, shown.channelId)
        val channel = host.context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(CallStore.CHANNEL)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals(listOf(Notification.CATEGORY_CALL, "MelraNix", "Incoming recorded video call"),
            listOf(shown.category, shown.extras.getString(Notification.EXTRA_TITLE), shown.extras.getString(Notification.EXTRA_TEXT)))
        // The full-screen and content intents both open the incoming screen with the call's JSON.
        for (opened in listOf(shown.fullScreenIntent, shown.contentIntent)) {
            val intent = shadowOf(opened).savedIntent
            assertEquals(BayitIncomingCallActivity::class.java.name, intent.component!!.className)
            assertEquals(id, JSONObject(intent.getStringExtra("incomingCall")!!).getString("serverCallId"))
        }
        val answer = shown.actions.single()
        assertEquals("Answer", answer.title)
        // The Answer action opens the same screen with the ANSWER action, which answers without
        // drawing the prompt.
        assertEquals("ANSWER", shadowOf(answer.actionIntent).savedIntent.action)
    }

    @Test
    fun badJsonStopsTheCallService() {
        val service = Robolectric.buildService(BayitCallService::class.java, Intent().putExtra("incomingCall", "{"))
        // Bad JSON makes the call service stop itself during its first start command.
        assertTrue(shadowOf(service.create().startCommand(0, 0).get()).isStoppedBySelf)
    }
}
