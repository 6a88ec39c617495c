/*
 * Adds an audio duration to file metadata. The duration is stored as a string in the generic
 * property map under the key "duration". deserializeProperties reads it from a parsed FileInfo,
 * and getProperties builds a fresh map that holds only that key.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.File;

import java.util.HashMap;

public class AudioRecordsInfo extends FileInfoWithAdditionalProperties {

    private final String ADDITIONAL_PROP_DURATION = "duration";

    public String Duration;

    public AudioRecordsInfo(String duration){
        this.Duration = duration;
    }

    /**
     * Duration is set during super(), before this class's field initializers run, so giving
     * Duration an initializer would overwrite the value read there.
     */
    public AudioRecordsInfo(FileInfo baseFileInfo) {
        super(baseFileInfo);
    }

    @Override
    public HashMap<String, String> getProperties() {
        HashMap<String, String> properties = new HashMap<>();
        properties.put(ADDITIONAL_PROP_DURATION, this.Duration);
        return properties;
    }

    @Override
    protected void deserializeProperties(HashMap<String, String> properties) {
        if (properties == null)
            return;
        this.Duration = properties.get(ADDITIONAL_PROP_DURATION);
    }
}
