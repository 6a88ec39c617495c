package ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.requestprice;

import com.google.gson.annotations.SerializedName;

/**
 * Person data for the contract. birthDate is an ISO 8601 string and is the only value the user can
 * change before the contract is created.
 */
public class PaymentRequestPricePersonInfo {

    @SerializedName("lastName")
    private String lastName;

    @SerializedName("firstName")
    private String firstName;

    @SerializedName("middleName")
    private String middleName;

    @SerializedName("birthDate")
    private String birthDate;

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }
}
