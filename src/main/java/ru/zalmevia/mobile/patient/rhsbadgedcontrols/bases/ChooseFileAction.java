/*
 * Callbacks for a screen that adds files. It reports a finished upload with its response and file,
 * records the camera photo's file name and supplies the file event listener; the start, error,
 * tag, listing and count hooks do nothing unless overridden.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases;

import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFile;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFileManager;

public interface ChooseFileAction {
    void onFileManagesAddFileDone(RHSResponseObject response, PSFile psFile);
    void setCameraPhotoFileName(String name);
    PSFileManager.FileEventListener getFileEventListener();
    default void onFileManagesAddFileError(String explanation) {}
    default void onFileManagesAddFileStart() {}
    default void onTagsLoaded() {}
    default void showFiles(){}
    default void setCountFiles() {}
}
