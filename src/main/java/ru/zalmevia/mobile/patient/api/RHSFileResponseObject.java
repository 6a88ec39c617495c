/*
 * Adds a local file, its FileInfo and an OkHttp Response object to the base response.
 */
package ru.zalmevia.mobile.patient.api;

import java.io.File;

import okhttp3.Response;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.File.FileInfo;

public class RHSFileResponseObject extends RHSResponseObject {
    public File file;
    public FileInfo fileInfo;
    public Response httpOkResponse;
}
