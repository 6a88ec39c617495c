/*
 * Adds consultation-list filters to the paging parameters and writes them under the same dotted
 * prefix as the paging keys. getParams takes the map built by PagingRequest and appends the filter
 * keys to it.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation;

import java.util.ArrayList;
import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.PagingRequest;

public class ConsultationRequestsModel extends PagingRequest {

    public ArrayList<Long> status;
    public Boolean isMainRequests;
    public Long scpecializationId;
    /**
     * This prefix defaults to "model" and follows the one passed to super, so a custom prefix
     * applies to both the paging keys and the filter keys: "x" gives "x.paging.offset" and
     * "x.status".
     */
    private String prefix = "model";

    public ConsultationRequestsModel(){
        super("model");
    }

    public ConsultationRequestsModel(String prefix){
        super(prefix);
        if (prefix != null) this.prefix = prefix;
    }

    /**
     * Always uses the prefix "model", which matches the default value of this class's prefix
     * field.
     */
    public ConsultationRequestsModel(ArrayList<Long> status, Boolean isMainRequests, Long specializationId,
                                     Integer offset, Integer limit, String sortField, String sortDirection) {
        super(offset, limit, sortField, sortDirection, "model");
        this.status = status;
        this.isMainRequests= isMainRequests;
        this.scpecializationId = specializationId;
    }

    @Override
    public HashMap<String, String> getParams() {
        HashMap<String, String> params = super.getParams();
        // With the default prefix, a status of [1, 2] is sent under "model.status" as 1,
        // separator, 2, separator.
        putIfNotNull(params, getParamWithPrefix("status"), status);
        putIfNotNull(params, getParamWithPrefix("isMainRequests"), isMainRequests);
        // The key keeps the field's spelling, scpecializationId, as it stands.
        putIfNotNull(params, getParamWithPrefix("scpecializationId"), scpecializationId);
        return params;
    }

    private String getParamWithPrefix(String param){
        // An empty prefix gives the bare name, for example "status".
        return !prefix.equals("") ? String.format("%s.%s", prefix, param) : param;
    }
}
