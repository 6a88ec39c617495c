/*
 * Immutable response for a doctor list tied to one specialization. It carries the same filter
 * flags and price bounds as the clinic-based list, but holds DoctorsSpecializationData instead of
 * clinic details. Values are stored as given and returned unchanged, and the doctor list is not
 * copied, so later changes to the passed list show through getDoctors.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.doctors;

import java.util.List;

import ru.zalmevia.mobile.patient.data.network.response.DoctorsSpecializationData;

public class DoctorListResponse {
    private final Boolean showFilterForChildren;
    private final Boolean showFilterForAdults;
    /**
     * minPrice and maxPrice are boxed and unchecked, so either may be null and nothing enforces
     * minPrice <= maxPrice.
     */
    private final Integer minPrice;
    private final Integer maxPrice;
    private final DoctorsSpecializationData specialization;
    private final List<DoctorItem> doctors;

    public DoctorListResponse(Boolean showFilterForChildren, Boolean showFilterForAdults, Integer minPrice, Integer maxPrice, DoctorsSpecializationData specialization, List<DoctorItem> doctors) {
        this.showFilterForChildren = showFilterForChildren;
        this.showFilterForAdults = showFilterForAdults;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.specialization = specialization;
        this.doctors = doctors;
    }

    public Boolean getShowFilterForChildren() {
        return showFilterForChildren;
    }

    public Boolean getShowFilterForAdults() {
        return showFilterForAdults;
    }

    public Integer getMinPrice() {
        return minPrice;
    }

    public Integer getMaxPrice() {
        return maxPrice;
    }

    public DoctorsSpecializationData getSpecialization() {
        return specialization;
    }

    public List<DoctorItem> getDoctors() {
        return doctors;
    }
}
