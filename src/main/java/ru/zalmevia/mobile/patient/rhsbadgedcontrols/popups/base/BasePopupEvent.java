/*
 * Callbacks a popup sends its owner: a positive click with the collected data, or a negative
 * click.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.popups.base;

public interface BasePopupEvent<T> {

    void onPositiveClick(BasePopup<T> popup, T data);

    void onNegativeClick(BasePopup<T> popup);
}
