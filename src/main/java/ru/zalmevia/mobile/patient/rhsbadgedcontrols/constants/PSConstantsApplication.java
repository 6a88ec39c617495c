/*
 * Shared strings: a files folder name, a shell command that sends one ping (-c 1) to a fixed host,
 * and two application type tags.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.constants;

public class PSConstantsApplication {
    public static final String DOCTIS_FILES_FOLDER = "doctisApplication";
    public static final String PING_GOOGLE_PUBLIC_SERVER_COMMAND = "/system/bin/ping -c 1 8.8.8.8";
    public static final String APPLICATION_TYPE_DOCTOR = "doctorApp";
    public static final String APPLICATION_TYPE_PATIENT = "patientApp";
}
