/*
 * Gson-mapped promocode holding its code, header and description text; missing JSON keys leave
 * fields null. Unlike the event model, every field also has a setter, so a promocode can be built
 * or altered in code as well as parsed.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.main_event;

import com.google.gson.annotations.SerializedName;

public class LastPromocodeModel {

    @SerializedName("code")
    private String code;

    @SerializedName("descriptionText")
    private String descriptionText;

    @SerializedName("headerText")
    private String headerText;

    public String getCode() {
        return code;
    }

    public String getHeaderText() {
        return headerText;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public void setDescriptionText(String descriptionText) {
        this.descriptionText = descriptionText;
    }

}
