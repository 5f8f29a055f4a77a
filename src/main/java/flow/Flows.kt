/*
 * Holds the minimal flow interfaces plus StateHolder, a volatile cell updated through a field
 * updater.
 */
package flow

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

interface FlowSink {
    suspend fun emit(value: Any?)
}

interface FlowSource {
    suspend fun collect(collector: FlowSink)
}

class StateHolder(initial: Any?) {
    @Volatile @JvmField var state: Any? = initial

    /**
     * compareAndSet compares by reference, so an equal but distinct expected object fails and
     * nothing changes.
     */
    fun updateState(expected: Any?, update: Any?): Boolean = stateUpdater.compareAndSet(this, expected, update)

    companion object {
        @JvmField val stateUpdater: AtomicReferenceFieldUpdater<StateHolder, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(StateHolder::class.java, Any::class.java, "state")
    }
}
