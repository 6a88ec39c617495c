/*
 * Lets a screen attach files from the gallery, the camera or a system file picker, tag each one,
 * and hand it to a PSFileManager for upload. A bottom-sheet button asks for a permission under its
 * own code, and onPermissionResult maps that code to a click method that launches an activity for
 * result. onActivityResult then opens a tag picker and passes each chosen file to addFile. The tag
 * list in mTagsDictionary is fetched in onCreate and copied into the active file manager whenever
 * either of them changes. Subclasses must call setActiveFileManager before any file is added,
 * since addFile calls straight into that manager.
 */
package ru.zalmevia.mobile.patient;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import ru.zalmevia.mobile.patient.api.RHSControllers.FileController;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary.DictionaryModel;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSBottomSheetDialog;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSPickerDialog;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.ChooseFileAction;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.OnTagChooseListener;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSPreferences;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.constants.PSConstantsPermission;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.DBClass;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.PSTableDictionary;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFile;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFileManager;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCacheHelper;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils;

abstract public class BaseChooseFileActivity extends BaseChangeProfileActivity implements ChooseFileAction {

    private PSBottomSheetDialog mSheetDialogFragment;

    /**
     * Tag list for the picker. It is null until the first load in loadTagDictionary succeeds, is
     * replaced on each later load, and is copied into the active file manager.
     */
    protected PSTableDictionary[] mTagsDictionary;

    private PSFileManager mActiveFileManager;

