/*
 * Wraps a collector so that misuse fails at once, and defines a distinct marker object.
 */
package flowinternal

import flow.FlowSink

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Passes values on only while not released and only when emitted in the collecting context.
 */
class SafeSink(@JvmField val collector: FlowSink, @JvmField val collectContext: CoroutineContext) : FlowSink {
    @JvmField var released = false

    override suspend fun emit(value: Any?) {
        // check throws IllegalStateException. The contexts must be equal as a whole, so emitting
        // inside withContext on another dispatcher fails.
        check(!released && coroutineContext == collectContext) { "Flow invariant is violated: emission from another context or after release" }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}

object Symbols {
    @JvmField val NULL = Any()
}
