/*
 * Downloads one file from the file server and hands it to an OnRequestFileComplete handler. Unless
 * the request is a preview, the file is first copied under a new name into a folder on external
 * storage and the source deleted. The handler sees the response, then success or failure, then
 * completion.
 */
package ru.zalmevia.mobile.patient.api.RHSHttp.FileServer;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.OkHttpClient;

import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnRequestFileComplete;
import ru.zalmevia.mobile.patient.api.RHSFileResponseObject;

/**
 * Аснихронный таск на получение файла с файлового сервера
 */
public class FileRequestAsyncTask extends FileTaskBase<OnRequestFileComplete> {

    /**
     * Base name and extension of the saved copy, joined as name.ext inside the storage folder.
     */
    private final String mFileName;
    private final String mExtension;
    /**
     * When true the downloaded file is passed on where it is and never moved.
     */
    private final boolean mIsPreview;

    public FileRequestAsyncTask(OkHttpClient client, String fileName, String extension, boolean isPreview, OnRequestFileComplete onRequestCompleteHandler) {
        super(client, onRequestCompleteHandler);
        mFileName = fileName;
        mExtension = extension;
        mIsPreview = isPreview;
    }

    @Override
    protected void callStartTask(RHSFileResponseObject response) {
        if (OnRequestCompleteHandler != null)
            OnRequestCompleteHandler.OnStart(response, null);
    }

    @Override
    protected void callListeners(RHSFileResponseObject response) {
        if (OnRequestCompleteHandler != null) {
            OnRequestCompleteHandler.OnResponseReceived(response);

            if (isSuccess(response.code)) {
                try {
                    File file = response.file;
                    // A null file skips the move and reaches OnSuccess as null.
                    if (!mIsPreview && file != null)
                        file = moveFileToDocuments(mFileName, mExtension, file);

                    OnRequestCompleteHandler.OnSuccess(response, file);
                } catch (IOException e) {
                    OnRequestCompleteHandler.OnFail(response, e.getMessage());
                }
            } else {
                OnRequestCompleteHandler.OnFail(response, buildResponseError(response.result));
            }

            OnRequestCompleteHandler.OnComplete(response);
        }
    }

    @Override
    protected void callCancelTask(RHSFileResponseObject response) {
        if (OnRequestCompleteHandler != null)
            OnRequestCompleteHandler.OnCancel(response, null);
    }

    public static String getCacheDirectoryPath() {
        String documentsPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Doctis";
        return documentsPath;
    }

    public static File staticMoveFileToDocuments(String fileName, String fileExtension, File oldFile) throws IOException {
        String documentsPath = getCacheDirectoryPath();

        File folder = new File(documentsPath);
        boolean success = true;
        // mkdir creates a single level; if it fails the method returns null and the caller's
        // OnSuccess receives null.
        if (!folder.exists()) {
            success = folder.mkdir();
        }

        if (success) {
            String filePath = String.format("%s/%s.%s", documentsPath, fileName, fileExtension);
            oldFile = oldFile.getAbsoluteFile();
            File newFile = new File(filePath);
            String folderPath = folder.getCanonicalPath();
            // Appending the separator stops a sibling such as /a/bc from passing the prefix test
            // for folder /a/b.
            if (!folderPath.endsWith(File.separator))
                folderPath = folderPath + File.separator;
            // Canonical paths catch names that leave the folder, e.g. fileName ../x resolves
            // outside it and throws before anything is copied.
            if (!newFile.getCanonicalPath().startsWith(folderPath))
                throw new IOException("Invalid file name: " + fileName + "." + fileExtension);
            FileInputStream inStream = new FileInputStream(oldFile);
            FileOutputStream outStream = new FileOutputStream(newFile);

            try {
                byte[] buffer = new byte[1024];

                int length;
                //copy the file content in bytes
                while ((length = inStream.read(buffer)) > 0) {

                    outStream.write(buffer, 0, length);
                }
            } finally {
                inStream.close();
                outStream.close();
            }

            // The source is deleted only after the copy finished without an exception.
            if (oldFile != null)
                oldFile.delete();

            return newFile;
        } else
            return null;
    }

    private File moveFileToDocuments(String fileName, String fileExtension, File oldFile) throws IOException {
        return staticMoveFileToDocuments(fileName, fileExtension, oldFile);
    }
}
