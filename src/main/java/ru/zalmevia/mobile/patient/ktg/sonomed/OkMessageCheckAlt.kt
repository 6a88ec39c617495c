/*
 * Returns true only for a 6-byte array whose bytes at indexes 2 and 3 equal fixed values.
 */
package ru.zalmevia.mobile.patient.ktg.sonomed

internal class OkMessageCheckAlt(private val bytes: ByteArray) : () -> Boolean {
    override fun invoke(): Boolean {
        return if (bytes.size != 6) {
            false
        } else bytes[2] == 0x4F.toByte() && bytes[3] == 0x4B.toByte()
    }
}
