/*
 * Runs a three-step phone registration against the auth API, wrapping each step's callback so
 * state is saved before the caller's callback runs. login signs up with a generated password and
 * remembers the phone and password. code verifies the SMS code for that phone and fetches a token
 * into mTempToken. password installs that token globally and replaces the generated password with
 * the user's own. The steps must run in that order, since each one reads state left by the one
 * before.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Auth.SingUpModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Auth.VerifyCodePhone;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Auth.Token;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;
import ru.zalmevia.mobile.patient.utils.ErrorHelper;

public class RegistrationAccountHelper extends AccountHelper {
	// @formatter:off
    public RegistrationAccountHelper(RHSJavaApi api){
        super(api);
    }

    /**
     * Начало процедуры входа
     *
     *
     * */
    @Override
    public void login(final String p_phone,final OnRequestComplete cb){
        // A null phone falls back to the login kept from an earlier call, so a repeated sign-up
        // reuses the same number.
        final String finalPhoneNumber = (p_phone == null) ? mLogin : p_phone;
        // The same random value is sent as both password and confirmation. It is needed again as
        // the old password in password().
        final String randomPassword = PSCommonUtils.getRandomPassword();
        mApi.Auth().SingUp(new SingUpModel(randomPassword,
                        randomPassword,
                        finalPhoneNumber),
                new OnRequestComplete() {
                    @Override
                    public void OnSuccess(RHSResponseObject response) {
                        super.OnSuccess(response);

                        // Login and password are saved only after the server accepts sign-up, so a
                        // failed attempt leaves the previous values in place.
                        mLogin = finalPhoneNumber;
                        mPassword = randomPassword;

                        cb.OnSuccess(response);
                    }

                    @Override
                    public void OnFail(RHSResponseObject response, String errorMessage) {
                        super.OnFail(response, errorMessage);

                        // Failure text is converted by ErrorHelper before reaching the caller; the
                        // other steps pass it on unchanged.
                        cb.OnFail(response, ErrorHelper.getErrorMessageOldApi(errorMessage));
                    }
                });

    }

    /**
     * Проверка Sms кода если прошел
     * выполняем вход по логину и паролю
     * и  получаем токен
     *
     * @param p_code проверочный код
     * @param cb событие
     **/
    @Override
    public void code(String p_code,final OnRequestComplete cb){
        // Copied into finals for the nested callbacks; these are the values saved by a successful
        // login.
        final String finalLogin = mLogin;
        final String finalPassword = mPassword;
        mApi.Auth().VerifyCode(new VerifyCodePhone(finalLogin,p_code),
                new OnRequestComplete() {
                    @Override
                    public void OnSuccess(RHSResponseObject response) {
                        // Registration is marked complete as soon as the code is accepted, even if
                        // the token request that follows fails.
                        PSPreferences.setRegistrationComplete(mContext, true);

                        mApi.Auth().Token(finalLogin,
                                finalPassword,
                                new OnRequestEntityComplete<Token>() {
                                    @Override
                                    public void OnSuccess(RHSResponseObject response, Token result) {
                                        super.OnSuccess(response, result);

                                        // The global token is cleared, and the new one is held
                                        // only in mTempToken until password() installs it.
                                        RHSConfiguration.setToken(null);
                                        mTempToken = result;

                                        cb.OnSuccess(response);
                                    }

                                    @Override
                                    public void OnFail(RHSResponseObject response, String errorMessage) {
                                        super.OnFail(response, errorMessage);

                                        cb.OnFail(response,errorMessage);
                                    }
                                });
                    }

                    @Override
                    public void OnFail(RHSResponseObject response, String errorMessage) {
                        super.OnFail(response, errorMessage);

                        cb.OnFail(response,errorMessage);
                    }
                });
    }


    /**
     * Меняем пароль
     * @param newPassword
     */
    @Override
    public void password(final String newPassword,final ForgotPassAccountHelper.ChangePassowordListener cp){
        // Requests are authorised with the token from code(), so code() must have succeeded first.
        RHSConfiguration.setToken(mTempToken);
        // The new password goes in twice, as value and confirmation, with the generated password
        // from login as the old one.
        mApi.Auth().ChangePassword(newPassword,
                newPassword,
                mPassword,
                new OnRequestComplete() {
                    @Override
                    public void OnSuccess(RHSResponseObject response) {
                        super.OnSuccess(response);

                        cp.OnSuccess(response);
                    }

                    @Override
                    public void OnFail(RHSResponseObject response, String errorMessage) {
                        super.OnFail(response, errorMessage);

                        // On failure the global token is cleared again; on success it stays set.
                        RHSConfiguration.setToken(null);
                        cp.OnFail(response, errorMessage);
                    }
                });
    }

    // @formatter:on
}
