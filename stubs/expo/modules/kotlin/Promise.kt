// Stand-in for Expo modules core's Promise, which the React Native host hands to an AsyncFunction;
// this one keeps what it was settled with: the value, or the rejection's code and message.
package expo.modules.kotlin

class Promise {
    var value: Any? = null
        private set
    var code: String? = null
        private set

    fun resolve(value: Any?) {
        this.value = value
    }

    fun reject(code: String, message: String?, cause: Throwable?) {
        this.code = code
        this.value = message
    }
}
