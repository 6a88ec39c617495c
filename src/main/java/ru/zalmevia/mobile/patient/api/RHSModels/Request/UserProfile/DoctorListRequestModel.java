/*
 * Describes a doctor search (name, paging, specialization, sort and adult/child audience) and
 * produces two differently keyed maps from it. getParams emits only paging, specialization and
 * name with lowercase keys, while getParamsNewApi uses capitalised keys and adds SortBy and the
 * audience flag. Any argument left out by a shorter constructor stays null.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.UserProfile;

import androidx.annotation.StringDef;

import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

public class DoctorListRequestModel extends RequestModelBase {

    public Long SpecializationId;
    public String doctorFIO;
    public Integer offset;
    public Integer limit;
    public String SortBy;
    public Boolean isAdultsDoctor;
    public Boolean isChildrenDoctor;

    public DoctorListRequestModel(String doctorFIO, Integer offset, Integer limit, Long specializationId, String sortBy, Boolean isAdultsDoctor, Boolean isChildrenDoctor) {
        this.doctorFIO = doctorFIO;
        this.offset = offset;
        this.limit = limit;
        SpecializationId = specializationId;
        SortBy = sortBy;
        this.isAdultsDoctor = isAdultsDoctor;
        this.isChildrenDoctor = isChildrenDoctor;
    }

    /**
     * Delegates to the full constructor with null sort order and null audience flags.
     */
    public DoctorListRequestModel(String doctorFIO, Integer offset, Integer limit, Long specializationId) {
        this(doctorFIO, offset, limit, specializationId, null, null, null);
    }

    /**
     * Sets only the specialization; name, paging, sort and audience stay null.
     */
    public DoctorListRequestModel(Long specializationId) {
        super();
        SpecializationId = specializationId;
    }

    public DoctorListRequestModel() {
        super();
    }

    @Override
    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        putIfNotNull(params, Keys.offset, offset);
        putIfNotNull(params, Keys.limit, limit);
        putIfNotNull(params, Keys.specializationId, SpecializationId);
        putIfNotNull(params, Keys.doctorFIO, doctorFIO);
        return params;
    }

    /**
     * Shares SpecializationId with getParams but uses Offset, Limit and DoctorFIO instead of the
     * lowercase keys, and adds SortBy.
     */
    public HashMap<String, String> getParamsNewApi() {
        HashMap<String, String> params = new HashMap<>();
        putIfNotNull(params, Keys.offsetNewApi, offset);
        putIfNotNull(params, Keys.limitNewApi, limit);
        putIfNotNull(params, Keys.specializationId, SpecializationId);
        putIfNotNull(params, Keys.doctorFIONewApi, doctorFIO);
        putIfNotNull(params, Keys.sortBy, SortBy);
        // Boolean.TRUE.equals turns a null flag into false without a NullPointerException.
        boolean children = Boolean.TRUE.equals(isChildrenDoctor);
        boolean adults = Boolean.TRUE.equals(isAdultsDoctor);
        // The audience filter is only sent when exactly one of the two is selected
        if (children & !adults) {
            putIfNotNull(params, Keys.isChildrenDoctor, 1);
        } else if (!children & adults) {
            putIfNotNull(params, Keys.isChildrenDoctor, 0);
        }
        return params;
    }

    @StringDef({Keys.offset, Keys.limit, Keys.specializationId, Keys.doctorFIO, Keys.offsetNewApi, Keys.limitNewApi, Keys.doctorFIONewApi, Keys.sortBy, Keys.isChildrenDoctor})
    private @interface Keys {
        String offset = "offset";
        String limit = "limit";
        String specializationId = "SpecializationId";
        String doctorFIO = "doctorFIO";
        String offsetNewApi = "Offset";
        String limitNewApi = "Limit";
        String doctorFIONewApi = "DoctorFIO";
        String sortBy = "SortBy";
        String isChildrenDoctor = "IsChildrenDoctor";
    }
}
