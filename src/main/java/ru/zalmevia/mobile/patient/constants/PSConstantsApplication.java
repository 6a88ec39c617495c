/*
 * Application-wide constants that carry no behaviour: a timeout value, an application type tag,
 * key strings and a folder name.
 */
package ru.zalmevia.mobile.patient.constants;

public class PSConstantsApplication {

    public static final long WELCOME_SCREEN_TIMEOUT = 2000;

    public static final String APPLICATION_TYPE = "patientApp";

    /**
     * These key strings hold exactly their own constant names as values.
     */
    public static final String ALLERGY_RESULT_ID = "ALLERGY_RESULT_ID";

    public static final String TOKBOX_API_KEY = "YOUR_TOKBOX_API_KEY";

    public static final String MEDICAL_CARD_OPEN_REQUEST_LIST = "MEDICAL_CARD_OPEN_REQUEST_LIST";

    public static final String DOCTIS_FILES_FOLDER = "doctisApplication";
}
