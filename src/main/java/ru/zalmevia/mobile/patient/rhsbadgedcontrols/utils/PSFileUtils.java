package ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.zalmevia.mobile.patient.api.RHSControllers.FileController;
import ru.zalmevia.mobile.patient.api.RHSEnums.FileCategory;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;

/**
 * File helpers. Downloaded files live in FileController.getCacheDirectoryPath(): a download is
 * first saved as "<guid>.<extension>" and validateCachedFile renames it to the cached name
 * "<name without extension>_<creation date millis in hex>.<extension in lower case>", the name
 * getCachedFile looks up. Files are opened through the FileProvider "<package>.provider".
 */
public class PSFileUtils {

    public enum FileType {
        Image,
        Audio,
        Video,
        Text,
        Unknown
    }

    private static final String[] SIZE_UNITS = new String[]{"B", "KB", "MB", "GB", "TB"};

    /**
     * The part after the last dot. A text without a dot is taken as the extension itself, e.g.
     * "scan.pdf" and "pdf" both give "pdf".
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        return fileName.substring(fileName.lastIndexOf('.') + 1);
    }

    /**
     * A file name without a dot has no extension and gives an empty string.
     */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int dotIndex = name.lastIndexOf('.');
        return dotIndex < 0 ? "" : name.substring(dotIndex + 1);
    }

    /**
     * Removes the last ".<extension>" of the name, e.g. "scan.pdf" gives "scan".
     */
    public static String getFileNameWithoutExt(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        return dotIndex < 0 ? fileName : fileName.substring(0, dotIndex);
    }

    /**
     * Removes the given extension from the end of the name in any letter case, e.g. "scan.PDF"
     * with "pdf" gives "scan". A name without it is returned as it is.
     */
    public static String getFileNameWithoutExt(String fileName, String extension) {
        if (extension == null) {
            return fileName;
        }
        String suffix = "." + extension.replace(".", "");
        if (fileName.toLowerCase().endsWith(suffix.toLowerCase())) {
            return fileName.substring(0, fileName.length() - suffix.length());
        }
        return fileName;
    }

    public static File getCachedFile(String fileName, Calendar createDate, String extension) {
        String cachedName = String.format("%s_%s.%s", getFileNameWithoutExt(fileName, extension),
                Long.toHexString(createDate.getTimeInMillis()), extension.toLowerCase());
        return new File(FileController.getCacheDirectoryPath(), cachedName);
    }

    /**
     * Renames the download "<guid>.<extension>" (the extension as given or in lower case) to its
     * cached name and returns the cached file. Without a download the cached file is returned as
     * it is.
     */
    public static File validateCachedFile(String fileGuid, String originName, Calendar createDate, String extension) {
        File cachedFile = getCachedFile(originName, createDate, extension);
        File loadedFile = new File(FileController.getCacheDirectoryPath(), fileGuid + "." + extension);
        if (!loadedFile.exists()) {
            loadedFile = new File(FileController.getCacheDirectoryPath(), fileGuid + "." + extension.toLowerCase());
        }
        if (loadedFile.exists()) {
            loadedFile.renameTo(cachedFile);
        }
        return cachedFile;
    }

    /**
     * Lets the media scanner index the file, so it shows in the device storage.
     */
    public static void updateStorageDirectory(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * For example, 1536 gives "1.5 KB".
     */
    public static String getFormattedFileSize(long size) {
        if (size <= 0) {
            return "0 " + SIZE_UNITS[0];
        }
        int unitIndex = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, unitIndex)) + " " + SIZE_UNITS[unitIndex];
    }

    /**
     * Null when the extension has no known mime type.
     */
    public static String getMimeTypeByExtension(Context context, File file) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(file).toLowerCase());
    }

    public static FileType parseMimeType(String mimeType) {
        if (mimeType == null) {
            return FileType.Unknown;
        }
        if (mimeType.startsWith("image/")) {
            return FileType.Image;
        }
        if (mimeType.startsWith("audio/")) {
            return FileType.Audio;
        }
        if (mimeType.startsWith("video/")) {
            return FileType.Video;
        }
        if (mimeType.startsWith("text/") || mimeType.equals("application/pdf")
                || mimeType.equals("application/msword") || mimeType.equals("application/rtf")
                || mimeType.startsWith("application/vnd.openxmlformats-officedocument")) {
            return FileType.Text;
        }
        return FileType.Unknown;
    }

    public static FileType getFileType(Context context, File file) {
        return parseMimeType(getMimeTypeByExtension(context, file));
    }

    public static FileCategory getFileCategory(String mimeType) {
        if (mimeType.startsWith("image/")) {
            return FileCategory.IMAGE;
        }
        if (mimeType.startsWith("audio/")) {
            return FileCategory.AUDIO;
        }
        if (mimeType.startsWith("video/")) {
            return FileCategory.VIDEO;
        }
        return FileCategory.DOCUMENT;
    }

    /**
     * The path of the named file in the app-private folder where images are cached.
     */
    public static String getFilePathByName(Context context, String fileName) {
        return new File(RHSJavaApi.getTempFileFolder(context), fileName).getAbsolutePath();
    }

    /**
     * For example, "jpg" gives "IMG_20240131_154501.jpg".
     */
    public static String generateFileName(String extension) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return String.format("IMG_%s.%s", timeStamp, extension);
    }

    public static Uri getPhotoFileUri(Context context, String directoryType, String fileName, String appDirectory) {
        return getPhotoFileUri(context, directoryType, fileName, appDirectory, false);
    }

    /**
     * The file is "<public directoryType folder>/<appDirectory>/<fileName>". Without
     * createTempFile a file:// Uri of it is returned. With createTempFile the file is created for
     * the camera to write into, and from Android N on its FileProvider Uri is returned, whose last
     * segment is the file name. Null when the file cannot be created.
     */
    public static Uri getPhotoFileUri(Context context, String directoryType, String fileName, String appDirectory,
                                      boolean createTempFile) {
        File directory = new File(Environment.getExternalStoragePublicDirectory(directoryType), appDirectory);
        File file = new File(directory, fileName);
        if (!createTempFile) {
            return Uri.fromFile(file);
        }

        try {
            directory.mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        }
        return Uri.fromFile(file);
    }

    public static void removeFile(String filePath) {
        new File(filePath).delete();
    }

    /**
     * Returns a local file with the picked content: a file:// Uri is used as it is, other content
     * is copied under its display name into the app cache. Null when it cannot be read.
     */
    public static File generateFile(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }

        ContentResolver contentResolver = context.getContentResolver();
        String fileName = uri.getLastPathSegment();
        try (Cursor cursor = contentResolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                fileName = cursor.getString(0);
            }
        }

        File file = new File(context.getCacheDir(), new File(fileName).getName());
        try (InputStream input = contentResolver.openInputStream(uri);
             OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    /**
     * Opens the file in an app of the system chosen by its mime type. errorMessage is shown when
     * the file is missing or no app can open it; an empty one shows nothing.
     */
    public static void openFileInSystem(Context context, File file, String errorMessage) {
        if (file == null || !file.exists()) {
            PSDialogUtils.doShowErrorFromResult(context, errorMessage);
            return;
        }

        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, getMimeTypeByExtension(context, file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            PSDialogUtils.doShowErrorFromResult(context, errorMessage);
        }
    }
}
