/*
 * Describes a new consultation request and offers two encodings of it: getParams gives a flat
 * string map and toJson gives JSON text. The two differ in key names and content, so a change to
 * one does not carry over to the other. The constructors fill growing subsets of the fields. Unset
 * fields are left out of both encodings, with two exceptions: getParams sends a null Promocode as
 * an empty string, and it requires a non-null Body.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

public class ConsultationRequestModel extends RequestModelBase {

    public Long MainRequestId;
    public Long TargetDoctorSpecializationId;
    /**
     * No constructor sets this, so unless a caller assigns the public field it stays false and
     * both encodings send false.
     */
    public boolean IsSecondOpinion;
    public Long TargetSpecializationId;
    public String Body;
    /**
     * Boxed so that the six-argument constructor can leave it null, which drops it from both
     * encodings.
     */
    public Integer communicationMethod;
    public ArrayList<String> audioRecords;
    public ArrayList<String> fileNames;
    public ArrayList<String> examinations;
    public Long unixTime;
    public String slotDate;
    public Long cost;
    public Long MidContractId;
    public String Promocode;

    public ConsultationRequestModel() {
    }

    /**
     * targetDoctorId is stored in TargetDoctorSpecializationId. getParams sends it under that name
     * and toJson sends it as targetDoctor.
     */
    public ConsultationRequestModel(String Body,
                                    Long MainRequestId,
                                    Long targetDoctorId,
                                    Long TargetSpecializationId,
                                    ArrayList<String> audioRecords,
                                    ArrayList<String> fileNames,
                                    ArrayList<String> examinations,
                                    int communicationMethod) {

        this.Body = Body;
        this.MainRequestId = MainRequestId;
        this.TargetDoctorSpecializationId = targetDoctorId;
        this.TargetSpecializationId = TargetSpecializationId;
        this.audioRecords = audioRecords;
        this.fileNames = fileNames;
        this.examinations = examinations;
        this.communicationMethod = communicationMethod;
    }

    /**
     * cost is taken as a primitive long and boxed, so this constructor always sends a cost, zero
     * included.
     */
    public ConsultationRequestModel(String Body,
                                    Long MainRequestId,
                                    Long targetDoctorId,
                                    Long TargetSpecializationId,
                                    ArrayList<String> audioRecords,
                                    ArrayList<String> fileNames,
                                    ArrayList<String> examinations,
                                    Long unixTime,
                                    String slotDate,
                                    int communicationMethod,
                                    long cost) {
        this.Body = Body;
        this.MainRequestId = MainRequestId;
        this.TargetDoctorSpecializationId = targetDoctorId;
        this.TargetSpecializationId = TargetSpecializationId;
        this.audioRecords = audioRecords;
        this.fileNames = fileNames;
        this.examinations = examinations;
        this.unixTime = unixTime;
        this.slotDate = slotDate;
        this.communicationMethod = communicationMethod;
        this.cost = cost;
    }

    /**
     * Adds MidContractId and Promocode to the fields of the slot-based constructor.
     */
    public ConsultationRequestModel(String Body,
                                    Long MainRequestId,
                                    Long targetDoctorId,
                                    Long TargetSpecializationId,
                                    ArrayList<String> audioRecords,
                                    ArrayList<String> fileNames,
                                    ArrayList<String> examinations,
                                    Long unixTime,
                                    String slotDate,
                                    int communicationMethod,
                                    long cost,
                                    Long midContractId,
                                    String promocode) {
        this.Body = Body;
        this.MainRequestId = MainRequestId;
        this.TargetDoctorSpecializationId = targetDoctorId;
        this.TargetSpecializationId = TargetSpecializationId;
        this.audioRecords = audioRecords;
        this.fileNames = fileNames;
        this.examinations = examinations;
        this.unixTime = unixTime;
        this.slotDate = slotDate;
        this.communicationMethod = communicationMethod;
        this.cost = cost;
        this.MidContractId = midContractId;
        this.Promocode = promocode;
    }

    /**
     * Leaves communicationMethod, unixTime, slotDate, cost and MidContractId null and sets
     * examinations to null, so these are dropped from both encodings.
     */
    public ConsultationRequestModel(String Body,
                                    Long MainRequestId,
                                    Long targetDoctorId,
                                    Long TargetSpecializationId,
                                    ArrayList<String> audioRecords,
                                    ArrayList<String> fileNames) {

        this.Body = Body;
        this.MainRequestId = MainRequestId;
        this.TargetDoctorSpecializationId = targetDoctorId;
        this.TargetSpecializationId = TargetSpecializationId;
        this.audioRecords = audioRecords;
        this.fileNames = fileNames;
        this.examinations = null;
    }

    @Override
    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        // Subject is the first 24 characters of Body: a 30-character body gives its first 24, and
        // a 10-character one is used whole. Body must not be null here, or length() throws.
        putIfNotNull(params, "Subject", Body.length() > 24 ? Body.substring(0, 24) : Body);
        putIfNotNull(params, "body", Body);
        putIfNotNull(params, "MainRequestId", MainRequestId);
        putIfNotNull(params, "TargetDoctorSpecializationId", TargetDoctorSpecializationId);
        putIfNotNull(params, "TargetSpecializationId", TargetSpecializationId);
        putIfNotNull(params, "IsSecondOpinion", IsSecondOpinion);
        // Lists go through the List overload, which puts HttpClient.ArraySeparator after each
        // element; an empty list sends the separator alone.
        putIfNotNull(params, "audioRecords", audioRecords);
        putIfNotNull(params, "fileNames", fileNames);
        putIfNotNull(params, "examinations", examinations);
        putIfNotNull(params, "CommunicationMethod", communicationMethod);
        // unixTime and slotDate are not written here; only toJson carries them.
        putIfNotNull(params, "cost", cost);
        putIfNotNull(params, "MidContractId", MidContractId);
        putIfNotNull(params, "Promocode", Promocode);
        return params;
    }

    /**
     * Builds JSON text with the JSONObject overloads, whose putOpt skips null values. Unset fields
     * are therefore absent rather than empty strings, and lists become JSON arrays.
     */
    public String toJson() {
        JSONObject params = new JSONObject();
        // Unlike getParams, this has no Subject key and accepts a null Body.
        putIfNotNull(params, "body", Body);
        putIfNotNull(params, "MainRequestId", MainRequestId);
        // Key names differ from getParams: targetDoctor, targetSpecialization and lower-case
        // communicationMethod.
        putIfNotNull(params, "targetDoctor", TargetDoctorSpecializationId);
        putIfNotNull(params, "targetSpecialization", TargetSpecializationId);
        putIfNotNull(params, "IsSecondOpinion", IsSecondOpinion);
        putIfNotNull(params, "audioRecords", audioRecords);
        putIfNotNull(params, "fileNames", fileNames);
        putIfNotNull(params, "examinations", examinations);
        putIfNotNull(params, "unixTime", unixTime);
        putIfNotNull(params, "slotDate", slotDate);
        putIfNotNull(params, "communicationMethod", communicationMethod);
        putIfNotNull(params, "cost", cost);
        putIfNotNull(params, "MidContractId", MidContractId);
        putIfNotNull(params, "Promocode", Promocode);
        return params.toString();
    }
}
