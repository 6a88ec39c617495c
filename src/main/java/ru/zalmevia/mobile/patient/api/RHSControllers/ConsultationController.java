/*
 * Sends consultation operations through the shared httpClient: creating, reading and listing
 * requests, reports, protocols, timelines, consilium membership, attached files, examinations,
 * ratings, SMS notices and doctor locks. A request is built in one of three ways:
 * prepareRequestObject with a path relative to this controller, its overload with a leading API
 * version (1 or 2 here), or prepareRequestObjectWithOtherEndPoint with an absolute base.
 * Parameters come from a model's getParams() map or from a HashMap filled through
 * RequestModelBase.putIfNotNull, and one call sends a JSON body instead. Reads pair a RHSParser
 * with an entity or collection callback, and writes pass only OnCreated or OnRequestComplete.
 */
package ru.zalmevia.mobile.patient.api.RHSControllers;

import java.util.ArrayList;
import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnCreated;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.HttpClient;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation.ConsultationProtocolModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation.ConsultationRequestModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation.ConsultationRequestsModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation.ConsultationSetStarsModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation.ConsultationSmsModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Examination.ConsultationExaminationsRequestModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.PagingRequest;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.UserProfile.DoctorListRequestModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.BooleanResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationHistoryResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationProtocolResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationReport;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationRequest;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationRequestForListView;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationRequestWithProfile;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationTimeline;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DoctorProfileWithSpecialization;
import ru.zalmevia.mobile.patient.api.RHSParser;
import ru.zalmevia.mobile.patient.api.RHSRequestObject;

public class ConsultationController extends ControllerBase
{
    public ConsultationController(RHSConfiguration configuration)
    {
        super(configuration);
    }

    public void CreateRequest(ConsultationRequestModel consultationRequestModel, OnCreated onCreated)
    {
        // Unlike the other methods here, this one targets a separate absolute base with the path
        // Create, and passes no parameter map.
        RHSRequestObject requestObject = prepareRequestObjectWithOtherEndPoint(
                "https://core.telemed.example/api/",
                "Create",
                HttpClient.RequestType.POST,
                null);

        // Both fields are set only after the request object exists. They carry the model as its
        // toJson() output in place of the parameter map, which is null above.
        requestObject.buildJson = true;
        requestObject.body = consultationRequestModel.toJson();
        httpClient.execute(requestObject, onCreated);
    }

    public void CreateRequestOnDuty(ConsultationRequestModel consultationRequestModel, OnCreated onCreated)
    {
        // Uses the version-1 overload. It POSTs to request with the model's getParams() map,
        // whereas CreateRequest sends JSON to another base.
        RHSRequestObject requestObject = prepareRequestObject(
                1,//version
                "request",
                HttpClient.RequestType.POST,
                consultationRequestModel.getParams());

        httpClient.execute(requestObject, onCreated);
    }
    public void GetReport(long requestId, OnRequestEntityComplete<ConsultationReport> onComplete)
    {
        HashMap<String, String> params = new HashMap<>();
        // requestId is a primitive long, so it is autoboxed to a non-null value and the key is
        // always present. For example, 42 gives requestId=42 on the report GET.
        RequestModelBase.putIfNotNull(params, "requestId", requestId);

        RHSRequestObject requestObject = prepareRequestObject("report", HttpClient.RequestType.GET, params);
        httpClient.execute(requestObject, new RHSParser<>(ConsultationReport.class), onComplete);
    }
    public void GetRequest(long requestId, OnRequestEntityComplete<ConsultationRequest> onComplete)
    {
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "requestId", requestId);

