/*
 * Exposes a native call bridge to JavaScript as the Expo module BayitCalls. JS calls are forwarded
 * to CallStore, which keeps the pending actions and the active call, and to BayitCallService,
 * which holds per-call sessions. While the module lives, CallStore.emit is routed to sendEvent, so
 * native call actions reach JS as events. Any function that needs the React context throws if it
 * is absent.
 */
package com.melranix.calls

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.google.firebase.messaging.FirebaseMessaging
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject

class BayitCallsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("BayitCalls")
    Events("onCallAction", "onPushToken", "onAudioActive")

    OnCreate {
      // Each emitted pair is split into an event name and a payload, then sent on this module's
      // event channel.
      CallStore.emit = { (name, payload) ->
        sendEvent(name, payload)
      }
    }

    OnDestroy {
      // A no-op replaces the sender, so events raised after teardown are dropped.
      CallStore.emit = { _ -> }
    }

    AsyncFunction("getPushToken") { promise: Promise ->
      FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
        if (task.isSuccessful) {
          promise.resolve(
            mapOf(
              "token" to task.result,
              "provider" to "fcm",
              "platform" to "android"
            )
          )
        } else {
          // The message and cause are null when the task failed without an exception.
          promise.reject("PUSH_TOKEN_FAILED", task.exception?.message, task.exception)
        }
      }
    }

    AsyncFunction("getPendingActions") {
      CallStore.drain(appContext.reactContext!!)
    }

    AsyncFunction("reportIncomingCall") { payload: Map<String, Any?> ->
      CallStore.report(appContext.reactContext!!, JSONObject(payload))
    }

    AsyncFunction("endCall") { callId: String ->
      CallStore.finish(appContext.reactContext!!, callId)
    }

    // Marks the stored active call as answered and hands it back to the call service.
    AsyncFunction("markConnected") { callId: String ->
      val context = appContext.reactContext!!
      // Under CallStore's lock, so an end or decline on another thread can't be undone here.
      synchronized(CallStore) {
        val active = CallStore.active(context)
        // The flag is set only when the id matches the stored call and it is not yet answered, so
        // repeated or stale ids change nothing.
        if (active?.optString("serverCallId") == callId && !active.optBoolean("answered")) {
          active.put("answered", true)
          // The updated record is written back under "active" so the answered flag persists.
          context.getSharedPreferences("melranix-native-calls", Context.MODE_PRIVATE)
            .edit().putString("active", active.toString()).apply()
          context.startService(
            Intent(context, BayitCallService::class.java).putExtra("incomingCall", active.toString())
          )
        }
      }
    }

    AsyncFunction("getActiveCalls") {
      // At most one entry is returned, because only a single active call is stored.
      val active = CallStore.active(appContext.reactContext!!) ?: return@AsyncFunction emptyList<Map<String, Any>>()
      listOf(
        mapOf(
          "callId" to active.optString("serverCallId"),
          "answered" to active.optBoolean("answered")
        )
      )
    }

    AsyncFunction("isMuted") { callId: String ->
      val session = BayitCallService.sessionFor(callId) ?: return@AsyncFunction false
      session.isMuted()
    }

    // A call id with no session does nothing.
    AsyncFunction("setMuted") { callId: String, muted: Boolean ->
      BayitCallService.sessionFor(callId)?.setMuted(muted)
    }

    AsyncFunction("canShowIncomingScreen") {
      val context = appContext.reactContext!!
      // Before Android 14, full-screen intents need no user grant, so true is returned.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.canUseFullScreenIntent()
      } else {
        true
      }
    }

    AsyncFunction("openIncomingScreenSettings") {
      val context = appContext.reactContext!!
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // NEW_TASK is needed to start an activity from a non-activity context; on older versions
        // nothing opens.
        context.startActivity(
          Intent(
            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            Uri.parse("package:${context.packageName}")
          ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
      }
    }
  }
}
