/*
 * Builds the parameters for an email-only sign-up in the map inherited from RequestModelBase; a
 * null Email is sent as an empty string.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Auth;

import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

public class SignUpEmailModel extends RequestModelBase<String> {

    public String Email;

    public SignUpEmailModel(String Email) {
        this.Email = Email;
    }

    @Override
    public HashMap<String, String> getParams() {
        putIfNotNull(params, "Email", Email);
        return params;
    }
}
