/*
 * Encodes bytes as standard padded Base64 text.
 */
package encoding

import java.util.Base64

enum class BinaryEncoding {
    BASE64;

    fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
}
