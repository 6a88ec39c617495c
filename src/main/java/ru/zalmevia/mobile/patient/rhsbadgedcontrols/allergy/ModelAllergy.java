/*
 * A serializable record of one allergy: an id, a title, a reaction description and a selection
 * flag. The no-argument form builds a placeholder with id -1 and empty texts.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.allergy;

import java.io.Serializable;

public class ModelAllergy implements Serializable {
    public long allergyId;
    public String allergyTitle;
    public String allergyDescription;
    public boolean allergySelected;
    public static final int MODEL_ALLERGY_NONE = 0;
    public static final int MODEL_ALLERGY_SELECTED = 1;
    public static final int MODEL_ALLERGY_DESELECTED = 2;

    public ModelAllergy(){
        allergyId = -1;
        allergyTitle = "";
        allergyDescription = "";
        allergySelected = false;
    }

    /**
     * The selection flag is not set here, so it keeps Java's default of false.
     */
    public ModelAllergy(long mAllergyId, String mAllergyTitle, String mAllergyDescription) {
        allergyId = mAllergyId;
        allergyTitle = mAllergyTitle;
        allergyDescription = mAllergyDescription;
    }
}
