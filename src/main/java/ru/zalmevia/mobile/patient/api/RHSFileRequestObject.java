/*
 * Adds a file, a refresh-token URL and a final file name to the base request.
 */
package ru.zalmevia.mobile.patient.api;

import java.io.File;

public class RHSFileRequestObject extends RHSRequestObject {
    public File file;
    public String refreshTokenURL;
    public String fileFinalName;

    public RHSFileRequestObject()
    {
        fileFinalName = "";
    }
}
