/*
 * Status codes 0 to 3 for an anketa: unknown, not filled, not pregnant and OK, each distinct.
 */
package ru.zalmevia.mobile.patient.constants;

public class PSConstantsAnketa {

    public static final int ANKETA_STATUS_UNKNOWN = 0;

    public static final int ANKETA_STATUS_NOT_FILLED = 1;

    public static final int ANKETA_STATUS_NOT_PREGNANT = 2;

    public static final int ANKETA_STATUS_OK = 3;
}
