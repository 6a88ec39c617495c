/*
 * Holds one process-wide nullable promo code string, which reset clears back to null.
 */
package ru.zalmevia.mobile.patient.consultationpayment

object AppliedPromoCodeManager {

    var value: String? = null

    fun reset() {
        value = null
    }
}
