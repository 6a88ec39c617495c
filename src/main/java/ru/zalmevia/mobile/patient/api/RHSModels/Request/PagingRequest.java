/*
 * Holds paging and sort settings and writes them under "paging.*" keys, optionally behind a dotted
 * prefix that subclasses use to nest their own keys. offset and limit are left out when null,
 * while sortField and sortDirection always appear and are empty when null.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request;

import java.util.HashMap;

public class PagingRequest extends RequestModelBase {

    public Integer offset;
    public Integer limit;

    public String sortField;
    public String sortDirection;

    /**
     * The first two constructors set this to the empty string; the others store it as passed.
     */
    private String paramsPrefix;

    public PagingRequest() {
        paramsPrefix = "";
    }

    public PagingRequest(Integer offset, Integer limit){
        paramsPrefix = "";
        this.offset = offset;
        this.limit = limit;
    }

    public PagingRequest(String paramsPrefix){
        this.paramsPrefix = paramsPrefix;
    }

    public PagingRequest(Integer offset, Integer limit, String sortFiled, String sortDirection, String paramsPrefix) {
        this.offset = offset;
        this.limit = limit;
        this.sortDirection = sortDirection;
        this.sortField = sortFiled;
        this.paramsPrefix = paramsPrefix;
    }

    @Override
    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        putIfNotNull(params, getParamWithPrefix("paging.offset"), offset);
        putIfNotNull(params, getParamWithPrefix("paging.limit"), limit);
        putIfNotNull(params, getParamWithPrefix("paging.sortField"), sortField);
        putIfNotNull(params, getParamWithPrefix("paging.sortDirection"), sortDirection);
        return params;
    }

    private String getParamWithPrefix(String param) {
        // With the prefix "model", "paging.limit" becomes "model.paging.limit"; with the empty
        // prefix it stays "paging.limit".
        return !paramsPrefix.equals("") ? String.format("%s.%s", paramsPrefix, param) : param;
    }
}
