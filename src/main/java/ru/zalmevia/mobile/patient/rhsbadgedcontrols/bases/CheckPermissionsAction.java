/*
 * Declares the permission checks a host must provide: asking whether permissions are granted,
 * requesting one or several under a request id, asking again with a dialog message, and checking
 * before starting an audio or video call.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases;

import ru.zalmevia.mobile.webrtc.models.PSCallModel;

public interface CheckPermissionsAction {
    boolean doesHasPermission(String... permission);

    void doCheckPermission(String permission, int requestId);

    void doCheckPermission(String[] permissions, int requestId);

    void doCheckPermission(String[] permissions, int requestId, boolean checkAgain);

    void doCheckPermissionAgain(String[] permissions, int requestId, String dialogMessage);

    void doCheckPermissionCall(PSCallModel call, boolean isVideo);

    void doCheckPermissionCall(PSCallModel call);
}
