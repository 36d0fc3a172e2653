// Stand-in for Firebase Messaging's client, which needs Google Play services and the FCM servers:
// it issues a random token once per process. With `reachable` false the token task fails as the
// client's does when FCM can't be reached.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val issued by lazy { UUID.randomUUID().toString() }

    val token: Task<String>
        get() = if (reachable) Tasks.forResult(issued) else Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))

    companion object {
        private val instance = FirebaseMessaging()
        var reachable = true

        @JvmStatic
        fun getInstance() = instance
    }
}
