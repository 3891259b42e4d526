/*
 * Turns hexadecimal text into bytes, two digits per byte, in either letter case, and throws
 * IllegalArgumentException for an odd length or any non-hex character.
 */
package net.alviza.tv.proxy

/** Claves y datos en texto hexadecimal. */
object Keys {

    /** "0A1b2C" → bytes. Lanza IllegalArgumentException si el texto no es hexadecimal. */
    fun hexToBytes(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "hex de longitud impar" }
        return ByteArray(hex.length / 2) { i ->
            val alto = Character.digit(hex[2 * i], 16)
            val bajo = Character.digit(hex[2 * i + 1], 16)
            // Character.digit gives -1 for a non-hex character; for example, "1f" gives high 1 and
            // low 15, so 0x1F.
            require(alto >= 0 && bajo >= 0) { "no es hex: $hex" }
            ((alto shl 4) or bajo).toByte()
        }
    }
}