        RHSRequestObject requestObject = prepareRequestObject("request", HttpClient.RequestType.GET, params);
        httpClient.execute(requestObject, new RHSParser<>(ConsultationRequest.class), onComplete);
    }
    public void GetAllRequests(ConsultationRequestsModel consultationRequestsModel, OnRequestCollectionComplete<ConsultationRequestForListView> onComplete)
    {
        // All filtering and paging come from the model's getParams() map, and each item is parsed
        // as ConsultationRequestForListView.
        RHSRequestObject requestObject = prepareRequestObject("requests", HttpClient.RequestType.GET, consultationRequestsModel.getParams());
        httpClient.execute(requestObject, new RHSParser<>(ConsultationRequestForListView.class), onComplete);
    }


    public void GetUserRequests(PagingRequest pagingRequest, OnRequestCollectionComplete<ConsultationRequestWithProfile> onComplete)
    {
        // Uses the version-2 overload of user-requests, with paging taken from the PagingRequest
        // map.
        RHSRequestObject requestObject = prepareRequestObject(2, "user-requests", HttpClient.RequestType.GET, pagingRequest.getParams());
        httpClient.execute(requestObject, new RHSParser<>(ConsultationRequestWithProfile.class), onComplete);
    }
    public void GetUserRequestsWithStatus(ArrayList<Long> statuses, boolean forDoctis, boolean isProfessional, PagingRequest pagingRequest, OnRequestCollectionComplete<ConsultationRequestWithProfile> onComplete)
    {
        // The filters are put into the map that getParams() returned, and the same version-2 call
        // as GetUserRequests is then made. Both flags are primitive booleans, so they are always
        // non-null when added.
        HashMap<String, String> params = pagingRequest.getParams();
        RequestModelBase.putIfNotNull(params, "statuses", statuses);
        RequestModelBase.putIfNotNull(params, "forDoctis", forDoctis);
        RequestModelBase.putIfNotNull(params, "isFoodFessional", isProfessional);
        RHSRequestObject requestObject = prepareRequestObject(2, "user-requests", HttpClient.RequestType.GET, params);
        httpClient.execute(requestObject, new RHSParser<>(ConsultationRequestWithProfile.class), onComplete);
    }
    public void GetTargetDoctorRequest(long requestId, OnRequestEntityComplete<ConsultationRequestForListView> onComplete)
    {
        HashMap<String, String> params = new HashMap<>();
        // Here the id is sent under the key id, not requestId as in GetRequest.
        RequestModelBase.putIfNotNull(params, "id", requestId);

        RHSRequestObject requestObject = prepareRequestObject("target-doctor-request", HttpClient.RequestType.GET, params);
        httpClient.execute(requestObject, new RHSParser<>(ConsultationRequestForListView.class), onComplete);
    }

    public void GetDoctorRequests(long doctorSpecializationId, OnRequestCollectionComplete<ConsultationRequestForListView> onComplete)
    {
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "status", doctorSpecializationId);

        RHSRequestObject requestObject = prepareRequestObject("doctor-specialization-requests", HttpClient.RequestType.GET, params);
        httpClient.execute(requestObject, new RHSParser<>(ConsultationRequestForListView.class), onComplete);
    }

    public void ConsultationHistory(long requestId, OnRequestEntityComplete<ConsultationHistoryResponse> onComplete)
    {
        // The id comes first in the path: 42 becomes 42/history under this controller.
        RHSRequestObject requestObject = prepareRequestObject(String.format("%s/history",requestId), HttpClient.RequestType.GET, null);
        httpClient.execute(requestObject, new RHSParser<>(ConsultationHistoryResponse.class), onComplete);
    }

    public void GetProtocol(long requestId, OnRequestEntityComplete<ConsultationProtocolResponse> onComplete)
    {
        // The id comes after the segment here, so 42 gives protocol/42. ConsultationProtocol below
        // requests 42/protocol instead, and both parse into ConsultationProtocolResponse.
        RHSRequestObject requestObject = prepareRequestObject(String.format("protocol/%s",requestId), HttpClient.RequestType.GET, null);
        httpClient.execute(requestObject, new RHSParser<>(ConsultationProtocolResponse.class), onComplete);
    }

    public void ConsultationProtocol(long requestId, OnRequestEntityComplete<ConsultationProtocolResponse> onComplete)
    {
        RHSRequestObject requestObject = prepareRequestObject(String.format("%s/protocol",requestId), HttpClient.RequestType.GET, null);
        httpClient.execute(requestObject, new RHSParser<>(ConsultationProtocolResponse.class), onComplete);
    }
    /**
     * Список специалистов, которых можно добавить в консилиум консультации
     *
     * @param requestId - идентификатор консультации
     * @param doctorListRequestModel - параметры запроса списка докторов
     * @param onComplete
     */
    public void ConsultationConsiliumAvailableDoctors(long requestId, DoctorListRequestModel doctorListRequestModel, OnRequestCollectionComplete<DoctorProfileWithSpecialization> onComplete)
    {
        // For example, id 42 gives 42/consilium/available-doctor-specializations, with the filters
        // from doctorListRequestModel.getParams() sent as parameters.
        RHSRequestObject requestObject = prepareRequestObject(String.format("%s/consilium/available-doctor-specializations",requestId), HttpClient.RequestType.GET, doctorListRequestModel.getParams());
        httpClient.execute(requestObject, new RHSParser<>(DoctorProfileWithSpecialization.class), onComplete);
    }

    /**
     * Оповестить пациента по SMS
     * @param smsModel
     * @param onComplete
     */
    public void ConsultationSendSms(ConsultationSmsModel smsModel, OnRequestComplete onComplete)
    {
        // A POST built from the model's map. Because no parser is passed, the result reaches the
        // caller only through onComplete.
        RHSRequestObject requestObject = prepareRequestObject("send-sms", HttpClient.RequestType.POST, smsModel.getParams());
        httpClient.execute(requestObject, onComplete);
    }

    public void SetStars(ConsultationSetStarsModel setStarsModel, OnRequestComplete onComplete)
    {
        // Like the SMS call, this sends only the model's map and reports through onComplete.
        RHSRequestObject requestObject = prepareRequestObject("set_stars", HttpClient.RequestType.POST, setStarsModel.getParams());
        httpClient.execute(requestObject, onComplete);
    }

    public void CreateResponse(long requestId, String answer, long doctorProfileId, OnRequestComplete onComplete)
    {
        HashMap<String, String> params = new HashMap<>();
        // The keys are capitalised. Both ids are primitives and so are always present, while
        // answer is a String reference.
        RequestModelBase.putIfNotNull(params, "RequestId", requestId);
        RequestModelBase.putIfNotNull(params, "Answer", answer);
        RequestModelBase.putIfNotNull(params, "DoctorProfileId", doctorProfileId);

        RHSRequestObject requestObject = prepareRequestObject("response",HttpClient.RequestType.POST,params);
        httpClient.execute(requestObject, onComplete);
    }

    /**
     * Закрепить за доктором указанный запрос
     * @param doctorProfile
     * @param requestId
     * @param onComplete
     */
    public void LockRequest(long doctorProfile, long requestId, OnRequestComplete onComplete)
    {
        // The format arguments follow the path, not the parameter order. For example,
        // doctorProfile 7 and requestId 42 give 42/lock/7.
        RHSRequestObject requestObject = prepareRequestObject(String.format("%s/lock/%s",requestId, doctorProfile), HttpClient.RequestType.POST, null);
        httpClient.execute(requestObject, onComplete);
    }

    public void UnlockRequest(long requestId, OnRequestComplete onComplete)
    {
        // Unlocking is a PUT on <id>/unlock and takes no doctor id, while locking is a POST.
        RHSRequestObject requestObject = prepareRequestObject(String.format("%s/unlock", requestId), HttpClient.RequestType.PUT, null);
        httpClient.execute(requestObject, onComplete);
    }

    public void CreateProtocol(ConsultationProtocolModel consultationProtocolModel, OnCreated onCreated)
    {
        // Creating and updating a protocol send the same model's map to the same protocol path.
        // Only POST versus PUT differs, and only creation reports through OnCreated.
        RHSRequestObject requestObject = prepareRequestObject("protocol", HttpClient.RequestType.POST, consultationProtocolModel.getParams());
        httpClient.execute(requestObject, onCreated);
    }

    public void UpdateProtocol(ConsultationProtocolModel consultationProtocolModel, OnRequestComplete onComplete)
    {
        RHSRequestObject requestObject = prepareRequestObject("protocol", HttpClient.RequestType.PUT, consultationProtocolModel.getParams());
        httpClient.execute(requestObject, onComplete);
    }
    public void AddFilesToRequest(long requestId, String fileSetId, ArrayList<String> fileNames, OnRequestComplete onComplete)
    {
        // For example, 42 and set s1 give 42/add-request-files/s1. The fileSetId is inserted as
        // given, and the names are sent under FileNames with PUT.
        String path = String.format("%s/add-request-files/%s", requestId, fileSetId);
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "FileNames", fileNames);

        RHSRequestObject requestObject = prepareRequestObject(path, HttpClient.RequestType.PUT, params);
        httpClient.execute(requestObject, onComplete);
    }
    public void HasClosedConsultations(OnRequestEntityComplete<BooleanResponse> onComplete)
    {
        String path = "has-closed-consultations";
        // No parameters are sent, and the reply is parsed into a single BooleanResponse.
        RHSRequestObject requestObject = prepareRequestObject(path, HttpClient.RequestType.GET, null);
        httpClient.execute(requestObject, new RHSParser<>(BooleanResponse.class), onComplete);
    }

    public void CreateConsilium(long requestId, ArrayList<String> members, OnRequestComplete onComplete)
    {
        // Both consilium calls POST the member list under the key Members. This one targets
        // 42/consilium for id 42, and AddConsiliumMembers targets 42/consilium/members.
        String path = String.format("%s/consilium", requestId);
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "Members", members);

        RHSRequestObject requestObject = prepareRequestObject(path, HttpClient.RequestType.POST, params);
        httpClient.execute(requestObject, onComplete);
    }

    public void AddConsiliumMembers(long requestId, ArrayList<String> members, OnRequestComplete onComplete)
    {
        String path = String.format("%s/consilium/members", requestId);
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "Members", members);

        RHSRequestObject requestObject = prepareRequestObject(path, HttpClient.RequestType.POST, params);
        httpClient.execute(requestObject, onComplete);
    }

    public void GetTimeLine(long requestId, OnRequestCollectionComplete<ConsultationTimeline> onComplete)
    {
        // A GET on <id>/timeline, whose items are parsed as ConsultationTimeline in a collection
        // callback.
        String path = String.format("%s/timeline", requestId);
        RHSRequestObject requestObject = prepareRequestObject(path, HttpClient.RequestType.GET, null);
        httpClient.execute(requestObject, new RHSParser<>(ConsultationTimeline.class), onComplete);
    }

    public void AddExaminationsToRequest(ConsultationExaminationsRequestModel model, OnRequestComplete onComplete)
    {
        String path = "examinations";
        // The path is fixed, so whatever identifies the consultation must come from the model's
        // getParams() map.
        RHSRequestObject requestObject = prepareRequestObject(path, HttpClient.RequestType.PUT, model.getParams());
        httpClient.execute(requestObject, onComplete);
    }

    public void DeleteConsultationFiles(long requestId, ArrayList<String> fileNames, OnRequestComplete onComplete) {
        // Removal is a PUT to <id>/delete-request-files with a FileNames list, and it takes no
        // fileSetId, unlike AddFilesToRequest.
        String path = String.format("%s/delete-request-files", requestId);
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "FileNames", fileNames);

        RHSRequestObject requestObject = prepareRequestObject(path, HttpClient.RequestType.PUT, params);
        httpClient.execute(requestObject, onComplete);
    }

    /**
     * The value keeps its trailing slash, and the relative paths above, such as 42/history or
     * report, start without one.
     */
    @Override
    protected String getControllerName()
    {
        return "consultation/";
    }
}
