/*
 * Keeps the native call state in private shared preferences. "active" holds the JSON of the single
 * current call, and "pending" holds a JSON array of user actions waiting for JavaScript. report()
 * accepts a call only while none is active, then starts BayitCallService in the foreground.
 * action() queues answer or end events, and an end goes through finish(), which clears the active
 * call, stops the service, broadcasts CALL_ENDED and cancels the notification. drain() hands the
 * queue over and empties it. The methods that change state are synchronized on this object, so
 * their read-modify-write steps on preferences do not interleave.
 */
package com.melranix.calls

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

object CallStore {
    const val CHANNEL = "melranix-incoming-calls"
    const val NOTIFICATION_ID = 719031
    /**
     * When null, the invoke is skipped; queued actions still reach JavaScript later through
     * drain().
     */
    var emit: ((Pair<String, Map<String, Any?>>) -> Unit)? = null

    private fun preferences(context: Context) =
        context.getSharedPreferences("melranix-native-calls", Context.MODE_PRIVATE)

    /**
     * Stored JSON that cannot be parsed reads as no active call.
     */
    fun active(context: Context): JSONObject? =
        preferences(context).getString("active", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    @Synchronized
    fun report(context: Context, event: JSONObject) {
        val id = event.optString("serverCallId")
        // An id that is not a UUID, such as "123", makes the whole event drop.
        runCatching { UUID.fromString(id) }.getOrNull() ?: return
        // The event also needs a non-blank circleId in its metadata.
        if (event.optJSONObject("metadata")?.optString("circleId").isNullOrBlank()) return
        val current = active(context)
        // A repeated report of the same call only refreshes its endCapability; a report for
        // another call while one is active is ignored.
        if (current != null) {
            val capability = event.optJSONObject("metadata")?.optString("endCapability")
            if (current.optString("serverCallId") == id && !capability.isNullOrBlank()) {
                current.optJSONObject("metadata")?.put("endCapability", capability)
                preferences(context).edit().putString("active", current.toString()).apply()
            }
            return
        }
        preferences(context).edit().putString("active", event.toString()).apply()
        val intent = Intent(context, BayitCallService::class.java)
            .putExtra("incomingCall", event.toString())
        ContextCompat.startForegroundService(context, intent)
    }

    @Synchronized
    fun action(
        context: Context,
        action: String,
        incoming: JSONObject,
        completed: (() -> Unit)? = null
    ) {
        val current = active(context)
        // On a mismatch, completed still runs, so callers waiting on it are released.
        if (current == null || current.optString("serverCallId") != incoming.optString("serverCallId")) {
            completed?.invoke()
            return
        }
        // Each action is appended with a fresh random eventId, so repeated taps give distinct
        // events.
        val queue = JSONArray(preferences(context).getString("pending", "[]"))
        val event = JSONObject()
            .put("eventId", UUID.randomUUID().toString())
            .put("action", action)
            .put("callId", current.optString("serverCallId"))
            .put("circleId", current.optJSONObject("metadata")?.optString("circleId"))
        queue.put(event)
        preferences(context).edit().putString("pending", queue.toString()).apply()
        // Any action other than "answer" is treated as ending the call.
        if (action == "answer") {
            current.put("answered", true)
            preferences(context).edit().putString("active", current.toString()).apply()
            context.startService(
                Intent(context, BayitCallService::class.java)
                    .putExtra("incomingCall", current.toString())
            )
        } else {
            // Local state is cleared before the network report, so it ends even when the request
            // fails.
            finish(context, current.optString("serverCallId"))
            reportEnd(current, completed)
        }
        // The event is flattened to a map; put with a null circleId removes that key, so the key
        // is absent when metadata is missing.
        emit?.invoke("onCallAction" to event.keys().asSequence().associateWith { event.get(it) })
    }

    private fun reportEnd(current: JSONObject, completed: (() -> Unit)?) {
        val token = current.optJSONObject("metadata")?.optString("endCapability")
        // Without an end capability token no request is made.
        if (token.isNullOrBlank()) {
            completed?.invoke()
            return
        }
        // The request runs on its own thread, and the 3-second timeouts bound how long completed
        // waits.
        Thread {
            try {
                val connection = URL("https://calls.example/melranix/v1/call-actions/end")
                    .openConnection() as HttpsURLConnection
                connection.requestMethod = "POST"
                connection.connectTimeout = 3_000
                connection.readTimeout = 3_000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val body = JSONObject().put("capability", token).toString().toByteArray()
                connection.outputStream.use { it.write(body) }
                runCatching { connection.inputStream.close() }
                connection.disconnect()
            } catch (_: Exception) {
                // Best effort; network failures are ignored.
            } finally {
                // completed runs on the worker thread whether or not the request succeeded.
                completed?.invoke()
            }
        }.start()
    }

    @Synchronized
    fun drain(context: Context): List<Map<String, Any?>> {
        // The queue is read and then reset, so two queued events come back as two maps and pending
        // becomes "[]".
        val queue = JSONArray(preferences(context).getString("pending", "[]"))
        preferences(context).edit().putString("pending", "[]").apply()
        return List(queue.length()) { index ->
            val item = queue.getJSONObject(index)
            item.keys().asSequence().associateWith { item.get(it) }
        }
    }

    @Synchronized
    fun finish(context: Context, id: String) {
        // An end for any id other than the active call's is ignored.
        if (active(context)?.optString("serverCallId") != id) return
        preferences(context).edit().remove("active").apply()
        context.stopService(Intent(context, BayitCallService::class.java))
        context.sendBroadcast(
            Intent("com.melranix.calls.CALL_ENDED")
                .setPackage(context.packageName)
                .putExtra("callId", id)
        )
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(NOTIFICATION_ID)
    }

    fun launch(context: Context) {
        // If the package has no launch intent, nothing starts.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            ?: return
        context.startActivity(launch)
    }
}
