/*
 * Persists the doctor's list of specialization models as one JSON array string under a single key
 * in the default preferences through PSPreferences, and answers lookups over that list.
 * setDoctorSpecializations replaces the whole list, and getDoctorSpecialization rebuilds fresh
 * model objects from the stored text. The three lookup methods re-read and re-parse storage on
 * every call, so they see the last list saved.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DoctorSpecializationsModel;

/**
 * Класс для хранения специализаций врача
 */
public class PSProfileDoctorSpecializations implements Serializable {
    private final static String PREFERENCE_PROFILE_SPECIALIZATION_MODEL = "PREFERENCE_PROFILE_SPECIALIZATION_MODEL";

    /**
     * Missing or empty storage yields an empty list; on a JSONException the error is printed and
     * the entries parsed before the bad one are returned.
     */
    public static ArrayList<DoctorSpecializationsModel> getDoctorSpecialization(Context context){
        ArrayList<DoctorSpecializationsModel> listSpecialization =  new ArrayList<>();
        String value= PSPreferences.getStringValue(context, PREFERENCE_PROFILE_SPECIALIZATION_MODEL, "");

        if(!value.equals("")){
            try {
                JSONArray jsonArray = new JSONArray(value);
                for (int i = 0; i < jsonArray.length(); i++){
                    // Each array element is turned back into text and handed to the model's string
                    // constructor.
                    JSONObject jsonObject = new JSONObject(jsonArray.get(i).toString());
                    listSpecialization.add(new DoctorSpecializationsModel(jsonObject.toString()));
                }

            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        return listSpecialization;
    }

    public static void setDoctorSpecializations(Context context, ArrayList<DoctorSpecializationsModel> list) {
        JSONArray jsonArrayFull = new JSONArray();
        // A null list is stored as the empty array "[]", so a later read returns an empty list.
        if (list != null) {
            for (DoctorSpecializationsModel el : list) {
                jsonArrayFull.put(el.toJson());
            }
        }
        PSPreferences.setValue(context,PREFERENCE_PROFILE_SPECIALIZATION_MODEL,jsonArrayFull.toString());
    }

    public static boolean checkDoctorSpecializationExist(Context context, long specializationId) {
        ArrayList<DoctorSpecializationsModel> listSpecialization = getDoctorSpecialization(context);
        if (listSpecialization != null) {
            for (DoctorSpecializationsModel el : listSpecialization){
                // Matches the entry's own Id, whereas checkSpecializationExist matches
                // SpecializationId.
                if (el.Id == specializationId) {
                    return true;
                }
            }
        }
       return false;
    }

    public static boolean checkSpecializationExist(Context context, long limitedSpecializationId) {
        ArrayList<DoctorSpecializationsModel> listSpecialization = getDoctorSpecialization(context);
        if (listSpecialization != null) {
            for (DoctorSpecializationsModel el : listSpecialization) {
                if (el.SpecializationId == limitedSpecializationId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps a SpecializationId to the Id of the first entry holding it and returns 0 when none
     * does; with one entry {Id 5, SpecializationId 12}, passing 12 gives 5 and passing 13 gives 0.
     */
    public static long getSpecializationIdIfExist(Context context, long specializationId) {
        ArrayList<DoctorSpecializationsModel> listSpecialization = getDoctorSpecialization(context);
        if (listSpecialization != null) {
            for (DoctorSpecializationsModel el : listSpecialization) {
                if (el.SpecializationId == specializationId) {
                    return el.Id;
                }
            }
        }
        return 0;
    }
}
