/*
 * Immutable insurance company record with id, title, phone, logo and two boolean type flags.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.policy

class InsuranceCompanyModel (
    val id: Long,
    val title: String,
    val phoneNumber: String,
    val logo: String,
    val isOms: Boolean,
    val isCopro: Boolean
)
