/*
 * Two sets of int codes: request statuses 0 to 4 and request kinds 3 to 5. Values 3 and 4 appear
 * in both sets, so a bare int needs context to be read.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.constants;

public class PSConstantsRequestType {
    public static final int TYPE_STATUS_OPEN = 0;
    public static final int TYPE_STATUS_IN_WORK = 1;
    public static final int TYPE_STATUS_CLOSED = 2;
    public static final int TYPE_STATUS_CONSILIUM = 3;
    public static final int TYPE_STATUS_PAYMENT = 4;

    public static final int TYPE_CHAT = 3;
    public static final int TYPE_ANSWER = 4;
    public static final int TYPE_PROTOCOL = 5;
}
