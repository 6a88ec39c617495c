/*
 * Immutable holder of four social-link strings, each with a check that treats null, empty and
 * whitespace-only text as empty. DoctorProfileResponse.areSocialNetworksEmpty combines all four
 * checks.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.doctorprofile;

public class DoctorProfileSocialNetworks {
    private final String fb;
    private final String inst;
    private final String vk;
    private final String own;

    public DoctorProfileSocialNetworks(String fb, String inst, String vk, String own) {
        this.fb = fb;
        this.inst = inst;
        this.vk = vk;
        this.own = own;
    }

    public String getFb() {
        return fb;
    }

    public boolean isFbEmpty() {
        // trim() removes leading and trailing whitespace, so a value made only of spaces counts as
        // empty while " x " does not.
        return fb == null || fb.trim().isEmpty();
    }

    public String getInst() {
        return inst;
    }

    public boolean isInstEmpty() {
        return inst == null || inst.trim().isEmpty();
    }

    public String getVk() {
        return vk;
    }

    public boolean isVkEmpty() {
        return vk == null || vk.trim().isEmpty();
    }

    public String getOwn() {
        return own;
    }

    public boolean isOwnEmpty() {
        return own == null || own.trim().isEmpty();
    }
}
