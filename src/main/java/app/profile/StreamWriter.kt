/*
 * Adapts an OutputBuffer (mode 0) or a FileOutputStream (mode 1) to OutputStream by routing each
 * write to target. In mode 0, single-byte and whole-array writes end up in writeRaw, and close and
 * flush use OutputStream's defaults.
 */
package app.profile

import java.io.FileOutputStream
import java.io.OutputStream

/**
 * Mode 0 forwards to an [OutputBuffer], mode 1 to a [FileOutputStream].
 */
class StreamWriter : OutputStream {
    @JvmField val mode: Int
    @JvmField val target: Any

    constructor(file: FileOutputStream) : super() {
        mode = 1
        target = file
    }

    constructor(buffer: OutputBuffer) : super() {
        mode = 0
        target = buffer
    }

    /**
     * In mode 1 the file stream is left open; closing this wrapper does not close the file.
     */
    override fun close() {
        when (mode) {
            1 -> {}
            else -> super.close()
        }
    }

    override fun flush() {
        when (mode) {
            1 -> (target as FileOutputStream).flush()
            else -> super.flush()
        }
    }

    override fun write(i: Int) {
        when (mode) {
            // The byte is sent as a one-element array, so every mode-0 write goes through
            // writeRaw.
            0 -> write(byteArrayOf(i.toByte()), 0, 1)
            else -> (target as FileOutputStream).write(i)
        }
    }

    /**
     * In mode 0, OutputStream's default write(b) calls write(b, 0, b.size), which reaches
     * writeRaw.
     */
    override fun write(b: ByteArray) {
        when (mode) {
            1 -> (target as FileOutputStream).write(b)
            else -> super.write(b)
        }
    }

    override fun write(bytes: ByteArray, position: Int, length: Int) {
        when (mode) {
            0 -> (target as OutputBuffer).writeRaw(bytes, position, length)
            else -> (target as FileOutputStream).write(bytes, position, length)
        }
    }
}
