// Stand-in for expo-notifications' ExpoFirebaseMessagingService, Expo's handling of FCM pushes and
// tokens; this one logs what it got.
package expo.modules.notifications.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.google.firebase.messaging.RemoteMessage

open class ExpoFirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(message: RemoteMessage) {
        Log.i("ExpoNotifications", "message ${message.data}")
    }

    open fun onNewToken(token: String) {
        Log.i("ExpoNotifications", "token $token")
    }
}
