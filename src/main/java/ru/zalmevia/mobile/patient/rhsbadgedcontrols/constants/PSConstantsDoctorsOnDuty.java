/*
 * Fixed numeric specialization ids for four on-duty doctor kinds, kept as int constants so code
 * compares against one definition.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.constants;

public class PSConstantsDoctorsOnDuty {
    public static final int THERAPIST_SPEC_ID = 839;
    public static final int PEDIATRICIAN_SPEC_ID = 838;
    public static final int GYNECOLOGIST_SPEC_ID = 939;
    public static final int INFECTIONIST_SPEC_ID = 1036;
}
