/*
 * Versioned store states; each state keeps the version it was produced at. Uninitialized is one
 * shared instance at version -1, and ReadFailure is an IOException that carries a message.
 */
package datastore

import java.io.IOException

abstract class State(@JvmField val version: Int)

class Uninitialized private constructor() : State(-1) {
    companion object {
        @JvmField val INSTANCE = Uninitialized()
    }
}

class DataState(@JvmField val value: Any?, version: Int) : State(version)

class ReadError(@JvmField val error: Throwable, version: Int) : State(version)

class FinalState(version: Int) : State(version)

class UnexpectedState(version: Int) : State(version)

class ReadFailure(message: String) : IOException(message)
