/*
 * Holds a coupon and a specialization id for a price query and flattens them into a string map
 * under Coupon and doctorSpecID.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Payment;

import androidx.annotation.StringDef;

import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

public class RequestPrice extends RequestModelBase {

    private String coupon;
    /**
     * Boxed Long, so it may be null.
     */
    private Long doctorSpecID;

    public RequestPrice(String coupon, Long doctorSpecID) {
        super();
        this.coupon = coupon;
        this.doctorSpecID = doctorSpecID;
    }

    @Override
    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        putIfNotNull(params, Keys.coupon, coupon);
        putIfNotNull(params, Keys.doctorSpecID, doctorSpecID);
        return params;
    }

    @StringDef({Keys.coupon, Keys.doctorSpecID})
    private @interface Keys {
        String coupon = "Coupon";
        // Spelled in lowerCamel with a capital ID, unlike Coupon; the server receives it exactly
        // as written.
        String doctorSpecID = "doctorSpecID";
    }
}
