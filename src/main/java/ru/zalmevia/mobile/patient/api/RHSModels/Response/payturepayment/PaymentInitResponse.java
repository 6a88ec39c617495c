/*
 * Immutable holder for the single URL returned when a payment is initialised.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment;

public class PaymentInitResponse {
    private final String url;

    public PaymentInitResponse(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
