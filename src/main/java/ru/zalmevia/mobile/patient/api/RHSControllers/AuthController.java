/*
 * Sends account requests: signup, invites, code checks, password changes and resets, email
 * verification and token issue. Each method builds a parameter map, either from a request model or
 * by hand through RequestModelBase.putIfNotNull. It passes that map to prepareRequestObject with a
 * route and HTTP method, then to httpClient.execute. Most methods hand the caller's callback
 * straight through and get an unparsed response. Token is different: it parses the reply into a
 * Token, stores it in the shared static configuration, and only then forwards every callback
 * event.
 */
package ru.zalmevia.mobile.patient.api.RHSControllers;

import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSHttp.HttpClient;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Auth.SignUpEmailModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Auth.SingUpModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Auth.VerifyCodeEmail;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Auth.VerifyCodePhone;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Auth.Token;
import ru.zalmevia.mobile.patient.api.RHSParser;
import ru.zalmevia.mobile.patient.api.RHSRequestObject;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;

public class AuthController extends ControllerBase {
    public AuthController(RHSConfiguration configuration) {
        super(configuration);
    }

    /**
     * POSTs the model's params to signup. The callback receives the raw response, with no parser
     * attached.
     */
    public void SingUp(SingUpModel model, OnRequestComplete cb) {
        RHSRequestObject request = prepareRequestObject("signup", HttpClient.RequestType.POST, model.getParams());
        httpClient.execute(request, cb);
    }

    public void InviteWebSignup(SignUpEmailModel model, OnRequestComplete cb) {
        RHSRequestObject request = prepareRequestObject("invite-web-registration", HttpClient.RequestType.PUT, model.getParams());
        httpClient.execute(request, cb);
    }

    /**
     * Both VerifyCode overloads use the same route and differ only in which model supplies the
     * params.
     */
    public void VerifyCode(VerifyCodePhone codeModel, OnRequestComplete cb) {
        RHSRequestObject request = prepareRequestObject("verify-code", HttpClient.RequestType.POST, codeModel.getParams());
        httpClient.execute(request, cb);
    }

    public void VerifyCode(VerifyCodeEmail codeModel, OnRequestComplete cb) {
        RHSRequestObject request = prepareRequestObject("verify-code", HttpClient.RequestType.POST, codeModel.getParams());
        httpClient.execute(request, cb);
    }

    public void ChangePassword(String newPassword, String confirmPassword, String oldPassword, OnRequestComplete cb) {
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "CurrentPassword", oldPassword);
        RequestModelBase.putIfNotNull(params, "Password", newPassword);
        RequestModelBase.putIfNotNull(params, "ConfirmPassword", confirmPassword);
        // Key mapping matters here: oldPassword is sent as CurrentPassword and newPassword as
        // Password.
        RHSRequestObject request = prepareRequestObject("change-password", HttpClient.RequestType.POST, params);
        httpClient.execute(request, cb);
    }

    public void VerifyEmail(String token, String phoneNumber, String email, OnRequestComplete cb) {
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "Token", token);
        RequestModelBase.putIfNotNull(params, "PhoneNumber", phoneNumber);
        RequestModelBase.putIfNotNull(params, "Email", email);
        RHSRequestObject request = prepareRequestObject("verify-email", HttpClient.RequestType.POST, params);
        httpClient.execute(request, cb);
    }

    public void ForgotPassword(String username, OnRequestComplete cb) {
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "username", username);
        // The username travels in the same params map that the POST calls use, even though this
        // request is a GET.
        RHSRequestObject request = prepareRequestObject("forgot-password", HttpClient.RequestType.GET, params);
        httpClient.execute(request, cb);
    }

    public void ResetPassword(String username, String password, String confirmPassword, String forgot, OnRequestComplete cb) {
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "Username", username);
        // The argument named forgot is the value sent under the Token key.
        RequestModelBase.putIfNotNull(params, "Token", forgot);
        RequestModelBase.putIfNotNull(params, "Password", password);
        RequestModelBase.putIfNotNull(params, "ConfirmPassword", confirmPassword);
        RHSRequestObject request = prepareRequestObject("reset-password", HttpClient.RequestType.PUT, params);
        httpClient.execute(request, cb);
    }

    public void Token(String username, String password, final OnRequestEntityComplete<Token> cb) {
        HashMap<String, String> params = new HashMap<>();
        // These two keys are added with a plain put and fixed values on every call. The keys that
        // follow depend on the arguments.
        params.put("grant_type", "password");
        params.put("client_id", "androidApp");
        // The active profile is read from the shared static configuration at call time. When it is
        // null, no profile_id key is sent; otherwise a value such as 15 is sent as the string 15.
        Long profile = RHSConfiguration.getActiveProfile();
        if (profile != null) {
            RequestModelBase.putIfNotNull(params, "profile_id", String.valueOf(profile));
        }
        RequestModelBase.putIfNotNull(params, "username", username);
        RequestModelBase.putIfNotNull(params, "password", password);
        RHSRequestObject request = prepareRequestObject("token", HttpClient.RequestType.POST, params);
        // Wraps cb so the parsed token can be stored before the caller hears about it. Each
        // forwarding method checks for a null cb, so a call made with a null cb still updates the
        // token.
        httpClient.execute(request, new RHSParser(Token.class), new OnRequestEntityComplete<Token>() {

            @Override
            public void OnResponseReceived(RHSResponseObject responseObject) {
                if (cb != null) {
                    cb.OnResponseReceived(responseObject);
                }
            }

            @Override
            public void OnSuccess(RHSResponseObject responseObject, Token data) {
                // setToken also fires the token-change listener on RHSJavaApi, so that listener
                // runs before cb.OnSuccess does.
                RHSConfiguration.setToken(data);
                if (cb != null) {
                    cb.OnSuccess(responseObject, data);
                }
            }

            @Override
            public void OnFail(RHSResponseObject responseObject, String error) {
                if (cb != null) {
                    cb.OnFail(responseObject, error);
                }
            }

            @Override
            public void OnStart(RHSResponseObject responseObject, AsyncTaskBase asyncTaskBase) {
                if (cb != null) {
                    cb.OnStart(responseObject, asyncTaskBase);
                }
            }

            @Override
            public void OnComplete(RHSResponseObject responseObject) {
                if (cb != null) {
                    cb.OnComplete(responseObject);
                }
            }

            @Override
            public void OnCancel(RHSResponseObject responseObject, AsyncTaskBase asyncTaskBase) {
                if (cb != null) {
                    cb.OnCancel(responseObject, asyncTaskBase);
                }
            }
        });
    }

    /**
     * Supplies the controller name. The routes above are given without it.
     */
    @Override
    protected String getControllerName() {
        return "auth/";
    }
}
