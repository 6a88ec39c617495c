/*
 * Carries sign-up credentials for either an email route or a phone route, chosen by which
 * constructor is used, and writes them into the inherited map.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Auth;

import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

public class SingUpModel extends RequestModelBase<String> {

    public String Password;
    public String ConfirmPassword;
    public String VerifyEmailUrl;
    public String PhoneNumber;
    public String Email;

    public SingUpModel(String Password, String ConfirmPassword, String VerifyEmailUrl, String Email) {
        this.Password = Password;
        this.ConfirmPassword = ConfirmPassword;
        this.VerifyEmailUrl = VerifyEmailUrl;
        this.Email = Email;
    }

    public SingUpModel(String Password, String ConfirmPassword, String PhoneNumber) {
        this.Password = Password;
        this.ConfirmPassword = ConfirmPassword;
        this.PhoneNumber = PhoneNumber;
    }

    @Override
    public HashMap<String, String> getParams() {
        // Every key is written on each call. The String overload stores an empty string for null,
        // so the fields the chosen constructor left unset still go out as empty values.
        putIfNotNull(params, "Password", Password);
        putIfNotNull(params, "ConfirmPassword", ConfirmPassword);
        putIfNotNull(params, "VerifyEmailUrl", VerifyEmailUrl);
        putIfNotNull(params, "PhoneNumber", PhoneNumber);
        putIfNotNull(params, "Email", Email);
        return params;
    }
}
