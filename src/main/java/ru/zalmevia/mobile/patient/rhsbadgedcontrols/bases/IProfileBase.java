/*
 * Optional hooks for profile screens to fill their settings from a server profile response or from
 * saved JSON, and to set up their fields; each does nothing unless implemented.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.UserProfileResponse;

public interface IProfileBase {
    default void initPreferenceFromResponse(UserProfileResponse data) {
    }

    default void initPreferenceFromJson(JSONObject savedArray) throws JSONException {
    }

    default void initFields() {
    }
}
