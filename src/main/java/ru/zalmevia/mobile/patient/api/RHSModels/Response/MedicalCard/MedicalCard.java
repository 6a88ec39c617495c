/*
 * Models the medical card response: scalar fields read from JSON, three nested models (Profile,
 * Anketa, Calendar) and several counters. parseModel reads every key from one JSON object,
 * delegating the nested objects to getObject with the target class. toJson rebuilds the same keys,
 * serializing each nested model through its own toJson and parsing that string into a JSONObject,
 * so it nests as an object rather than as a string. RhFactor is held as an int code and written as
 * a JSON boolean or null.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.MedicalCard;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa.AnketaMedicalCardModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.UserProfileShortInfoMedicalCard;

public class MedicalCard extends ResponseModelBase {

    public long Id; //Id пациента

    public int BloodType; //группа крови Enum: 0 - I(0), 1 - II(A), 2 - III(B), 3 - IV(AB), -1 - Undefined
    public int RhFactor; //0 - отрицательный, 1 - положительный, -1 - не указан

    public String Comment; //комментарий от пациента

    public boolean HasAllergicReactions; //есть ли аллергические реакции
    /**
     * HasConsultations and HasMidMedicalCard are boxed Booleans and can be null, but the full
     * constructor takes primitive booleans, so it always sets both.
     */
    public Boolean HasConsultations; //есть ли заключения\протоколы консультаций
    public String FileToken; //для файлового хранилища
    public String FileFolder; //для файлового хранилища

    public int Weight; //вес, если не указан, то 0
    public int Height; //рост, если не указан, то 0

    public UserProfileShortInfoMedicalCard Profile;
    public AnketaMedicalCardModel Anketa;

    public int AllergensCount;
    public int RequestsCount;
    public int PoliciesCount;

    /**
     * The field shares its name with the Calendar type of this package; in Calendar.class below
     * the name still resolves to the type, because a class literal takes a type name.
     */
    public Calendar Calendar;

    public Boolean HasMidMedicalCard;

    public MedicalCard(String jsonBody){
        super(jsonBody);
    }

    /**
     * Leaves the nested models null and the counters and codes at 0, so RhFactor is 0 here, not
     * the -1 that means not given, and toJson would write it as false.
     */
    public MedicalCard()
    {
    }

    /**
     * Copies each argument without checks; Profile, Anketa and Calendar are stored by reference,
     * so later changes to those objects show up here.
     */
    public MedicalCard(long Id,
                       int BloodType,
                       int RhFactor,
                       String Comment,
                       boolean HasAllergicReactions,
                       boolean HasConsultations,
                       String FileToken,
                       String FileFolder,
                       int Weight,
                       int Height,
                       UserProfileShortInfoMedicalCard Profile,
                       AnketaMedicalCardModel Anketa,
                       int AllergensCount,
                       int RequestsCount,
                       int PoliciesCount,
                       Calendar Calendar,
                       boolean HasMidMedicalCard)
    {

        this.Id = Id;
        this.BloodType = BloodType;
        this.RhFactor = RhFactor;
        this.Comment = Comment;
        this.HasAllergicReactions = HasAllergicReactions;
        this.HasConsultations = HasConsultations;
        this.FileToken = FileToken;
        this.FileFolder = FileFolder;
        this.Weight = Weight;
        this.Height = Height;
        this.Profile = Profile;
        this.Anketa = Anketa;
        this.AllergensCount = AllergensCount;
        this.RequestsCount = RequestsCount;
        this.PoliciesCount = PoliciesCount;
        this.Calendar = Calendar;
        this.HasMidMedicalCard = HasMidMedicalCard;

    }

    @Override
    public void parseModel(String jsonBody) {

        // On a JSONException the trace is printed and parsing stops at the failing key: fields
        // before it hold new values, and those after keep their old ones.
        try{
            JSONObject jsonObject = new JSONObject(jsonBody);

            this.Id = getLong(jsonObject, "Id");

            this.BloodType = getInt(jsonObject, "BloodType");
            // toJson writes this key as a boolean or null, so the int code read here is the
            // reverse of that mapping.
            this.RhFactor = getBooleanNullable(jsonObject, "RhFactor");

            this.Comment = getString(jsonObject, "Comment");

            this.HasAllergicReactions = getBoolean(jsonObject, "HasAllergicReactions");

            this.HasConsultations = getBoolean(jsonObject,"HasConsultations");

            this.FileToken = getString(jsonObject, "FileToken");
            this.FileFolder = getString(jsonObject,"FileFolder");

            this.Weight = getInt(jsonObject, "Weight");
            this.Height = getInt(jsonObject, "Height");

            this.Profile = getObject(jsonObject, "Profile", UserProfileShortInfoMedicalCard.class); //UserProfile //инфо о пользователе
            this.Anketa = getObject(jsonObject, "Anketa", AnketaMedicalCardModel.class); //Anketa // заполненые поля в анкете

            this.AllergensCount = getInt(jsonObject, "AllergensCount");
            this.RequestsCount = getInt(jsonObject, "RequestsCount");
            this.PoliciesCount = getInt(jsonObject, "PoliciesCount");

            this.Calendar = getObject(jsonObject, "Calendar", Calendar.class); //Calendar //календарь месячных
            this.HasMidMedicalCard = getBoolean(jsonObject, "HasMidMedicalCard"); //есть ли у пациента медкарта

        }catch (JSONException  e){
            e.printStackTrace();
        }

    }

    @Override
    public Object createModel(String jsonBody) {
        return new MedicalCard(jsonBody);
    }

    @Override
    public String toJson() {
        JSONObject jsonObject = new JSONObject();

        // Id, BloodType, Weight, Height and the three counters are primitives, so none of them is
        // ever null. Unset ones hold 0, and per its field comment a BloodType of 0 is a real
        // group, not a missing value.
        putIfNotNull(jsonObject,"Id", Id);

        putIfNotNull(jsonObject,"BloodType", BloodType);
        // 1 becomes true and 0 becomes false; -1 is written as JSON null.
        if (this.RhFactor == -1) {
            try {
                jsonObject.put("RhFactor", JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Any code other than -1 and 1 is written as false: 0 gives false, and an out-of-range
            // 2 also gives false.
            putIfNotNull(jsonObject, "RhFactor", this.RhFactor == 1);
        }

        putIfNotNull(jsonObject,"Comment", this.Comment);

        putIfNotNull(jsonObject,"HasAllergicReactions", this.HasAllergicReactions );
        putIfNotNull(jsonObject,"HasConsultations", this.HasConsultations);

        putIfNotNull(jsonObject,"FileToken", this.FileToken);
        putIfNotNull(jsonObject,"FileFolder", this.FileFolder);

        putIfNotNull(jsonObject, "Weight", this.Weight);
        putIfNotNull(jsonObject, "Height", this.Height);

        // putOpt skips a null value, so a null Profile leaves the key out; the try is needed
        // because putOpt and the JSONObject of the nested toJson declare JSONException.
        try {
            // Each nested model has its own try, so if one nested toJson result fails to parse,
            // only that key is left out and the remaining keys are still written.
            jsonObject.putOpt("Profile", this.Profile == null ? null : new JSONObject(this.Profile.toJson()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.putOpt("Anketa", this.Anketa == null ? null : new JSONObject(this.Anketa.toJson()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        putIfNotNull(jsonObject, "AllergensCount", this.AllergensCount);
        putIfNotNull(jsonObject, "RequestsCount", this.RequestsCount);
        putIfNotNull(jsonObject, "PoliciesCount", this.PoliciesCount);
        try {
            jsonObject.putOpt("Calendar", this.Calendar == null ? null : new JSONObject(this.Calendar.toJson()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        putIfNotNull(jsonObject, "HasMidMedicalCard", this.HasMidMedicalCard);

        return jsonObject.toString();
    }
}
