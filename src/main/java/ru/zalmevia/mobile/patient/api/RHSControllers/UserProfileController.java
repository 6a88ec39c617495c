/*
 * Builds and sends HTTP requests for user-profile, doctor-profile, device, agreement,
 * family-profile, status and contact-phone endpoints of a remote service. Each public method
 * gathers its parameters, either in a local HashMap or from a request model's getParams, and
 * passes them with a short relative path and an HTTP method to one of the inherited
 * prepareRequestObject overloads. It then hands the resulting RHSRequestObject to the inherited
 * httpClient. Methods that expect data also pass an RHSParser bound to a response class, so the
 * caller's entity or collection callback receives typed objects. The others take a plain
 * OnRequestComplete. The class keeps no state of its own, so calls are independent of each other,
 * and results reach the caller only through the callback passed in.
 */
package ru.zalmevia.mobile.patient.api.RHSControllers;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.HttpClient;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.UserProfile.DoctorListRequestModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.UserProfile.DoctorSettingsModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.UserProfile.DoctorSpecializationModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.UserProfile.UserContactPhoneNumber;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.UserProfile.UserProfileRequestModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.UserProfile.VerifyUserContactPhoneNumber;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DoctorProfileForPatientResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DoctorProfileModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DoctorProfileWithSpecialization;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DoctorSpecializationsModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DoctorStatisticModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.FamilyProfileInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.StatusModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.UserAgreement;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.UserProfileResponse;
import ru.zalmevia.mobile.patient.api.RHSParser;
import ru.zalmevia.mobile.patient.api.RHSRequestObject;

/**
 * Declares no fields; the constructor only forwards config to ControllerBase, so the httpClient
 * and path-building behaviour used by every method come from there.
 */
public class UserProfileController extends ControllerBase {

    /**
     * Supplies the controller name to ControllerBase; the paths passed below carry no such prefix
     * themselves, and several use an empty path so that only the HTTP method tells them apart.
     */
    @Override
    protected String getControllerName() {
        return "profile/";
    }

    public UserProfileController(RHSConfiguration config) {
        super(config);
    }


    /**
     * Values are put into the map exactly as given, so a null argument becomes a null map value
     * rather than being skipped, unlike the putIfNotNull calls used elsewhere in this class.
     */
    public void Devices(String deviceId, String ApplicationType, String ClientPlatform, OnRequestComplete onRequestComplete){
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("ApplicationType", ApplicationType);
        params.put("ClientPlatform", ClientPlatform);

        RHSRequestObject requestObject = prepareRequestObject("devices",
                HttpClient.RequestType.POST,
                params);
        this.httpClient.execute(requestObject, onRequestComplete);
    }
    public void DeleteDeviceVrach(String deviceId, OnRequestComplete onRequestComplete){
        DeleteDevice(deviceId, "doctorApp", onRequestComplete);
    }

    public void DeleteDevicePatient(String deviceId, OnRequestComplete onRequestComplete){
        DeleteDevice(deviceId, "patientApp", onRequestComplete);
    }

    /**
     * The device id is written into the path as a query string rather than into params, which
     * stays empty; for example "abc" gives "device?deviceId=abc", and a null id gives
     * "device?deviceId=null" because String.format prints null as that text.
     */
    private void DeleteDevice(String deviceId, String ApplicationType, OnRequestComplete onRequestComplete){
        HashMap<String, String> params = new HashMap<>();

        RHSRequestObject requestObject = prepareRequestObject(
                String.format("%s?deviceId=%s", "device", deviceId),
                HttpClient.RequestType.DELETE,
                params);
        this.httpClient.execute(requestObject, onRequestComplete);
    }

    /**
     * The empty path with null params targets the controller root; GetUserProfile and
     * SaveUserProfile use the same empty path with GET and POST, so the request type alone selects
     * delete, read or save.
     */
    public void DeleteUserProfile(OnRequestComplete onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject("",
                HttpClient.RequestType.DELETE,
                null);
        this.httpClient.execute(requestObject, onRequestComplete);
    }

    /**
     * The parser is bound to UserProfileResponse, so the callback receives a single parsed entity
     * of that type.
     */
    public void GetUserProfile(OnRequestEntityComplete<UserProfileResponse> onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject("",
                HttpClient.RequestType.GET,
                null);
        this.httpClient.execute(requestObject, new RHSParser<>(UserProfileResponse.class), onRequestComplete);
    }

