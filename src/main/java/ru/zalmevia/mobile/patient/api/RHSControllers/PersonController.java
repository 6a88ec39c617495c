/*
 * Builds doctor lookup requests for a patient app. Each public method gathers query parameters and
 * turns them into a GET request object through the inherited
 * prepareRequestObjectWithOtherEndPoint, aimed at a fixed external base address rather than a
 * relative path. It then hands the request to the inherited httpClient with a parser for
 * DoctorProfileWithSpecialization. Results arrive only through the supplied callback: a collection
 * callback for the two list calls and an entity callback for the single profile.
 */
package ru.zalmevia.mobile.patient.api.RHSControllers;

import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.HttpClient;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.UserProfile.DoctorListRequestModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DoctorProfileWithSpecialization;
import ru.zalmevia.mobile.patient.api.RHSParser;
import ru.zalmevia.mobile.patient.api.RHSRequestObject;

public class PersonController extends ControllerBase {

    public PersonController(RHSConfiguration rhsConfiguration) {
        super(rhsConfiguration);
    }

    /**
     * The caller's model supplies every query parameter through getParamsNewApi, so requestModel
     * must not be null. The favourites list below calls the same AvailableDoctorsV2 endpoint.
     */
    public void GetDoctorsList(DoctorListRequestModel requestModel, OnRequestCollectionComplete<DoctorProfileWithSpecialization> onRequestComplete) {
        RHSRequestObject requestObject = prepareRequestObjectWithOtherEndPoint("https://backend.telemed.example/api/", "AvailableDoctorsV2", HttpClient.RequestType.GET,
                requestModel.getParamsNewApi());

        httpClient.execute(requestObject, new RHSParser<>(DoctorProfileWithSpecialization.class), onRequestComplete);
    }

    public void GetFavoriteDoctorsList(String sortBy, boolean adult, boolean children, int skip, int take, OnRequestCollectionComplete<DoctorProfileWithSpecialization> onRequestComplete) {
        HashMap<String, String> params = new HashMap<>();
        // skip and take become offset and limit, so skip=20 with take=10 asks for the third page
        // of ten.
        RequestModelBase.putIfNotNull(params, "offset", String.valueOf(skip));
        RequestModelBase.putIfNotNull(params, "limit", String.valueOf(take));
        RequestModelBase.putIfNotNull(params, "IsFavourite", 1);
        RequestModelBase.putIfNotNull(params, "SortBy", sortBy);
        // The children flag is sent only when exactly one of adult and children is true. Children
        // only gives IsChildrenDoctor=1 and adult only gives 0; both true or both false leave it
        // out, so no age filter is requested.
        if (!adult & children)
            RequestModelBase.putIfNotNull(params, "IsChildrenDoctor", 1);
        else if (!children & adult)
            RequestModelBase.putIfNotNull(params, "IsChildrenDoctor", 0);
        RHSRequestObject requestObject = prepareRequestObjectWithOtherEndPoint("https://backend.telemed.example/api/", "AvailableDoctorsV2", HttpClient.RequestType.GET, params);
        httpClient.execute(requestObject, new RHSParser<>(DoctorProfileWithSpecialization.class), onRequestComplete);
    }

    /**
     * One profile is expected, so the entity callback is used. An id of 42 is sent as
     * doctorProfileId=42.
     */
    public void GetDoctorProfileForPatient(long id, OnRequestEntityComplete<DoctorProfileWithSpecialization> onRequestComplete) {
        HashMap<String, String> params = new HashMap<>();
        params.put("doctorProfileId", String.valueOf(id));
        RHSRequestObject requestObject = prepareRequestObjectWithOtherEndPoint("https://backend.telemed.example/api/", "DoctorProfileForPatient", HttpClient.RequestType.GET, params);
        httpClient.execute(requestObject, new RHSParser<>(DoctorProfileWithSpecialization.class), onRequestComplete);
    }

    @Override
    protected String getControllerName() {
        return "Person/";
    }
}
