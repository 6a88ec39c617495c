/*
 * Static wrappers around two legacy API calls made while creating a request. One call loads an
 * examination by id and hands a MedicalResearchInfo to a listener; the other attaches one uploaded
 * file to the medical card. Both get the shared CifromedAPI instance from the given context and
 * run asynchronously through callback objects. Both report failures by showing an error dialog on
 * that context rather than through the listener, so the examination listener hears nothing after a
 * failure.
 */
package ru.zalmevia.mobile.patient.createrequest.helpers;

import android.content.Context;

import java.util.ArrayList;

import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearch;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearchInfo;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFile;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;

public class LegacyRequestsHelper {

    public interface OnExaminationLoadListener {
        void onExaminationLoaded(MedicalResearchInfo examination);
    }

    public static void getExaminationById(final Context context, long examinationId, final OnExaminationLoadListener onExaminationLoadListener) {
        final CifromedAPI api = CifromedAPI.getInstance(context);

        // Ids of zero or below send no request, show no error and never call the listener; for
        // example, an id of -1 returns silently.
        if (examinationId > 0) {
            api.Examination().GetExamination(examinationId, new OnRequestEntityComplete<MedicalResearch>() {
                @Override
                public void OnSuccess(RHSResponseObject result, MedicalResearch entity) {
                    super.OnSuccess(result, entity);
                    // A success with a null entity is dropped, so the listener only ever receives
                    // a filled model.
                    if (entity != null) {
                        // Copy the loaded research into the info model handed to the listener
                        MedicalResearchInfo examination = new MedicalResearchInfo();
                        examination.Id = entity.Id;
                        examination.Name = entity.Name;
                        examination.Size = entity.Size;
                        examination.Duration = entity.Duration;
                        examination.CreateDate = entity.CreateDate;

                        if (onExaminationLoadListener != null)
                            onExaminationLoadListener.onExaminationLoaded(examination);
                    }
                }

                @Override
                public void OnFail(RHSResponseObject result, String errorMessage) {
                    super.OnFail(result, errorMessage);

                    // Failures show the server message in a dialog on the caller's context and
                    // never reach the listener.
                    PSDialogUtils.doShowErrorFromResult(context, errorMessage);
                }
            });
        }
    }

    public interface OnFilesAddListener {
        void onFilesAdded();
    }

    public static void addFiles(final Context context, PSFile fileInfo, final OnFilesAddListener onFilesAddListener) {
        // The endpoint takes a list, so the single file id is wrapped in a one-element list.
        final ArrayList<String> fileIds = new ArrayList<>();
        fileIds.add(fileInfo.getFileId());

        final CifromedAPI api = CifromedAPI.getInstance(context);
        api.MedicalCard().AddFiles(fileIds, new OnRequestComplete() {
            // This empty override does not call super, so nothing runs when the request starts.
            @Override
            public void OnStart(RHSResponseObject result, AsyncTaskBase task) {

            }

            @Override
            public void OnSuccess(RHSResponseObject result) {
                super.OnSuccess(result);
            }

            @Override
            public void OnComplete(RHSResponseObject result) {
                super.OnComplete(result);

                // The listener is notified from OnComplete rather than OnSuccess, so it runs
                // whenever the callback base reports completion.
                if (onFilesAddListener != null)
                    onFilesAddListener.onFilesAdded();
            }

            @Override
            public void OnFail(RHSResponseObject result, String errorMessage) {
                super.OnFail(result, errorMessage);

                PSDialogUtils.doShowErrorFromResult(context, errorMessage);
            }
        });
    }
}
