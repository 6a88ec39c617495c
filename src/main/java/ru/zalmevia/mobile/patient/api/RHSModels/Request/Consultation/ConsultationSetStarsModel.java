/*
 * Packs a star rating for a request into the inherited string map. The long id and int count are
 * always written as text, and a null comment is sent as an empty string.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation;

import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

public class ConsultationSetStarsModel extends RequestModelBase<String> {

    public long RequestId;
    public int StarsCount;
    public String StarsComment;

    public ConsultationSetStarsModel() {
    }

    public ConsultationSetStarsModel(long id, int count, String comment) {
        this.RequestId = id;
        this.StarsCount = count;
        this.StarsComment = comment;
    }

    @Override
    public HashMap<String, String> getParams() {
        putIfNotNull(params, "RequestId", RequestId);
        putIfNotNull(params, "StarsCount", StarsCount);
        putIfNotNull(params, "StarsComment", StarsComment);
        return params;
    }
}
