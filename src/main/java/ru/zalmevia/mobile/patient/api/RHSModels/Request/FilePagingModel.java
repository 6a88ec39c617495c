/*
 * Builds paging and sort parameters for a file list, optionally filtered by file name, using plain
 * unprefixed keys. getParams fills a fresh map on each call. fileName, sortField and sortDirection
 * are always present, as empty strings when null, while offset and limit are left out when null.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request;

import androidx.annotation.StringDef;

import java.util.HashMap;

public class FilePagingModel extends RequestModelBase {

    public Integer offset;
    public Integer limit;

    /**
     * Private and set only by the five-argument constructor, so the other constructors always send
     * an empty fileName.
     */
    private String fileName;
    public String sortField;
    public String sortDirection;

    public FilePagingModel() {
        super();
    }

    public FilePagingModel(Integer offset, Integer limit) {
        this.offset = offset;
        this.limit = limit;
    }

    public FilePagingModel(String fileName, String sortField, String sortDirection, Integer offset, Integer limit) {
        this.fileName = fileName;
        this.sortField = sortField;
        this.sortDirection = sortDirection;
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        putIfNotNull(params, "fileName", fileName);
        putIfNotNull(params, "offset", offset);
        putIfNotNull(params, "limit", limit);
        putIfNotNull(params, "sortField", sortField);
        putIfNotNull(params, "sortDirection", sortDirection);
        return params;
    }

    @StringDef({
            FilePagingModel.Field.CREATE_DATE,
            FilePagingModel.Field.TOTAL_SIZE,
            FilePagingModel.Field.MIME_TYPE
    })
    public @interface Field {
        String CREATE_DATE = "CreateDate";
        String TOTAL_SIZE = "TotalSize";
        String MIME_TYPE = "MimeType";
    }

    @StringDef({
            FilePagingModel.SortDirection.ASCENDING,
            FilePagingModel.SortDirection.DESCENDING
    })
    public @interface SortDirection {
        String ASCENDING = "asc";
        String DESCENDING = "desc";
    }
}
