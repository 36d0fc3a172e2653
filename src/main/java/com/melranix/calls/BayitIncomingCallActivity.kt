/*
 * Shows a full-screen prompt for an incoming call over the lock screen, built from the JSON in the
 * intent's "incomingCall" extra and checked against the call CallStore holds as active. show()
 * runs on creation and again on each new intent. It closes the screen when the JSON is missing or
 * unreadable, or when it names a call other than the stored one, and it answers at once when the
 * intent's action is "ANSWER". The Answer and Decline buttons record an action through
 * CallStore.action, and Answer also brings the app's launch activity forward. A broadcast receiver
 * closes the screen when CallStore.finish announces the end of the same call id.
 */
package com.melranix.calls

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.json.JSONObject

class BayitIncomingCallActivity : Activity() {
    /**
     * Id of the call on screen, set by show(); the receiver compares against it, so an end
     * broadcast for another call leaves this screen open.
     */
    private var callId = ""

    private val ended = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The "callId" extra is the one CallStore.finish puts on its CALL_ENDED broadcast.
            if (intent.getStringExtra("callId") == callId) finish()
        }
    }

    override fun onDestroy() {
        // unregisterReceiver throws if the receiver is not registered; runCatching keeps onDestroy
        // going either way.
        runCatching { unregisterReceiver(ended) }
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered as not exported, so only broadcasts sent by this app, like the package-scoped
        // one from CallStore.finish, reach the receiver.
        ContextCompat.registerReceiver(
            this,
            ended,
            IntentFilter("com.melranix.calls.CALL_ENDED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // API 27 added the activity methods; older releases need the deprecated window flags
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        show(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls see the newest call, not the
        // one that first created the activity.
        setIntent(intent)
        show(intent)
    }

    private fun show(intent: Intent) {
        // JSON that cannot be parsed becomes null and is handled the same way as a missing extra.
        val incoming = intent.getStringExtra("incomingCall")
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (incoming == null) {
            finish()
            return
        }
        callId = incoming.optString("serverCallId")
        // A stale prompt closes itself. For example, if the stored active call is "a" and the
        // intent carries "b", or no call is active at all, the screen finishes without showing
        // anything.
        if (CallStore.active(this)?.optString("serverCallId") != callId) {
            finish()
            return
        }
        // An intent with action "ANSWER" answers straight away and never builds the buttons.
        if (intent.action == "ANSWER") {
            CallStore.action(this, "answer", incoming)
            CallStore.launch(this)
            finish()
            return
        }
        // A missing "hasVideo" reads as false, so the audio wording is shown.
        val video = incoming.optBoolean("hasVideo")
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(50, 60, 50, 60)
                setBackgroundColor(Color.rgb(16, 28, 32))
                addView(TextView(this@BayitIncomingCallActivity).apply {
                    text = "MelraNix"
                    textSize = 30f
                    setTextColor(Color.WHITE)
                    gravity = Gravity.CENTER
                })
                addView(TextView(this@BayitIncomingCallActivity).apply {
                    text = if (video) "Incoming recorded video call" else "Incoming recorded audio call"
                    textSize = 22f
                    setTextColor(Color.WHITE)
                    gravity = Gravity.CENTER
                    setPadding(0, 35, 0, 35)
                })
                addView(TextView(this@BayitIncomingCallActivity).apply {
                    text = "Review the recording notice before joining."
                    textSize = 17f
                    setTextColor(Color.LTGRAY)
                    gravity = Gravity.CENTER
                    setPadding(0, 10, 0, 40)
                })
                addView(Button(this@BayitIncomingCallActivity).apply {
                    text = "Answer"
                    setOnClickListener {
                        // If the call stopped being active in the meantime, action does nothing,
                        // but the app is still launched and this screen still closes.
                        CallStore.action(this@BayitIncomingCallActivity, "answer", incoming)
                        CallStore.launch(this@BayitIncomingCallActivity)
                        finish()
                    }
                })
                addView(Button(this@BayitIncomingCallActivity).apply {
                    text = "Decline"
                    setOnClickListener {
                        // For "end", CallStore clears the active call and broadcasts CALL_ENDED,
                        // and that broadcast also reaches this activity's receiver.
                        CallStore.action(this@BayitIncomingCallActivity, "end", incoming)
                        finish()
                    }
                })
            }
        )
    }
}
