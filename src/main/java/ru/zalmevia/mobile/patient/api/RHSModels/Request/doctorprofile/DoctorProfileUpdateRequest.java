/*
 * Immutable request holding a doctor's profile fields for an update: the id, three name parts,
 * audio and video permission flags, free text, a list of education entries, a regalia value and
 * social networks. Each field is set once by the constructor and read back through its getter. The
 * class has no setters and does no validation, so nulls pass through exactly as given.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.doctorprofile;

import java.util.List;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctorprofile.DoctorProfileSocialNetworks;

public class DoctorProfileUpdateRequest {
	
	private final Long doctorId;
	private final String lastName;
	private final String firstName;
	private final String middleName;
	private final Boolean allowAudio;
	private final Boolean allowVideo;
	private final String about;
	private final List<DoctorProfileUpdateEducation> educations;
	private final DoctorProfileUpdateRegalia regalia;
	private final DoctorProfileSocialNetworks socialNetworks;
	
	public DoctorProfileUpdateRequest(final Long doctorId, final String lastName,
			final String firstName, final String middleName, final Boolean allowAudio,
			final Boolean allowVideo, final String about, final List<DoctorProfileUpdateEducation> educations,
			final DoctorProfileUpdateRegalia regalia, final DoctorProfileSocialNetworks socialNetworks) {
		this.doctorId = doctorId;
		this.lastName = lastName;
		this.firstName = firstName;
		this.middleName = middleName;
		this.allowAudio = allowAudio;
		this.allowVideo = allowVideo;
		this.about = about;
		// The list reference is stored as passed, not copied, so later changes the caller makes to
		// the list are seen through getEducations.
		this.educations = educations;
		this.regalia = regalia;
		this.socialNetworks = socialNetworks;
	}

	public Long getDoctorId() {
		return doctorId;
	}

	public String getLastName() {
		return lastName;
	}

	public String getFirstName() {
		return firstName;
	}
	
	public String getMiddleName() {
		return middleName;
	}

	public Boolean getAllowAudio() {
		return allowAudio;
	}

	public Boolean getAllowVideo() {
		return allowVideo;
	}

	public String getAbout() {
		return about;
	}

	public List<DoctorProfileUpdateEducation> getEducations() {
		return educations;
	}

	public DoctorProfileUpdateRegalia getRegalia() {
		return regalia;
	}

	public DoctorProfileSocialNetworks getSocialNetworks() {
		return socialNetworks;
	}
	
}
