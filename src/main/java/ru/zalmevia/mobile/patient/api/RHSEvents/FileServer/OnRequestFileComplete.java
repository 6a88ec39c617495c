/*
 * Callback for file-server requests that yield a File, typed on RHSFileResponseObject; subclasses
 * override the no-op OnSuccess to receive the response and the file.
 */
package ru.zalmevia.mobile.patient.api.RHSEvents.FileServer;

import java.io.File;

import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCompleteBase;
import ru.zalmevia.mobile.patient.api.RHSFileResponseObject;

public abstract class OnRequestFileComplete extends OnRequestCompleteBase<RHSFileResponseObject> {
    public void OnSuccess(RHSFileResponseObject response, File file)
    {

    }
}
