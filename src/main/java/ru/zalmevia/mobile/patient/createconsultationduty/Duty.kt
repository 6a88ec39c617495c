/*
 * Lists the on-duty specialisations with the doctor id put into requests; fromValue maps an id
 * back, and any unmatched id gives UNKNOWN.
 */
package ru.zalmevia.mobile.patient.createconsultationduty

import kotlin.jvm.JvmStatic

enum class Duty(val id: Long) {

	THERAPIST(839L),
	PEDIATRICIAN(838L),
	INFECTIONIST(1036L),
	GYNECOLOGIST(939L),
	TECH_SUPPORT(2999L),
	UNKNOWN(-1L);

	companion object {

		@JvmStatic
		fun fromValue(value: Long): Duty = when (value) {
			THERAPIST.id -> THERAPIST
			PEDIATRICIAN.id -> PEDIATRICIAN
			INFECTIONIST.id -> INFECTIONIST
			GYNECOLOGIST.id -> GYNECOLOGIST
			TECH_SUPPORT.id -> TECH_SUPPORT
			else -> UNKNOWN
		}
	}


}
