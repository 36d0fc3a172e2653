/*
 * Keeps one call in the foreground, using the JSON in the "incomingCall" extra. Each start command
 * parses that JSON, makes sure the high-importance call channel exists and posts a notification
 * under one fixed ID, so each start replaces the previous notification. An unanswered call gets
 * intents that open the incoming screen, plus an Answer action. An answered call gets an ongoing
 * notification and a Session. The session is kept in the companion object, where sessionFor finds
 * it by call ID, and onDestroy closes it.
 */
package com.melranix.calls

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

/**
 * Foreground service for the stored call: an incoming-call notification until it is answered, then
 * an ongoing-call notification and the call's audio session.
 */
class BayitCallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing extra and text that isn't a JSON object both end as null here, because
        // runCatching turns the JSONException into null; the service then stops itself.
        val call = intent?.getStringExtra("incomingCall")
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (call == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        val id = call.optString("serverCallId")
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CallStore.CHANNEL, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("Incoming calls")
                .build()
        )
        val screen = Intent(this, BayitIncomingCallActivity::class.java)
            .putExtra("incomingCall", call.toString())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val open = PendingIntent.getActivity(this, 0, screen, flags)
        val notification = NotificationCompat.Builder(this, CallStore.CHANNEL)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("MelraNix")
            .setCategory(NotificationCompat.CATEGORY_CALL)
        if (call.optBoolean("answered")) {
            notification.setContentText("Recorded call in progress").setOngoing(true)
            // The session opens once per call, however often the answered call is handed back.
            if (session?.callId != id) {
                // Closing the previous session resets mute and audio mode before the new session
                // takes over; when no session is open this does nothing.
                session?.close()
                session = Session(this, id)
                CallStore.emit?.invoke("onAudioActive" to mapOf("callId" to id))
            }
        } else {
            // The ANSWER action and request code 1 keep this pending intent apart from open, so
            // FLAG_UPDATE_CURRENT on one can't overwrite the other's extras.
            val answer = PendingIntent.getActivity(this, 1, Intent(screen).setAction("ANSWER"), flags)
            notification
                .setContentText(
                    if (call.optBoolean("hasVideo")) "Incoming recorded video call" else "Incoming recorded audio call"
                )
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setFullScreenIntent(open, true)
                .setContentIntent(open)
                .addAction(0, "Answer", answer)
        }
        // Both branches post under the same ID, so answering turns the incoming notification into
        // the ongoing one in place rather than adding a second.
        startForeground(CallStore.NOTIFICATION_ID, notification.build())
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        session?.close()
        session = null
        super.onDestroy()
    }

    /** The audio of one answered call: communication mode while open, and the microphone's mute. */
    class Session(context: Context, val callId: String) {
        private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        init {
            audio.mode = AudioManager.MODE_IN_COMMUNICATION
        }

        fun isMuted() = audio.isMicrophoneMute

        fun setMuted(muted: Boolean) {
            audio.isMicrophoneMute = muted
        }

        /**
         * Unmutes as well, so a mute set during the call doesn't outlast it.
         */
        fun close() {
            audio.isMicrophoneMute = false
            audio.mode = AudioManager.MODE_NORMAL
        }
    }

    companion object {
        @Volatile
        private var session: Session? = null

        /** The open session of [callId], else null. */
        fun sessionFor(callId: String) = session?.takeIf { it.callId == callId }
    }
}
