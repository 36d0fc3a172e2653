/*
 * Handles FCM data messages that carry call payloads before Expo's handler sees them. An
 * "incomingCall" payload goes to CallStore.report, a "callEnded" payload's serverCallId goes to
 * CallStore.finish, and any other message falls through to the Expo superclass. Parse errors are
 * swallowed by runCatching, so a malformed call payload is dropped rather than handed to Expo.
 */
package com.melranix.calls

import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.ExpoFirebaseMessagingService
import org.json.JSONObject

class BayitMessagingService : ExpoFirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val incoming = message.data["incomingCall"]
        if (incoming != null) {
            runCatching { CallStore.report(this, JSONObject(incoming)) }
            return
        }
        val ended = message.data["callEnded"]
        if (ended != null) {
            runCatching {
                // getString throws when the key is absent, and runCatching then skips finish.
                val callId = JSONObject(ended).getString("serverCallId")
                CallStore.finish(this, callId)
            }
            return
        }
        super.onMessageReceived(message)
    }

    /** A new token goes to Expo's handler and, as onPushToken, to JavaScript. */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        CallStore.emit?.invoke(
            "onPushToken" to mapOf("token" to token, "provider" to "fcm", "platform" to "android")
        )
    }
}