    /**
     * model.getParams() is evaluated before any request object exists, so a null model throws
     * NullPointerException and nothing is sent.
     */
    public void SaveUserProfile(UserProfileRequestModel model, OnRequestComplete onRequestComplete) {

        RHSRequestObject requestObject = prepareRequestObject("",
                HttpClient.RequestType.POST,
                model.getParams());
        this.httpClient.execute(requestObject, onRequestComplete);
    }
    /**
     * Same parameters and POST as SaveUserProfile, but built through
     * prepareRequestObjectWithOtherEndPoint with a fixed absolute base address and an empty path,
     * so the request goes to that address instead of the base used by prepareRequestObject.
     */
    public void SaveUserProfileAfterReg(UserProfileRequestModel model, OnRequestComplete onRequestComplete) {

        RHSRequestObject requestObject = prepareRequestObjectWithOtherEndPoint("https://core.service.example/api/","",
                HttpClient.RequestType.POST,
                model.getParams());
        this.httpClient.execute(requestObject, onRequestComplete);
    }

    public void SetDoctorStatus(Integer doctorStatusId, OnRequestComplete onRequestComplete) {

    }

    public void SetOnlineStatus(Boolean isOnline, OnRequestComplete onRequestComplete) {

    }

    /**
     * The numeric id is formatted into the path, so 42 gives "doctor/42"; SaveDoctorProfile uses
     * the same path with PUT.
     */
    public void GetDoctorProfile(long id, OnRequestEntityComplete<DoctorProfileModel> onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject(String.format("doctor/%s", id),
                HttpClient.RequestType.GET,
                null);
        this.httpClient.execute(requestObject, new RHSParser<>(DoctorProfileModel.class), onRequestComplete);
    }

    /**
     * Sends the specialization model's getParams map as request parameters, unlike
     * CreateDoctorSpecialization, which sends the same model type as a JSON body.
     */
    public void SaveDoctorProfile(long id, DoctorSpecializationModel model, OnRequestComplete onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject(String.format("doctor/%s", id),
                HttpClient.RequestType.PUT,
                model.getParams());
        this.httpClient.execute(requestObject, onRequestComplete);
    }

    /**
     * The plural path is paired with a collection callback; GetDoctorSpecialization uses the same
     * parser class with an entity callback and a singular path holding the id.
     */
    public void GetDoctorSpecializations(OnRequestCollectionComplete<DoctorSpecializationsModel> onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject(
                "doctor-specializations",
                HttpClient.RequestType.GET,
                null);
        this.httpClient.execute(requestObject, new RHSParser<>(DoctorSpecializationsModel.class), onRequestComplete);
    }

    public void GetDoctorSpecialization(long id, OnRequestEntityComplete<DoctorSpecializationsModel> onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject(
                String.format("doctor-specialization/%s", id),
                HttpClient.RequestType.GET,
                null);
        this.httpClient.execute(requestObject, new RHSParser<>(DoctorSpecializationsModel.class), onRequestComplete);
    }

    /**
     * prepareRequestObject receives null params here; buildJson and body are set on the returned
     * object afterwards, and they must be assigned before execute is called, or the request would
     * leave without the model's JSON.
     */
    public void CreateDoctorSpecialization(DoctorSpecializationModel model, OnRequestComplete onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject(
                "doctor-specialization",
                HttpClient.RequestType.POST,
                null);
        requestObject.buildJson = true;
        requestObject.body = model.toJson();
        this.httpClient.execute(requestObject, onRequestComplete);
    }

    /**
     * The filter comes entirely from modelCity.getParams() and travels with a GET; the parsed
     * result is a collection of DoctorProfileWithSpecialization, the same type as the favourites
     * list.
     */
    public void GetDoctorsList(DoctorListRequestModel modelCity, OnRequestCollectionComplete<DoctorProfileWithSpecialization> onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject(
                "available-doctor-specializations",
                HttpClient.RequestType.GET,
                modelCity.getParams());
        this.httpClient.execute(requestObject, new RHSParser<>(DoctorProfileWithSpecialization.class), onRequestComplete);
    }

