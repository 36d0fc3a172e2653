package com.melranix.calls

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.util.UUID

/**
 * The hosts' part, for the tests and the example: Expo loads BayitCallsModule with the application
 * as its React context and collects the events it sends; Android runs each start and stop of
 * BayitCallService that was asked for.
 */
class Host(listener: (String, Map<String, Any?>?) -> Unit = { _, _ -> }) {
    val context: Application = RuntimeEnvironment.getApplication()
    val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
    val module = BayitCallsModule()
    var service: ServiceController<BayitCallService>? = null

    init {
        module.create(context) { name, body ->
            events += name to body
            listener(name, body)
        }
        // The app that the module is part of, which Answer brings forward.
        val main = ComponentName(context, "com.melranix.app.MainActivity")
        shadowOf(context.packageManager).addActivityIfNotPresent(main)
        shadowOf(context.packageManager).addIntentFilterForActivity(
            main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    fun runServices() {
        val android = shadowOf(context)
        while (true) {
            val intent = android.nextStartedService ?: break
            service = (service ?: Robolectric.buildService(BayitCallService::class.java, intent).create())
                .also { it.get().onStartCommand(intent, 0, 0) }
        }
        if (android.nextStoppedService != null) {
            service?.destroy()
            service = null
        }
    }

    val notification: Notification?
        get() = service?.let { shadowOf(it.get()).lastForegroundNotification }

    companion object {
        /** A call as the calls server sends it. */
        fun call(id: String = UUID.randomUUID().toString(), capability: String? = null, circle: String = "circle-1") =
            mapOf("serverCallId" to id, "hasVideo" to false,
                "metadata" to listOfNotNull("circleId" to circle, capability?.let { "endCapability" to it }).toMap())
    }
}

/** The texts on an activity's screen, labels of buttons among them. */
fun Activity.texts() = window.decorView.views().mapNotNull { (it as? TextView)?.text?.toString() }

/** The person taps the button with [label]. */
fun Activity.tap(label: String) = window.decorView.views().single { it is Button && it.text == label }.performClick()

private fun View.views(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).views() } } ?: emptyList())
