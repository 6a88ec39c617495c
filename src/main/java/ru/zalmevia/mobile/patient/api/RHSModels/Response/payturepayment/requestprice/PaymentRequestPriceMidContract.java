/*
 * Immutable holder for contract details returned with a price request. The constructor sets all
 * four values once and the getters only read them back, so a changed contract needs a new
 * instance.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.requestprice;

public class PaymentRequestPriceMidContract {

    private final String phoneNumber;

    private final Long contractId;

    /**
     * Boxed Long, so the constructor accepts null here. Callers that unbox the balance must check
     * for null first.
     */
    private final Long contractBalance;

    private final String termsOfAgreementText;

    public PaymentRequestPriceMidContract(String phoneNumber, Long contractId,
            Long contractBalance, String termsOfAgreementText) {
        this.phoneNumber = phoneNumber;
        this.contractId = contractId;
        this.contractBalance = contractBalance;
        this.termsOfAgreementText = termsOfAgreementText;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Long getContractId() {
        return contractId;
    }

    public Long getContractBalance() {
        return contractBalance;
    }

    public String getTermsOfAgreementText() {
        return termsOfAgreementText;
    }
}
