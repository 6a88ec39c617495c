/*
 * Immutable description of a clinic: its id, title, description, address, website and photo link,
 * all held as strings and set once in the constructor. Some getters are named differently from
 * their fields; for example, getClinicTitle returns clinicAppTitle and getClinicAddress returns
 * clinicAddressString.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.doctors;

public class ClinicInformation {
    private final String clinicId;
    private final String clinicAppTitle;
    private final String clinicAppDescription;
    private final String clinicAddressString;
    private final String clinicWebsite;
    private final String clinicPhotoUrl;

    /**
     * All six parameters are Strings, so a call that swaps two of them still compiles and silently
     * stores values in the wrong fields.
     */
    public ClinicInformation(String clinicId, String clinicAppTitle, String clinicAppDescription, String clinicAddressString, String clinicWebsite, String clinicPhotoUrl) {
        this.clinicId = clinicId;
        this.clinicAppTitle = clinicAppTitle;
        this.clinicAppDescription = clinicAppDescription;
        this.clinicAddressString = clinicAddressString;
        this.clinicWebsite = clinicWebsite;
        this.clinicPhotoUrl = clinicPhotoUrl;
    }

    public String getClinicId() {
        return clinicId;
    }

    public String getClinicTitle() {
        return clinicAppTitle;
    }

    public String getClinicDescription() {
        return clinicAppDescription;
    }

    public String getClinicAddress() {
        return clinicAddressString;
    }

    public String getClinicWebsite() {
        return clinicWebsite;
    }

    public String getClinicPhotoUrl() {
        return clinicPhotoUrl;
    }
}
