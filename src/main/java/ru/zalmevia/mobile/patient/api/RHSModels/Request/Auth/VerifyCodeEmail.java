/*
 * Holds an email and a token and writes both as strings into the inherited map; a null field is
 * sent as an empty string rather than left out.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Auth;

import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

public class VerifyCodeEmail extends RequestModelBase<String> {

    public String Token;
    public String Email;

    public VerifyCodeEmail(String Email, String Token) {
        this.Token = Token;
        this.Email = Email;
    }

    @Override
    public HashMap<String, String> getParams() {
        putIfNotNull(params, "Token", Token);
        putIfNotNull(params, "Email", Email);
        return params;
    }
}
