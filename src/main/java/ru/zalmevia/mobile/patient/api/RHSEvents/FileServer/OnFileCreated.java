/*
 * Callback for a file-server create request: it binds the base callbacks to RHSFileResponseObject
 * and adds a no-op success hook that also receives the file name.
 */
package ru.zalmevia.mobile.patient.api.RHSEvents.FileServer;

import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCompleteBase;
import ru.zalmevia.mobile.patient.api.RHSFileResponseObject;

public abstract class OnFileCreated extends OnRequestCompleteBase<RHSFileResponseObject> {
    public void OnSuccess(RHSFileResponseObject response, String fileName) {
    }

}
