/*
 * Integer request codes for starting activities for a result; each activity kind has its own value
 * from 2 to 8, so the results can be told apart.
 */
package ru.zalmevia.mobile.patient.utils;

public class PSActivitysResultCodes {
    public final static int ACTIVITY_PROFILE = 2;
    public final static int ACTIVITY_ALLERGY = 3;
    public final static int ACTIVITY_REQUEST = 4;
    public final static int ACTIVITY_ANKETA = 5;
    public final static int ACTIVITY_ANSWER_FROM_REQUEST_LIST = 6;
    public final static int ACTIVITY_PROFILE_CREATE_SUB_PROFILE = 7;
    public final static int ACTIVITY_EXAMINATION_LIST = 8;
}
