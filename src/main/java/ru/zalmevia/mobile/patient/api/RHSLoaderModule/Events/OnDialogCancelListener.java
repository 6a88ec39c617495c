/*
 * Single-method callback that hands a DialogInterface to its implementer through onClick.
 */
package ru.zalmevia.mobile.patient.api.RHSLoaderModule.Events;

import android.content.DialogInterface;

public interface OnDialogCancelListener {
    void onClick(DialogInterface dialog);
}
