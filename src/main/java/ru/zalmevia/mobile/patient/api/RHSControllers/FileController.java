/*
 * Sends file-server requests: downloads with a local cache check, uploads, info lookups, folder
 * listings, renames, property saves and deletes. Each request method builds a request object
 * through the inherited prepareFileRequestObject and hands it to the shared httpFileClient. Reads
 * pass an RHSParser for the expected response type, while writes pass only a completion callback.
 * A download first looks in the temp folder for a copy saved under a timestamped name, then checks
 * write permission and free space before asking the server. One lazily built OkHttpClient with
 * 15-second timeouts is held statically for callers to pass into the client-taking methods.
 */
package ru.zalmevia.mobile.patient.api.RHSControllers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEnums.FileCategory;
import ru.zalmevia.mobile.patient.api.RHSEnums.FileFormat;
import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnFileCreated;
import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnRequestFileCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnRequestFileComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSFileRequestObject;
import ru.zalmevia.mobile.patient.api.RHSFileResponseObject;
import ru.zalmevia.mobile.patient.api.RHSHttp.FileServer.FileRequestAsyncTask;
import ru.zalmevia.mobile.patient.api.RHSHttp.HttpClient;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.FilePagingModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.BooleanResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.File.FileInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.LongResponse;
import ru.zalmevia.mobile.patient.api.RHSParser;

public class FileController extends FileControllerBase {
    /**
     * Static, so every FileController instance in the process shares the one client once it is
     * built.
     */
    private static OkHttpClient mOkHttpClient;
    /**
     * Seconds, applied alike to the connect, read and write timeouts.
     */
    private static final long defaultTimeOut = 15;

    @Override
    protected String getControllerName() {
        return "file/";
    }

    /**
     * Builds the client on the first call, with all three timeouts set to defaultTimeOut, and
     * returns that same instance on every later call.
     */
    public static OkHttpClient getClient(){
        if (mOkHttpClient == null) {
            OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
            okHttpClientBuilder.connectTimeout(defaultTimeOut, TimeUnit.SECONDS);
            okHttpClientBuilder.readTimeout(defaultTimeOut, TimeUnit.SECONDS);
            okHttpClientBuilder.writeTimeout(defaultTimeOut, TimeUnit.SECONDS);
            mOkHttpClient  = okHttpClientBuilder.build();
        }
        return mOkHttpClient;
    }

