package ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSFileDialog;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSPreferences;

/**
 * The buttons of PSFileDialog start the gallery, the camera or the file picker for a result on
 * the activity, under the request codes given here. The camera photo is prepared as the chat does
 * it: its name is kept in the preferences and the file lies in the "doctisApplication" folder of
 * the pictures.
 */
public class FileDialogEvent implements PSFileDialog.FileDialogEvent {

    private final int mGalleryRequestCode;
    private final int mCameraRequestCode;
    private final int mFolderRequestCode;

    public FileDialogEvent(int galleryRequestCode, int cameraRequestCode, int folderRequestCode) {
        mGalleryRequestCode = galleryRequestCode;
        mCameraRequestCode = cameraRequestCode;
        mFolderRequestCode = folderRequestCode;
    }

    @Override
    public void onGalleryClick(Context context) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        ((Activity) context).startActivityForResult(intent, mGalleryRequestCode);
    }

    @Override
    public void onCameraClick(Context context) {
        String fileName = PSFileUtils.generateFileName("jpg");
        PSPreferences.setCameraFileName(context, fileName);
        Uri photoFileUri = PSFileUtils.getPhotoFileUri(context, Environment.DIRECTORY_PICTURES, fileName, "doctisApplication", true);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri);
        ((Activity) context).startActivityForResult(intent, mCameraRequestCode);
    }

    @Override
    public void onFolderClick(Context context) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*", "audio/*", "application/*", "image/*"});
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        ((Activity) context).startActivityForResult(
                Intent.createChooser(intent, context.getString(R.string.file_loader_select_file)), mFolderRequestCode);
    }
}
