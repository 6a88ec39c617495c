/*
 * Sends medical-card requests: reading the card and main-screen data, managing allergic reactions,
 * saving the comment, blood type, Rh factor, weight and height, and listing a patient's
 * consultation requests, reports and files. Each method builds a request object with the inherited
 * prepareRequestObject, using a path relative to this controller and optional parameters, then
 * passes it to the shared httpClient. Reads supply an RHSParser for the expected model, either a
 * single entity or a collection, while writes pass only a completion callback. Numeric ids are
 * written into paths as decimal text through %s.
 */
package ru.zalmevia.mobile.patient.api.RHSControllers;

import java.util.ArrayList;
import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.HttpClient;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationReport;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationRequestForListView;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.File.FileInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.MedicalCard.MainScreenData;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.MedicalCard.MedicalCard;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.MedicalCard.Reaction;
import ru.zalmevia.mobile.patient.api.RHSParser;
import ru.zalmevia.mobile.patient.api.RHSRequestObject;

public class MedicalCardController extends ControllerBase {
    @Override
    protected String getControllerName() {
        return "emc/";
    }

    public MedicalCardController(RHSConfiguration config){
        super(config);
    }

    /**
     * Uses an empty path, with no id in it, unlike GetPatientMedicalCard.
     */
    public void GetMedicalCardForPatient(OnRequestEntityComplete<MedicalCard> callback){
        RHSRequestObject requestObject = prepareRequestObject("", HttpClient.RequestType.GET, null);
        httpClient.execute(requestObject, new RHSParser(MedicalCard.class), callback);
    }

    /**
     * Example: id 17 gives the path /17.
     */
    public void GetPatientMedicalCard(long id, OnRequestEntityComplete<MedicalCard> callback){
        RHSRequestObject requestObject = prepareRequestObject(String.format("/%s", id), HttpClient.RequestType.GET, null);
        httpClient.execute(requestObject, new RHSParser(MedicalCard.class), callback);
    }

    /**
     * Parsed as a single MainScreenData entity rather than a collection.
     */
    public void GetMainScreenData(OnRequestEntityComplete<MainScreenData> callback){
        RHSRequestObject requestObject = prepareRequestObject("main-screen-data", HttpClient.RequestType.GET, null);
        httpClient.execute(requestObject, new RHSParser(MainScreenData.class), callback);
    }


    /**
     * Lists reactions at reaction. GetPatientReactions puts the patient id in front, for example
     * 17/reaction.
     */
    public void GetReactions(OnRequestCollectionComplete<Reaction> callback){
        RHSRequestObject requestObject = prepareRequestObject("reaction", HttpClient.RequestType.GET, null);
        httpClient.execute(requestObject, new RHSParser(Reaction.class), callback);
    }

    public void GetPatientReactions(long id, OnRequestCollectionComplete<Reaction> callback){
        RHSRequestObject requestObject = prepareRequestObject(String.format("%s/reaction", id), HttpClient.RequestType.GET, null);
        httpClient.execute(requestObject, new RHSParser(Reaction.class), callback);
    }

    /**
     * Creates a reaction by POST to reaction with Name and Description. UpdateReaction sends the
     * same two fields by PUT to reaction/<id>.
     */
    public void SaveAllergicReaction(String name, String description, OnRequestComplete callback){
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "Name", name);
        RequestModelBase.putIfNotNull(params, "Description", description);
        RHSRequestObject requestObject = prepareRequestObject("reaction", HttpClient.RequestType.POST, params);
        httpClient.execute(requestObject, callback);
    }

    public void SaveComment(String comment, OnRequestComplete callback){
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "Comment", comment);
        RHSRequestObject requestObject = prepareRequestObject("text", HttpClient.RequestType.PUT, params);
        httpClient.execute(requestObject, callback);
    }

    /**
     * bloodType is sent as a number, but rhFactor is turned into a boolean: 1 sends true, and 0, 2
     * or any other value sends false.
     */
    public void SaveRhFactor(int bloodType, int rhFactor, OnRequestComplete callback){
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "BloodType", bloodType);
        RequestModelBase.putIfNotNull(params, "RhFactor", rhFactor == 1);
        RHSRequestObject requestObject = prepareRequestObject("rh-factor", HttpClient.RequestType.PUT, params);
        httpClient.execute(requestObject, callback);
    }

    /**
     * Example: reactionId 42 gives DELETE reaction/42.
     */
    public void DeleteReaction(long reactionId, OnRequestComplete callback){
        RHSRequestObject requestObject = prepareRequestObject(String.format("reaction/%s", reactionId), HttpClient.RequestType.DELETE, null);
        httpClient.execute(requestObject, callback);
    }

    public void UpdateReaction(long reactionId, String name, String description, OnRequestComplete callback){
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "Name", name);
        RequestModelBase.putIfNotNull(params, "Description", description);
        RHSRequestObject requestObject = prepareRequestObject(String.format("reaction/%s", reactionId), HttpClient.RequestType.PUT, params);
        httpClient.execute(requestObject, callback);
    }

    /**
     * The int argument is boxed, so putIfNotNull always receives a non-null value here, and the
     * same holds in UpdateHeight.
     */
    public void UpdateWeight(int weight, OnRequestComplete callback){
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "Weight", weight);
        RHSRequestObject requestObject = prepareRequestObject("weight", HttpClient.RequestType.PUT, params);
        httpClient.execute(requestObject, callback);
    }

    public void UpdateHeight(int height, OnRequestComplete callback){
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "Height", height);
        RHSRequestObject requestObject = prepareRequestObject("height", HttpClient.RequestType.PUT, params);
        httpClient.execute(requestObject, callback);
    }

    /**
     * current is sent as offset and all is sent as limit. Example: id 17, current 20, all 10
     * requests 17/requests with offset 20 and limit 10.
     */
    public void GetUserRequests(long id, int current, int all, OnRequestCollectionComplete<ConsultationRequestForListView> callback){
        String url = String.format("%s/requests", id);
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params,"offset", current);
        RequestModelBase.putIfNotNull(params,"limit", all);
        RHSRequestObject requestObject = prepareRequestObject(url, HttpClient.RequestType.GET, params);
        httpClient.execute(requestObject, new RHSParser(ConsultationRequestForListView.class), callback);
    }

    /**
     * Example: userId 5 and requestId 42 give the path 5/request/42, parsed as a single
     * ConsultationReport.
     */
    public void GetReport(long userId, long requestId, OnRequestEntityComplete<ConsultationReport> callback){
        String url = String.format("%s/request/%s", userId, requestId);
        RHSRequestObject requestObject = prepareRequestObject(url, HttpClient.RequestType.GET, null);
        httpClient.execute(requestObject, new RHSParser(ConsultationReport.class), callback);
    }

    /**
     * Example: id 17 lists FileInfo items at 17/files.
     */
    public void GetFiles(long id, OnRequestCollectionComplete<FileInfo> callback){
        String url = String.format("%s/files", id);
        RHSRequestObject requestObject = prepareRequestObject(url, HttpClient.RequestType.GET, null);
        httpClient.execute(requestObject, new RHSParser(FileInfo.class), callback);
    }


    /**
     * Posts the names as the FileNames parameter to add-files, and reports only completion.
     */
    public void AddFiles(ArrayList<String> fileNames, OnRequestComplete callback){
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "FileNames", fileNames);
        RHSRequestObject requestObject = prepareRequestObject("add-files", HttpClient.RequestType.POST, params);
        httpClient.execute(requestObject, callback);
    }

}
