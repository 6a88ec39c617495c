/*
 * Integer codes 0 to 3 for three doctor theme types and one patient theme type.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.constants;

public class PSConstantsTheme {
	public final static int
	TYPE_THEME_DOCTOR_ANY = 0,
	TYPE_THEME_DOCTOR_SPEC = 1,
	TYPE_THEME_DOCTOR_MY = 2,
	TYPE_THEME_PATIENT = 3;

}