    /**
     * Returns true only when external storage is mounted, read-write or read-only, and its free
     * space in whole megabytes is strictly above minRequiredSpace. Example: 4096-byte blocks times
     * 30000 free blocks is 122,880,000 bytes; integer division by 1,048,576 gives 117 MB, which
     * passes a 100 MB threshold. Exactly 100 MB does not pass.
     */
    private static boolean checkAvailableSpace(int minRequiredSpace)
    {
        boolean readable = false;

        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            // Читаемый и записываемый носитель
            readable = true;
        } else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            // Носитель только для чтения
            readable = true;
        } else
            { // Что-то пошло не так
                readable = false;
        }

        if (readable)
        {
            boolean writePermission;
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Both factors are long, so the product does not wrap at int range on large storage.
            long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            //Делим на мегабайты
            long megAvailable = bytesAvailable / (1024 * 1024);

            if (megAvailable > minRequiredSpace){ writePermission = true;} else {writePermission = false;}
            return writePermission;
        }
        else { return false; }
    }

    /**
     * Uses the fixed 100 MB threshold from getFileSizeThresholdInMB, and the size of the file
     * being fetched plays no part in the comparison.
     */
    public static boolean checkAvailableSpace(){
        return checkAvailableSpace(getFileSizeThresholdInMB());
    }

    public static int getFileSizeThresholdInMB(){return 100;}

    public FileController(RHSConfiguration configuration) {
        super(configuration);
    }

    /**
     * Delivers either a cached copy or a server download through the callback.
     * fileResponse.fileInfo is filled from the arguments rather than from the server, so OnSuccess
     * and OnFail both receive the caller's own metadata.
     */
    public void GetFile(OkHttpClient client, Context ctx, String fileName, String fileOriginName, String fileExtension, String fileCreateDate, long fileSize, FileFormat format, OnRequestFileComplete callback) {
        RHSFileResponseObject fileResponse = new RHSFileResponseObject();
        fileResponse.fileInfo = new FileInfo();
        fileResponse.fileInfo.TotalSize = fileSize;
        fileResponse.fileInfo.OriginName = fileOriginName;
        fileResponse.fileInfo.Name = fileName;
        fileResponse.fileInfo.Extension = fileExtension;
        fileResponse.fileInfo.CreateDate = fileCreateDate;

        String encodedFileName;
        try {
            //проверка, не скачан ли уже файл и не сохранен в кэш
            //формируем имя с временной меткой
            String mergedFileName = fileOriginName;

            if (fileOriginName != null && fileOriginName.length() > 0){
                // The cache lookup runs only when the caller passes a context, because the
                // configuration's context is substituted for a null ctx only after this block.
                if (ctx != null) {
                    String tempDirPath = RHSJavaApi.getTempFileFolder(ctx);
                    new File(tempDirPath);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");                    Calendar cal = Calendar.getInstance();
                    try {
                        // If fileCreateDate fails to parse, the exception is only printed and the
                        // calendar keeps the current time, so the cache name gets a stamp of now
                        // instead of the creation moment.
                        cal.setTime(sdf.parse(fileCreateDate));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Cache name: the origin name with the extension removed in all-lower and
                    // all-upper case, then the creation time as hex milliseconds, then the
                    // extension. Example: "scan.PDF" with extension "pdf" loses ".PDF" and becomes
                    // "scan_<hex>.pdf". A mixed-case ending such as ".Pdf" is not removed.
                    mergedFileName = String.format("%s_%s.%s", fileOriginName.replaceAll(Pattern.quote("." + fileExtension.toLowerCase()), "").replaceAll(Pattern.quote("." + fileExtension.toUpperCase()), ""), Long.toHexString(cal.getTimeInMillis()), fileExtension);
                    File file = new File(String.format("%s/%s", tempDirPath, mergedFileName));
                    if (file.exists() && callback != null){
                        callback.OnSuccess(fileResponse, file);
                        return;
                    }
                }
            }
            //файла нет в кэше
            if (ctx == null) ctx = getConfig().getContext();
            int permissionCheck = ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED && callback != null){
                callback.OnFail(fileResponse, ctx.getResources().getString(R.string.error_no_permission_file_write));
                return;
            }

            //проверяем, достаточно ли места на устройстве
            if (!checkAvailableSpace() && fileSize > 0 && callback != null) {
                // The free-space failure applies only when fileSize is above zero, so a file of
                // size 0 or less is still requested on a nearly full device.
                callback.OnFail(fileResponse, ctx.getResources().getString(R.string.error_limit_file));
                return;
            }

            // A non-null format adds a format parameter, and the same flag goes to the HTTP client
            // along with the plain name and extension.
            boolean convert = format != null;

            // A null file name is encoded and sent as an empty name rather than failing here.
            String fn = fileName == null ? "" : fileName;
            encodedFileName = URLEncoder.encode(fn, "utf-8");
            HashMap<String, String> params = new HashMap<>();
            if (convert){
                params.put("format", format.toString());
            }
            RHSFileRequestObject requestObject = prepareFileRequestObject(encodedFileName, HttpClient.RequestType.GET, params, null);
            // Hands the HTTP client the timestamped cache name, or the plain origin name when no
            // cache lookup ran.
            requestObject.fileFinalName = mergedFileName;
            httpFileClient.execute(client, requestObject, fn, fileExtension, convert, callback);
        } catch (UnsupportedEncodingException e) {
            if (callback != null){
                callback.OnFail(fileResponse, e.getMessage());
            }
        }
    }

    /**
     * Sends a PUT to <fileName>/save-properties with the map as parameters. It passes an extra
     * true flag to prepareFileRequestObject that no other call in this class uses.
     */
    public void SaveAdditionalProperties(String fileName, HashMap<String, String> params, OnRequestComplete callback){
        RHSFileRequestObject requestObject = prepareFileRequestObject(String.format("%s/save-properties", fileName), HttpClient.RequestType.PUT, params, null, true);
        httpFileClient.execute(requestObject, callback);
    }

    /**
     * Sends ShowDeleted as false.
     */
    public void GetFilesInfo(OkHttpClient client, ArrayList<String> fileNames, OnRequestFileCollectionComplete<FileInfo> callback) {
        GetFilesInfo(client, fileNames, false, callback);
    }

    public void GetFilesInfo(OkHttpClient client, ArrayList<String> fileNames, Boolean allowDeleted, OnRequestFileCollectionComplete<FileInfo> callback) {
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "FileNames", fileNames);
        RequestModelBase.putIfNotNull(params, "ShowDeleted", allowDeleted);
        RHSFileRequestObject requestObject = prepareFileRequestObject( "files-info", HttpClient.RequestType.POST, params, null);
        httpFileClient.execute(client, requestObject, new RHSParser(FileInfo.class), callback);
    }

    public void Delete(OkHttpClient client, String fileName, OnRequestComplete callback) {
        RHSFileRequestObject requestObject = prepareFileRequestObject(fileName, HttpClient.RequestType.DELETE, null, null);
        httpFileClient.execute(requestObject, callback);
    }

    public void Save(OkHttpClient client, FileCategory category, File file, OnFileCreated callback){
        Save(client, category, null, file, callback);
    }
    /**
     * Uploads the file as multipart to save/<category>?mimeType=<guess>, adding &fileTag=<tag>
     * when a tag is given. A null file fails at once, with a null response and the error_no_file
     * text.
     */
    public void Save(OkHttpClient client, FileCategory category, Integer tag, File file, OnFileCreated callback){
        if (file == null){
            if (callback != null){
                callback.OnFail(null, getConfig().getContext().getString(R.string.error_no_file));
            }
            return;
        }
        String mimeType = URLConnection.guessContentTypeFromName(file.getPath());
        // For AUDIO uploads a guessed video type is relabelled as audio, for example video/mp4
        // becomes audio/mp4.
        if(category == FileCategory.AUDIO && mimeType != null && mimeType.startsWith("video")){
            mimeType = mimeType.replace("video", "audio");
        }
        String url = String.format("save/%s?mimeType=%s", category.toString(), mimeType);
        if (tag != null){
            url = url.concat(String.format("&fileTag=%s", tag));
        }
        RHSFileRequestObject requestObject = prepareFileRequestObject(url, HttpClient.RequestType.MULTIPART, null, file);
        httpFileClient.execute(client, requestObject, callback);
    }

    /**
     * Posts the token as the Token parameter and parses the answer as a BooleanResponse.
     */
    public void HasFiles(String token, OnRequestEntityComplete<BooleanResponse> callback){
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "Token", token);
        RHSFileRequestObject requestObject = prepareFileRequestObject("has-files-for-user", HttpClient.RequestType.POST, params, null);
        httpFileClient.execute(requestObject, new RHSParser(BooleanResponse.class), callback);
    }

    public void GetUserFileList(OnRequestCollectionComplete<FileInfo> callback){
        // The empty path targets the controller's own root, and the answer is parsed as a
        // collection of FileInfo.
        RHSFileRequestObject requestObject = prepareFileRequestObject("", HttpClient.RequestType.GET, null, null);
        httpFileClient.execute(requestObject, new RHSParser(FileInfo.class), callback);
    }

    public void GetFolderFiles(String folderName, FilePagingModel filePaging, OnRequestCollectionComplete<FileInfo> callback){
        // folderName goes into the path as given, without the URL encoding that GetFile applies.
        String url = String.format("folder/%s/files", folderName);
        HashMap<String, String> params = null;
        // Without a paging model, params stays null and no paging parameters are sent.
        if (filePaging != null){
            params = filePaging.getParams();
        }
        RHSFileRequestObject requestObject = prepareFileRequestObject(url, HttpClient.RequestType.GET, params, null);
        httpFileClient.execute(requestObject, new RHSParser(FileInfo.class), callback);
    }

    public void GetFolderFilesCount(String folderName, OnRequestEntityComplete<LongResponse> callback){
        String url = String.format("folder/%s/files/count", folderName);
        RHSFileRequestObject requestObject = prepareFileRequestObject(url, HttpClient.RequestType.GET, null, null);
        httpFileClient.execute(requestObject, new RHSParser(LongResponse.class), callback);
    }

    /**
     * Delegates to FileRequestAsyncTask.
     */
    public static String getCacheDirectoryPath(){
        return FileRequestAsyncTask.getCacheDirectoryPath();
    }

    public static File moveFileToDocuments(String inputPath, String inputFile, File file) throws IOException { return FileRequestAsyncTask.staticMoveFileToDocuments(inputPath, inputFile, file);}

    public void SetDisplayName(String fileName, String displayName, OnRequestComplete callback){
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "FileName", fileName);
        RequestModelBase.putIfNotNull(params, "DisplayName", displayName);
        RHSFileRequestObject requestObject = prepareFileRequestObject("set-display-name", HttpClient.RequestType.PUT, params, null);
        httpFileClient.execute(requestObject, callback);
    }

    /**
     * Sends all names in one POST as FileNames, unlike Delete, which puts a single name in the
     * path.
     */
    public void DeleteFiles(ArrayList<String> fileNames, OnRequestComplete callback){
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "FileNames", fileNames);
        RHSFileRequestObject requestObject = prepareFileRequestObject("delete-files", HttpClient.RequestType.POST, params, null);
        httpFileClient.execute(requestObject, callback);
    }
}
