/*
 * Consecutive showcase ids from 0 through 8, one for each step across the new-request,
 * doctor-profile and chat screens. No two steps share a value.
 */
package ru.zalmevia.mobile.patient.constants;

public class PSConstantsShowcase {

    public static final int NEW_REQUEST = 0;

    public static final int NEW_REQUEST_SPECIALIZATION = 1;

    public static final int REQUEST_STATUS = 2;

    public static final int DOCTOR_PROFILE_FAVORITE = 3;

    public static final int DOCTOR_PROFILE_NEW_REQUEST = 4;

    public static final int REQUEST_TIMER = 5;

    public static final int REQUEST_CHAT = 6;

    public static final int CHAT_OPTIONS = 7;

    public static final int REQUEST_CLOSED_OPTIONS = 8;
}
