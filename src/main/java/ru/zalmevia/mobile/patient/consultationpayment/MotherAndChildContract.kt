/*
 * Groups the data for offering a mother and child contract: a flag for a contract creation popup,
 * the contract and person info from a price request response, and the contract document's size,
 * URL and file name.
 */
package ru.zalmevia.mobile.patient.consultationpayment

import ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.requestprice.PaymentRequestPriceMidContract
import ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.requestprice.PaymentRequestPricePersonInfo

/**
 * Only showCreateContractPopup is required; every other field may be null.
 */
data class MotherAndChildContract(
    val showCreateContractPopup: Boolean,
    val midContract: PaymentRequestPriceMidContract?,
    val personInfo: PaymentRequestPricePersonInfo?,
    val contractDocumentSize: String?,
    val contractDocumentUrl: String?,
    val contractDocumentFileName: String?,
)
