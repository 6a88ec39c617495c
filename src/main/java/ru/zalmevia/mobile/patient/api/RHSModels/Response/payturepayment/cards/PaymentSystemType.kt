/*
 * Maps an integer card payment-system code to a constant that carries a regular and an active
 * drawable resource.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.cards

import ru.zalmevia.mobile.patient.R

/**
 * MASTERCARD, MAESTRO and OTHER pass the same drawable for both resources, so their active state
 * looks identical to the regular one.
 */
enum class PaymentSystemType(val value: Int, val drawableRes:Int, val drawableActiveRes:Int) {

    VISA(1, R.drawable.ic_payment_system_visa, R.drawable.ic_payment_system_visa_active),
    MASTERCARD(2, R.drawable.ic_payment_system_mastercard, R.drawable.ic_payment_system_mastercard ),
    MIR(3, R.drawable.ic_payment_system_mir, R.drawable.ic_payment_system_mir_active),
    MAESTRO(4, R.drawable.ic_payment_system_maestro,R.drawable.ic_payment_system_maestro),
    OTHER(5, R.drawable.ic_payment_system_other,R.drawable.ic_payment_system_other);

    companion object {
        @JvmStatic
        fun from(value: Int): PaymentSystemType  = when (value) {
            VISA.value -> VISA
            MASTERCARD.value -> MASTERCARD
            MIR.value -> MIR
            MAESTRO.value -> MAESTRO
            else -> OTHER
        }
    }
}
