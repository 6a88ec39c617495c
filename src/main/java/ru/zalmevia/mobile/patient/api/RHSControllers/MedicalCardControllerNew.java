/*
 * Reads the medical card from a separately addressed backend. Both methods build their request
 * with prepareRequestObjectWithOtherEndPoint and a fixed base address instead of the configured
 * one, then run it on the shared httpClient with a MedicalCard parser. The patient's own card uses
 * an empty path, and the doctor's view uses for-doctor with the patient id as a parameter.
 */
package ru.zalmevia.mobile.patient.api.RHSControllers;

import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.HttpClient;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.MedicalCard.MedicalCard;
import ru.zalmevia.mobile.patient.api.RHSParser;
import ru.zalmevia.mobile.patient.api.RHSRequestObject;

public class MedicalCardControllerNew extends ControllerBase {
    @Override
    protected String getControllerName() {
        return "medical-card/";
    }

    public MedicalCardControllerNew(RHSConfiguration config){
        super(config);
    }

    public void GetMedicalCardForPatient(OnRequestEntityComplete<MedicalCard> callback){
        RHSRequestObject requestObject = prepareRequestObjectWithOtherEndPoint("https://backend.clinic.example/api/","", HttpClient.RequestType.GET, null);
        httpClient.execute(requestObject, new RHSParser(MedicalCard.class), callback);
    }

    public void GetPatientMedicalCardForDoctor(long patientId, OnRequestEntityComplete<MedicalCard> callback){
        String url = String.format("for-doctor", patientId);
        HashMap<String, String> params = new HashMap<>();
        // String.valueOf turns the long into decimal text, so 17 is sent as patientId "17".
        params.put("patientId", String.valueOf(patientId));
        RHSRequestObject requestObject = prepareRequestObjectWithOtherEndPoint("https://backend.clinic.example/api/", url, HttpClient.RequestType.GET, params);
        httpClient.execute(requestObject, new RHSParser(MedicalCard.class), callback);
    }
}
