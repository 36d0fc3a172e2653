/*
 * Drives one end-to-end run under Robolectric. It reads a push's data from a JSON file, delivers
 * it to the messaging service and runs whatever call service that requests. It then opens the
 * incoming screen from the notification's full-screen intent and taps the chosen button. The Host
 * prints each event sent to JavaScript, and the last lines print the active calls and pending
 * actions left in the module. The calls server stays up for the whole run, so a Decline can post
 * its end capability.
 */
package com.melranix.calls

import calls.example.CallsServer
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start: does the part of Expo, FCM, Android and the person at the phone for the push in the
 * file `example.push`, tapping the button that `example.tap` names (Answer or Decline). Run by
 * `mvn -B test -Dtest=ExampleHost -Dexample.push=example/push.json -Dexample.tap=Answer`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val push = JSONObject(File(System.getProperty("example.push", "example/push.json")).readText())
        val tap = System.getProperty("example.tap", "Answer")
        CallsServer().use { server ->
            val host = Host { name, body -> println("event to JavaScript: $name $body") }
            // Each value is read with getString, so every field in the push file must be a string,
            // nested JSON included as text, as in an FCM data payload.
            val data = push.keys().asSequence().associateWith { push.getString(it) }
            Robolectric.buildService(BayitMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(data))
            host.runServices()
            val shown = host.notification ?: return println("no call notification")
            println("notification: ${shown.extras.getString("android.title")} | ${shown.extras.getString("android.text")}" +
                " | actions ${shown.actions.orEmpty().map { it.title }}")
            val screen = Robolectric.buildActivity(
                BayitIncomingCallActivity::class.java, shadowOf(shown.fullScreenIntent).savedIntent
            ).setup().get()
            println("incoming screen: ${screen.texts()}")
            screen.tap(tap)
            println("tapped $tap; screen closed: ${screen.isFinishing}")
            host.runServices()
            // Waits up to five seconds for the server to record Decline's end request; poll
            // returns null on timeout rather than failing the run.
            if (tap == "Decline") server.ended.poll(5, TimeUnit.SECONDS)
            println("getActiveCalls: ${host.module.call("getActiveCalls").value}")
            println("getPendingActions: ${host.module.call("getPendingActions").value}")
        }
    }
}
