package ru.zalmevia.mobile.patient.api.RHSControllers;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.HttpClient;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Examination.ExaminationRequestModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.ExaminationMetaInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.ExaminationRequestInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearch;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearchInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.ResearchExportInfo;
import ru.zalmevia.mobile.patient.api.RHSParser;
import ru.zalmevia.mobile.patient.api.RHSRequestJson;
import ru.zalmevia.mobile.patient.api.RHSRequestObject;

/**
 * This class provide API for a <b>ExaminationController</b> controller
 *
 */
public class ExaminationController extends ControllerBase{
    /**
     * Instantiate ExaminationController class
     * @param config current configuration
     */
    public ExaminationController(RHSConfiguration config) {
        // Routes below resolve to ".../v1/examination/<route>".
        super(config);
    }

    /**
     * Delegate to get examination
     * @param examinationId examination identifier
     * @param onRequestEntityComplete delegate method will be call after complete request
     */
    public void GetExamination(long examinationId, OnRequestEntityComplete<MedicalResearch> onRequestEntityComplete){
        // %s on a long gives its decimal digits. For example, 7 gives ".../v1/examination/7".
        RHSRequestObject requestObject = prepareRequestObject(String.format("%s", examinationId), HttpClient.RequestType.GET, null);
        httpClient.execute(requestObject, new RHSParser(MedicalResearch.class), onRequestEntityComplete);
    }

    /**
     * Delegate to get examination information
     * @param examinationId examination identifier
     * @param onRequestEntityComplete delegate method will be call after complete request
     */
    public void GetExaminationInfo(long examinationId, OnRequestEntityComplete<ResearchExportInfo> onRequestEntityComplete){
        // Same id path plus "/info-for-export", parsed as ResearchExportInfo.
        RHSRequestObject requestObject = prepareRequestObject(String.format("%s/info-for-export", examinationId), HttpClient.RequestType.GET, null);
        httpClient.execute(requestObject, new RHSParser(ResearchExportInfo.class), onRequestEntityComplete);
    }

    /**
     * Delegate to get examinations
     * @param onRequestCollectionComplete delegate method will be call after complete request
     */
    public void GetExaminations(OnRequestCollectionComplete<MedicalResearchInfo> onRequestCollectionComplete){
        // An empty route makes the URL end in "examination/", the collection root.
        RHSRequestObject requestObject = prepareRequestObject("", HttpClient.RequestType.GET, null);
        httpClient.execute(requestObject, new RHSParser(MedicalResearchInfo.class), onRequestCollectionComplete);
    }

    /**
     * Delegate to get examinations by userId
     * @param userId user identifier
     * @param onRequestCollectionComplete delegate method will be call after complete request
     */
    public void GetExaminationsByUserId(long userId, OnRequestCollectionComplete<MedicalResearchInfo> onRequestCollectionComplete){
        // Lists another user's examinations under "user/<userId>".
        RHSRequestObject requestObject = prepareRequestObject(String.format("user/%s", userId), HttpClient.RequestType.GET, null);
        httpClient.execute(requestObject, new RHSParser(MedicalResearchInfo.class), onRequestCollectionComplete);
    }

    /**
     * Delegate to delete examination
     * @param examinationId examination identirier
     * @param onRequestComplete delegate method will be call after complete request
     */
    public void DeleteExamination(long examinationId, OnRequestComplete onRequestComplete){
        // DELETE on the same path GetExamination reads.
        RHSRequestObject requestObject = prepareRequestObject(String.format("%s", examinationId), HttpClient.RequestType.DELETE, null);
        httpClient.execute(requestObject, onRequestComplete);
    }

    /**
     * Delegate to create examination
     * @param examinationRequestModel current examination model
     * @param onRequestEntityComplete delegate method will be call after complete request
     */
    public void CreateExamination(ExaminationRequestModel examinationRequestModel, OnRequestEntityComplete<ExaminationMetaInfo> onRequestEntityComplete){
        // Sent as a JSON request, version 1, POST to the collection root. The model's params map
        // may hold non-string values.
        RHSRequestJson requestJson = prepareRequestJson(1, "", HttpClient.RequestType.POST, examinationRequestModel.getParams());
        httpClient.execute(requestJson, new RHSParser(ExaminationMetaInfo.class), onRequestEntityComplete);
    }

    /**
     * Delegate to get examination request information
     * @param onRequestEntityComplete delegate method will be call after complete request
     */
    public void GetExaminationRequestInfo(OnRequestEntityComplete<ExaminationRequestInfo> onRequestEntityComplete){
        // Fixed route, no parameters, parsed as a single ExaminationRequestInfo.
        RHSRequestObject requestObject = prepareRequestObject("examination-request-info", HttpClient.RequestType.GET, null);
        httpClient.execute(requestObject, new RHSParser(ExaminationRequestInfo.class), onRequestEntityComplete);
    }


    @Override
    protected String getControllerName(){
        // The trailing "/" is needed because routes, including the empty one, are appended
        // directly.
        return "examination/";
    }
}
