/*
 * Loads the file lists of one or more consultation folders through the API and reports them to a
 * listener in one batch. loadFolderFiles resets the state for the run and starts one request per
 * wanted folder through executeLoading. Each response, and each skipped empty key, calls
 * checkCompletion, which notifies the listener once the stored results reach the expected folder
 * count. mProcessing blocks a new run until then, so runs must not overlap.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.files;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.FilePagingModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationFolders;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.File.FileInfo;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;

public class PSFileExecutor {

    private final Context                 mContext;
    private       int                     mFolderTotalCount;
    private       RHSJavaApi              mApi;
    private       boolean                 mProcessing;
    private       OnExecutionCompleteListener          mExecutionListener;
    /**
     * Results of the current run keyed by folder. A folder whose request failed maps to null, and
     * the map is replaced at the start of each run.
     */
    private       HashMap<Folder, List<FileInfo>> mLoadedFiles;
    private       String                 mError;

    public enum Folder
    {
        MAIN, AUDIO_REQUEST, AUDIO_PROTOCOL, VIDEO_CHAT, OTHER
    }

    public interface OnExecutionCompleteListener
    {
        void onExecutionComplete(HashMap<Folder, List<FileInfo>> files);

        void onExecutionFail(String error);
    }

    public PSFileExecutor(RHSJavaApi api)
    {
        mApi = api;
        mLoadedFiles = new HashMap<>();
        mContext = api.getConfiguration().getContext();
    }

    public boolean isProcessing()
    {
        return mProcessing;
    }

    public void loadFolderFiles(ConsultationFolders folders, EnumSet<Folder> set, OnExecutionCompleteListener executionListener)
    {
        // A call made while a run is pending is dropped with only a log entry, and its listener is
        // never called.
        if (mProcessing) {
            Log.e(PSFileExecutor.class.getSimpleName(), "Execution in process!");
            return;
        }
        mExecutionListener = executionListener;
        mLoadedFiles = new HashMap<>();
        mError = null;
        if (set == null || set.isEmpty()) {
            set = EnumSet.of(Folder.MAIN);
        }
        mFolderTotalCount = set.size();
        mProcessing = true;
        // The main folder wins over all others: for a set of MAIN and OTHER only MAIN is requested
        // and the expected count is forced to 1.
        if (set.contains(Folder.MAIN)) {
            mFolderTotalCount = 1;
            executeLoading(Folder.MAIN, folders.FolderMain);
        } else {
            if (set.contains(Folder.AUDIO_REQUEST)) {
                executeLoading(Folder.AUDIO_REQUEST, folders.FolderAudioRequest);
            }
            if (set.contains(Folder.AUDIO_PROTOCOL)) {
                executeLoading(Folder.AUDIO_PROTOCOL, folders.FolderAudioProtocol);
            }
            if (set.contains(Folder.VIDEO_CHAT)) {
                executeLoading(Folder.VIDEO_CHAT, folders.FolderVideoChat);
            }
            if (set.contains(Folder.OTHER)) {
                executeLoading(Folder.OTHER, folders.FolderOther);
            }
        }
    }

    private void executeLoading(Folder folder, String key)
    {
        // A folder without a key counts as done by lowering the expected total. For AUDIO_REQUEST
        // and OTHER with both keys empty the count goes 2, 1, 0, and the second check sees 0
        // stored results against 0 and completes with an empty map.
        if (key == null || key.isEmpty()) {
            mFolderTotalCount--;
            checkCompletion();
            return;
        }
        // Files are requested sorted by CreateDate in descending order, so the newest come first.
        FilePagingModel filePagingModel = new FilePagingModel(null, "CreateDate", "desc", null, null);
        mApi.File().GetFolderFiles(key, filePagingModel, new OnRequestCollectionComplete<FileInfo>() {
            @Override
            public void OnSuccess(RHSResponseObject responseObject, ArrayList<FileInfo> data)
            {
                super.OnSuccess(responseObject, data);
                mLoadedFiles.put(folder, data);
                checkCompletion();
            }

            @Override
            public void OnFail(RHSResponseObject responseObject, String message)
            {
                super.OnFail(responseObject, message);
                // Storing null still adds the key, so the failed folder counts toward completion.
                // Only the message of the last failure is kept.
                mLoadedFiles.put(folder, null);
                mError = message;
                checkCompletion();
            }
        });
    }

    private void checkCompletion()
    {
        if (mLoadedFiles.size() == mFolderTotalCount) {
            if (mExecutionListener != null) {
                mExecutionListener.onExecutionComplete(mLoadedFiles);
                // After a run with any failure the listener gets both calls: first the partial
                // map, then the error text.
                if (mError != null && !mError.isEmpty()) {
                    mExecutionListener.onExecutionFail(mError);
                }
            }
            mProcessing = false;
        }
    }
}
