/*
 * Sends support email requests. SendEmail turns the model's parameters into a POST to the
 * send/email path and passes it to the inherited httpClient without a response parser, so the
 * outcome is reported only through the OnRequestComplete callback.
 */
package ru.zalmevia.mobile.patient.api.RHSControllers;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.HttpClient;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Support.EmailRequestModel;
import ru.zalmevia.mobile.patient.api.RHSRequestObject;

public class SupportController extends ControllerBase {

    public SupportController(RHSConfiguration rhsConfiguration) {
        super(rhsConfiguration);
    }

    /**
     * email must not be null, because its params are read before the request object is built.
     */
    public void SendEmail(EmailRequestModel email, OnRequestComplete onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject("send/email", HttpClient.RequestType.POST,
                email.getParams());

        httpClient.execute(requestObject, onRequestComplete);
    }

    @Override
    protected String getControllerName() {
        return "support/";
    }
}
