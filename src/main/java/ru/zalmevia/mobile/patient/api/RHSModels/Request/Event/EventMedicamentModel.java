/*
 * Holds one medication event, including a list of intake times, and flattens it into a string map
 * keyed by the names in Keys. The constructor sets every field; getParams reads them afresh on
 * each call and passes each to the inherited putIfNotNull.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Event;

import androidx.annotation.StringDef;

import java.util.ArrayList;
import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

public class EventMedicamentModel extends RequestModelBase {

    public String Date;
    /**
     * Passed to putIfNotNull as a whole list under the single key Times.
     */
    public ArrayList<String> Times;
    public String Name;
    public String Dosage;
    /**
     * DayCounts and TimeShift are primitives and always reach putIfNotNull as non-null values.
     */
    public int DayCounts;
    /**
     * Boxed Integer, unlike the int fields, so it can be null.
     */
    public Integer ReceptionPlanId;
    public int TimeShift;

    /**
     * Argument order is name, dosage, date, times, which differs from the field order; a wrong
     * order of the String arguments still compiles.
     */
    public EventMedicamentModel(String name, String dosage, String date, ArrayList<String> times, int dayCounts, Integer receptionPlanId, int timeShift) {
        super();
        Date = date;
        Times = times;
        Name = name;
        Dosage = dosage;
        DayCounts = dayCounts;
        ReceptionPlanId = receptionPlanId;
        TimeShift = timeShift;
    }

    @Override
    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        putIfNotNull(params, Keys.date, Date);
        putIfNotNull(params, Keys.times, Times);
        putIfNotNull(params, Keys.name, Name);
        putIfNotNull(params, Keys.dosage, Dosage);
        putIfNotNull(params, Keys.dayCounts, DayCounts);
        putIfNotNull(params, Keys.receptionPlanId, ReceptionPlanId);
        putIfNotNull(params, Keys.timeShift, TimeShift);
        return params;
    }

    @StringDef({Keys.date, Keys.times, Keys.name, Keys.dosage, Keys.dayCounts, Keys.receptionPlanId, Keys.timeShift})
    private @interface Keys {
        String date = "Date";
        String times = "Times";
        String name = "Name";
        String dosage = "Dosage";
        String dayCounts = "DayCounts";
        String receptionPlanId = "ReceptionPlanId";
        String timeShift = "TimeShift";
    }
}
