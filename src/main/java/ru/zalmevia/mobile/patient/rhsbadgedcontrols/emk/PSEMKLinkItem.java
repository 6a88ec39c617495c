/*
 * Sets up a link item row for one section, chosen by LIType. Each type picks its own icon and
 * header string. Counted types also pick a content line: a plural count text when the count is
 * positive, or an empty-state text otherwise. The chosen type is stored in mLiType, so a later
 * count-only setData call can redraw the same section with a new number. setData(LIType) passes
 * -1, which is treated as no items.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.emk;

import android.content.Context;
import android.util.AttributeSet;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSLinkItem;

public class PSEMKLinkItem extends PSLinkItem {
	/**
	 * Stays LiNone until a typed setData call. While it is LiNone, setData(long) does nothing, so
	 * the type must be set before a count-only update.
	 */
	private LIType mLiType = LIType.LiNone;
	
	public PSEMKLinkItem(Context context) {
		super(context);
	}

	public PSEMKLinkItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PSEMKLinkItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public void setData(LIType liType){
		// -1 makes hasCount false, so counted sections show their empty-state text.
		setData(liType, -1);
	}
	
	public void setData(long count){
		// Reuses the stored type; for example, after setData(liAllergy) a call to setData(3)
		// redraws the allergy row with the plural text for 3.
		if(mLiType != LIType.LiNone)
			setData(mLiType, count);
	}

	public enum LIType{
		LiNone,
		liAnketa,
		liAllergy,
		liExaminations,
		liRequest,
		liFile,
		liInsurancePrograms,
		liCalendarCycle,
		liTakingDrugs,
		liElectronicMedicalCard
	}
	
	public void setData(LIType liType, long count){
		// Zero and negative counts both take the empty-state branch.
		boolean hasCount = count > 0;
		
		// Stored before the switch. LiNone matches no case, so passing it only clears the stored
		// type and leaves the row as it was.
		mLiType = liType;

		switch (liType) {
			case liAnketa:
				setIcon(R.drawable.ic_questionarie_data);
				setHeader(mContext.getString(R.string.emk_anket_short));
				if(hasCount) {
					// The raw long count fills the emk_anket_percent format string directly, with
					// no plural lookup.
					setContent(String.format(mContext.getString(R.string.emk_anket_percent), count));
				}else{
					setContent(mContext.getString(R.string.emk_anket_no_answers));
				}
			break;
			case liAllergy:
				setIcon(R.drawable.ic_allergy_data);
				setHeader(mContext.getString(R.string.emk_allergy));
				if(hasCount)
					setContent(mContext.getResources().getQuantityString(R.plurals.emk_allergies_count, (int)count, (int)count));
				else
					setContent(mContext.getString(R.string.emk_allergy_no_allergen));
			break;
			case liRequest:
				setIcon(R.drawable.ic_treatment_data);
				setHeader(mContext.getString(R.string.request_history_button_title));
				if(hasCount)
					setContent(mContext.getResources().getQuantityString(R.plurals.emk_requests_count, (int)count, (int)count));
				else
					setContent(mContext.getString(R.string.emk_requests_no_request));
			break;
			case liExaminations:
				setIcon(R.drawable.ic_treatment_ktg);
				setHeader(mContext.getString(R.string.emk_examinations));
				if(hasCount)
					setContent(mContext.getResources().getQuantityString(R.plurals.emk_researches_count, (int)count, (int)count));
				else
					setContent(mContext.getString(R.string.emk_examinations_no_examinations));
			break;
			case liFile:
				setIcon(R.drawable.ic_file_data);
				setHeader(mContext.getString(R.string.emk_file));
				if(hasCount)
					setContent(mContext.getResources().getQuantityString(R.plurals.emk_files_count, (int)count, (int)count));
				else
					setContent(mContext.getString(R.string.emk_files_no_files));
			break;
			case liInsurancePrograms:
				setIcon(R.drawable.ic_insurance);
				setHeader(mContext.getString(R.string.emk_insurance_program));
				if(hasCount)
					setContent(mContext.getResources().getQuantityString(R.plurals.emk_insurance_programs_count, (int)count, (int)count));
				else
					setContent(mContext.getString(R.string.emk_insurance_program_no_insurance_program));
			break;
			case liCalendarCycle:
				setIcon(R.drawable.ic_calendar_cycle);
				setHeader(mContext.getString(R.string.emk_calendar_cycle_and_ovulation));
				// This section ignores count and always shows the not-filled text.
				setContent(mContext.getString(R.string.emk_calendar_cycle_and_ovulation_not_filled));
				break;
			case liTakingDrugs:
				// This case and the next one never call setContent.
				setIcon(R.drawable.ic_taking_drugs);
				setHeader(mContext.getString(R.string.emk_taking_drugs));
				break;
			case liElectronicMedicalCard:
				setIcon(R.drawable.ic_electronic_medical_card);
				setHeader(mContext.getString(R.string.emk_electronic_medical_card));
				break;
		}
	}
}
