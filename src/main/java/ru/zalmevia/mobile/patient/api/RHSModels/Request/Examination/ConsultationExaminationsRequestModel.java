/*
 * Pairs one request id with a list of examination ids and flattens them into a string map for the
 * server. getParams builds a new map on each call from the two public fields.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Examination;

import androidx.annotation.StringDef;

import java.util.ArrayList;
import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

public class ConsultationExaminationsRequestModel extends RequestModelBase {

    /**
     * Primitive long, so putIfNotNull always gets a non-null value for it, even when zero.
     */
    public long RequestId;
    /**
     * Passed to putIfNotNull as one list under the Examinations key.
     */
    public ArrayList<Long> Examinations;

    public ConsultationExaminationsRequestModel(long requestId, ArrayList<Long> examinations) {
        super();
        RequestId = requestId;
        Examinations = examinations;
    }

    @Override
    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        putIfNotNull(params, Keys.requestId, RequestId);
        putIfNotNull(params, Keys.examinations, Examinations);
        return params;
    }

    @StringDef({Keys.requestId, Keys.examinations})
    private @interface Keys {
        String requestId = "RequestId";
        String examinations = "Examinations";
    }
}
