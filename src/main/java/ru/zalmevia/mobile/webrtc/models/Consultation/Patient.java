/*
 * The fields are package-private and have getters only, so only code in this package or reflection
 * can set them; boxed types let absent values stay null.
 */
package ru.zalmevia.mobile.webrtc.models.Consultation;

/**
 * The patient who owns a consultation.
 */
public class Patient {

    Long id;
    /**
     * A second identifier kept apart from id; either may be null.
     */
    Long userId;
    String firstName;
    String lastName;
    String middleName;
    String birthDate;
    Boolean sex;
    String avatarUrl;

    public Long getId() {
        return id;
    }

    public Long getUserId() {
        return userId;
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
