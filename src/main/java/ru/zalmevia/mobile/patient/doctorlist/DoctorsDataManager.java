/*
 * Keeps doctor-list data in one process-wide object: the first getInstance call creates it, and
 * every later call returns that same object. Its public fields are therefore state shared by all
 * callers, which read and overwrite them directly.
 */
package ru.zalmevia.mobile.patient.doctorlist;

import java.util.Date;
import java.util.List;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctorprofile.DoctorProfileResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctors.DoctorItem;

public class DoctorsDataManager {
    private static DoctorsDataManager instance;
    private DoctorsDataManager(){}

    public DoctorProfileResponse doctorProfile;
    public DoctorItem doctorItem;
    public List<ScheduleDayItem> scheduleDayItems;
    public Date selectedDate;
    public DoctorProfileResponse pickedDoctorProfile;
    public DoctorItem pickedDoctorItem;
    public List<ScheduleDayItem> pickedScheduleDayItems;

    public static DoctorsDataManager getInstance(){
        if (instance == null) {
            instance = new DoctorsDataManager();
        }
        return instance;
    }
}
