/*
 * Returns true only for a 7-byte array whose bytes 2–4 equal three fixed values; a 6-byte array
 * matching another pair, and anything else, give false.
 */
package ru.zalmevia.mobile.patient.ktg.sonomed

internal class YesMessageCheck (private val bytes: ByteArray) : () -> Boolean {
    override fun invoke(): Boolean {
        return when {
            bytes.size == 6 && bytes[2] == 0x4E.toByte() && bytes[3] == 0x4F.toByte() -> {
                false
            }
            bytes.size == 7 && bytes[2] == 0x59.toByte() && bytes[3] == 0x45.toByte() && bytes[4] == 0x53.toByte()-> {
                true
            }
            else -> false
        }
    }
}
