/*
 * Holds a phone number and a token and writes both as strings into the inherited map; a null field
 * is sent as an empty string rather than left out.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Auth;

import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

public class VerifyCodePhone extends RequestModelBase<String> {

    public String Token;
    public String PhoneNumber;

    public VerifyCodePhone(String PhoneNumber, String Token) {
        this.Token = Token;
        this.PhoneNumber = PhoneNumber;
    }

    @Override
    public HashMap<String, String> getParams() {
        putIfNotNull(params, "Token", Token);
        putIfNotNull(params, "PhoneNumber", PhoneNumber);
        return params;
    }
}
