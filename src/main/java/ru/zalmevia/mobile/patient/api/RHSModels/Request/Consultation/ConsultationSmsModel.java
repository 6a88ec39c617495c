/*
 * Packs a message for a request into the inherited string map. The long RequestId is always
 * written, as zero after the empty constructor, and a null Message becomes an empty string.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation;

import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

public class ConsultationSmsModel extends RequestModelBase<String> {

    public long RequestId;
    public String Message;

    public ConsultationSmsModel() {
    }

    public ConsultationSmsModel(long requestId, String message) {
        this.RequestId = requestId;
        this.Message = message;
    }

    @Override
    public HashMap<String, String> getParams() {
        putIfNotNull(params, "RequestId", RequestId);
        putIfNotNull(params, "Message", Message);
        return params;
    }
}
