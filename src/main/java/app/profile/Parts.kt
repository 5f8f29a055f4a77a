/*
 * Small holders and a byte buffer used by the profile code.
 */
package app.profile

import java.io.ByteArrayOutputStream

interface StateListener {
    fun onStateChanged(code: Int)
}

class HeaderListBuilder {
    @JvmField val namesAndValues = ArrayList<String>()
}

class ObservedHost(@JvmField val observerSet: OrientationHelper, @JvmField val owner: Any?)

class OutputBuffer : ByteArrayOutputStream() {
    /**
     * Forwards to ByteArrayOutputStream.write, which throws IndexOutOfBoundsException when
     * position and length fall outside bytes.
     */
    fun writeRaw(bytes: ByteArray, position: Int, length: Int) {
        write(bytes, position, length)
    }
}
