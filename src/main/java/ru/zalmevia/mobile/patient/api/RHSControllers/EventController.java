package ru.zalmevia.mobile.patient.api.RHSControllers;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnCreated;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.HttpClient;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Event.EventDoctorVisitModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Event.EventMedicamentModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Event.EventAppointmentResponseModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Event.EventMedicamentResponseModel;
import ru.zalmevia.mobile.patient.api.RHSParser;
import ru.zalmevia.mobile.patient.api.RHSRequestObject;

/**
 * This class provide API for a <b>EventController</b> controller
 *
 */
public class EventController extends ControllerBase{
    /**
     * Initialize EventController with current configuration
     * @param config current configuration
     */
    public EventController(RHSConfiguration config) {
        // Routes below resolve to ".../v1/events/<route>".
        super(config);
    }

    /**
     * Delegate to create doctor visit event
     * @param doctorVisitModel current doctor model object
     * @param onCreated delegate method will be call after creation method complete
     */
    public void SaveDoctorVisit(EventDoctorVisitModel doctorVisitModel, OnCreated onCreated){
        // The model is turned into string query params via getParams(), so a null model throws
        // before any request is made.
        RHSRequestObject requestObject = prepareRequestObject("appointment", HttpClient.RequestType.POST, doctorVisitModel.getParams());
        httpClient.execute(requestObject, onCreated);
    }

    /**
     * Delegate to create medicament object
     * @param medicamentModel current medicament model object
     * @param onCreated delegate method will be call after creation method complete
     */
    public void SaveMedcamental(EventMedicamentModel medicamentModel, OnCreated onCreated){
        // Same pattern as SaveDoctorVisit, posted to the "medicine" route.
        RHSRequestObject requestObject = prepareRequestObject("medicine", HttpClient.RequestType.POST, medicamentModel.getParams());
        httpClient.execute(requestObject, onCreated);
    }

    /**
     * Delegate to get appointment event
     * @param eventId event identifier
     * @param onRequestEntityComplete delegate method will be call after complete request
     */
    public void GetAppointmentEvent(long eventId, OnRequestEntityComplete<EventAppointmentResponseModel> onRequestEntityComplete){
        // Same route as GetMedicineEvent. The route does not say which kind of event it is, so the
        // caller must pick the method whose parser matches the event's type.
        RHSRequestObject requestObject = prepareRequestObject(String.format("event/%d", eventId), HttpClient.RequestType.GET, null);
        httpClient.execute(requestObject, new RHSParser(EventAppointmentResponseModel.class), onRequestEntityComplete);
    }

    /**
     * Delegate to get medicine event
     * @param eventId event identifier
     * @param onRequestEntityComplete delegate method will be call after complete request
     */
    public void GetMedicineEvent(long eventId, OnRequestEntityComplete<EventMedicamentResponseModel> onRequestEntityComplete){
        // Same "event/<id>" route as GetAppointmentEvent, parsed as a medicament event instead.
        RHSRequestObject requestObject = prepareRequestObject(String.format("event/%d", eventId), HttpClient.RequestType.GET, null);
        httpClient.execute(requestObject, new RHSParser(EventMedicamentResponseModel.class), onRequestEntityComplete);
    }

    /**
     * Delegate to delete event
     * @param eventId event identifier
     */
    public void DeleteEvent(long eventId, OnRequestComplete onRequestComplete){
        // Same route as the getters, using DELETE.
        RHSRequestObject requestObject = prepareRequestObject(String.format("event/%d", eventId), HttpClient.RequestType.DELETE, null);
        httpClient.execute(requestObject, onRequestComplete);
    }

    /**
     * Delegate to remove future events
     * @param eventId event identifier
     * @param onRequestComplete delegate method will be call after complete request
     */
    public void DeleteFutureEvents(long eventId, OnRequestComplete onRequestComplete){
        // Removing future events uses PUT on a separate route, not DELETE.
        RHSRequestObject requestObject = prepareRequestObject(String.format("event/remove-future/%d", eventId), HttpClient.RequestType.PUT, null);
        httpClient.execute(requestObject, onRequestComplete);
    }

    /**
     * Update appointment event with support object and event id
     * @param eventId event identifier
     * @param eventDoctorVisitModel current event-doctor object
     */
    public void UpdateAppointmentEvent(long eventId, EventDoctorVisitModel eventDoctorVisitModel, OnRequestComplete onRequestComplete){
        // The model's params replace the appointment fields of event <eventId> through PUT.
        RHSRequestObject requestObject = prepareRequestObject(String.format("event/%d/appointment", eventId), HttpClient.RequestType.PUT, eventDoctorVisitModel.getParams());
        httpClient.execute(requestObject, onRequestComplete);
    }

    /**
     * Delegate to update medictne event
     * @param eventId event identifier
     * @param updateEventMedicamentModel object for medicament
     * @param onRequestComplete delegate method will be call after complete request
     */
    public void UpdateMedicineEvent(long eventId, EventMedicamentModel updateEventMedicamentModel, OnRequestComplete onRequestComplete){
        // PUT with the medicament model's params on the route as written.
        RHSRequestObject requestObject = prepareRequestObject(String.format("event/%d/medecine", eventId), HttpClient.RequestType.PUT, updateEventMedicamentModel.getParams());
        httpClient.execute(requestObject, onRequestComplete);
    }


    @Override
    protected String getControllerName(){
        // The trailing "/" is needed because routes are appended without a separator.
        return "events/";
    }
}
