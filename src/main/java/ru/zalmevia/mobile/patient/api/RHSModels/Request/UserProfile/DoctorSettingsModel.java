/*
 * Holds two on/off settings, Audio and Video, and flattens them into a string map under those
 * names.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.UserProfile;

import androidx.annotation.StringDef;

import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

public class DoctorSettingsModel extends RequestModelBase<String> {

    /**
     * Both flags are primitive booleans, so they always reach putIfNotNull as non-null values,
     * false when unset.
     */
    public boolean Audio;
    public boolean Video;

    public DoctorSettingsModel(boolean audio, boolean video) {
        super();
        Audio = audio;
        Video = video;
    }

    @Override
    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        putIfNotNull(params, Keys.audio, Audio);
        putIfNotNull(params, Keys.video, Video);
        return params;
    }

    @StringDef({Keys.audio, Keys.video})
    private @interface Keys {
        String audio = "Audio";
        String video = "Video";
    }
}
