package ru.zalmevia.mobile.patient.api.RHSModels.Pubnub;

/**
 * Wraps a single numeric status value as a long.
 */
public class PubnubStatus {

    //region Variables
    public long status;
    //endregion

    //region Constructors
    public PubnubStatus(long status) {
        this.status = status;
    }
    //endregion
}
