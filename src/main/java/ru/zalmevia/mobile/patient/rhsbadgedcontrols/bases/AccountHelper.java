/*
 * Base for account flows driven step by step: login sends the phone number or login, code submits
 * a confirmation code, and password optionally sets a new password. Subclasses keep state between
 * these steps in the protected fields, and the context is taken from the API's configuration.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases;

import android.content.Context;

import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Auth.Token;

public abstract class AccountHelper {

    protected Context mContext;
    protected String mCode, mLogin, mPassword;
    protected RHSJavaApi mApi;
    protected Token mTempToken;

    public AccountHelper(RHSJavaApi api) {
        mContext = api.getConfiguration().getContext();
        mApi = api;
    }

    public abstract void login(String number, final OnRequestComplete cb);

    public abstract void code(String code, final OnRequestComplete cb);

    /**
     * Does nothing unless a subclass with a password step overrides it.
     */
    public void password(String password, final ForgotPassAccountHelper.ChangePassowordListener listener) {
    }
}
