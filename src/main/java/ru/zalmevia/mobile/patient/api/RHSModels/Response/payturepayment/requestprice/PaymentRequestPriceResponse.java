/*
 * Immutable result of a price request. It bundles contract, person, document, call-mode, payment
 * and price-history data. The constructor fixes every field, and each getter returns its value
 * unchanged. The nested contract and person objects and both lists are held by reference, so the
 * response reflects whatever state those objects have.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.requestprice;

import java.util.List;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment.PaymentComboInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment.PaymentType;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment.PriceHistoryItem;

public class PaymentRequestPriceResponse {

    /**
     * Boxed Boolean: null is accepted and stays distinct from false. A check such as if
     * (getShowCreateContractPopup()) throws on null when Java auto-unboxes it.
     */
    private final Boolean showCreateContractPopup;

    private final PaymentRequestPriceMidContract midContract;

    private final PaymentRequestPricePersonInfo personInfo;

    /**
     * The size is kept as text rather than a number, so any units or formatting come from the
     * value passed in and are not parsed here.
     */
    private final String contractDocumentSize;

    private final String contractDocumentUrl;

    private final String contractDocumentFileName;

    /**
     * Both call-mode flags are boxed like showCreateContractPopup, so each of the three can be
     * null on its own.
     */
    private final Boolean allowAudio;

    private final Boolean allowVideo;

    private final PaymentComboInfo comboInfo;

    /**
     * Lists are stored without copying: the getters return the very list that was passed in. A
     * caller that mutates it changes this response too. Null and an empty list are both accepted.
     */
    private final List<PaymentType> allowedPaymentTypes;

    private final List<PriceHistoryItem> priceHistory;

    public PaymentRequestPriceResponse(Boolean showCreateContractPopup,
            PaymentRequestPriceMidContract midContract,
            PaymentRequestPricePersonInfo personInfo,
            String contractDocumentSize, String contractDocumentUrl,
            String contractDocumentFileName, Boolean allowAudio, Boolean allowVideo,
            PaymentComboInfo comboInfo,
            List<PaymentType> allowedPaymentTypes, List<PriceHistoryItem> priceHistory) {
        this.showCreateContractPopup = showCreateContractPopup;
        this.midContract = midContract;
        this.personInfo = personInfo;
        this.contractDocumentSize = contractDocumentSize;
        this.contractDocumentUrl = contractDocumentUrl;
        this.contractDocumentFileName = contractDocumentFileName;
        this.allowAudio = allowAudio;
        this.allowVideo = allowVideo;
        this.comboInfo = comboInfo;
        this.allowedPaymentTypes = allowedPaymentTypes;
        this.priceHistory = priceHistory;
    }

    public Boolean getShowCreateContractPopup() {
        return showCreateContractPopup;
    }

    public PaymentRequestPriceMidContract getMidContract() {
        return midContract;
    }

    public PaymentRequestPricePersonInfo getPersonInfo() {
        return personInfo;
    }

    public String getContractDocumentSize() {
        return contractDocumentSize;
    }

    public String getContractDocumentUrl() {
        return contractDocumentUrl;
    }

    public String getContractDocumentFileName() {
        return contractDocumentFileName;
    }

    public Boolean getAllowAudio() {
        return allowAudio;
    }

    public Boolean getAllowVideo() {
        return allowVideo;
    }

    public PaymentComboInfo getComboInfo() {
        return comboInfo;
    }

    public List<PaymentType> getAllowedPaymentTypes() {
        return allowedPaymentTypes;
    }

    public List<PriceHistoryItem> getPriceHistory() {
        return priceHistory;
    }
}
