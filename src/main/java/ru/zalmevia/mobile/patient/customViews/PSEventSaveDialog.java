/*
 * Custom view for a save confirmation with one text block, filled either with a doctor visit
 * summary or with medication details. Both setters write to the TextView found in
 * initViewVariables, so they work only after that method has run on the inflated layout.
 */
package ru.zalmevia.mobile.patient.customViews;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSCustomView;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;

public class PSEventSaveDialog extends PSCustomView {

    private TextView mDocInfoTv;

    public PSEventSaveDialog(Context context) {
        super(context);
    }

    @Override
    protected void initViewVariables(View view) {
        mDocInfoTv = view.findViewById(R.id.doc_info_tv);
    }

    @Override
    protected int getCustomViewLayoutId() {
        return R.layout.save_visit_dialog;
    }

    public void setDocInfo(String name, String specialty, Calendar date) {
        // Produces three lines: the name, then the specialty with a trailing comma, then the date
        // with dots and the time, separated by a comma.
        String text = name + "\n" +
                specialty + ",\n" +
                PSDateUtils.calendarToDateStringWithDots(date) + ", " +
                PSDateUtils.calendarToTimeString(date);
        mDocInfoTv.setText(text);
    }

    public void setMedicationData(String medicationName,
                                  String medicationForm,
                                  String dosage,
                                  String frequency,
                                  String startDate,
                                  String endData) {
        String text = String.format("%s,\n%s,", medicationName, medicationForm);
        // The dosage line appears only when dosage or frequency is non-empty; for example, dosage
        // 1 with an empty frequency yields the line "1, " with a trailing space.
        if ((dosage != null && !dosage.isEmpty()) || (frequency != null && !frequency.isEmpty())) {
            text = text.concat("\n");
            if (dosage != null && !dosage.isEmpty()) {
                text = text.concat(dosage + ", ");
            }
            if (frequency != null && !frequency.isEmpty()) {
                text = text.concat(frequency + ",");
            }
        }

        String date;
        // A null or empty end date shows the start date alone; otherwise both dates go into the
        // date range string resource.
        if (endData != null && !endData.isEmpty()) {
            date = getContext().getString(R.string.date_from_to_mask, startDate, endData);
        } else {
            date = startDate;
        }
        text = String.format("%s\n%s", text, date);
        mDocInfoTv.setText(text);
    }
}
