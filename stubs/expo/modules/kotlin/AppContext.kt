// Stand-in for Expo modules core's AppContext: the React context that the host gives a module, and
// the host's channel that events sent to JavaScript go through.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?, val onEvent: (String, Map<String, Any?>?) -> Unit)
