/*
 * Client stream data: each stream owns a StreamState, which holds a lock object plus headers and a
 * path that streamReady sets together.
 */
package transport

import core.MetadataSet

class MethodDescriptor(@JvmField val fullName: String)

class ClientStream(@JvmField val method: MethodDescriptor) {
    @JvmField var useGet = false
    @JvmField val state = StreamState()
}

class StreamState {
    @JvmField val lock = Any()
    @JvmField var headers: MetadataSet? = null
    @JvmField var path: String? = null

    companion object {
        @JvmStatic
        fun streamReady(state: StreamState, headers: MetadataSet?, path: String) {
            state.headers = headers
            state.path = path
        }
    }
}
