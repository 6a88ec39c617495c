/*
 * Immutable holder of a person's three name parts and birth date for a contract request. Each
 * field is set once in the constructor and never changes, and nothing checks or reformats the
 * values.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Payment;

/**
 * Person data sent with CreateContractRequest. birthDate is an ISO 8601 string.
 */
public class CreateContractPersonInfo {
    public final String lastName;
    public final String firstName;
    public final String middleName;
    public final String birthDate;

    public CreateContractPersonInfo(String lastName, String firstName, String middleName, String birthDate) {
        this.lastName = lastName;
        this.firstName = firstName;
        this.middleName = middleName;
        this.birthDate = birthDate;
    }
}
