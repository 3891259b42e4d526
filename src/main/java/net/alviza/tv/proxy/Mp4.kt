/*
 * Writes the low 32 bits of a Long big-endian into a byte array, as MP4 box fields need; higher
 * bits are dropped.
 */
package net.alviza.tv.proxy

/** Escritura de enteros de las cajas MP4 (big-endian). */
object Mp4 {

    /** Escribe los 32 bits bajos de [v] en [b] desde [off], el byte mas alto primero. */
    fun putU32(b: ByteArray, off: Int, v: Long) {
        for (k in 0 until 4) b[off + k] = (v ushr (24 - 8 * k)).toByte()
    }
}
