/*
 * Holds a request id and a coupon for a payment call and flattens them into a string map under
 * RequestId and Coupon.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Payment;

import androidx.annotation.StringDef;

import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

public class RequestPay extends RequestModelBase {

    /**
     * Private with no getters, so both values are fixed by the constructor; requestId is a
     * primitive and always reaches putIfNotNull non-null.
     */
    private long requestId;
    private String coupon;

    public RequestPay(long requestId, String coupon) {
        super();
        this.requestId = requestId;
        this.coupon = coupon;
    }

    @Override
    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        putIfNotNull(params, Keys.requestId, requestId);
        putIfNotNull(params, Keys.coupon, coupon);
        return params;
    }

    @StringDef({Keys.requestId, Keys.coupon})
    private @interface Keys {
        String requestId = "RequestId";
        String coupon = "Coupon";
    }
}
