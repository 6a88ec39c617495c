/*
 * Holds one doctor-visit event as public fields and turns it into a flat string map through
 * getParams, using the wire names declared in Keys. Each getParams call builds a new map from the
 * current field values, so fields changed after construction are picked up.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Event;

import androidx.annotation.StringDef;

import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

public class EventDoctorVisitModel extends RequestModelBase {

    public String Date;
    public String Time;
    public String Specialization;
    public String Doctor;
    /**
     * Primitive int, so putIfNotNull always receives a boxed, non-null value for it, zero
     * included.
     */
    public int TimeShift;

    /**
     * Arguments run doctor, specialization, date, time, which is not the field order; two swapped
     * String arguments still compile.
     */
    public EventDoctorVisitModel(String doctor, String specialization, String date, String time, int timeShift) {
        super();
        Date = date;
        Time = time;
        Specialization = specialization;
        Doctor = doctor;
        TimeShift = timeShift;
    }

    @Override
    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        putIfNotNull(params, Keys.date, Date);
        putIfNotNull(params, Keys.time, Time);
        putIfNotNull(params, Keys.specialization, Specialization);
        putIfNotNull(params, Keys.doctor, Doctor);
        putIfNotNull(params, Keys.timeShift, TimeShift);
        return params;
    }

    @StringDef({Keys.date, Keys.time, Keys.specialization, Keys.doctor, Keys.timeShift})
    private @interface Keys {
        String date = "Date";
        String time = "Time";
        String specialization = "Specialization";
        String doctor = "Doctor";
        String timeShift = "TimeShift";
    }
}
