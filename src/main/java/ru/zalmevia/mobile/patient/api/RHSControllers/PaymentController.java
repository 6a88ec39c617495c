/*
 * Requests payment data: the price of a consultation request, optionally with a promo code, and a
 * payment link for a scheduled request. Each method turns its arguments into parameters through a
 * request model's getParams and parses the answer with RHSParser into a single entity.
 */
package ru.zalmevia.mobile.patient.api.RHSControllers;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.HttpClient;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Payment.RequestPay;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Payment.RequestPrice;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment.PaymentUrl;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment.PriceModel;
import ru.zalmevia.mobile.patient.api.RHSParser;
import ru.zalmevia.mobile.patient.api.RHSRequestObject;

public class PaymentController extends ControllerBase {
    public PaymentController(RHSConfiguration configuration) {
        super(configuration);
    }

    @Override
    protected String getControllerName() {
        return "payment/";
    }

    public void GetRequestPrice(String requestId, Long promoCodeId, OnRequestEntityComplete<PriceModel> callback){
        // promoCodeId is a boxed Long and may be null; it is handed to RequestPrice as is.
        RequestPrice reqModel = new RequestPrice(requestId, promoCodeId);
        // Price lookups use GET against a fixed separate backend address rather than the
        // configured endpoint.
        RHSRequestObject requestObject = prepareRequestObjectWithOtherEndPoint("https://backend.clinic.example/api/", "request-price", HttpClient.RequestType.GET, reqModel.getParams());
        httpClient.execute(requestObject, new RHSParser(PriceModel.class), callback);
    }

    public void RequestPay(long requestSchedulingId, String currency, OnRequestEntityComplete<PaymentUrl> callback){
        RequestPay reqModel = new RequestPay(requestSchedulingId, currency);
        // Unlike the price lookup, this call uses the configured endpoint and is sent as a POST.
        RHSRequestObject requestObject = prepareRequestObject( "request-pay", HttpClient.RequestType.POST, reqModel.getParams());
        httpClient.execute(requestObject, new RHSParser(PaymentUrl.class), callback);
    }
}
