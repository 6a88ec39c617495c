/*
 * Carries person info along with the contract document's size, URL and file name; runCreation is
 * false unless set explicitly.
 */
package ru.zalmevia.mobile.patient.consultationpayment

import ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.requestprice.PaymentRequestPricePersonInfo

data class ShowMotherAndChildOffer(
    val personInfo: PaymentRequestPricePersonInfo,
    val contractDocumentSize: String,
    val contractDocumentUrl: String,
    val contractDocumentFileName: String,
    val runCreation: Boolean = false
)
