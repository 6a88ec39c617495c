/*
 * Callback that reports the position and value of a chosen tag.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases;

public interface OnTagChooseListener {
    void onChoose(int pos, String value);
}
