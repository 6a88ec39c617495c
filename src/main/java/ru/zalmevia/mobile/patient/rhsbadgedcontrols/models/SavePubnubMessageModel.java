/*
 * A plain holder of one chat message's fields, with getters and setters and no checks.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.models;

/**
 * A chat message sent through PubNub, to be stored on the server as well.
 */
public class SavePubnubMessageModel {
    private long requestId;

    /**
     * This is boxed, so it stays null until it is set, unlike requestId, which defaults to 0.
     */
    private Long personId;

    private String message;

    /**
     * It is kept as text, and this class does not parse or check its format.
     */
    private String dateTime;

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }
}
