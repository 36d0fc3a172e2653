// Stand-in for Expo modules core's Module, ModuleDefinition and the host that loads a module (React
// Native with Expo's JS bridge, which can't run on a JVM): the host's part is create, destroy and
// call, with each event that the module sends handed to the listener.
package expo.modules.kotlin.modules

import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
    lateinit var appContext: AppContext
    private lateinit var loaded: ModuleDefinition

    abstract fun definition(): ModuleDefinition

    fun sendEvent(name: String, body: Map<String, Any?>?) {
        appContext.onEvent(name, body)
    }

    /** The host's part: loads the module with [context] as its React context and runs OnCreate. */
    fun create(context: Context, listener: (String, Map<String, Any?>?) -> Unit) {
        appContext = AppContext(context, listener)
        loaded = definition()
        loaded.onCreate()
    }

    fun destroy() = loaded.onDestroy()

    /** Calls the AsyncFunction [name] with JS-like arguments; the returned Promise is settled by it. */
    fun call(name: String, vararg args: Any?): Promise =
        Promise().also { loaded.functions.getValue(name)(args.toList(), it) }
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    var onCreate: () -> Unit = {}
    var onDestroy: () -> Unit = {}
    val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

    init {
        block()
    }

    /** The host needs neither the module's name nor its event names: events go to the listener. */
    fun Name(name: String) {}

    fun Events(vararg names: String) {}

    fun OnCreate(body: () -> Unit) {
        onCreate = body
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy = body
    }

    fun AsyncFunction(name: String, body: () -> Any?) {
        functions[name] = { _, promise -> promise.resolve(body()) }
    }

    /** A Promise argument is handed to the body, which settles it; else the result resolves it. */
    inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) {
        functions[name] = { args, promise ->
            if (P0::class == Promise::class) body(promise as P0) else promise.resolve(body(args[0] as P0))
        }
    }

    inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> Any?) {
        functions[name] = { args, promise -> promise.resolve(body(args[0] as P0, args[1] as P1)) }
    }
}
