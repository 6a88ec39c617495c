/*
 * Integer codes for request status, reception plan and message type, plus string names for event
 * types. The integer groups overlap: TYPE_STATUS_CONSILIUM, TYPE_CHAT and RECEPTION_PLAN_IN are
 * all 3. A value therefore only has meaning together with the field it is compared against, and
 * codes from different groups must not be mixed.
 */
package ru.zalmevia.mobile.patient.constants;

public class PSConstantsRequestType {

    public static final int TYPE_STATUS_OPEN = 0;

    public static final int TYPE_STATUS_IN_WORK = 1;

    public static final int TYPE_STATUS_CLOSED = 2;

    public static final int TYPE_STATUS_CONSILIUM = 3;

    public static final int TYPE_STATUS_PAYMENT = 4;

    /**
     * Reception-plan codes start at 1, while the status codes start at 0.
     */
    public static final int RECEPTION_PLAN_BEFORE = 1;

    public static final int RECEPTION_PLAN_AFTER = 2;

    public static final int RECEPTION_PLAN_IN = 3;

    public static final int TYPE_CHAT = 3;

    public static final int TYPE_ANSWER = 4;

    public static final int TYPE_PROTOCOL = 5;

    public static final String TYPE_EVENT_NEW_REQUEST = "NewRequest";

    public static final String TYPE_EVENT_NEW_FILE = "NewFile";

    public static final String TYPE_EVENT_NEW_PROTOCOL = "NewProtocol";

    public static final String TYPE_EVENT_MEDICINE = "Medicine";

    public static final String TYPE_EVENT_APPOINTMENT = "Appointment";

    public static final String TYPE_EVENT_BIRTHDAY = "Birthday";

    public static final String TYPE_EVENT_NEW_VIDEO_CALL = "NewVideoCall";

    public static final String TYPE_EVENT_NEW_AUDIO_CALL = "NewAudioCall";

    /**
     * The constant name and its value differ here: EXAMINATION_ATTACHED holds
     * "ExaminationAttachment".
     */
    public static final String TYPE_EVENT_EXAMINATION_CREATED = "ExaminationCreated";

    public static final String TYPE_EVENT_EXAMINATION_ATTACHED = "ExaminationAttachment";
}
