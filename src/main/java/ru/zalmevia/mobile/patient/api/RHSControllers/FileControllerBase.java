/*
 * Abstract base for the file-server controllers; it only passes the configuration up to
 * ControllerBase.
 */
package ru.zalmevia.mobile.patient.api.RHSControllers;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;

public abstract class FileControllerBase extends ControllerBase {
    public FileControllerBase(RHSConfiguration configuration){
        super(configuration);
    }
}
