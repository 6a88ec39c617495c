/*
 * Read-only id and title pair for one specialization, exposed through getters.
 */
package ru.zalmevia.mobile.webrtc.models.Consultation;

public class Specialization {

    Long id;
    String title;

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

}
