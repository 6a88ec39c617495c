package ru.zalmevia.mobile.patient.api.RHSControllers;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.HttpClient;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Counters.CounterDoctorModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Counters.CounterPatientModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Counters.LastConsultationDoctorModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Counters.LastConsultationModel;
import ru.zalmevia.mobile.patient.api.RHSParser;
import ru.zalmevia.mobile.patient.api.RHSRequestObject;

/**
 * This class provide API for a <b>CountersController</b> controller
 *
 */
public class CountersController extends ControllerBase{

    /**
     * This header name differs only in case from the "appType" header set in
     * ControllerBase.getConstantHeaders.
     */
    private static final String APP_TYPE = "AppType";
    private static final String APP_TYPE_DOCTOR = "doctorApp";
    private static final String APP_TYPE_PATIENT = "patientApp";

    /**
     * Routes below are appended to "counters/" under the configured endpoint, version 1.
     */
    public CountersController(RHSConfiguration config) {
        super(config);
    }

    /**
     * Delegate to retrieve a patient counter information
     * @param onRequestEntityComplete delegate method will be call after request complete
     */
    public void PatientCounter(OnRequestEntityComplete<CounterPatientModel> onRequestEntityComplete){
        // No query parameters. The AppType header tells the server which side's counters are
        // wanted.
        RHSRequestObject requestObjects = prepareRequestObject("patient", HttpClient.RequestType.GET, null);
        requestObjects.addHeader(APP_TYPE, APP_TYPE_PATIENT);
        httpClient.execute(requestObjects, new RHSParser(CounterPatientModel.class), onRequestEntityComplete);
    }

    /**
     * Delegate to retrieve a doctor counter information
     * @param onRequestEntityComplete delegate method will be call after request complete
     */
    public void DoctorCounter(OnRequestEntityComplete<CounterDoctorModel> onRequestEntityComplete){
        RHSRequestObject requestObjects = prepareRequestObject("doctor", HttpClient.RequestType.GET, null);
        requestObjects.addHeader(APP_TYPE, APP_TYPE_DOCTOR);
        httpClient.execute(requestObjects, new RHSParser(CounterDoctorModel.class), onRequestEntityComplete);
    }

    /**
     * Delegate to get last event for consultations
     * @param onRequestEntityComplete delegate method will be call after request complete
     */
    public void GetLastEventForConsultations(OnRequestEntityComplete<LastConsultationModel> onRequestEntityComplete){
        // Same route as GetLastConsultations. Only the AppType header (patient here) and the
        // parsed shape (single entity here) differ.
        RHSRequestObject requestObjects = prepareRequestObject("last-consultations", HttpClient.RequestType.GET, null);
        requestObjects.addHeader(APP_TYPE, APP_TYPE_PATIENT);
        httpClient.execute(requestObjects, new RHSParser(LastConsultationModel.class), onRequestEntityComplete);
    }

    /**
     * Delegate to mark as readed protocol
     * @param id id of protocol
     * @param appType "patientApp" or "doctorApp"
     * @param onRequestComplete delegate method will be call after request complete
     */
    public void ProtocolMarkAsReaded(long id, String appType, OnRequestComplete onRequestComplete){
        // The id is formatted with %d. For example, id 42 gives route
        // "protocol/42/mark-as-readed", that is ".../v1/counters/protocol/42/mark-as-readed".
        MarkAsReaded(String.format("protocol/%d/mark-as-readed", id), appType, onRequestComplete);
    }

    /**
     * Delegate to mark consultation as readed
     * @param id id of consultation
     * @param appType "patientApp" or "doctorApp"
     * @param onRequestComplete delegate method will be call after request complete
     */
    public void ConsultationMarkAsReaded(long id, String appType, OnRequestComplete onRequestComplete){
        MarkAsReaded(String.format("consultation/%d/mark-as-readed", id), appType, onRequestComplete);
    }

    /**
     * Delegate to mark chat consultation as readed
     * @param id id of chat consultation
     * @param appType "patientApp" or "doctorApp"
     * @param onRequestComplete delegate method will be call after request complete
     */
    public void ConsultationChatMarkAsReaded(long id, String appType, OnRequestComplete onRequestComplete){
        MarkAsReaded(String.format("consultation/%d/chat/mark-as-readed", id), appType, onRequestComplete);
    }

    /**
     * Delegate to mark consultation consilium as readed
     * @param id id of consultation
     * @param appType "patientApp" or "doctorApp"
     * @param onRequestComplete delegate method will be call after request complete
     */
    public void ConsultationConciliumMarkAsReaded(long id, String appType, OnRequestComplete onRequestComplete){
        MarkAsReaded(String.format("consultation/%d/consilium/mark-as-readed", id), appType, onRequestComplete);
    }

    /**
     * Delegate to mark in-progress consultation as readed
     * @param id id of consultation
     * @param appType "patientApp" or "doctorApp"
     * @param onRequestComplete delegate method will be call after request complete
     */
    public void MarkAsReadedRequestInProgress(long id, String appType, OnRequestComplete onRequestComplete){
        MarkAsReaded(String.format("consultation/%d/mark-as-readed-inprogress", id), appType, onRequestComplete);
    }

    /**
     * Delegate to get last consualtations
     * @param onRequestCollectionComplete delegate method will be call after request complete
     */
    public void GetLastConsultations(OnRequestCollectionComplete<LastConsultationDoctorModel> onRequestCollectionComplete){
        // Same route as GetLastEventForConsultations. The doctor AppType header makes the server
        // return a collection, parsed as LastConsultationDoctorModel items.
        RHSRequestObject requestObjects = prepareRequestObject("last-consultations", HttpClient.RequestType.GET, null);
        requestObjects.addHeader(APP_TYPE, APP_TYPE_DOCTOR);
        httpClient.execute(requestObjects, new RHSParser(LastConsultationDoctorModel.class), onRequestCollectionComplete);
    }



    /**
     * Delegate to get app type for doctor
     * @return {@link String}
     */
    public String getAppTypeDoctor(){
        // Use these getters to get the exact values MarkAsReaded-based methods expect for appType.
        return APP_TYPE_DOCTOR;
    }

    /**
     * Delegate to get app type for patient
     * @return {@link String}
     */
    public String getAppTypePatient(){
        return APP_TYPE_PATIENT;
    }

    /**
     * Private delegate to mark as readed object
     * @param route api route
     * @param appType client type "patientApp" or "doctorApp"
     * @param onRequestComplete delegate method will be call after request complete
     */
    private void MarkAsReaded(String route, String appType, OnRequestComplete onRequestComplete){
        // PUT with no parameters. appType is sent as given and is not checked against the two
        // known values.
        RHSRequestObject requestObjects = prepareRequestObject(route, HttpClient.RequestType.PUT, null);
        requestObjects.addHeader(APP_TYPE, appType);
        // No parser is passed; only completion is reported, with no response body model.
        httpClient.execute(requestObjects, onRequestComplete);
    }


    @Override
    protected String getControllerName(){
        // The trailing "/" is required because the base class appends the route directly after
        // this name.
        return "counters/";
    }
}
