/*
 * Describes an examination request. It holds the body text, doctor and general specialization ids,
 * whether a KTG may be created, extra KTG question ids with a message, the gestational age and the
 * doctor's name as a PersonFio object. Fields are parsed by key with the base helpers, the name as
 * a nested model, and toJson writes the same keys back.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.PersonFio;

public class ExaminationRequestInfo extends ResponseModelBase {

    public String RequestBody;
    /**
     * Boxed types let these fields hold null, so putIfNotNull in toJson can receive null for them.
     */
    public Long DoctorSpecialization;
    public Long Specialization;
    public Boolean IsAllowCreateKtg;
    public ArrayList<Integer> AdditionalKtgQuestions;
    public String AdditionalQuestionsMessage;
    public Long GestationalAge;
    public PersonFio DoctorFio;

    public ExaminationRequestInfo() {
    }

    public ExaminationRequestInfo(String modelJson) {
        super(modelJson);
    }

    @Override
    public void parseModel(String modelJson)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(modelJson);
            RequestBody = getString(jsonObject, "RequestBody");
            DoctorSpecialization = getLong(jsonObject, "DoctorSpecialization");
            Specialization = getLong(jsonObject, "Specialization");
            IsAllowCreateKtg = getBoolean(jsonObject, "IsAllowCreateKtg");
            // A JSONException from any read stops the rest; the fields after it keep their
            // previous values.
            AdditionalKtgQuestions = getIntegerArrayList(jsonObject, "AdditionalKtgQuestions");
            AdditionalQuestionsMessage = getString(jsonObject, "AdditionalQuestionsMessage");
            GestationalAge = getLong(jsonObject, "GestationalAge");
            DoctorFio = getObject(jsonObject, "DoctorFio", PersonFio.class);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String modelJson)
    {
        return new ExaminationRequestInfo(modelJson);
    }

    @Override
    public String toJson()
    {
        JSONObject jsonObject = new JSONObject();
        putIfNotNull(jsonObject, "RequestBody", RequestBody);
        putIfNotNull(jsonObject, "DoctorSpecialization", DoctorSpecialization);
        putIfNotNull(jsonObject, "Specialization", Specialization);
        putIfNotNull(jsonObject, "IsAllowCreateKtg", IsAllowCreateKtg);
        // The Object cast only affects which putIfNotNull overload the call binds to; removing it
        // may route the list to a different overload.
        putIfNotNull(jsonObject, "AdditionalKtgQuestions", (Object) AdditionalKtgQuestions);
        putIfNotNull(jsonObject, "AdditionalQuestionsMessage", AdditionalQuestionsMessage);
        putIfNotNull(jsonObject, "GestationalAge", GestationalAge);
        putIfNotNull(jsonObject, "DoctorFio", DoctorFio);

        return jsonObject.toString();
    }
}
