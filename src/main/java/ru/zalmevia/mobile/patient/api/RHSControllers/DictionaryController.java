package ru.zalmevia.mobile.patient.api.RHSControllers;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.HttpClient;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary.DictionaryModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary.EducationDocumentsModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary.EventDailyPeriodModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary.EventTimeShiftModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary.LanguageModel;
import ru.zalmevia.mobile.patient.api.RHSParser;
import ru.zalmevia.mobile.patient.api.RHSRequestObject;

/**
 * This class provide API for a <b>DictionaryController</b> controller
 *
 */
public class DictionaryController extends ControllerBase{

    /**
     * Instantiate DictionaryController class
     * @param config current configuration
     */
    public DictionaryController(RHSConfiguration config) {
        // Routes below resolve to ".../v1/dictionary/<route>".
        super(config);
    }

    /**
     * Delegate to retrieve a specialization
     * @param onRequestCollectionComplete delegate method will be call after request complete
     */
    public void Specializations(OnRequestCollectionComplete<DictionaryModel> onRequestCollectionComplete){
        // Goes through the shared helper, so the result is parsed as plain DictionaryModel items.
        Dictionary("specializations", onRequestCollectionComplete);
    }

    /**
     * Возвращает информацию о существующих специализациях во всей системе. Если выставлен заголовок «If-Modified-Since», то будет анализироваться дата последнего изменения в реестре.
     * @param onRequestCollectionComplete delegate method will be call after request complete
     */
    public void ExistSpecializations(String modifiedValue, OnRequestCollectionComplete<DictionaryModel> onRequestCollectionComplete){
        RHSRequestObject requestObjects = prepareRequestObject("existspecializations", HttpClient.RequestType.GET, null);
        // The caller's value is sent as the HTTP If-Modified-Since header. Per the method
        // description, the server then compares it with the registry's last change date.
        requestObjects.addHeader("If-Modified-Since", modifiedValue);
        httpClient.execute(requestObjects, new RHSParser(DictionaryModel.class), onRequestCollectionComplete);
    }

    /**
     * Delegate to retrieve a language list
     * @param onRequestCollectionComplete delegate method will be call after request complete
     */
    public void Languages(OnRequestCollectionComplete<LanguageModel> onRequestCollectionComplete){
        // Unlike the other lists, this one is parsed as LanguageModel, not DictionaryModel.
        RHSRequestObject requestObjects = prepareRequestObject("languages", HttpClient.RequestType.GET, null);
        httpClient.execute(requestObjects, new RHSParser(LanguageModel.class), onRequestCollectionComplete);
    }

    /**
     * Delegate to retrieve a qualification list
     * @param onRequestCollectionComplete delegate method will be call after request complete
     */
    public void Qualifications(OnRequestCollectionComplete<DictionaryModel> onRequestCollectionComplete){
        Dictionary("qualifications", onRequestCollectionComplete);
    }

    /**
     * Delegate to retrieve diagnosis types list
     * @param onRequestCollectionComplete delegate method will be call after request complete
     */
    public void DiagnosisTypes(OnRequestCollectionComplete<DictionaryModel> onRequestCollectionComplete){
        Dictionary("diagnosis-types", onRequestCollectionComplete);
    }

    /**
     * Delegate to retrieve event daily periods for extra information
     * @param onRequestCollectionComplete delegate method will be call after request complete
     */
    public void EventDailyPeriods(OnRequestCollectionComplete<EventDailyPeriodModel> onRequestCollectionComplete){
        // Uses the typed overload because these items carry more fields than DictionaryModel.
        Dictionary("event-daily-periods", EventDailyPeriodModel.class, onRequestCollectionComplete);
    }

    /**
     * Delegate to retrieve a reception plane information
     * @param onRequestCollectionComplete delegate method will be call after request complete
     */
    public void ReceptionPlan(OnRequestCollectionComplete<DictionaryModel> onRequestCollectionComplete){
        Dictionary("reception-plan",  onRequestCollectionComplete);
    }

    /**
     * Delegate to retrieve a time shift information
     * @param onRequestCollectionComplete delegate method will be call after request complete
     */
    public void EventTimeShift(OnRequestCollectionComplete<EventTimeShiftModel> onRequestCollectionComplete){
        // Typed overload, parsed as EventTimeShiftModel.
        Dictionary("event-time-shift", EventTimeShiftModel.class,  onRequestCollectionComplete);
    }

    /**
     * Delegate to retrieve a user online status information
     * @param onRequestCollectionComplete delegate method will be call after request complete
     */
    public void UserOnlineStatuses(OnRequestCollectionComplete<DictionaryModel> onRequestCollectionComplete){
        Dictionary("profile-online-statuses", onRequestCollectionComplete);
    }

    /**
     * Delegate to retrieve a education document information
     * @param onRequestCollectionComplete delegate method will be call after request complete
     */
    public void EducationDocuments(OnRequestCollectionComplete<EducationDocumentsModel> onRequestCollectionComplete){
        // Typed overload, parsed as EducationDocumentsModel.
        Dictionary("education-documents", EducationDocumentsModel.class, onRequestCollectionComplete);
    }

    /**
     * Fetches notification types. Like ExistSpecializations, it sends the caller's value as
     * If-Modified-Since and parses DictionaryModel items.
     */
    public void NotificationTypes(String modifiedValue, OnRequestCollectionComplete<DictionaryModel> onRequestCollectionComplete){
        RHSRequestObject requestObjects = prepareRequestObject("notification-types", HttpClient.RequestType.GET, null);
        requestObjects.addHeader("If-Modified-Since", modifiedValue);

        httpClient.execute(requestObjects, new RHSParser(DictionaryModel.class), onRequestCollectionComplete);
    }

    /**
     * Delegate to retrieve dictionary object
     * @param route api route
     * @param onRequestCollectionComplete delegate method will be call after request complete
     */
    public void Dictionary(String route, OnRequestCollectionComplete<DictionaryModel> onRequestCollectionComplete){
        // Shared GET for dictionaries whose items fit DictionaryModel. The route is appended after
        // "dictionary/" unchanged.
        RHSRequestObject requestObjects = prepareRequestObject(route, HttpClient.RequestType.GET, null);
        httpClient.execute(requestObjects, new RHSParser(DictionaryModel.class), onRequestCollectionComplete);
    }

    /**
     * Delegate to retrieve dictionary object by custom model type
     * @param route api route
     * @param classOfC custom model type parameter
     * @param onRequestCollectionComplete delegate method will be call after request complete
     */
    public <T extends DictionaryModel> void Dictionary(String route, Class<T> classOfC, OnRequestCollectionComplete<T> onRequestCollectionComplete){
        // Same request as the overload above. The parser uses classOfC, which must be a
        // DictionaryModel subtype matching the route's payload.
        RHSRequestObject requestObjects = prepareRequestObject(route, HttpClient.RequestType.GET, null);
        httpClient.execute(requestObjects, new RHSParser(classOfC), onRequestCollectionComplete);
    }


    @Override
    protected String getControllerName(){
        // The trailing "/" is needed because routes are appended without a separator.
        return "dictionary/";
    }

}
