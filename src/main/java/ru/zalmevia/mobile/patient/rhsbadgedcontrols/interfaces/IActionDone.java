/*
 * Callback with two notifications: onStart, and onComplete carrying a success flag.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.interfaces;

public interface IActionDone {
    void onComplete(boolean isSuccess);
    void onStart();
}