    /**
     * The int arguments are turned into strings first, so putIfNotNull receives non-null values in
     * every case; offset 0 and limit 20 become "0" and "20".
     */
    public void GetFavoriteDoctorsList(int offset, int limit, OnRequestCollectionComplete<DoctorProfileWithSpecialization> onRequestComplete) {
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "offset", String.valueOf(offset));
        RequestModelBase.putIfNotNull(params, "limit", String.valueOf(limit));
        RHSRequestObject requestObject = prepareRequestObject(
                "favorite-doctor-specializations",
                HttpClient.RequestType.GET,
                params);
        this.httpClient.execute(requestObject, new RHSParser<>(DoctorProfileWithSpecialization.class), onRequestComplete);
    }

    /**
     * The id fills the doctor-specialization segment, so 7 gives "doctor-specialization/7/view",
     * the same segment that the favourite and document-deletion paths use.
     */
    public void GetDoctorProfileForPatient(long doctorId, OnRequestEntityComplete<DoctorProfileForPatientResponse> onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject(String.format("doctor-specialization/%s/view", doctorId),
                HttpClient.RequestType.GET,
                null);
        this.httpClient.execute(requestObject, new RHSParser<>(DoctorProfileForPatientResponse.class), onRequestComplete);
    }

    /**
     * Uses the prepareRequestObject overload that also takes the Drawable and the isDoctor flag;
     * the boxed id is formatted into the path, so 15 gives "15/upload-avatar" and null gives
     * "null/upload-avatar".
     */
    public void UploadAvatar(Drawable avatar, boolean isDoctor, Long id, OnRequestComplete onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject(
                String.format("%s/upload-avatar", id),
                HttpClient.RequestType.POST,
                avatar,
                isDoctor,
                null);
        this.httpClient.execute(requestObject, onRequestComplete);
    }

    /**
     * AddDoctorToFavorite and RemoveDoctorFromFavorites share one path and differ only in POST
     * versus DELETE; for id 9 both use "favorite-doctor-specialization/9".
     */
    public void AddDoctorToFavorite(long specialisationId, OnRequestComplete onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject(
                String.format("favorite-doctor-specialization/%s", specialisationId),
                HttpClient.RequestType.POST,
                null);
        this.httpClient.execute(requestObject, onRequestComplete);
    }

    public void RemoveDoctorFromFavorites(long doctorSpecialiationId, OnRequestComplete onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject(
                String.format("favorite-doctor-specialization/%s", doctorSpecialiationId),
                HttpClient.RequestType.DELETE,
                null);
        this.httpClient.execute(requestObject, onRequestComplete);
    }

    /**
     * Unlike UploadAvatar, no id appears in the path, so the request carries no indication of
     * which profile it targets.
     */
    public void RemoveAvatar(OnRequestComplete onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject(
                "remove-avatar",
                HttpClient.RequestType.DELETE,
                null);
        this.httpClient.execute(requestObject, onRequestComplete);
    }

    /**
     * Takes an int rather than a long, and uses an explicit "delete" segment, so 3 gives
     * "doctor/3/delete" rather than a DELETE on "doctor/3".
     */
    public void DeleteDoctorProfile(int id, OnRequestComplete onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject(
                String.format("doctor/%s/delete", id),
                HttpClient.RequestType.DELETE,
                null);
        this.httpClient.execute(requestObject, onRequestComplete);
    }

    /**
     * Both ids are formatted in order, so specialization 5 and document type 2 give
     * "doctor-specialization/5/document/2".
     */
    public void DeleteSpecializationDocument(long specialisationId, long documentTypeId, OnRequestComplete onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject(
                String.format("doctor-specialization/%s/document/%s", specialisationId, documentTypeId),
                HttpClient.RequestType.DELETE,
                null);
        this.httpClient.execute(requestObject, onRequestComplete);
    }

    /**
     * Extends the document path by a file segment, so 5, 2 and 9 give
     * "doctor-specialization/5/document/2/file/9".
     */
    public void DeleteSpecializationFile(long specialisationId, long documentFileTypeId, long fileId, OnRequestComplete onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject(
                String.format("doctor-specialization/%s/document/%s/file/%s", specialisationId, documentFileTypeId, fileId),
                HttpClient.RequestType.DELETE,
                null);
        this.httpClient.execute(requestObject, onRequestComplete);
    }

    /**
     * Null arguments are passed to putIfNotNull, which handles them; this GET and
     * AcceptUserAgreement's POST share the "agreement" path but use keys that differ in letter
     * case.
     */
    public void GetUserAgreement(String agreementType, String language, OnRequestEntityComplete<UserAgreement> onRequestComplete) {
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "agreementType", agreementType);
        RequestModelBase.putIfNotNull(params, "language", language);
        RHSRequestObject requestObject = prepareRequestObject("agreement",
                HttpClient.RequestType.GET,
                params);
        this.httpClient.execute(requestObject, new RHSParser<>(UserAgreement.class), onRequestComplete);
    }

    /**
     * Keys here start with capitals ("AgreementType", "AgreementVersion"), unlike the lower-case
     * keys in GetUserAgreement, and the response is parsed back into a UserAgreement.
     */
    public void AcceptUserAgreement(String agreementType, String agreementVersion, OnRequestEntityComplete<UserAgreement> onRequestComplete) {
        HashMap<String, String> params = new HashMap<>();
        RequestModelBase.putIfNotNull(params, "AgreementType", agreementType);
        RequestModelBase.putIfNotNull(params, "AgreementVersion", agreementVersion);
        RHSRequestObject requestObject = prepareRequestObject("agreement",
                HttpClient.RequestType.POST,
                params);
        this.httpClient.execute(requestObject, new RHSParser<>(UserAgreement.class), onRequestComplete);
    }

    /**
     * Although the path is plural, the result is parsed through an entity callback as a single
     * UserAgreement.
     */
    public void GetUserUnacceptedAgreement(OnRequestEntityComplete<UserAgreement> onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject("unaccepted-agreements",
                HttpClient.RequestType.GET,
                null);
        this.httpClient.execute(requestObject, new RHSParser<>(UserAgreement.class), onRequestComplete);
    }

    public void GetFamilyProfiles(OnRequestCollectionComplete<FamilyProfileInfo> onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject("family-profiles",
                HttpClient.RequestType.GET,
                null);
        this.httpClient.execute(requestObject, new RHSParser<>(FamilyProfileInfo.class), onRequestComplete);
    }

    /**
     * Same path as the parameterless overload; the profileId goes to a different
     * prepareRequestObject overload as its first argument instead of into the path or params.
     */
    public void GetFamilyProfiles(int profileId, OnRequestCollectionComplete<FamilyProfileInfo> onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject(profileId,"family-profiles",
                HttpClient.RequestType.GET,
                null);
        this.httpClient.execute(requestObject, new RHSParser<>(FamilyProfileInfo.class), onRequestComplete);
    }

    /**
     * The comparison with -1 unboxes statusId, so a null statusId throws NullPointerException
     * before the map is filled; isOnline is passed to putIfNotNull as a Boolean.
     */
    private void SetStatus(Integer statusId, Boolean isOnline, OnRequestComplete onRequestComplete) {
        HashMap<String, String> params = new HashMap<>();
        // -1 means the status id is left out of the request
        if (statusId != -1) {
            RequestModelBase.putIfNotNull(params, "StatusId", statusId);
        }
        RequestModelBase.putIfNotNull(params, "IsOnline", isOnline);

        RHSRequestObject requestObject = prepareRequestObject("set-status",
                HttpClient.RequestType.POST,
                params);
        this.httpClient.execute(requestObject, onRequestComplete);
    }

    /**
     * Reads the status as a single StatusModel entity from the "status" path.
     */
    public void GetStatus(OnRequestEntityComplete<StatusModel> onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject("status",
                HttpClient.RequestType.GET,
                null);
        this.httpClient.execute(requestObject, new RHSParser<>(StatusModel.class), onRequestComplete);
    }

    /**
     * Settings go as the model's getParams map with PUT, to a path under "doctor/" that holds no
     * id.
     */
    public void SaveDoctorSettings(DoctorSettingsModel model,
                                   OnRequestComplete onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject("doctor/save-settings",
                HttpClient.RequestType.PUT,
                model.getParams());
        this.httpClient.execute(requestObject, onRequestComplete);
    }

    /**
     * No parameters are sent; the response is parsed into one DoctorStatisticModel.
     */
    public void GetDoctorStatistic(OnRequestEntityComplete<DoctorStatisticModel> onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject("doctor/statistic",
                HttpClient.RequestType.GET,
                null);
        this.httpClient.execute(requestObject, new RHSParser<>(DoctorStatisticModel.class), onRequestComplete);
    }

    /**
     * Posts the new number's parameters to "change-contact-phone-number"; VerifyContactPhoneNumber
     * posts a separate model type to its own path.
     */
    public void ChangeContactPhoneNumber(UserContactPhoneNumber userContactPhoneNumber,
                                         OnRequestComplete onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject("change-contact-phone-number",
                HttpClient.RequestType.POST,
                userContactPhoneNumber.getParams());
        this.httpClient.execute(requestObject, onRequestComplete);
    }

    /**
     * Uses the VerifyUserContactPhoneNumber model's getParams, so a null model throws
     * NullPointerException before any request is built.
     */
    public void VerifyContactPhoneNumber(VerifyUserContactPhoneNumber userContactPhoneNumber,
                                         OnRequestComplete onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObject("verify-contact-phone-number",
                HttpClient.RequestType.POST,
                userContactPhoneNumber.getParams());
        this.httpClient.execute(requestObject, onRequestComplete);
    }

}
