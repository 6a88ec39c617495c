/*
 * Immutable holder of three nullable Integer values (scienceDegree, rank and category), fixed at
 * construction and read through getters; the constructor takes them in that order.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.doctorprofile;

public class DoctorProfileUpdateRegalia {
	
	private final Integer scienceDegree;
	private final Integer rank;
	private final Integer category;
	
	public DoctorProfileUpdateRegalia(final Integer scienceDegree, final Integer rank,
			final Integer category) {
		this.scienceDegree = scienceDegree;
		this.rank = rank;
		this.category = category;
	}

	public Integer getScienceDegree() {
		return scienceDegree;
	}

	public Integer getRank() {
		return rank;
	}

	public Integer getCategory() {
		return category;
	}
	
}
