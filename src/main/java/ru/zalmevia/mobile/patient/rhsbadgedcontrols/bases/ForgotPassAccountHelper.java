/*
 * Runs password recovery in three steps against the auth API. login requests a reset for the
 * normalised phone number and remembers it. code resets the password to a random one using the
 * received code, then signs in with it at once to get a temporary token. password installs that
 * token globally only for the request that changes the random password to the user's choice. Each
 * failure message passes through ErrorHelper before reaching the caller.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Auth.Token;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSStringUtils;
import ru.zalmevia.mobile.patient.utils.ErrorHelper;

public class ForgotPassAccountHelper extends AccountHelper {
    public ForgotPassAccountHelper(RHSJavaApi api) {
        super(api);
    }

    @Override
    public void login(String login, final OnRequestComplete cb) {

        // A null login reuses the number stored by an earlier successful call, so the request can
        // be sent again.
        final String finalPhoneNumber = login != null ? PSStringUtils.transformPhoneNumber(login) : mLogin;
        mApi.Auth().ForgotPassword(finalPhoneNumber, new OnRequestComplete() {
            @Override
            public void OnSuccess(RHSResponseObject response) {
                super.OnSuccess(response);
                cb.OnSuccess(response);
                // The number is kept only after success, for use by the code and password steps.
                mLogin = finalPhoneNumber;
            }

            @Override
            public void OnFail(RHSResponseObject response, String message) {
                super.OnFail(response, message);
                message = ErrorHelper.getErrorMessageOldApi(message);
                cb.OnFail(response, message);
            }
        });
    }

    @Override
    public void code(String code, final OnRequestComplete cb) {
        // The random password is sent as both the new password and its confirmation and then used
        // to sign in, so the user never has to type it.
        final String randomPass = PSCommonUtils.getRandomPassword();
        mApi.Auth().ResetPassword(mLogin, randomPass, randomPass, code, new OnRequestComplete() {
            @Override
            public void OnSuccess(RHSResponseObject response) {
                super.OnSuccess(response);

                mApi.Auth().Token(mLogin, randomPass, new OnRequestEntityComplete<Token>() {
                    @Override
                    public void OnSuccess(RHSResponseObject response, Token obj) {
                        // The global token is cleared so the temporary token serves no other
                        // request; it stays only in mTempToken until the password step.
                        RHSConfiguration.setToken(null);
                        mPassword = randomPass;
                        mTempToken = obj;
                        cb.OnSuccess(response);
                    }

                    @Override
                    public void OnFail(RHSResponseObject response, String message) {
                        super.OnFail(response, message);
                        message = ErrorHelper.getErrorMessageOldApi(message);
                        cb.OnFail(response, message);
                    }
                });
            }

            @Override
            public void OnFail(RHSResponseObject response, String message) {
                super.OnFail(response, message);
                message = ErrorHelper.getErrorMessageOldApi(message);
                cb.OnFail(response, message);
            }
        });
    }

    @Override
    public void password(final String password, final ChangePassowordListener listener) {
        // The old password is the random one from code(), so code() must have succeeded first. The
        // temporary token is installed for this request only and is cleared on both success and
        // failure.
        RHSConfiguration.setToken(mTempToken);
        mApi.Auth().ChangePassword(password, password, mPassword, new OnRequestComplete() {
            @Override
            public void OnSuccess(RHSResponseObject response) {
                super.OnSuccess(response);
                RHSConfiguration.setToken(null);
                listener.onPasswordChange(mLogin, password);
            }

            @Override
            public void OnFail(RHSResponseObject response, String message) {
                super.OnFail(response, message);
                RHSConfiguration.setToken(null);
                message = ErrorHelper.getErrorMessageOldApi(message);
                listener.OnFail(response, message);
            }
        });
    }

    /**
     * Listener for the password step: success arrives in onPasswordChange with the login and new
     * password, and failures arrive in the inherited OnFail.
     */
    public static abstract class ChangePassowordListener extends OnRequestComplete {
        public abstract void onPasswordChange(String login, String password);
    }
}
