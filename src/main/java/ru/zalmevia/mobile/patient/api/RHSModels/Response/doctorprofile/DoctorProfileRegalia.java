/*
 * Immutable set of three text qualifications for a doctor profile, each paired with a check that
 * DoctorProfileResponse uses to skip blank entries.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.doctorprofile;

public class DoctorProfileRegalia {
    private final String scienceDegree;
    private final String rank;
    private final String category;

    public DoctorProfileRegalia(String scienceDegree, String rank, String category) {
        this.scienceDegree = scienceDegree;
        this.rank = rank;
        this.category = category;
    }

    public String getScienceDegree() {
        return scienceDegree;
    }

    /**
     * Null, "" and whitespace-only values such as "  " all count as empty; the other two checks
     * use the same rule.
     */
    public boolean isScienceDegreeEmpty() {
        return scienceDegree == null || scienceDegree.trim().isEmpty();
    }

    public String getRank() {
        return rank;
    }

    public boolean isRankEmpty() {
        return rank == null || rank.trim().isEmpty();
    }

    public String getCategory() {
        return category;
    }

    public boolean isCategoryEmpty() {
        return category == null || category.trim().isEmpty();
    }
}
