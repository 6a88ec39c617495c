/*
 * Holds one block of integer y values with a float start index and flattens both into a string
 * map. ExaminationRequestModel keeps a list of these in its Fhr field.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Examination;

import androidx.annotation.StringDef;

import java.util.ArrayList;
import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

public class ExaminationFhrData extends RequestModelBase<String> {

    public float startIndex;
    public ArrayList<Integer> yValues;

    public ExaminationFhrData(float startIndex, ArrayList<Integer> yValues) {
        super();
        this.startIndex = startIndex;
        this.yValues = yValues;
    }

    @Override
    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        putIfNotNull(params, Keys.startIndex, startIndex);
        putIfNotNull(params, Keys.yValues, yValues);
        return params;
    }

    @StringDef({Keys.startIndex, Keys.yValues})
    private @interface Keys {
        // These two keys are lowerCamel, unlike the capitalised keys of the other request models;
        // the server sees them exactly as written here.
        String startIndex = "startIndex";
        String yValues = "yValues";
    }
}