    /**
     * Name of the photo file the camera writes to. It is set in onCameraClick or through
     * setCameraPhotoFileName, and onActivityResult reads it back to rebuild the photo's URI.
     */
    private String mCameraPhotoFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFileDialog();
        // The load runs asynchronously, so mTagsDictionary may still be null when the first tag
        // dialog opens; openTagDialog covers that case by loading again.
        loadTagDictionary();
    }

    /**
     * The isVisible guard keeps a second tap from showing the same fragment instance again while
     * it is already on screen.
     */
    protected void showFileDialog() {
        if (!this.mSheetDialogFragment.isVisible()) {
            this.mSheetDialogFragment.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Инициализация диалога выбора действия с файлом
     */
    private void initFileDialog() {
        this.mSheetDialogFragment = PSBottomSheetDialog.getInstance();
        // Each button only requests a permission. The request code chosen here (1282 for gallery,
        // 1277 for camera, 1281 for files) is what onPermissionResult later maps back to the
        // action.
        this.mSheetDialogFragment.addButton(this, "BUTTON_GALLERY", view -> doCheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1282));
        this.mSheetDialogFragment.addButton(this, "BUTTON_CAMERA", view -> doCheckPermission(PSConstantsPermission.getListPermissionsStorageCamera(), 1277));
        this.mSheetDialogFragment.addButton(this, "BUTTON_FILES", view -> doCheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1281));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // После выбора файлов в приложении
        if ((requestCode == 257 || requestCode == 255) && resultCode == Activity.RESULT_OK) {
            openTagDialog((tagId, fcTitle) -> {
                handleFileResult(intent, tagId);
                showFiles();
            });
        }
        // После съемки фото на камеру
        if (requestCode == 256 && resultCode == Activity.RESULT_OK) {
            // The photo is read back 100 ms later through a Handler on the current thread. Its
            // path is rebuilt from mCameraPhotoFileName, and the result intent is not used.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Uri resultUri = PSFileUtils.getPhotoFileUri(BaseChooseFileActivity.this, Environment.DIRECTORY_PICTURES, mCameraPhotoFileName, "medappApplication");
                    File photoFile = new File(resultUri.getPath());
                    openTagDialog((tagId, fcTitle) -> {
                        addFile(photoFile, tagId);
                        showFiles();
                    });
                }
            }, 100);
        }
        // A cancelled or failed shot deletes the photo file prepared before the camera launched.
        // The name comes from the field, or from preferences when the field is empty.
        if (requestCode == 256 && resultCode != Activity.RESULT_OK) {
            Uri resultUri = PSFileUtils.getPhotoFileUri(BaseChooseFileActivity.this, Environment.DIRECTORY_PICTURES, mCameraPhotoFileName != null ? mCameraPhotoFileName : PSPreferences.getCameraFileName(this), "medappApplication");
            File photoFile = new File(resultUri.getPath());
            PSFileUtils.removeFile(photoFile.getAbsolutePath());
            showFiles();
        }
    }

    /**
     * Shows a tag picker and reports the choice to listener only when OK is pressed. The builder
     * drops the cancel button and turns off dismissal by touching outside the dialog.
     */
    protected void openTagDialog(OnTagChooseListener listener) {
        // Mutable holder shared by the OK lambda and the select listener. Selecting a row
        // overwrites it, and OK sends whatever it holds at that moment, with fk_id cast to int.
        PSTableDictionary chooseTag = new PSTableDictionary();

        PSPickerDialog.Builder pickerBuilder = new PSPickerDialog.Builder(this)
            .withTitle(getString(R.string.tag_choose_dialog_title))
            .withoutCancelButton()
            .withAdditionalPaddings()
            .setCanceledOnTouchOutside(false)
            .withOkButton(view -> listener.onChoose((int) chooseTag.fk_id, chooseTag.fc_title));

        PSPickerDialog.OnDictionaryItemSelectListener selectListener = dictionary -> {
            chooseTag.fk_id = dictionary.fk_id;
            chooseTag.fc_title = dictionary.fc_title;
        };

        // When the tags are already loaded, the last entry is preselected, so pressing OK without
        // touching the list sends that last tag.
        if (this.mTagsDictionary != null) {
            // Последний в списке тег
            chooseTag.fk_id = this.mTagsDictionary[this.mTagsDictionary.length - 1].fk_id;
            chooseTag.fc_title = this.mTagsDictionary[this.mTagsDictionary.length - 1].fc_title;
            // Инициализация
            pickerBuilder.withDictionary(this.mTagsDictionary, chooseTag, selectListener).build().show();
        } else {
            // Otherwise the dictionary is fetched first; loadTagDictionary fills mTagsDictionary
            // before it calls this listener, so the same last-entry preselection works. On failure
            // only an error is shown and the listener never fires, so the picked files are not
            // added.
            this.loadTagDictionary(new OnRequestCollectionComplete<DictionaryModel>() {
                @Override
                public void OnSuccess(RHSResponseObject response, ArrayList<DictionaryModel> collection) {
                    super.OnSuccess(response, collection);
                    chooseTag.fk_id = mTagsDictionary[mTagsDictionary.length - 1].fk_id;
                    chooseTag.fc_title = mTagsDictionary[mTagsDictionary.length - 1].fc_title;
                    pickerBuilder.withDictionary(mTagsDictionary, chooseTag, selectListener).build().show();
                }

                @Override
                public void OnFail(RHSResponseObject response, String error) {
                    super.OnFail(response, error);
                    PSDialogUtils.doShowErrorFromResult(BaseChooseFileActivity.this, error);
                }
            });
        }
    }

    @Override
    protected void onPermissionResult(int requestCode, boolean hasAccess) {
        super.onPermissionResult(requestCode, hasAccess);
        // Приложения (частные файлы)
        if (requestCode == 1281) {
            onFolderClick();
        }
        // Галлерея (открытые файлы)
        if (requestCode == 1282) {
            onGalleryClick();
        }
        if (requestCode == 1277) {
            onCameraClick();
        }
    }

    // Установка файл менеджера
    protected void setActiveFileManager(PSFileManager fileManager) {
        this.mActiveFileManager = fileManager;
        // Passes the current tag list, which may still be null, so the manager matches the
        // activity; later loads in loadTagDictionary update it again.
        this.mActiveFileManager.setTagsDictionary(mTagsDictionary);
    }

    private void onGalleryClick() {

        if(doesHasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent photoFile = new Intent(Intent.ACTION_PICK);
            photoFile.setType("image/*");
            // The multiple-selection extra key is written as a literal string. A multi-pick comes
            // back in ClipData and is handled by handleFileResult.
            photoFile.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
            startActivityForResult(photoFile, 257);
        }
    }

    private void onCameraClick() {

        if(doesHasPermission(PSConstantsPermission.getListPermissionsStorageCamera())) {
            // Подготавливаем Intent для вызова камеры
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Проверяем, что есть камера на устройстве
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Генерируем название файла
                this.mCameraPhotoFileName = PSFileUtils.generateFileName("jpg");
                // Получаем URI фотофайла на устройстве
                boolean createTempFile = true;

                Uri resultUri = PSFileUtils.getPhotoFileUri(this, Environment.DIRECTORY_PICTURES, mCameraPhotoFileName, "medappApplication", createTempFile);
                // Вызываем камеру для съемки
                if (Build.VERSION.SDK_INT >= 24 && resultUri != null) {
                    // On API 24 and above, the stored name becomes the last path segment of the
                    // returned URI; for example, a URI ending in /Pictures/a1.jpg gives a1.jpg. On
                    // older versions, or with a null URI, the generated name is kept and also
                    // written to preferences.
                    this.mCameraPhotoFileName = resultUri.toString().substring(resultUri.toString().lastIndexOf("/") + 1);
                } else {
                    ru.zalmevia.mobile.patient.bases.PSPreferences.setCameraFileName(this, this.mCameraPhotoFileName);
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, resultUri);
                startActivityForResult(takePictureIntent, 256);
            } else {
                PSDialogUtils.doShowErrorFromResult(this, this.getString(R.string.no_camera_application));
            }
        }
    }

    /**
     * Выбор файла через Приложения устройства
     */
    private void onFolderClick() {
        if(doesHasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Описываем намерение выбора файла из фпйлового менеджера устройства
            Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
            chooseFile.setType("*/*");
            // The wildcard type opens every file, and EXTRA_MIME_TYPES then narrows the choice to
            // video, audio, application and image types.
            String[] mimetypes = {"video/*", "audio/*", "application/*", "image/*"};

            chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
            chooseFile.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);

            chooseFile.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);

            // Создаем Intent для первого запуска
            Intent intent = Intent.createChooser(chooseFile, this.getString(R.string.file_loader_select_file));
            // Намерения выбора файлового менеджера
            startActivityForResult(intent, 255);
        }
    }

    private void handleFileResult(Intent dataIntent, int tagId) {
        // Если один файл
        if (dataIntent.getData() != null) {
            File file = PSFileUtils.generateFile(this, dataIntent.getData());
            if (file != null)
                addFile(file, tagId);
        } else {
            // Если несколько
            if (dataIntent.getClipData() != null) {
                ClipData clipData = dataIntent.getClipData();
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    if (item != null) {
                        File file = PSFileUtils.generateFile(this, item.getUri());
                        if (file != null)
                            addFile(file, tagId);
                    }
                }
            }
        }
    }

    /**
     * Uploads one file under one tag. A file whose extension yields no MIME type is dropped before
     * onFileManagesAddFileStart fires, so no start, done or error callback runs for it.
     */
    protected void addFile(File file, Integer tagPair) {
        String mime = PSFileUtils.getMimeTypeByExtension(this, file);
        if (mime == null || mime.equals("")) {
            return;
        }
        onFileManagesAddFileStart();

        // The manager is initialized and given the event listener on every call, so each upload
        // uses the current API clients and listener.
        this.mActiveFileManager.initialize(CifromedAPI.getInstance(this), FileController.getClient());
        this.mActiveFileManager.setOnFileEventListener(getFileEventListener());
        // The manager takes a list of tag ids, so the single chosen tag is wrapped in a
        // one-element list.
        ArrayList<Integer> tagIds = new ArrayList<>(Collections.singletonList(tagPair));
        this.mActiveFileManager.add(file, tagIds, new OnRequestEntityComplete<PSFile>() {
            @Override
            public void OnSuccess(RHSResponseObject response, PSFile entity) {
                super.OnSuccess(response, entity);
                onFileManagesAddFileDone(response, entity);
            }

            @Override
            public void OnComplete(RHSResponseObject response) {
                super.OnComplete(response);
            }

            @Override
            public void OnFail(RHSResponseObject response, String error) {
                // The error dialog is already on screen by the time onFileManagesAddFileError
                // runs.
                super.OnFail(response, error);
                PSDialogUtils.doShowErrorFromResult(BaseChooseFileActivity.this, error);
                onFileManagesAddFileError(error);
            }
        });
    }

    @Override
    public void setCameraPhotoFileName(String cameraPhotoFileName) {
        this.mCameraPhotoFileName = cameraPhotoFileName;
    }

    /**
     * Hook called after each successful tag load; it is empty here so subclasses can override it.
     */
    @Override
    public void onTagsLoaded() {

    }

    /**
     * Conditional fetch: the last-modified value saved for this dictionary key is sent with the
     * request. A 304 reply reuses the cached table; any other success stores the new collection
     * and the server's last-modified header.
     */
    private void loadTagDictionary(OnRequestCollectionComplete listener) {

        final String key = PSCacheHelper.getFileDictionaryTagsKeyForPatient();
        final String table = DBClass.getDictionaryTableNameByKey(key);
        final String last_modified = DBClass.getDictionaryTableLastModifiedByKey(this, key);

        CifromedAPI
            .getInstance(this)
            .FileDictionary()
            .Tags(last_modified, new OnRequestCollectionComplete<DictionaryModel>() {
                @Override
                public void OnSuccess(RHSResponseObject response, ArrayList<DictionaryModel> collection) {
                    super.OnSuccess(response, collection);
                    // In the 304 branch, onTagsLoaded runs before the caller's listener; in the
                    // fresh-data branch below, the order is reversed.
                    if (response.code == 304) {
                        mTagsDictionary = PSCacheHelper.getDictionaryTable(BaseChooseFileActivity.this, table);
                        if (mActiveFileManager != null)
                            mActiveFileManager.setTagsDictionary(mTagsDictionary);
                        onTagsLoaded();
                        if (listener != null)
                            listener.OnSuccess(response, collection);
                        return;
                    }

                    final String lastModified = response.urlConnection.getHeaderField("last-modified");
                    DBClass.setDictionaryTableLastModifiedByKey(BaseChooseFileActivity.this, key, lastModified);
                    mTagsDictionary = PSCacheHelper.putDictionaryTable(BaseChooseFileActivity.this, table, collection);
                    if (mActiveFileManager != null)
                        mActiveFileManager.setTagsDictionary(mTagsDictionary);

                    if (listener != null) {
                        listener.OnSuccess(response, collection);
                    }
                    onTagsLoaded();
                }

                @Override
                public void OnFail(RHSResponseObject response, String error) {
                    super.OnFail(response, error);
                    if (listener != null)
                        listener.OnFail(response, error);
                }
            });
    }

    /**
     * Loads without a caller callback and is used from onCreate, so only onTagsLoaded signals the
     * result.
     */
    private void loadTagDictionary() {
        loadTagDictionary(null);
    }
}
