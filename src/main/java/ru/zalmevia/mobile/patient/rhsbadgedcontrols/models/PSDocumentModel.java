/*
 * Represents one document of a doctor specialization, either filled through the field constructor
 * or copied from a DoctorDocumentsModel response. getRequestModel turns it into a
 * DocumentsRequestModel, and getDocumentTypeName resolves and stores its title from a dictionary
 * list. File references live in one of two forms, plain ids in Files or SpecializationFileModel
 * entries in FileModels, and the request builder reconciles them.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.UserProfile.DocumentsRequestModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary.EducationDocumentsModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DoctorDocumentsModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.SpecializationFileModel;

public class PSDocumentModel implements Serializable {

    public long DoctorSpecializationId;

    public long DocumentTypeId;

    public String DocumentTitle;

    public String DocumentNumber;

    public String RegistrationNumber;

    public String StartDate;

    public String EndDate;

    public String IssuedBy;

    public String City;

    /**
     * Set by the field constructor; the response constructor leaves it null and fills FileModels
     * instead.
     */
    public ArrayList<String> Files;

    public ArrayList<SpecializationFileModel> FileModels;

    /**
     * Null unless the object was built from a response.
     */
    public Long Id;

    /**
     * Leaves every field at its default of zero or null.
     */
    public PSDocumentModel(){
    }

    public PSDocumentModel(long doctorSpecializationId, long documentTypeId, String documentNumber, String registrationNumber, String startDate, String endDate, String issuedBy, String city, ArrayList<String> files){
        this.DoctorSpecializationId = doctorSpecializationId;
        this.DocumentTypeId = documentTypeId;
        this.DocumentNumber = documentNumber;
        this.RegistrationNumber = registrationNumber;
        this.StartDate = startDate;
        this.EndDate = endDate;
        this.IssuedBy = issuedBy;
        this.City = city;
        this.Files = files;
    }

    public PSDocumentModel(DoctorDocumentsModel documentResponseModel) {
        this.Id = documentResponseModel.Id;
        this.DoctorSpecializationId = documentResponseModel.DoctorSpecializationId;
        this.DocumentTypeId = documentResponseModel.DocumentTypeId;
        this.DocumentNumber = documentResponseModel.DocumentNumber;
        this.RegistrationNumber = documentResponseModel.RegistrationNumber;
        this.StartDate = documentResponseModel.StartDate;
        this.EndDate = documentResponseModel.EndDate;
        this.IssuedBy = documentResponseModel.IssuedBy;
        this.City = documentResponseModel.City;
        this.FileModels = documentResponseModel.Files;
    }

    /**
     * Neither Id nor DoctorSpecializationId is copied into the request. Files wins when non-null
     * and is handed over by reference; otherwise each FileModels entry contributes its FileId in
     * order, so two entries give a two-item list. With both null, requestModel.Files is not
     * assigned.
     */
    public DocumentsRequestModel getRequestModel() {
        DocumentsRequestModel requestModel = new DocumentsRequestModel();
        requestModel.DocumentTypeId = this.DocumentTypeId;
        requestModel.DocumentNumber = this.DocumentNumber;
        requestModel.RegistrationNumber = this.RegistrationNumber;
        requestModel.StartDate = this.StartDate;
        requestModel.EndDate = this.EndDate;
        requestModel.IssuedBy = this.IssuedBy;
        requestModel.City = this.City;
        if(this.Files != null)
            requestModel.Files = this.Files;
        else if(this.FileModels != null) {
            requestModel.Files = new ArrayList<>();
            for (SpecializationFileModel file : this.FileModels) {
                requestModel.Files.add(file.FileId);
            }
        }
        return requestModel;
    }

    /**
     * The first entry whose DocumentId equals DocumentTypeId wins, and its Title is stored in
     * DocumentTitle, so later calls return it even with a null list. With no match, the previous
     * DocumentTitle, possibly null, is returned.
     */
    public String getDocumentTypeName(List<EducationDocumentsModel> dictionaryItems) {
        if(dictionaryItems != null) {
            for (EducationDocumentsModel item : dictionaryItems) {
                if (this.DocumentTypeId == item.DocumentId) {
                    DocumentTitle = item.Title;
                    break;
                }
            }
        }
        return DocumentTitle;
    }
}
