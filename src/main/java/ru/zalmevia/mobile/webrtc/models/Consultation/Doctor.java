/*
 * The fields are package-private with getters only, so only code in this package or reflection can
 * set them; boxed types let each stay null.
 */
package ru.zalmevia.mobile.webrtc.models.Consultation;

/**
 * The doctor of a consultation.
 */
public class Doctor {

    /**
     * Null until set; getId returns it as it is, without unboxing.
     */
    Long id;
    String firstName;
    String lastName;
    String middleName;
    String birthDate;
    Boolean sex;
    String avatarUrl;

    public Long getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public Boolean getSex() {
        return sex;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
