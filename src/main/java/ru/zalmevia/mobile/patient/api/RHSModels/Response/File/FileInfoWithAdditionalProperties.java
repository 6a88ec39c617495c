/*
 * Base for file metadata whose extra values live in the generic property map. The copying
 * constructor takes the plain fields of an existing FileInfo and hands its Properties map to the
 * subclass's deserializeProperties, which may receive null.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.File;

import java.util.HashMap;

abstract class FileInfoWithAdditionalProperties extends FileInfo {

    protected abstract void deserializeProperties(HashMap<String, String> properties);
    public abstract HashMap<String, String> getProperties();

    public FileInfoWithAdditionalProperties() {
    }

    public FileInfoWithAdditionalProperties(FileInfo baseFileInfo) {
        this.Name = baseFileInfo.Name;
        this.OriginName = baseFileInfo.OriginName;
        this.Extension = baseFileInfo.Extension;
        this.DeleteDate = baseFileInfo.DeleteDate;
        this.CreateDate = baseFileInfo.CreateDate;
        this.TotalSize = baseFileInfo.TotalSize;
        this.MimeType = baseFileInfo.MimeType;
        this.IsDeleted = baseFileInfo.IsDeleted;
        this.Tags = baseFileInfo.Tags;
        // Properties itself is not copied, so its values reach this object only through
        // deserializeProperties. Tags above is the same list object, so changes show in both
        // instances.
        this.deserializeProperties(baseFileInfo.Properties);
    }
}
