/*
 * Contract for a loading dialog; Preloader builds implementations reflectively through a
 * constructor taking a single Context.
 */
package ru.zalmevia.mobile.patient.api.RHSLoaderModule;

import ru.zalmevia.mobile.patient.api.RHSLoaderModule.Events.OnDialogCancelListener;

public interface ILoader {
    void show();

    void dismiss();

    boolean isShowing();

    void setCancellable(boolean flag);

    void setIndeterminate(boolean flag);

    void setOnDialogCancelListener(OnDialogCancelListener onDialogCancelHandler);
}
