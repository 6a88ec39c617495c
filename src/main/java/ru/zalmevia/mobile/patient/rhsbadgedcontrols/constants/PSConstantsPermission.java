/*
 * Holds the codes used for runtime permission requests and maps a code to two things: rationale
 * text for the user and the array of manifest permissions to ask for. getMessagePermission and
 * getListPermissions switch over the same groups of codes. A code added to one therefore belongs
 * in the same group of the other. Each rationale method loads a string resource, and getMessage
 * replaces its %s placeholder with a quoted, comma-separated list of localized permission names.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.constants;

import android.Manifest;
import android.content.Context;

import ru.zalmevia.mobile.patient.R;

public class PSConstantsPermission {
    /**
     * Codes lie in the 1270s and 1280s, plus 1300, 1301, 1401 and 1571, and all are distinct.
     * onRequestPermissionsResult can tell requests apart by code alone.
     */
    public final static int MY_PERMISSIONS_REQUEST_CAMERA_AUDIO_MODIFY_AND_INTERNET = 1270;
    public final static int MY_PERMISSIONS_REQUEST_CAMERA_PREF = 1280;
    public final static int MY_PERMISSIONS_REQUEST_AUDIO = 1283;
    public final static int MY_PERMISSIONS_REQUEST_CAMERA = 1275;
    public final static int MY_PERMISSIONS_REQUEST_STORAGE = 1276;
    public final static int MY_PERMISSIONS_REQUEST_FILES_CAMERA_PREF = 1277;
    public final static int MY_PERMISSIONS_REQUEST_STORAGE_PREF = 1278;
    public final static int MY_PERMISSIONS_REQUEST_FINE_LOCATION_PREF = 1571;

    public final static int MY_PERMISSIONS_REQUEST_STORAGE_PREF_FOLDER = 1281;
    public final static int MY_PERMISSIONS_REQUEST_STORAGE_PREF_GALLERY = 1282;

    public final static int MY_PERMISSIONS_REQUEST_AUDIO_PREF = 1284;

    public final static int RECORD_AUDIO_PERMISSION_CODE = 1401;
    public final static int RECORD_AUDIO_PERMISSION_CODE_CTRL = 1301;

    public final static int MY_PERMISSIONS_REQUEST_FILES_CAMERA_FROM_CHAT = 1272;
    public final static int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1274;
    public final static int PERMISSION_EDIT_PREFERENCE = 1279;
    public final static int PERMISSION_EDIT_PREFERENCE_CALL = 1271;
    public final static int MY_PERMISSIONS_REQUEST_FILES_CAMERA_CTRL = 1300;
    public final static int MY_PERMISSIONS_REQUEST_FILES_CAMERA = 1273;


    public static String getMessagePermissionVideoCall(Context context) {
        return getMessage(context.getString(R.string.permission_videocall),
                context.getString(R.string.permission_item_camera),
                context.getString(R.string.permission_item_microphone),
                context.getString(R.string.permission_item_phone));
    }

    public static String getMessagePermissionAudioCall(Context context) {
        return getMessage(context.getString(R.string.permission_audiocall),
                context.getString(R.string.permission_item_microphone),
                context.getString(R.string.permission_item_phone));
    }

    /**
     * Builds a format template first, then fills it with the names. For names A and B the template
     * is ': "%s, %s"', giving ': "A, B"'. With no names it is ': ""'. A text without %s comes back
     * unchanged.
     */
    private static String getMessage(String text, String... permissions) {
        String template = ": \"";
        for (int i = 0; i < permissions.length; i++) {
            template += (i == 0) ? "%s" : ", %s";
        }
        template += "\"";

        // replace is literal rather than a format call, so any other % in the resource text is
        // left alone. Every %s occurrence receives the same list.
        text = text.replace("%s", String.format(template, permissions));
        return text;
    }

    public static String getMessagePermissionCamera(Context context) {
        return getMessage(context.getString(R.string.permission_camera),
                context.getString(R.string.permission_item_camera));
    }

    public static String getMessagePermissionAddFilesCamera(Context context) {
        return getMessage(context.getString(R.string.permission_add_files),
                context.getString(R.string.permission_item_camera),
                context.getString(R.string.permission_item_storage));
    }

    public static String getMessagePermissionAddFiles(Context context) {
        return getMessage(context.getString(R.string.permission_add_files),
                context.getString(R.string.permission_item_storage));
    }

    public static String getMessagePermissionAudio(Context context) {
        return getMessage(context.getString(R.string.permission_audio),
                context.getString(R.string.permission_item_microphone));
    }

    public static String getMessagePermissionGeolocation(Context context) {
        // No names are passed, so the placeholder becomes a colon followed by an empty pair of
        // quotes.
        return getMessage(context.getString(R.string.permission_geoposition));
    }

    /**
     * Only the listed codes map to text. Every other code, MY_PERMISSIONS_REQUEST_STORAGE and
     * MY_PERMISSIONS_REQUEST_AUDIO included, returns an empty string.
     */
    public static String getMessagePermission(Context context, int permissionCode) {
        switch (permissionCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA:
                return getMessagePermissionCamera(context);
            case MY_PERMISSIONS_REQUEST_FILES_CAMERA_PREF:
            case MY_PERMISSIONS_REQUEST_FILES_CAMERA_FROM_CHAT:
                return getMessagePermissionAddFilesCamera(context);
            case MY_PERMISSIONS_REQUEST_STORAGE_PREF:
            case MY_PERMISSIONS_REQUEST_STORAGE_PREF_FOLDER:
            case MY_PERMISSIONS_REQUEST_STORAGE_PREF_GALLERY:
                return getMessagePermissionAddFiles(context);
            case MY_PERMISSIONS_REQUEST_AUDIO_PREF:
                return getMessagePermissionAudio(context);
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION_PREF:
                return getMessagePermissionGeolocation(context);
        }
        return "";
    }

    /**
     * Each list method builds a new array on every call, so a caller may change the result without
     * affecting later calls.
     */
    public static String[] getListPermissionsVideoCall() {
        return new String[]{Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE};
    }

    public static String[] getListPermissionsAudioCall() {
        return new String[] {Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_PHONE_STATE};
    }

    public static String[] getListPermissionsStorageCamera() {
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};
    }

    /**
     * Mirrors getMessagePermission case for case: for example, 1272 and 1277 both yield
     * WRITE_EXTERNAL_STORAGE plus CAMERA. Unmapped codes give a zero-length array, not null.
     */
    public static String[] getListPermissions(int permissionCode) {
        switch (permissionCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA:
                return new String[]{Manifest.permission.CAMERA};
            case MY_PERMISSIONS_REQUEST_FILES_CAMERA_PREF:
            case MY_PERMISSIONS_REQUEST_FILES_CAMERA_FROM_CHAT:
                return getListPermissionsStorageCamera();
            case MY_PERMISSIONS_REQUEST_STORAGE_PREF:
            case MY_PERMISSIONS_REQUEST_STORAGE_PREF_FOLDER:
            case MY_PERMISSIONS_REQUEST_STORAGE_PREF_GALLERY:
                return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            case MY_PERMISSIONS_REQUEST_AUDIO_PREF:
                return new String[]{Manifest.permission.RECORD_AUDIO};
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION_PREF:
                return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        }
        return new String[]{};
    }
}
