/*
 * Store exposes a data flow and runs suspend transforms. Recovery maps a read failure to
 * replacement data, and MappingSink unwraps states for the collector it wraps.
 */
package datastore

import flow.FlowSink
import flow.FlowSource

interface Store {
    fun getData(): FlowSource
    suspend fun runTransform(transform: suspend (Any?) -> Any?): Any?
}

interface Recovery {
    fun readData(failure: ReadFailure): Any?
}

/**
 * Mode 0 turns states into data: a DataState's value is emitted, a ReadError throws its error, and
 * any other state fails.
 */
class MappingSink(@JvmField val collector: FlowSink, @JvmField val mode: Int) : FlowSink {
    override suspend fun emit(value: Any?) {
        // A throw here ends collection, so values after a ReadError never reach collector.
        when (value) {
            is DataState -> collector.emit(value.value)
            is ReadError -> throw value.error
            else -> throw IllegalStateException("No data in state $value")
        }
    }
}
