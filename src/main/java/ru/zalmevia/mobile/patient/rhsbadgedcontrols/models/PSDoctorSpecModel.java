/*
 * Serializable holder for one doctor specialization: its own id, the general specialization id,
 * name, qualification text, favourite flag, experience as a string, a completed-request count and
 * an optional list of PSDocumentModel entries. The constructor copies every argument as given,
 * keeping the documents list by reference.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.models;

import java.io.Serializable;
import java.util.ArrayList;

public class PSDoctorSpecModel implements Serializable {
        public long mDoctorSpecId;
        public long mSpecId;
        public String mDoctorSpecName;
        public String mDoctorSpecRangName;
        public boolean mIsFavourite;
        public String mExpYear;
        public long mDoneCount;
        public ArrayList<PSDocumentModel> mDocuments;

        public PSDoctorSpecModel(long doctorSpecId, long specId, String doctorSpecName, String doctorSpecRangName, boolean isFavourite, String expYear, long doneCount, ArrayList<PSDocumentModel> documents) {
                this.mDoctorSpecId = doctorSpecId;
                this.mSpecId = specId;
                this.mDoctorSpecName = doctorSpecName;
                this.mDoctorSpecRangName = doctorSpecRangName;
                this.mIsFavourite = isFavourite;
                this.mExpYear = expYear;
                this.mDoneCount = doneCount;
                this.mDocuments = documents;
        }
}
